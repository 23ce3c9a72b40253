/*
 * Turns the injected bundle descriptors into loaders and computes the locales they all support,
 * both built lazily through LazyRef on first access. The locale set reads the loader set, so
 * asking for locales also builds the loaders.
 */
package bamboo.core.i18n.imp;

import bamboo.cache.LazyRef;
import bamboo.core.i18n.LocaleSupport;
import bamboo.core.util.Ref;

import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central place where all resource bundles for an application get loaded and accessed
 *
 */
@Singleton
public class BundleManager implements LocaleSupport {
	private static final Logger log = LoggerFactory.getLogger(BundleManager.class);
	
	@Inject private Set<BundleDescriptor> descriptors;
	@Inject private Injector injector;
	
	private Ref<Set<BundleLoader>> bundleLoaders = new LazyRef<Set<BundleLoader>>() {
		@Override protected Set<BundleLoader> resolve() {
			Set<BundleLoader> result = Sets.newHashSet();
			for (BundleDescriptor descriptor : descriptors) {
				// Each BundleType comes from the injector, so its own injected fields are filled
				// before createLoader runs.
				result.add(injector
						.getInstance(descriptor.getBundleTypeClass())
						.createLoader(descriptor));
			}
			return result;
		}
	};
	
	private Ref<Set<Locale>> supportedLocales = new LazyRef<Set<Locale>>() {
		@Override protected Set<Locale> resolve() {
			Set<Locale> result = Sets.newLinkedHashSet();
			boolean first = true;
			for (BundleLoader bundleLoader : getBundleLoaders()) {
				// Only ExtendedBundleLoader instances report locales; the first seeds the set and
				// each later one narrows it by intersection, e.g. {de, en} then {en, fr} gives
				// {en}. With no such loader the set stays empty.
				if (bundleLoader instanceof ExtendedBundleLoader) {
					Set<Locale> locales = ((ExtendedBundleLoader)bundleLoader)
							.getSupportedLocales();
					if (first) {
						result.addAll(locales);
						first = false;
					} else {
						result = Sets.intersection(result, locales);
					}
				}
			}
			return result;
		}
	};
	
	public Set<BundleLoader> getBundleLoaders() {
		return bundleLoaders.getValue();
	}

	@Override
	public Set<Locale> getSupportedLocales() {
		return supportedLocales.getValue();
	}
	
}
