/*
 * Serves LessServlet through a Guice servlet module and checks two sheets. A good sheet comes back
 * compiled and minified as text/css. A sheet using an undefined variable gives 503, with the
 * compiler's message as the plain body.
 */
package bamboo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bamboo.core.BambooModules;
import bamboo.time.Clock;
import bamboo.time.SystemClock;

import com.google.inject.servlet.ServletModule;

import java.net.HttpURLConnection;

import org.junit.Test;

public class LessTest {

    @Test
    public void lessServletCompilesStyleSheets() throws Exception {
        WebServer server = new WebServer(BambooModules.WEB, BambooModules.ENGLISH, new ServletModule() {
            @Override
            protected void configureServlets() {
                bind(Clock.class).to(SystemClock.class);
                serve(LessServlet.URI_MATCH).with(LessServlet.class);
            }
        }).start();
        try {
            HttpURLConnection css = server.open("/less/site.css");
            assertEquals(200, css.getResponseCode());
            assertTrue(css.getContentType().startsWith("text/css"));
            assertEquals(".a{color:#123456}.a .b{width:6px}", WebServer.body(css).trim());

            HttpURLConnection broken = server.open("/less/broken.css");
            // body reads the error stream here, because the status is 400 or higher.
            assertEquals(503, broken.getResponseCode());
            assertEquals("variable @missing is undefined (line 2.0)", WebServer.body(broken));
        } finally {
            server.stop();
        }
    }
}
