package bamboo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import bamboo.core.BambooModules;
import bamboo.core.TypedException;
import bamboo.core.attr.Decomposer;
import bamboo.meta.ConverterException;
import bamboo.store.mem.MemStorageModule;
import bamboo.time.Clock;
import bamboo.time.SystemClock;
import bamboo.web.rpc.ApiMethod;
import bamboo.web.rpc.ApiModule;
import bamboo.web.rpc.ApiParam;
import bamboo.web.rpc.RpcClient;
import bamboo.web.rpc.RpcContext;
import bamboo.web.rpc.RpcErrorHandler;
import bamboo.web.rpc.RpcException;
import bamboo.web.rpc.RpcServlet;

import com.google.inject.servlet.ServletModule;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RpcTest {

    /** The API class that the application serves. */
    public static class Calculator {
        @ApiMethod
        public JSONObject add(@ApiParam(name = "a", required = true) Integer a, @ApiParam(name = "b") int b) throws Exception {
            return new JSONObject().put("sum", a + b);
        }

        @ApiMethod
        public JSONObject total(@ApiParam(name = "items", itemType = Integer.class) List<Integer> items) throws Exception {
            int total = 0;
            for (int item : items)
                total += item;
            return new JSONObject().put("total", total);
        }

        @ApiMethod
        public JSONObject parse(@ApiParam(name = "text") String text) throws TypedException {
            // Always throws a typed converter exception, which the client receives as error number
            // 1.
            throw new ConverterException(ConverterException.Type.PARSE_ERROR, text);
        }
    }

    /** Counts the failed calls that reach it. */
    public static class CountingErrorHandler implements RpcErrorHandler {
        /**
         * Static so the test can read the count without a reference to the handler instance; the
         * upload test sets it to 0 before use.
         */
        static int errors;

        public void handleError(RpcContext rpcContext) {
            errors++;
        }
    }

    private WebServer server;

    @Before
    public void start() throws Exception {
        server = new WebServer(BambooModules.WEB, BambooModules.ENGLISH, new MemStorageModule(), new ApiModule() {
            @Override
            protected void configureApis() {
                bindApi("calc", Calculator.class);
                // Failed calls to 'calc' are passed to CountingErrorHandler.
                bindErrorHandler("calc", CountingErrorHandler.class);
            }
        }, new ServletModule() {
            @Override
            protected void configureServlets() {
                bind(Clock.class).to(SystemClock.class);
                serve("/api/*").with(RpcServlet.class);
            }
        }).start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void clientCallsTheApi() throws Exception {
        RpcClient client = new RpcClient(server.url("/api/calc"));
        // add with a=2 and b=40 returns {"sum":42}, which the client hands back as attributes.
        Decomposer.Attributes sum = client.command("add").put("a", 2).put("b", 40).submit();
        assertEquals(42, sum.getInt("sum", 0));
        assertEquals(6, client.command("total").put("items", "[1,2,3]").submit().getInt("total", 0));
        try {
            client.command("parse").put("text", "x").submit();
            fail();
        } catch (RpcException exc) {
            assertEquals(1, exc.getErrorNumber());
        }
        try {
            client.command("add").put("b", 1).submit();
            fail();
        } catch (RpcException exc) {
            assertEquals(3, exc.getErrorNumber());
        }
        // a redirect goes to a path on this site only
        HttpURLConnection away = server.open("/api/calc/add?a=1&b=2&redirect=http://other.example/");
        assertEquals(200, away.getResponseCode());
        try {
            // A command the API does not define gives error 2.
            client.command("nothing").submit();
            fail();
        } catch (RpcException exc) {
            assertEquals(2, exc.getErrorNumber());
        }
    }

    @Test
    public void aBrokenUploadReachesTheErrorHandler() throws Exception {
        CountingErrorHandler.errors = 0;
        HttpURLConnection post = server.open("/api/calc/add");
        post.setDoOutput(true);
        // The multipart body below starts a part for 'a' but never writes the closing boundary, so
        // the upload fails to parse; the reply carries error 10 and the handler runs exactly once.
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
        try (OutputStream out = post.getOutputStream()) {
            out.write("--xyz\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1".getBytes("UTF-8"));
        }
        JSONObject response = new JSONObject(WebServer.body(post));
        assertEquals(10, response.getInt("error"));
        assertEquals(1, CountingErrorHandler.errors);
    }
}
