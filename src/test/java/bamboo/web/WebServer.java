package bamboo.web;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.servlet.GuiceFilter;
import com.google.inject.servlet.GuiceServletContextListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** Jetty on 127.0.0.1 with a Guice servlet injector, the container the web tests run in. */
public class WebServer {

    /**
     * Port 0 lets the system pick a free port, so several servers can run side by side.
     */
    private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    private final ServletContextHandler context = new ServletContextHandler(server, "/");

    public WebServer(final Module... modules) throws Exception {
        context.addEventListener(new GuiceServletContextListener() {
            @Override
            protected Injector getInjector() {
                // The injector is built from the modules when the context starts, not in the
                // constructor.
                return Guice.createInjector(modules);
            }
        });
        // Only REQUEST dispatches pass through the Guice filter; forwards and includes inside the
        // container skip it.
        context.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(DefaultServlet.class, "/");
    }

    public ServletContextHandler getContext() {
        return context;
    }

    public WebServer start() throws Exception {
        server.start();
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getConnectors()[0].getLocalPort() + path;
    }

    public HttpURLConnection open(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
        // Redirects are not followed, so tests can read the 3xx status and Location header
        // themselves.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    public static String body(HttpURLConnection connection) throws Exception {
        // For statuses of 400 and above the body is on the error stream; getInputStream would
        // throw for those.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public void stop() throws Exception {
        server.stop();
    }
}
