/*
 * Servlet filter that submits queued App Engine tasks once the rest of the request has been
 * handled. SubmitAfterFinishTasks.add calls use(), which marks the filter as used; after
 * chain.doFilter returns, queued tasks are submitted.
 */
package bamboo.host.gae;

import bamboo.web.filter.AbstractFilter;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

@Singleton
public class GaeTaskFilter extends AbstractFilter {
    
    @Inject private SubmitAfterFinishTasks submitAfterFinishTasks;
    private boolean initialized;
    /**
     * Never reset, so once set on this singleton every later request also calls submitAll, which
     * sends only what that request queued.
     */
    private boolean used;

    @Override public void init(FilterConfig config) {
        super.init(config);
        initialized = true;
    }
    
    void use() {
        // Queuing is refused while init has not run, since no filter would then submit the tasks.
        if (!initialized) throw new InternalError("GaeTaskFilter not installed");
        used = true;
    }
    
    @Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException {
        chain.doFilter(request, response);
        // If the chain throws, this line is skipped and the queued tasks are not sent.
        if (used) submitAfterFinishTasks.submitAll();
    }
    
}
