/*
 * Returns a locale's resource bundle; MessageFormattingImp queries each loader in turn.
 */
package bamboo.core.i18n.imp;

import java.util.Locale;
import java.util.ResourceBundle;

public interface BundleLoader {
	ResourceBundle load(Locale locale);
}
