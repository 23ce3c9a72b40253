/*
 * Task-queue endpoint at URI. Every request, whatever its HTTP method, runs one slice of the job
 * described by its parameters and answers with the job context as JSON. JobRunner queues its
 * follow-up tasks back to this same URI.
 */
package bamboo.batch.gae;

import bamboo.batch.gae.imp.JobRunner;
import bamboo.core.attr.Composer;
import bamboo.web.util.Http;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class JobServlet extends HttpServlet
{
    public static final String URI = "/batch.json";
    private static final Logger log = LoggerFactory.getLogger(JobServlet.class);
    
    @Inject
    private Injector injector;
    
    @Inject
    private JobRunner jobRunner;
    
    @Override
    protected void service(
            HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException
    {
        // run works on the same request-scoped JobContext fetched next, so the JSON carries the
        // status, ids and iterations it wrote.
        jobRunner.run();
        JobContext context = injector.getInstance(JobContext.class);
        JSONObject result = Composer.json().putAll(context.getAttributes()).get();
        Http.response(result).write(response);
    }
}
