/*
 * Guice module base that gathers bundle descriptors, each pairing a bundle type class with string
 * properties. It binds them as a set, alongside LocaleSupport pointing at BundleManager.
 * Subclasses register bundles in configureBundles through the bind helpers. configure runs that
 * method first and only then builds the set binding, so registrations made after configure are
 * never bound.
 */
package bamboo.core.i18n;

import bamboo.core.attr.Composer;
import bamboo.core.i18n.imp.BundleDescriptor;
import bamboo.core.i18n.imp.BundleManager;
import bamboo.core.i18n.imp.BundleType;
import bamboo.core.i18n.imp.CsvBundleType;
import bamboo.core.i18n.imp.XhtmlBundleType;

import com.google.common.collect.Sets;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import java.util.Map;
import java.util.Set;

/**
 * <p>Collects bundle descriptors registered in {@link #configureBundles()} and binds them
 * as a set, together with the {@link LocaleSupport} implementation.
 * 
 * <p>{@link BundleDescriptor}.
 */
public abstract class BundleModule extends AbstractModule {

    /**
     * Filled only while configureBundles runs. It is a HashSet, so registration order is not kept.
     */
    private final Set<BundleDescriptor> descriptors = Sets.newHashSet();
    
    
    protected void bindBundle(Class<? extends BundleType> bundleTypeClass, Map<String, String> properties) {
        descriptors.add(new BundleDescriptor(bundleTypeClass, properties));
    }
    
    
    /**
     * Passes the resource name and refresh period as XhtmlBundleType properties.
     */
    protected void bindXhtmlBundle(String resourceName, long refreshPeriod) {
        bindBundle(XhtmlBundleType.class, 
                Composer.mapOfStrings()
                	.put("resourceName", resourceName)
                	.put("refreshPeriod", refreshPeriod)
                    .get());
    }
    
    
    /**
     * CSV bundles also carry an encoding and a separator, stored under the keys shown.
     */
    protected void bindCsvBundle(String resourceName, String encoding, char separator, long refreshPeriod) {
        bindBundle(CsvBundleType.class, 
                Composer.mapOfStrings()
        			.put("resourceName", resourceName)
        			.put("encoding", encoding)
        			.put("separator", separator)
        			.put("refreshPeriod", refreshPeriod)
        			.get());
    }
    
    
    /**
     * Final, so a subclass cannot reorder the steps. Each collected descriptor becomes one
     * instance binding in the BundleDescriptor set.
     */
    @Override
    protected final void configure() {
        // 1st step: you must fill collection of descriptors
        configureBundles();

        // 2nd step: now you may bind your implementation
        bind(LocaleSupport.class).to(BundleManager.class);

        Multibinder<BundleDescriptor> binder = Multibinder.newSetBinder(binder(), BundleDescriptor.class);
        for (BundleDescriptor descriptor : descriptors) {
            binder.addBinding().toInstance(descriptor);
        }
    }

    
    protected abstract void configureBundles();
    
}
