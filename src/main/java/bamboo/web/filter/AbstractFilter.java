/*
 * Base for servlet filters that supplies a logger named after the concrete subclass and logs
 * filter start-up and shutdown; subclasses implement doFilter.
 */
package bamboo.web.filter;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFilter implements Filter {

    public Logger getLogger() {
        return LoggerFactory.getLogger(getClass());
    }

    public void init(FilterConfig config) {
        getLogger().info("initializing");
    }

    public void destroy() {
        getLogger().info("destroy");
    }

}
