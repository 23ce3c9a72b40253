/*
 * Wraps another loader and keeps its bundles per locale in a cache governed by the supplied
 * validation strategy.
 */
package bamboo.core.i18n.imp;

import bamboo.cache.Cache;
import bamboo.cache.ValidationStrategy;

import java.util.Locale;
import java.util.ResourceBundle;

public class CachingResourceBundleLoader implements BundleLoader {
	private final BundleLoader delegate;
	private final Cache<Locale, ResourceBundle> cache;
	
	public CachingResourceBundleLoader(BundleLoader delegate, 
			ValidationStrategy cachingStrategy) {
		this.delegate = delegate;
		this.cache = new Cache<Locale, ResourceBundle>(cachingStrategy);		
	}
	
	/* (non-Javadoc)
	 * @see bamboo.core.i18n.imp.BundleLoader#load(java.util.Locale)
	 */
	@Override
	public ResourceBundle load(Locale locale) {
		ResourceBundle result = cache.get(locale);
		// On a miss the delegate loads the bundle, and its result is stored for the next call with
		// this locale.
		if (result==null) {
			result = delegate.load(locale);
			cache.put(locale, result);
		}
		return result;
	}
	
}
