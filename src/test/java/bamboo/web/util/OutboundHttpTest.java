/*
 * Runs the JDK's built-in HTTP server on a free local port before each test and sends requests to
 * it through Http, the request services and HttpContent. The handler echoes the method, URI,
 * X-Test header and body, so each assertion reads back exactly what the client sent. Two paths
 * return fixed JSON or Latin-1 text, and two others return error statuses. Every test builds its
 * requests on the base URL set in startServer.
 */
package bamboo.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OutboundHttpTest {

    private HttpServer server;
    private String base;

    /** Echoes what it was asked, as text; /json answers JSON, /latin1 Latin-1 text, /missing 404, /broken 500. */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose; base reads the chosen port after the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String type = "text/plain; charset=UTF-8";
                int status = 200;
                byte[] body;
                if (path.equals("/json")) {
                    type = "application/json";
                    body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/latin1")) {
                    type = "text/plain; charset=ISO-8859-1";
                    body = "gr\u00fc\u00dfe".getBytes(StandardCharsets.ISO_8859_1);
                } else {
                    // The error paths still echo the request, so only the status differs from a
                    // normal request.
                    status = path.equals("/missing") ? 404 : path.equals("/broken") ? 500 : 200;
                    // A missing X-Test header prints as "null", which several expected strings
                    // rely on.
                    body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                            + exchange.getRequestHeaders().getFirst("X-Test") + " "
                            + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                }
                exchange.getResponseHeaders().add("Content-Type", type);
                // Passing the exact body length sends a fixed Content-Length instead of chunked
                // encoding.
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getAndPostThroughEachService() throws Exception {
        HttpContent got = Http.request(base + "/echo").put("q", "a b&c").header("X-Test", "yes").get();
        // In the query, spaces become '+' and '&' becomes %26; the trailing space is there because
        // a GET has an empty body.
        assertEquals("GET /echo?q=a+b%26c yes ", got.asString());
        // The server's charset parameter is not part of the reported content type.
        assertEquals("text/plain", got.getContentType());
        // On POST the same parameters form the URL-encoded body instead of the query.
        assertEquals("POST /form yes q=a+b%26c", Http.request(base + "/form").put("q", "a b&c").header("X-Test", "yes").post().asString());

        // Through JakartaHttpRequestService the POST body is multipart: it names the field 'q' and
        // holds the non-ASCII value, and no X-Test header is sent.
        String multipart = Http.request(base + "/form").put("q", "\u00e4").use(new JakartaHttpRequestService()).post().asString();
        assertTrue(multipart, multipart.startsWith("POST /form null ") && multipart.contains("name=\"q\"") && multipart.contains("\u00e4"));
        // A numeric parameter is sent as its text, here "1".
        assertEquals("GET /echo?q=1 null ", Http.request(base + "/echo").put("q", 1).use(new JakartaHttpRequestService()).get().asString());

        // the stand-in server answers a proxy's request too, with the whole URL
        String proxied = Http.request(base + "/echo").use(new ProxiedJdkHttpRequestService(
                new Proxy(Proxy.Type.HTTP, server.getAddress()))).get().asString();
        // The request line carries the full URL, as a client sends it to a proxy, and the echo
        // shows that URL.
        assertEquals("GET " + base + "/echo null ", proxied);
    }

    @Test
    public void contentTypesAndErrorStatuses() throws Exception {
        HttpContent json = Http.request(base + "/json").get();
        assertEquals("application/json", json.getContentType());
        assertTrue(new JSONObject(json.asString()).getBoolean("ok"));
        // The Latin-1 bytes decode correctly both through Http and through an HttpContent built on
        // a plain connection, so the charset comes from the Content-Type.
        assertEquals("gr\u00fc\u00dfe", Http.request(base + "/latin1").get().asString());
        assertEquals("gr\u00fc\u00dfe", new HttpContent((HttpURLConnection) new URL(base + "/latin1").openConnection()).asString());
        try {
            // A 404 ends in FileNotFoundException, while the 500 below gives an HttpIoException
            // that carries the status.
            Http.request(base + "/missing").get();
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            Http.request(base + "/broken").get();
            fail();
        } catch (HttpIoException exc) {
            assertEquals(500, exc.getStatusCode());
        }
    }
}
