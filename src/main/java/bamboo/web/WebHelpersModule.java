/*
 * Binds request-derived values for injection: URL attributes, HTTP headers, request parameters as
 * attributes, and the request URI. Each binding goes through a provider that reads the request
 * whenever get is called. Three providers obtain the request through
 * OverridableHttpServletRequestProvider, while the URI provider uses the injected
 * HttpServletRequest directly.
 */
package bamboo.web;

import bamboo.core.attr.Decomposer;
import bamboo.core.attr.Urls;
import bamboo.core.helpers.StringHelpers;
import bamboo.web.util.HttpHeaders;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class WebHelpersModule extends AbstractModule {

    /*
     * @see com.google.inject.AbstractModule#configure()
     */
    @Override
    protected void configure() {
        bind(Urls.UrlAttributes.class).toProvider(UrlAttributesProvider.class);
        bind(HttpHeaders.class).toProvider(HttpHeadersProvider.class);
        // The HttpParams and HttpUri annotations keep these bindings apart from any unannotated
        // Decomposer.Attributes or String bindings.
        bind(Decomposer.Attributes.class).annotatedWith(HttpParams.class).toProvider(AttributesFromHttpParamsProvider.class);
        bind(String.class).annotatedWith(HttpUri.class).toProvider(HttpUriProvider.class);
    }

    private static class AttributesFromHttpParamsProvider implements Provider<Decomposer.Attributes> {
        @Inject
        private OverridableHttpServletRequestProvider requestProvider;

        /*
         * @see com.google.inject.Provider#get()
         */
        @Override
        public Decomposer.Attributes get() {
            return Decomposer.attributes(HttpHelpers.getParameters(requestProvider.get()));
        }
    }

    private static class HttpHeadersProvider implements Provider<HttpHeaders> {
        @Inject
        private OverridableHttpServletRequestProvider requestProvider;

        /*
         * @see com.google.inject.Provider#get()
         */
        @Override
        public HttpHeaders get() {
            return new HttpHeaders(requestProvider.get());
        }
    }

    private static class HttpUriProvider implements Provider<String> {
        /**
         * Unlike the other providers, this injects the request itself rather than the overridable
         * request provider.
         */
        @Inject
        private HttpServletRequest request;

        /*
         * @see com.google.inject.Provider#get()
         */
        @Override
        public String get() {
            return request.getRequestURI();
        }
    }

    private static class UrlAttributesProvider implements Provider<Urls.UrlAttributes> {
        @Inject
        private OverridableHttpServletRequestProvider requestProvider;

        /*
         * @see com.google.inject.Provider#get()
         */
        @Override
        public Urls.UrlAttributes get() {
            HttpServletRequest request = requestProvider.get();
            // getRequestURL omits the query string, which is why it is appended below.
            String url = request.getRequestURL().toString();
            // Use request parameters only if the request method is 'post'
            Map postParams = request.getMethod().equalsIgnoreCase("post")
                              ? HttpHelpers.getParameters(request)
                              : null;

            // Rebuild URL from the received URL and query string
            String qs = request.getQueryString();
            if (!StringHelpers.isEmpty(qs)) {
                url += "?" + qs;
            }
            return Urls.decompose(url, postParams);
        }
    }

}
