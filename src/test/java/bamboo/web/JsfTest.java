/*
 * Starts the test web server with i18n, clock, facelets and page bindings, adds the JSF configure
 * listener and FacesServlet to the Jetty context, then requests one page and checks its rendered
 * paragraphs and one facelets setting. The Guice modules go to the WebServer constructor. The
 * servlet-context changes come after construction and before start, because the listener and init
 * parameters are read when Jetty starts the context.
 */
package bamboo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bamboo.core.BambooModules;
import bamboo.core.attr.Composer;
import bamboo.core.attr.Decomposer;
import bamboo.core.i18n.BundleModule;
import bamboo.time.Clock;
import bamboo.time.SystemClock;
import bamboo.web.jsf.Context;
import bamboo.web.jsf.ElMethods;
import bamboo.web.jsf.I18nElMethods;
import bamboo.web.jsf.JsfFaceletsModule;
import bamboo.web.jsf.JsfPageModule;
import bamboo.web.jsf.MessageComponent;

import com.google.inject.AbstractModule;
import com.sun.faces.config.ConfigureListener;
import com.sun.faces.config.WebConfiguration;

import java.net.HttpURLConnection;

import javax.faces.webapp.FacesServlet;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class JsfTest {

    /** What the page shows. */
    public static class HelloContext implements Context {
        /**
         * Supplies the attributes the page renders: a greeting, which appears as is in the
         * greeting paragraph, and a name, which the formatted messages below insert.
         */
        public Decomposer.Attributes getAttributes() {
            return Composer.attributes().put("greeting", "Hello").put("name", "Ann").get();
        }
    }

    @Test
    public void faceletsPageRendersWithElMethodsAndMessages() throws Exception {
        WebServer server = new WebServer(BambooModules.WEB, BambooModules.ENGLISH, new BundleModule() {
            @Override
            protected void configureBundles() {
                // Loads the message bundle from a CSV resource on the classpath, read as UTF-8
                // with ';' between fields.
                bindCsvBundle("i18n/messages.csv", "UTF-8", ';', 0);
            }
        }, new AbstractModule() {
            @Override
            protected void configure() {
                bind(Clock.class).to(SystemClock.class);
            }
        }, new JsfFaceletsModule() {
            @Override
            protected void configureFacelets() {
                // Registers one tag library namespace that exposes both EL method classes as
                // functions and a 'message' tag backed by MessageComponent; the joined, formatted,
                // component and repeated paragraphs depend on these.
                tagLib("http://bamboo.example/test").expose(ElMethods.class).expose(I18nElMethods.class)
                        .component("message", MessageComponent.COMPONENT_TYPE);
                disableFaceletsRefresh();
            }
        }, new JsfPageModule() {
            @Override
            protected void configurePages() {
                // Maps the request URI /hello to the hello.xhtml facelet with HelloContext as its
                // data, so the test requests /hello rather than a /faces path.
                uri("/hello").render("/hello.xhtml").attach(HelloContext.class);
            }
        });
        // Points the context's resources at the jsf folder on the test classpath, where
        // hello.xhtml is looked up; if that folder is absent, getResource returns null and this
        // line throws.
        server.getContext().setResourceBase(getClass().getResource("/jsf").toString());
        // Tells Mojarra's listener to load its configuration even though this embedded context has
        // no web.xml naming FacesServlet.
        server.getContext().getInitParams().put("com.sun.faces.forceLoadConfiguration", "true");
        server.getContext().addEventListener(new ConfigureListener());
        server.getContext().addServlet(new ServletHolder(new FacesServlet()), "/faces/*");
        server.start();
        try {
            HttpURLConnection page = server.open("/hello");
            String html = WebServer.body(page);
            // The whole HTML is the assertion message, so a failure shows what was actually
            // rendered.
            assertEquals(html, 200, page.getResponseCode());
            assertTrue(html, html.contains("<p id=\"greeting\">Hello</p>"));
            assertTrue(html, html.contains("<p id=\"joined\">Hello!</p>"));
            assertTrue(html, html.contains("<p id=\"formatted\">3 new messages for Ann</p>"));
            assertTrue(html, html.contains("<p id=\"component\">One new message for Ann</p>"));
            // Two identical paragraphs back to back with nothing between them: the repeat emits
            // its body twice with the same values.
            assertTrue(html, html.contains("<p class=\"repeated\">2 new messages for Bob</p><p class=\"repeated\">2 new messages for Bob</p>"));
            // disableFaceletsRefresh turned Mojarra's template refresh off
            assertEquals("-1", WebConfiguration.getInstance(server.getContext().getServletContext())
                    .getOptionValue(WebConfiguration.WebContextInitParameter.FaceletsDefaultRefreshPeriod));
        } finally {
            server.stop();
        }
    }
}
