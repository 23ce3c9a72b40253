package bamboo.web.jsf;

import com.google.common.collect.Lists;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.servlet.ServletModule;

import java.util.Collection;
import java.util.List;

/**
 * Module for setting up the JSF Facelets integration and its tag libraries
 */
public class JsfFaceletsModule extends AbstractModule {

    /**
     * Shared servlet setup, installed after subclasses declare their tag libraries. Every request
     * passes the three filters in the order registered: session, then content type, then page.
     */
    private static Module BASE = new ServletModule() {
        protected void configureServlets() {
            // Static injection fills JsfIntegration's static fields.
            requestStaticInjection(JsfIntegration.class);
            String p = "/*";
            filter(p).through(JsfIntegration.SessionFakeFilter.class);
            filter(p).through(JsfIntegration.ContentTypeFilter.class);
            filter(p).through(JsfIntegration.PageFilter.class);
        }
    };

    /**
     * Collects one tag library's settings. The constructor registers it in the map binder at once,
     * so tagLib() works only while configure() runs. Registering the same namespace twice makes
     * Guice fail on the duplicate key.
     */
    private class TagLibBinderBuilderImp implements TagLibBinderBuilder, JsfIntegration.TagLibDescriptor {

        private final List<String> templateDirs = Lists.newArrayList();
        private final List<Class<? extends Object>> elMethodsClasses = Lists.newArrayList();
        private final List<JsfIntegration.ComponentDescriptor> components = Lists.newArrayList();

        private final String namespace;

        public TagLibBinderBuilderImp(String namespace) {
            this.namespace = namespace;
            tagLibBinder.addBinding(namespace).toInstance(this);
        }

        @Override
        public TagLibBinderBuilder expose(Class<?> elMethodClass) {
            elMethodsClasses.add(elMethodClass);
            // This static injection is what fills @Inject static fields such as those in
            // I18nElMethods.
            requestStaticInjection(elMethodClass);
            return this;
        }

        @Override
        public TagLibBinderBuilder templateDir(String templateDir) {
            templateDirs.add(templateDir);
            return this;
        }

        @Override
        public TagLibBinderBuilder component(final String tagName, final String componentType) {
            components.add(new JsfIntegration.ComponentDescriptor() {
                @Override
                public String getTagName() {
                    return tagName;
                }

                @Override
                public String getComponentType() {
                    return componentType;
                }
            });
            return this;
        }

        @Override
        public Collection<Class<? extends Object>> getElMethodClasses() {
            // The live lists are returned, so later calls to the builder are still seen.
            return elMethodsClasses;
        }

        @Override
        public String getNamespace() {
            return namespace;
        }

        @Override
        public Collection<String> getTemplateDirs() {
            return templateDirs;
        }

        @Override
        public Collection<JsfIntegration.ComponentDescriptor> getComponents() {
            return components;
        }
    }

    protected TagLibBinderBuilder tagLib(String namespace) {
        return new TagLibBinderBuilderImp(namespace);
    }

    public interface TemplateBinderBuilder {
        /**
         * @param dir the root directory for template path resolution
         */
        ContextBinderBuilder using(String dir);

        ContextBinderBuilder using(TemplateLocator primaryLocator);
    }

    public interface ContextBinderBuilder {

        ContextBinderBuilder bind(Class<Context> context);
    }

    public interface TagLibBinderBuilder {
        /**
         * Bind the given class of EL methods, whose static methods will be exposed as EL functions
         * @param classes a class of EL methods
         */
        TagLibBinderBuilder expose(Class<?> classes);

        /**
         * Indicate that the given path will be used in template resolution
         */
        TagLibBinderBuilder templateDir(String dir);

        /**
         * Indicate that the following component type should be associated with the given tag name
         */
        TagLibBinderBuilder component(String tagName, String componentType);
    }

    private MapBinder<String, JsfIntegration.TagLibDescriptor> tagLibBinder;

    @Override
    protected final void configure() {
        // The map binder must exist before configureFacelets() runs, because tagLib() adds to it.
        tagLibBinder = MapBinder.newMapBinder(binder(), String.class, JsfIntegration.TagLibDescriptor.class);

        configureFacelets();

        install(BASE);
    }

    /**
     * Disables Facelets refresh, meaning Facelets will not
     * monitor for template changes.
     */
    protected void disableFaceletsRefresh() {
        // A global static flag: JsfIntegration sets Mojarra's refresh period to -1 when the
        // application is constructed, so it affects more than this module.
        faceletsRefreshDisabled = true;
    }

    static boolean faceletsRefreshDisabled;

    /**
     * Hook for subclasses to declare tag libraries with tagLib(); by default it does nothing.
     */
    protected void configureFacelets() {
    }
}
