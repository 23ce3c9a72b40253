package bamboo.net;

import static org.junit.Assert.assertEquals;

import bamboo.core.BambooModules;
import bamboo.core.io.FileSystemLoaderModule;
import bamboo.net.http.FileRequestHandler;
import bamboo.net.http.HttpProtocol;
import bamboo.net.http.HttpRequestHandler;
import bamboo.net.http.HttpRequestHandlerBuilder;
import bamboo.net.http.HttpRequestPredicates;
import bamboo.net.http.HttpResponse;
import bamboo.net.http.StandardHttpResponseProvider;
import bamboo.net.http.TemplateRequestHandler;
import bamboo.net.nio.NioHttpConnection;
import bamboo.net.nio.NioServer;
import bamboo.net.nio.NioTcpConnection;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Provides;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NioServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void servesFileAndTemplate() throws Exception {
        final File dir = folder.getRoot();
        Files.write(new File(dir, "hello.txt").toPath(), "hello world".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "page.html").toPath(), "<h1>#{title}</h1>".getBytes(StandardCharsets.UTF_8));
        final int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // the bindings that a caller of the framework gives
        NioServer server = Guice.createInjector(BambooModules.COMMAND_LINE, BambooModules.ENGLISH, new FileSystemLoaderModule(),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        NioServer.Configuration configuration = new NioServer.Configuration();
                        configuration.ip = "127.0.0.1";
                        configuration.port = port;
                        configuration.staticDir = dir.getPath();
                        bind(NioServer.Configuration.class).toInstance(configuration);
                        bind(NioTcpConnection.class).to(NioHttpConnection.class);
                        bind(HttpResponse.class).toProvider(StandardHttpResponseProvider.class);
                    }

                    @Provides
                    @HttpProtocol
                    HttpRequestHandler handler(FileRequestHandler file, TemplateRequestHandler template) throws Exception {
                        file.load("hello.txt");
                        file.setContentType("text/plain");
                        template.load("page.html");
                        template.setContentType("text/html");
                        return new HttpRequestHandlerBuilder()
                                .addConditionalHandler(HttpRequestPredicates.pathEquals("/page"), template)
                                .setDefaultHandler(file);
                    }
                }).getInstance(NioServer.class);
        server.start();
        try {
            HttpURLConnection connection = get(port, "/hello.txt");
            assertEquals(200, connection.getResponseCode());
            assertEquals("text/plain", connection.getContentType());
            assertEquals("hello world", body(connection));
            // parameters are HTML-escaped, and an encoded '&' stays part of the value
            assertEquals("<h1>&lt;b&gt; &amp; co</h1>", body(get(port, "/page?title=%3Cb%3E+%26+co")));
        } finally {
            server.close();
        }
    }

    private static HttpURLConnection get(int port, String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    private static String body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
