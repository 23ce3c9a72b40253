/*
 * Registers a resource loader that looks up named resources inside the web application through the
 * servlet context. configure adds the loader class to the Guice set binding of ResourceLoader, so
 * it joins whatever other loaders are contributed to that set.
 */
package bamboo.web;

import bamboo.core.io.ResourceLoader;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.multibindings.Multibinder;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletContext;

public class WebEnvResourceLoaderModule extends AbstractModule {

    public static final String WEB_ENV_LOADER = "webEnvLoader";

    @Override
    protected void configure() {
        // bind webEnvResourceLoader
        Multibinder<ResourceLoader> multiBinder = Multibinder.newSetBinder(binder(), ResourceLoader.class);
        multiBinder.addBinding().to(WebEnvResourceLoader.class);
    }

    static class WebEnvResourceLoader implements ResourceLoader {
        @Inject
        private ServletContext servletContext;

        @Override
        public URL retrieve(String resourceName) throws IOException {
            // ServletContext.getResource expects a path starting with "/", so the name is taken
            // relative to the web application root, e.g. "conf/app.xml" becomes "/conf/app.xml".
            return servletContext.getResource("/" + resourceName);
        }

        @Override
        public String toString() {
            return WEB_ENV_LOADER + " (base dir = " + servletContext.getRealPath("") + ")";
        }
    }

}
