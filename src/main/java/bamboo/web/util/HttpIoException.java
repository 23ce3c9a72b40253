/*
 * Lets I/O code report an HTTP failure as an IOException while keeping the status code for callers
 * that catch this subclass.
 */
package bamboo.web.util;

import java.io.IOException;

/** An I/O failure that carries the HTTP status code of the response. */
public class HttpIoException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public HttpIoException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
