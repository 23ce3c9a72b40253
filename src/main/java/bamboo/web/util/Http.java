/*
 * Fluent entry points for outgoing HTTP calls and for servlet replies. request() returns a builder
 * that gathers headers, parameters, a timeout and an optional HttpRequestService; get() or post()
 * then sends through that service and wraps the reply in HttpContent, throwing for error statuses.
 * response() wraps an HttpContent in a builder whose setters adjust that content or add headers,
 * and write() copies status, headers and body onto an HttpServletResponse.
 */
package bamboo.web.util;

import bamboo.core.attr.Composer;
import bamboo.core.attr.imp.MapOfStringsSetter;
import bamboo.core.attr.imp.SettableImp;
import bamboo.core.helpers.StringHelpers;
import bamboo.time.Timestamp;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class Http {

    public interface Request extends Composer.Settable<Request> {
        Request header(String key, String value);

        Request headers(Map<String, String> headers);

        Request timeoutMillis(long timeoutMillis);

        Request use(HttpRequestService httpRequestService);

        /**
         * Both send at once, so every builder call must come first. A 404 raises
         * FileNotFoundException, and any other status of 400 or more raises HttpIoException.
         */
        HttpContent get() throws IOException;

        HttpContent post() throws IOException;
    }

    @SuppressWarnings({"ImplicitNumericConversion"})
    static class RequestImp extends SettableImp<Map<String, String>, Request> implements Request {

        // Insertion-ordered. Adding a key again replaces its value, and headers(map) overwrites
        // any keys it shares with this map.
        private final Map<String, String> headers = Maps.newLinkedHashMap();
        private final String url;
        // Boxed so that an unset timeout reaches the service as null.
        private Long timeoutMillis;
        private HttpRequestService httpRequestService;

        RequestImp(String url) {
            super(Maps.<String, String>newLinkedHashMap(), new MapOfStringsSetter());
            this.url = url;
        }

        public Request header(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public Request headers(Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        public Request timeoutMillis(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        public Request use(HttpRequestService httpRequestService) {
            this.httpRequestService = httpRequestService;
            return this;
        }

        private HttpRequestService getHttpRequestService() {
            // A null service falls back to the shared default, looked up at send time, so use()
            // may be called anywhere before get() or post().
            return httpRequestService == null ? DEFAULT_HTTP_REQUEST_SERVICE : httpRequestService;
        }

        public HttpContent get() throws IOException {
            return HttpContent.create(submitGet());
        }

        public HttpContent post() throws IOException {
            return HttpContent.create(submitPost());
        }

        private HttpRequestService.Connection submitGet() throws IOException {

            String url = this.url;

            Map<String, String> parameters = getTarget();
            if (parameters != null && parameters.size() > 0) {
                url += "?" + StringHelpers.toQuery(parameters);
            }

            return getHttpRequestService().get(url, headers, timeoutMillis);
        }

        private HttpRequestService.Connection submitPost() throws IOException {
            // The parameter map goes to the service instead of into the URL.
            return getHttpRequestService().post(url, headers, timeoutMillis, getTarget());
        }
    }

    public static interface Response {
        Response charset(String charsetName);

        Response contentType(String contentType);

        Response dontCache();

        Response filename(String filename);

        Response responseCode(int responseCode);

        Response validUntil(Timestamp validUntil);

        void write(HttpServletResponse httpResponse) throws IOException;
    }

    private static class ResponseImp implements Response {

        /**
         * Holds only the extra headers, such as those from dontCache(). It is a hash map, so their
         * output order is not fixed.
         */
        private final Map<String, String> headers = new HashMap<String, String>();
        private final HttpContent content;
        private int responseCode = 200;

        public ResponseImp(HttpContent content) {
            this.content = content;
        }

        /**
         * This setter and the other content setters change the wrapped HttpContent itself, so a
         * caller holding that object will see the change.
         */
        public Response charset(String charset) {
            content.setCharsetName(charset);
            return this;
        }

        public Response dontCache() {
            // A past Expires date together with no-cache directives tells clients and proxies not
            // to reuse the reply.
            headers.put(HttpHeaders.KEY_CACHE_CONTROL, "private, no-cache, no-cache=Set-Cookie, proxy-revalidate");
            headers.put(HttpHeaders.KEY_PRAGMA, "no-cache");
            headers.put(HttpHeaders.KEY_EXPIRES, "Sat, 26 Jul 1997 05:00:00 GMT");
            return this;
        }

        public Response contentType(String contentType) {
            content.setContentType(contentType);
            return this;
        }

        public Response filename(String filename) {
            content.setFilename(filename);
            return this;
        }

        public Response responseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Response validUntil(Timestamp validUntil) {
            content.setValidUntil(validUntil == null ? null : validUntil.toDate());
            return this;
        }

        public void write(HttpServletResponse httpResponse) throws IOException {
            // Status and extra headers must come before content.write, which writes the body and
            // may commit the response; header changes made after that are lost.
            httpResponse.setStatus(responseCode);
            for (String key : headers.keySet()) {
                httpResponse.addHeader(key, headers.get(key));
            }
            content.write(httpResponse);
        }
    }

    private static final HttpRequestService DEFAULT_HTTP_REQUEST_SERVICE = new JdkHttpRequestService();

    public static Request request(String url) {
        return new RequestImp(url);
    }

    public static Request request(URL url) {
        return new RequestImp(url.toString());
    }

    public static Response response(HttpContent content) {
        return new ResponseImp(content);
    }

    public static Response response(String string) {
        // Text is stored as UTF-8 with type text/plain; the JSON variant is the same but with
        // application/json.
        return new ResponseImp(new HttpContent(string, "text/plain", null));
    }

    public static Response response(JSONObject json) {
        return new ResponseImp(new HttpContent(json.toString(), "application/json", null));
    }

    public static Response response(byte[] bytes) {
        // The charset defaults to UTF-8 inside HttpContent; the content type stays null unless
        // contentType() sets it.
        return new ResponseImp(new HttpContent(bytes, null, null, null));
    }

}
