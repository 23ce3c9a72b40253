/*
 * Puts InfoServlet behind ErrorFilter and CacheFilter and checks three things: what the
 * request-derived injections give a servlet, how ClientState carries a visit count and a note from
 * one request to the next in a cookie, and how thrown page exceptions become HTTP statuses.
 * Filters run in registration order, so the error filter wraps the cache filter and the servlet.
 * The last test needs no server: it checks user-agent parsing in two packages and
 * HttpHelpers.minEncode.
 */
package bamboo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bamboo.core.BambooModules;
import bamboo.core.attr.Decomposer;
import bamboo.core.attr.Urls;
import bamboo.time.Clock;
import bamboo.time.SystemClock;
import bamboo.web.filter.CacheFilter;
import bamboo.web.filter.ClientState;
import bamboo.web.filter.ErrorFilter;
import bamboo.web.util.HttpCaching;
import bamboo.web.util.HttpHeaders;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.servlet.ServletModule;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebHelpersTest {

    /** A page of the application: shows what the request-derived injections give. */
    @Singleton
    public static class InfoServlet extends HttpServlet {
        /**
         * Providers are used because the servlet is a singleton while these values change per
         * request; get() is called inside service so it sees the current request.
         */
        @Inject private Provider<Urls.UrlAttributes> url;
        @Inject private Provider<HttpHeaders> headers;
        @Inject @HttpParams private Provider<Decomposer.Attributes> params;
        @Inject @HttpUri private Provider<String> uri;
        @Inject private Provider<ClientState> state;
        /**
         * Injected directly rather than through a Provider; the calls in service still set the
         * current response's Cache-Control and Expires, as the first test checks.
         */
        @Inject private HttpCaching caching;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = uri.get();
            // The three paths below throw instead of writing; ErrorFilter turns them into 404 with
            // a message page, 403, and 301 with a Location header.
            if (path.endsWith("/missing"))
                throw new PageNotFoundException("no page " + params.get().getString("p"));
            if (path.endsWith("/secret"))
                throw new AccessDeniedException();
            if (path.endsWith("/old"))
                throw new RedirectException("/new", true);
            // Reads the count from the state that came with the request and uses 0 when there is
            // none, so the first visit prints 1.
            int visits = state.get().attributes().getInt("visits", 0) + 1;
            state.get().get().put("visits", visits);
            state.get().get().put("note", params.get().getString("note", ""));
            // Flushed after both puts, so the cookie sent back carries the new visit count and
            // note.
            state.get().flush();
            caching.cacheControl("public").expiresAfter(1, TimeUnit.HOURS);
            response.setContentType("text/plain");
            response.getWriter().print(path + " " + url.get().getDomain() + " " + url.get().getString("note")
                    + " " + headers.get().getUserAgent() + " " + visits);
        }
    }

    private WebServer server;

    @Before
    public void start() throws Exception {
        server = new WebServer(BambooModules.WEB, BambooModules.ENGLISH, new WebHelpersModule(), new ServletModule() {
            @Override
            protected void configureServlets() {
                bind(Clock.class).to(SystemClock.class);
                // Registered first, so it sees exceptions thrown by CacheFilter and by the
                // servlet.
                filter("/*").through(ErrorFilter.class);
                filter("/*").through(CacheFilter.class);
                serve("/app/*").with(InfoServlet.class);
            }
        }).start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void requestInjectionsAndClientState() throws Exception {
        HttpURLConnection first = server.open("/app/info?note=50%25+off");
        first.setRequestProperty("User-Agent", "tester");
        // note=50%25+off decodes to "50% off": %25 is a percent sign and '+' is a space.
        assertEquals("/app/info 127.0.0.1 50% off tester 1", WebServer.body(first));
        String cookie = first.getHeaderField("Set-Cookie");
        assertTrue(cookie, cookie.startsWith(ClientState.COOKIE_NAME + "="));
        // not on the development server, so the cache filter turns caching on
        assertEquals("public", first.getHeaderField("Cache-Control"));
        // 3500000 ms is just under the one hour set by expiresAfter, which leaves room for the
        // time between the response and this check.
        assertTrue(first.getHeaderFieldDate("Expires", 0) > System.currentTimeMillis() + 3500000);

        HttpURLConnection second = server.open("/app/info?note=a%2Bb");
        // Sends back only the name=value part of Set-Cookie, dropping the attributes after the
        // first ';'.
        second.setRequestProperty("Cookie", cookie.split(";")[0]);
        assertTrue(WebServer.body(second).endsWith(" 2"));
        // a '+' in a value comes back as it was written
        String value = HttpCookie.parse(second.getHeaderField("Set-Cookie")).get(0).getValue();
        // The JSON text appears after two rounds of URL decoding; note is then "a+b", from the
        // request's a%2Bb, and visits is 2.
        JSONObject state = new JSONObject(URLDecoder.decode(URLDecoder.decode(value, "UTF-8"), "UTF-8"));
        assertEquals("a+b", state.getString("note"));
        assertEquals(2, state.getInt("visits"));
    }

    @Test
    public void errorFilterTurnsExceptionsIntoStatuses() throws Exception {
        HttpURLConnection missing = server.open("/app/missing?p=%3Cx%3E");
        assertEquals(404, missing.getResponseCode());
        // <x>, sent as %3Cx%3E, comes back as &lt;x&gt;, so the exception message is escaped in
        // the error page.
        assertEquals("<html><body>HTTP 404<br />no page &lt;x&gt;</body></html>", WebServer.body(missing));
        assertEquals(403, server.open("/app/secret").getResponseCode());
        HttpURLConnection old = server.open("/app/old");
        assertEquals(301, old.getResponseCode());
        assertEquals("/new", old.getHeaderField("Location"));
    }

    @Test
    public void userAgentsAndMinimalEncoding() {
        String firefox = "Mozilla/5.0 (X11; Linux x86_64; rv:3.0) Gecko/20100101 Firefox/3.0";
        UserAgent web = UserAgent.get(java.util.Collections.singletonMap("User-Agent", firefox));
        // A browser string containing rv:3.0 gives version 3 and Linux as the OS in both UserAgent
        // classes; the web class takes the header name as "User-Agent", the net class as
        // "user-agent".
        assertEquals(UserAgent.FIREFOX + "/3 " + UserAgent.OS_LINUX, web + " " + web.getOs());
        bamboo.net.UserAgent net = bamboo.net.UserAgent.get(java.util.Collections.singletonMap("user-agent", firefox));
        assertEquals(bamboo.net.UserAgent.FIREFOX + "/3 " + bamboo.net.UserAgent.OS_LINUX, net + " " + net.getOs());
        // With no user-agent header at all, the type is UNKNOWN.
        assertEquals(UserAgent.UNKNOWN, UserAgent.get(new java.util.HashMap<String, String>()).getType());
        String chrome = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
        assertEquals(120, UserAgent.get(java.util.Collections.singletonMap("User-Agent", chrome)).getVersion());
        assertEquals(120, bamboo.net.UserAgent.get(java.util.Collections.singletonMap("user-agent", chrome)).getVersion());

        String text = "a b/c?d=e&f,g:\u20ac";
        // Space, '/', '?', '=' and '&' are percent-encoded with lowercase hex, while ',', ':' and
        // the non-ASCII euro sign are kept as they are; decode restores the exact input.
        assertEquals("a%20b%2fc%3fd%3de%26f,g:\u20ac", HttpHelpers.minEncode(text));
        assertEquals(text, bamboo.core.helpers.StringHelpers.decode(HttpHelpers.minEncode(text)));
    }
}
