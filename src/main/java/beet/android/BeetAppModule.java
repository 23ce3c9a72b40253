/*
 * Guice module that wires the Android application into the bamboo framework. It binds the locale
 * chosen by LocaleProvider, the default time zone, the Application as both Context and
 * Application, the asset-aware URL resolver, and a resource loader added to the ResourceLoader
 * set. It then installs the base module, a message bundle module and a formatter module. Resource
 * names become file URLs with host "assets", which AndroidUrlResolver recognises and opens from
 * the app's assets rather than from the file system.
 */
package beet.android;

import android.app.Application;
import android.content.Context;

import bamboo.core.BambooModules;
import bamboo.core.helpers.Safe;
import bamboo.core.i18n.BundleModule;
import bamboo.core.i18n.FormatterModule;
import bamboo.core.i18n.LocaleSupport;
import bamboo.core.io.ResourceLoader;
import bamboo.core.io.UrlResolver;

import beet.android.service.Amount;

import com.google.common.base.Charsets;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.multibindings.Multibinder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeetAppModule extends AbstractModule
{
    private static final Logger log = LoggerFactory.getLogger(BeetAppModule.class);

    /**
     * Binds i18n.txt as a CSV bundle, passing the UTF-16 charset name and a tab character.
     */
    private final com.google.inject.Module bundles = new BundleModule()
    {
        @Override
        protected void configureBundles()
        {
            bindCsvBundle("i18n.txt",
                          Charsets.UTF_16.name(),
                          '\t',
                          0L);
        }
    };

    /**
     * Registers AmountFormatter as the formatter used for Amount values.
     */
    private final com.google.inject.Module formatters = new FormatterModule()
    {
        @Override
        protected void configureFormatters()
        {
            bindFormatter(Amount.class).to(Amount.AmountFormatter.class);
        }
    };

    private final Application application;

    public BeetAppModule(Application application)
    {
        this.application = application;
    }

    @Override
    protected void configure()
    {
        log.info("configuring");
        // As an eager singleton, the locale is computed once when the injector is created, so
        // later changes to the default locale are not seen by this binding.
        bind(Locale.class).toProvider(LocaleProvider.class).asEagerSingleton();
        // The default time zone is captured when the module is configured, not on each injection.
        bind(TimeZone.class).toInstance(TimeZone.getDefault());
        bind(Context.class).toInstance(application);
        bind(Application.class).toInstance(application);
        bind(UrlResolver.class).to(AndroidUrlResolver.class);
        // A set binder lets other modules contribute further ResourceLoaders to the same injected
        // set.
        Multibinder<ResourceLoader> multiBinder = Multibinder.newSetBinder(binder(), ResourceLoader.class);
        multiBinder.addBinding().to(AndroidResourceLoader.class);
        install(BambooModules.BASE);
        install(bundles);
        install(formatters);
    }

    static class AndroidResourceLoader implements ResourceLoader
    {
        @Override
        public URL retrieve(String resourceName) throws IOException
        {
            // No existence check is made here; the resulting URL has protocol "file" and host
            // "assets", and the asset is only opened later by AndroidUrlResolver.
            return new URL("file", "assets", resourceName);
        }
    }

    static class AndroidUrlResolver implements UrlResolver
    {
        @Inject
        private Context context;

        @Override
        public InputStream openStream(URL url) throws IOException
        {
            // Asset URLs are opened through the Context's AssetManager, which takes paths relative
            // to the assets root; any other URL is opened by its own stream handler.
            String protocol = url.getProtocol();
            String host = url.getHost();
            String file = url.getFile();
            // Avoid leading slash.
            if (file.startsWith("/"))
            {
                file = file.substring(1);
            }
            return "file".equals(protocol) && "assets".equals(host) ?
                   context.getAssets().open(file) :
                   url.openStream();
        }
    }

    /**
     * Provides the default locale if its language is supported, otherwise
     * the US locale.
     */
    static class LocaleProvider implements Provider<Locale>
    {
        @Inject
        private LocaleSupport localeSupport;

        /**
         * Return the current locale if a supported locale shares its
         * language. If no match is found, return the US locale.
         */
        @Override
        public Locale get()
        {
            Locale locale = Locale.getDefault();
            for (Locale supportedLocale : localeSupport.getSupportedLocales())
            {
                // Only languages are compared, so a default of de_AT matches a supported de_DE and
                // de_AT itself is returned, country included. An empty supported set always falls
                // through to Locale.US.
                if (Safe.equals(locale.getLanguage(),
                                supportedLocale.getLanguage()))
                {
                    return locale;
                }
            }
            return Locale.US;
        }
    }
}
