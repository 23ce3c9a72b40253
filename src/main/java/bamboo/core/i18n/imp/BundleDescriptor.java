/*
 * Pairs a BundleType class with string properties; BundleManager obtains that type from the
 * injector and passes it this descriptor, whose properties configure the loader it creates.
 */
package bamboo.core.i18n.imp;

import java.util.Map;

/**
 * Meta information about where resource bundle(s) are to be found
 *
 */
public class BundleDescriptor {
	private final Map<String, String> properties;
	private final Class<? extends BundleType> bundleTypeClass;
	
	public BundleDescriptor(Class<? extends BundleType> bundleTypeClass, Map<String, String> properties) {
		this.properties = properties;
		this.bundleTypeClass = bundleTypeClass;
	}
	
	public Class<? extends BundleType> getBundleTypeClass() {
		return bundleTypeClass;
	}
	
	public Map<String, String> getProperties() {
		return properties;
	}
}
