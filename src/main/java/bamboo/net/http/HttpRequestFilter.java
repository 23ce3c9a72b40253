/*
 * Wraps request handling and receives the next handler it may delegate to.
 */
package bamboo.net.http;

import bamboo.net.Request;

import java.io.IOException;

public interface HttpRequestFilter {
    void filterRequest(Request request, HttpChannel channel, HttpRequestHandler next)
        throws IOException;
}
