/*
 * Abstraction for writing a response body as a byte stream, with content type and headers set
 * through separate calls.
 */
package bamboo.net;

import java.io.IOException;
import java.io.OutputStream;

public interface HttpResponseWriter {
    public OutputStream getOutputStream() throws IOException;

    public void setContentType(String type);

    public void setHeader(String key, String value);
}
