/*
 * Builds Guava predicates that test a Request's parameters, path, method or protocol, suited to
 * the condition slots of HttpRequestHandlerBuilder, plus a combinator that ORs two of them.
 */
package bamboo.net.http;

import bamboo.core.helpers.LittleHelpers;
import bamboo.core.helpers.Safe;
import bamboo.net.Request;

import com.google.common.base.Predicate;

import java.util.Set;

public class HttpRequestPredicates {
    /**
     * Method names match case-sensitively here, so "play" does not count as an RTSP request.
     */
    private static final Set<String> rtspMethods = LittleHelpers.setOf(new String[] {
        "DESCRIBE", "SETUP", "PLAY", "PAUSE", "OPTIONS", "TEARDOWN"});

    public static Predicate<Request> hasParameter(final String parameter) {
        return new Predicate<Request>() {
            @Override
            public boolean apply(Request request) {
                // Tests the value, so a key mapped to null fails just as a missing key does.
                return request.getParameters().get(parameter) != null;
            }
        };
    }

    public static Predicate<Request> pathStartsWith(final String prefix) {
        return new Predicate<Request>() {
            @Override
            public boolean apply(Request request) {
                // Uses the path relative to the servlet, which for decoded requests is the whole
                // URI path without its query.
                return request.getPathRelativeToServlet().startsWith(prefix);
            }
        };
    }

    public static Predicate<Request> pathEquals(final String path) {
        return new Predicate<Request>() {
            @Override
            public boolean apply(Request request) {
                return Safe.equals(request.getPathRelativeToServlet(), path);
            }
        };
    }

    public static Predicate<Request> isRtspRequest() {
        return new Predicate<Request>() {
            @Override
            public boolean apply(Request request) {
                return rtspMethods.contains(request.getMethod());
            }
        };
    }

    public static Predicate<Request> protocolIs(final String protocol) {
        return new Predicate<Request>() {
            @Override
            public boolean apply(Request request) {
                // protocolIs("rtsp") matches "rtsp/1.0" but not the bare default "http", which has
                // no slash; the argument is used as given, so "RTSP" matches nothing.
                return request.getProtocol().toLowerCase().startsWith(protocol + "/");
            }
        };
    }

    public static Predicate<Request> methodIs(final String method) {
        return new Predicate<Request>() {
            @Override
            public boolean apply(Request request) {
                // Both sides are upper-cased, so methodIs("get") matches a "GET" request.
                return request.getMethod().toUpperCase().equals(method.toUpperCase());
            }
        };
    }

    public static Predicate<Request> or(final Predicate<Request> first, final Predicate<Request> second) {
        return new Predicate<Request>() {
            @Override
            public boolean apply(Request request) {
                // Short-circuits: second is not evaluated when first matches.
                return first.apply(request) || second.apply(request);
            }
        };
    }

}
