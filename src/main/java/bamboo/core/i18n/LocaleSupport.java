/*
 * Reports which locales the application supports; BundleModule binds it.
 */
package bamboo.core.i18n;

import java.util.Locale;
import java.util.Set;

public interface LocaleSupport {

    
    Set<Locale> getSupportedLocales();
    
}
