/*
 * Guice provider that returns the request bound to the calling thread. setCurrentRequest must run
 * on that thread before any injection point asks for a Request, or get returns null. The same call
 * also copies the client address and URI into the SLF4J MDC, so log lines written later on that
 * thread carry them.
 */
package bamboo.net;

import com.google.inject.Provider;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class RequestProvider implements Provider<Request> {
    private static final String LOG_INFO_CLIENT_IP = "client";
    private static final String LOG_INFO_URL = "url";
    private static final Logger log = LoggerFactory
            .getLogger(RequestProvider.class);
    /**
     * Each thread sees only the request it set itself. The value stays until it is replaced or set
     * to null.
     */
    private static ThreadLocal<Request> currentRequest = new ThreadLocal<Request>();

    public static Request getCurrentRequest() {
        return currentRequest.get();
    }

    /**
     * Passing null unbinds the thread and writes empty strings into both MDC keys. Without that,
     * the previous request's client and URL would leak into later log output on a pooled thread.
     */
    public static void setCurrentRequest(Request request) {
        currentRequest.set(request);
        if (log.isDebugEnabled() && request != null)
            log.debug(request.getUri());
        InetSocketAddress ipAddress = null;
        if (request != null) {
            ipAddress = request.getIpAddress();
        }
        MDC
                .put(LOG_INFO_CLIENT_IP, ipAddress == null ? "" : ipAddress
                        .toString());
        MDC.put(LOG_INFO_URL, request == null ? "" : request.getUri());
    }

    /**
     * Delegates to the thread-local lookup, so the provider holds no state of its own.
     */
    public Request get() {
        return getCurrentRequest();
    }
}
