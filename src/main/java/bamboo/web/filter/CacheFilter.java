/*
 * Turns HTTP caching on or off for each request, depending on whether the application runs on the
 * local development server, then passes the request along the chain.
 */
package bamboo.web.filter;

import bamboo.host.gae.AppEngine;
import bamboo.web.util.HttpCaching;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CacheFilter extends AbstractFilter {

    private static final Logger log = LoggerFactory.getLogger(CacheFilter.class);

    @Inject
    private AppEngine appEngine;
    @Inject
    private HttpCaching httpCaching;

    /**
     * Uses the class's own static logger instead of the inherited getLogger, with the same
     * messages.
     */
    @Override
    public void init(FilterConfig config) {
        log.info("initializing");
    }

    @Override
    public void destroy() {
        log.info("destroy");
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // enable caching if we are on real server
        httpCaching.setEnabled(!appEngine.isLocal());

        // The flag is set before the chain runs so that downstream handlers see the setting for
        // this request.
        chain.doFilter(request, response);
    }

}
