/*
 * Sets caching headers on the current servlet response unless caching is turned off. The singleton
 * keeps one enabled flag for all requests. On each call it fetches a request-scoped helper from
 * its provider, so the headers go to the response of whichever request is calling.
 */
package bamboo.web.util;

import bamboo.time.Clock;
import bamboo.time.Timestamp;
import bamboo.web.HttpHelpers;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.servlet.RequestScoped;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

/**
 * HttpCaching with injectable clock.
 */
@Singleton
public class HttpCaching {

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @RequestScoped
    static class HttpCachingImp {

        @Inject
        private HttpServletResponse response;

        public void cacheControl(String s) {
            response.setHeader("Cache-Control", s);
        }

        public void expires(Timestamp timestamp) {
            HttpHelpers.setExpires(response, timestamp.toDate());
        }

        public void lastModified(Timestamp timestamp) {
            HttpHelpers.setDateHeader(response, "Last-Modified", timestamp.toDate());
        }
    }

    @Inject private Clock clock;
    @Inject private Provider<HttpCachingImp> imp;
    /**
     * When false, every setter below does nothing but still returns this for chaining.
     */
    private boolean enabled = true;

    public HttpCaching cacheControl(String s) {
        if (enabled) {
            imp.get().cacheControl(s);
        }
        return this;
    }

    public HttpCaching expiresAfter(final long duration, final TimeUnit timeUnit) {
        if (enabled) {
            // Expiry is counted from the injected clock. For example, duration 5 with MINUTES adds
            // 300000 ms to the clock's current time.
            imp.get().expires(clock.getTime().addMillis(timeUnit.toMillis(duration)));
        }
        return this;
    }

    public HttpCaching lastModified(final Timestamp timestamp) {
        if (enabled) {
            imp.get().lastModified(timestamp);
        }
        return this;
    }

}
