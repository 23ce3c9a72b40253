/*
 * Builds resource bundles from XHTML files: each direct child of the body that has an id becomes
 * one entry, and the value is that element's inner HTML. createLoader reads the resource name and
 * an optional refresh period from the descriptor, and the loader it returns keeps one lazy
 * reference per locale in a Guava LoadingCache. The file is located through ResourceManager the
 * first time a locale is requested, but it is only parsed when the reference resolves. A positive
 * refresh period gives the reference a FileNotModified strategy; otherwise it uses
 * ExplicitInvalidation.
 */
package bamboo.core.i18n.imp;

import bamboo.cache.LazyRef;
import bamboo.cache.ValidationStrategy;
import bamboo.cache.strategies.ExplicitInvalidation;
import bamboo.cache.strategies.FileNotModified;
import bamboo.core.attr.Decomposer;
import bamboo.core.helpers.IoHelpers;
import bamboo.core.helpers.StringHelpers;
import bamboo.core.io.ResourceManager;
import bamboo.core.util.InternalException;
import bamboo.core.util.Ref;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.inject.Inject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XhtmlBundleType implements BundleType {

    /**
     * Keys of the descriptor properties read in createLoader.
     */
    public final static String REFRESH_PERIOD = "refreshPeriod";
    public final static String RESOURCE_NAME = "resourceName";

    private static final Logger log = LoggerFactory.getLogger(XhtmlBundleType.class);

    @Inject
    private ResourceManager resourceManager;

    @Override
    public BundleLoader createLoader(BundleDescriptor descriptor) {
        final Decomposer.Attributes attrs = Decomposer.attributes(descriptor.getProperties());
        final String resourceName = attrs.getString(RESOURCE_NAME);
        // A missing refresh period defaults to 0, which selects explicit invalidation further
        // down.
        final long refreshPeriod = attrs.getLong(REFRESH_PERIOD, 0L);

        return new BundleLoader() {

            // The cache has no size or expiry limit, so it keeps one entry for each locale
            // requested for as long as the loader exists.
            private final LoadingCache<Locale, Ref<ResourceBundle>> bundleCache = CacheBuilder.newBuilder()
                    .build(new CacheLoader<Locale, Ref<ResourceBundle>>() {

                        @Override
                        public Ref<ResourceBundle> load(Locale locale) {
                            // Only the language is used, so resourceName "msg" with Locale.GERMANY
                            // gives "msg_de.xhtml"; de_DE and de_AT read the same file but are
                            // still separate cache entries.
                            final String urlString = resourceName + "_" + locale.getLanguage() + ".xhtml";
                            try {
                                final URL url = resourceManager.retrieve(urlString);
                                final ValidationStrategy strategy =
                                        refreshPeriod > 0 ? new FileNotModified(url.getFile(), refreshPeriod) :
                                                new ExplicitInvalidation();

                                Ref<ResourceBundle> resourceBundleRef = new LazyRef<ResourceBundle>("resource bundle", strategy) {

                                    @Override
                                    protected ResourceBundle resolve() {
                                        AppendableResourceBundle result = new AppendableResourceBundle();
                                        try {
                                            String input = IoHelpers.read(url.openStream());
                                            // Only direct children of the body are read, so an
                                            // element nested deeper is part of its parent's value
                                            // and never becomes a key of its own.
                                            for (Element el : Jsoup.parseBodyFragment(input).select("body > *")) {
                                                String key = el.attr("id");
                                                // Elements with no id or an empty id are skipped.
                                                if (!StringHelpers.isEmpty(key)) {
                                                    // html() keeps the inner markup, so values may
                                                    // contain tags.
                                                    String content = el.html();
                                                    result.put(key, content);
                                                }
                                            }
                                            return result;
                                        } catch (IOException exc) {
                                            throw new InternalException("cannot read resource", exc);
                                        }
                                    }
                                };
                                return resourceBundleRef;
                            } catch (FileNotFoundException e) {
                                // FileNotFoundException means no loader found the language file;
                                // it is reported as MissingResourceException, with empty class
                                // name and key.
                                throw new MissingResourceException("cannot load  bundle from '" + urlString + "'", "", "");
                            } catch (IOException exc) {
                                // Any other I/O failure while locating the file becomes an
                                // InternalException.
                                throw new InternalException("cannot load resource bundle '" + urlString, exc);
                            }
                        }
                    });

            @Override
            public ResourceBundle load(Locale locale) {
                // Guava wraps what the cache loader throws; the caller gets the exception itself,
                // so a missing language is a MissingResourceException. A failed load is not
                // cached, so the next call tries again.
                try {
                    return bundleCache.getUnchecked(locale).getValue();
                } catch (UncheckedExecutionException exc) {
                    // The cast holds because the cache loader above declares no checked
                    // exceptions.
                    throw (RuntimeException) exc.getCause();
                }
            }
        };
    }
}
