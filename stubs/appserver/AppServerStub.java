/*
 * Stand-in for the app's server (https://www.app-server.example in MainActivity), which cannot be had
 * here: a small working replacement on this machine that answers what the app asks of it.
 * /app/check.html says that the server is up and running, gives a device that sends no dt cookie a new
 * device token in one, and names the news page in its Location header; /app/news.html is that page.
 * The system property beet.appServer points the app at it.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AppServerStub {

    private final HttpServer server;

    /** Serves on the loopback address; port 0 takes a free one. */
    public AppServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/check.html", this::check);
        server.createContext("/app/news.html", this::news);
        server.start();
    }

    public String getBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void check(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.contains("dt=")) {
            exchange.getResponseHeaders().add("Set-Cookie", "dt=" + UUID.randomUUID() + "; Path=/");
        }
        exchange.getResponseHeaders().add("Location", getBase() + "/app/news.html");
        reply(exchange, "up and running");
    }

    private void news(HttpExchange exchange) throws IOException {
        reply(exchange, "<html><body><p>News (" + exchange.getRequestHeaders().getFirst("Accept-Language")
                + ")</p></body></html>");
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
