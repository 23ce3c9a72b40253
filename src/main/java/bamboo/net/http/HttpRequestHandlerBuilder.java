/*
 * Assembles a dispatcher that routes each request to the first handler whose predicate matches.
 * addConditionalHandler returns a copy of the builder with one more predicate-handler pair
 * appended and leaves the original reusable. setDefaultHandler produces the routing handler.
 */
package bamboo.net.http;

import bamboo.core.util.Pair;
import bamboo.net.Request;

import com.google.common.base.Predicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HttpRequestHandlerBuilder {
    private List<Pair<Predicate<Request>,HttpRequestHandler>> conditionalHandlers
        = new ArrayList<Pair<Predicate<Request>,HttpRequestHandler>>();

    public HttpRequestHandlerBuilder addConditionalHandler(
        Predicate<Request> httpRequestPredicate, HttpRequestHandler handler)
    {
        HttpRequestHandlerBuilder result = clone();
        result.getConditionalHandlers()
            .add(Pair.create(httpRequestPredicate, handler));
        return result;
    }

    /**
     * The returned handler reads this builder's list live, but addConditionalHandler only ever
     * adds to copies, so later additions never reach it.
     */
    public HttpRequestHandler setDefaultHandler(final HttpRequestHandler defaultHandler) {
        return new HttpRequestHandler() {
            @Override
            public void executeRequest(Request request, HttpChannel channel)
                throws IOException
            {
                // Pairs are tested in insertion order and only the first matching handler runs;
                // the default handler runs when none match.
                for (Pair<Predicate<Request>, HttpRequestHandler> pair : conditionalHandlers) {
                    if (pair.getLeftHand().apply(request)) {
                        pair.getRightHand().executeRequest(request, channel);
                        return;
                    }
                }
                defaultHandler.executeRequest(request, channel);
            }
        };
    }

    private List<Pair<Predicate<Request>,HttpRequestHandler>> getConditionalHandlers() {
        return conditionalHandlers;
    }

    protected HttpRequestHandlerBuilder clone() {
        HttpRequestHandlerBuilder result = new HttpRequestHandlerBuilder();
        result.getConditionalHandlers().addAll(conditionalHandlers);
        return result;
    }
}
