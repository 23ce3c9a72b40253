/*
 * Backs JobContext with the current request's parameters. The map is fetched lazily once per
 * request and cached in params. Both the reading and the writing views are then built over that
 * same map, so writes made during a request sit alongside the original parameters.
 */
package bamboo.batch.gae.imp;

import bamboo.batch.gae.JobContext;
import bamboo.core.attr.Composer;
import bamboo.core.attr.Decomposer;
import bamboo.web.HttpHelpers;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

@RequestScoped
public class JobContextImp implements JobContext
{
    private Map<String, String> params;
    
    @Inject
    private HttpServletRequest request;
    
    @Override
    public Decomposer.Attributes getAttributes()
    {
        return Decomposer.attributes(getParams());
    }
    
    @Override
    public Composer.Settable<?> setAttributes()
    {
        return Composer.mapOfStrings(getParams());
    }

    private Map<String, String> getParams()
    {
        // Lazy so that the parameters are read at most once per request-scoped instance.
        if (params == null)
            params = HttpHelpers.getParameters(request);
        
        return params;
    }
}
