/*
 * Implements HttpRequestService on Apache Commons HttpClient. The singleton shares one client
 * backed by a multithreaded connection manager. Each get or post builds an HttpMethod and wraps it
 * in ConnectionImp, whose constructor runs the request at once. The returned Connection therefore
 * already holds the status code, the merged response headers and the body stream, and close()
 * hands the pooled connection back.
 */
package bamboo.web.util;

import bamboo.core.helpers.Safe;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

@SuppressWarnings({"ImplicitNumericConversion", "CastToConcreteClass"})
@Singleton
public class JakartaHttpRequestService implements HttpRequestService {

    // Non-static, so it runs requests on the enclosing service's shared client.
    class ConnectionImp implements Connection {

        private int responseCode;
        private Map<String, String> headers = Maps.newLinkedHashMap();
        private final HttpState state = new HttpState();
        private final String url;
        private final HttpMethod method;
        private InputStream bodyStream;

        ConnectionImp(String url,
                      HttpMethod method,
                      Map<String, String> requestHeaders,
                      Long timeoutMillis) throws IOException {

            this.url = url;
            this.method = method;

            if (requestHeaders != null) {
                for (String key : requestHeaders.keySet()) {
                    method.setRequestHeader(key, requestHeaders.get(key));
                }
            }

            if (timeoutMillis != null) {
                // The timeout is set on the shared client rather than on this method, so it stays
                // in effect for later requests through this service until another timeout replaces
                // it.
                httpClient.setConnectionTimeout(timeoutMillis.intValue());
            }

            // Blocks until the response status arrives. A transport failure throws IOException out
            // of the constructor, so no Connection is returned.
            responseCode = httpClient.executeMethod(method);

            // Repeated response headers are joined with ';'
            for (Header header : method.getResponseHeaders()) {
                String value = header.getValue();
                String name = header.getName();
                String oldValue = headers.get(name);
                // Example: two Set-Cookie headers a=1 and b=2 are stored as "a=1;b=2". Names keep
                // the case the server sent.
                headers.put(name, oldValue == null ? value : oldValue + ";" + value);
            }

            // The body is left unread here; the caller reads it through getInputStream.
            bodyStream = method.getResponseBodyAsStream();
        }

        public String getUrl() {
            return url;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public Map<String, String> getResponseHeaders() {
            return headers;
        }

        public InputStream getInputStream() {
            return bodyStream;
        }

        public void close() {
            // Releases the connection back to the manager, then closes the body stream.
            method.releaseConnection();
            Safe.close(bodyStream);
        }
    }

    private final HttpClient httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());

    public Connection get(String url, Map<String, String> headers, Long timeoutMillis) throws IOException {
        GetMethod method = new GetMethod(url);
        return new ConnectionImp(url, method, headers, timeoutMillis);
    }

    public Connection post(String url,
                           Map<String, String> headers,
                           Long timeoutMillis,
                           Map<String, String> params) throws IOException {

        PostMethod method = new PostMethod(url);
        Charset charset = Charsets.UTF_8;
        ArrayList<Part> parts = new ArrayList<Part>();

        // Each parameter becomes a UTF-8 text part of a multipart body; an empty map sends a
        // multipart body with no parts.
        for (String key : params.keySet()) {
            parts.add(new StringPart(key, params.get(key), charset.name()));
        }

        method.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[parts.size()]), method.getParams()));

        return new ConnectionImp(url, method, headers, timeoutMillis);

    }

    @SuppressWarnings({"OverlyLongDeclaration"})
    private HttpConnection createConnection(Long timeoutMillis) throws IOException {

        HostConfiguration hostConfiguration = new HostConfiguration();
        hostConfiguration.setHost("127.0.0.1");

        return timeoutMillis == null ?
                httpClient.getHttpConnectionManager().getConnection(hostConfiguration) :
                httpClient.getHttpConnectionManager().getConnectionWithTimeout(hostConfiguration, timeoutMillis.longValue());
    }

}
