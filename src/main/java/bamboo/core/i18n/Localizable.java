/*
 * Anything that renders its own text for a given locale.
 */
package bamboo.core.i18n;

import java.util.Locale;

public interface Localizable {

    String toString(Locale locale);
    
}
