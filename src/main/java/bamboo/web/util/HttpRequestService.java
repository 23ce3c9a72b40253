/*
 * Sends outgoing GET and POST requests and returns an open Connection exposing status, response
 * headers and body stream; Guice uses JdkHttpRequestService when nothing else is bound.
 */
package bamboo.web.util;

import com.google.inject.ImplementedBy;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

@ImplementedBy(JdkHttpRequestService.class)
public interface HttpRequestService {

    public interface Connection {
        void close();

        String getUrl();

        int getResponseCode();

        Map<String, String> getResponseHeaders();

        InputStream getInputStream();
    }

    Connection get(String url, Map<String, String> headers, Long timeoutMillis) throws IOException;

    Connection post(String url, Map<String, String> headers, Long timeoutMillis, Map<String, String> params) throws IOException;
}
