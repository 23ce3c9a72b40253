/*
 * Builds a chain of filters without mutating any builder. Each addFilter returns a new builder
 * whose head combines the earlier filters with the new one, and setFilteredHandler wraps the final
 * handler. Filters run in the order they were added, and each one receives the rest of the chain
 * as its next handler.
 */
package bamboo.net.http;

import bamboo.net.Request;

import java.io.IOException;

public class HttpRequestFilteredHandlerBuilder {
    private final HttpRequestFilter head;

    HttpRequestFilteredHandlerBuilder() {
        this(null);
    }

    private HttpRequestFilteredHandlerBuilder(HttpRequestFilter head) {
        this.head = head;
    }

    public HttpRequestFilteredHandlerBuilder addFilter(HttpRequestFilter filter) {
        return new HttpRequestFilteredHandlerBuilder(head != null ? join(head, filter) : filter);
    }

    public HttpRequestHandler setFilteredHandler(HttpRequestHandler handler) {
        // With no filters added, the handler itself is returned without a wrapper.
        return head != null ? join(head, handler) : handler;
    }

    private static HttpRequestFilter join(final HttpRequestFilter outerFilter,
        final HttpRequestFilter innerFilter)
    {
        return new HttpRequestFilter() {
            @Override
            public void filterRequest(Request request, HttpChannel channel, HttpRequestHandler next)
                throws IOException
            {
                // Traced for filters A then B and handler H: A runs with a next handler that calls
                // B, and B gets H as its next.
                outerFilter.filterRequest(request, channel, join(innerFilter, next));
            }
        };
    }

    private static HttpRequestHandler join(final HttpRequestFilter filter,
        final HttpRequestHandler handler)
    {
        return new HttpRequestHandler() {
            @Override
            public void executeRequest(Request request, HttpChannel channel) throws IOException {
                filter.filterRequest(request, channel, handler);
            }
        };
    }
}
