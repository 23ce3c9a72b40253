/*
 * Adds a loader that looks up names on the class path to the multibound set of ResourceLoader
 * instances that ResourceManager searches.
 */
package bamboo.core.io;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import java.net.URL;

/**
 * Bindet den ClassPath-Resource-Loader als Module
 */
public class ClassPathLoaderModule extends AbstractModule {

    private final ResourceLoader classPathResourceLoader = new ResourceLoader() {

        @Override
        public URL retrieve(String resourceName) {
            // Class loaders expect names without a leading slash, so "/a/b.xhtml" is looked up as
            // "a/b.xhtml"; getResource returns null when nothing is found.
            String path = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
            return ResourceManager.class.getClassLoader().getResource(path);
        }

        @Override
        public String toString() {
            return "class path";
        }
    };

    @Override
    protected void configure() {
        Multibinder<ResourceLoader> multiBinder = Multibinder.newSetBinder(binder(), ResourceLoader.class);
        multiBinder.addBinding().toInstance(classPathResourceLoader);
    }
}
