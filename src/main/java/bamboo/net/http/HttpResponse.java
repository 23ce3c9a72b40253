/*
 * Collects what a handler writes: headers go into an insertion-ordered map and the body into an
 * in-memory buffer, while protocol, version and status are fixed. prepareHeader must run after the
 * body is complete, since it records the buffer's size at that moment.
 */
package bamboo.net.http;

import bamboo.net.HttpResponseWriter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A response that handlers fill: headers in the order they were set and a buffered body. The status
 * is 200, as no handler sets another.
 */
public class HttpResponse implements HttpResponseWriter {
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public String getProtocol() {
        return "HTTP";
    }

    public String getVersion() {
        return "1.0";
    }

    public int getStatusCode() {
        return 200;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public void setHeader(String key, String value) {
        // Setting a key again replaces its value but keeps its first position; keys are matched
        // case-sensitively.
        headers.put(key, value);
    }

    @Override
    public void setContentType(String type) {
        setHeader("Content-Type", type);
    }

    @Override
    public OutputStream getOutputStream() {
        return body;
    }

    public byte[] getBody() {
        return body.toByteArray();
    }

    /**
     * Sets the length of the body written so far.
     */
    public void prepareHeader() {
        setHeader("Content-Length", Integer.toString(body.size()));
    }
}
