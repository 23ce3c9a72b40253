/*
 * Processes one decoded request on the channel it arrived on.
 */
package bamboo.net.http;

import bamboo.net.Request;

import java.io.IOException;

public interface HttpRequestHandler {
    void executeRequest(Request request, HttpChannel httpChannel) throws IOException;
}
