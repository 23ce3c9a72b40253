package bamboo.core.i18n.imp;

import bamboo.core.i18n.LocaleSupport;

/**
 * Extended resource bundle loader that one can use to make assumptions about 
 * what locales do get supported by the resource bundle loader. 
 *
 */
public interface ExtendedBundleLoader extends BundleLoader, LocaleSupport {
}
