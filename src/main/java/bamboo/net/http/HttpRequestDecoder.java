/*
 * Parses the head of an HTTP-style request step by step as bytes arrive in buffers. The first
 * decode call reads the status line and fixes the method, URI and protocol. Every call then adds
 * the header lines it finds in the buffer to a single map held by the decoder, and decode returns
 * null until the header block is complete. The finished request is a RequestImpl that wraps the
 * collected values and the caller's remote address. The decoder keeps state between calls, so all
 * buffers passed to one instance are treated as one request stream.
 */
package bamboo.net.http;

import bamboo.core.helpers.IoHelpers;
import bamboo.core.helpers.StringHelpers;
import bamboo.net.Request;
import bamboo.net.UserAgent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestDecoder {
    private static final Logger log = LoggerFactory.getLogger(HttpRequestDecoder.class);
    private Map<String,String> headers;
    private String method;
    private String protocol;
    private URI uri;
    private String statusLine;
    /**
     * Holds what readMimeHeaders reported on the last call: true once the header block has ended.
     */
    private boolean requestComplete;

    public HttpRequestDecoder() {
        headers = new HashMap<String,String>();
    }

    public Request decode(ByteBuffer buffer, final InetSocketAddress remoteAddress)
        throws ParseException
    {
        // The status line is parsed only once; later calls that bring more data only read headers.
        if (statusLine == null) {
            statusLine = IoHelpers.readMimeLine(buffer);

            // A null line from readMimeLine is rejected as an empty header.
            if (statusLine == null)
                throw new ParseException("empty http header");

            String[] statusLineParts = StringHelpers.split(statusLine, " ");

            // Method and URI are required: "GET /a" passes and gets protocol "http", while "GET"
            // alone fails.
            if (statusLineParts.length < 2)
                throw new ParseException("incomplete http header: '" + statusLine + "'");

            method = statusLineParts[0];

            try {
                uri         = IoHelpers.parseURI(statusLineParts[1]);
            } catch (URISyntaxException e) {
                throw new ParseException("invalid uri");
            }
            // A third part such as "RTSP/1.0" becomes "rtsp/1.0"; keeping it in lower case lets
            // protocolIs match by prefix.
            protocol    = statusLineParts.length > 2 ? statusLineParts[2].toLowerCase() : "http";
        }

        requestComplete = IoHelpers.readMimeHeaders(buffer, headers);
        // The request holds the decoder's own headers map, not a copy of it.
        return requestComplete ? new RequestImpl(protocol, method, uri, headers, remoteAddress)
            : null;
    }

    /**
     * Because it is an IOException, a parse failure travels wherever I/O errors are declared.
     */
    public static class ParseException extends IOException {
        public ParseException(String msg) {
            super(msg);
        }
    }

    private static class RequestImpl implements Request {
        private final String protocol;
        private final String method;
        private final Map<String,String> headers;
        private final URI uri;
        private final InetSocketAddress remoteAddress;
        private final UserAgent userAgent;
        private final Map<String,String> params;

        RequestImpl(String protocol, String method, URI uri, Map<String,String> headers, InetSocketAddress remoteAddress) {
            this.protocol   = protocol;
            this.method     = method;
            this.headers    = headers;
            this.uri        = uri;
            // The user agent and the query parameters are derived once, at construction, from the
            // headers and the raw query.
            this.userAgent  = UserAgent.get(headers);
            this.params     = StringHelpers.toParams(uri.getRawQuery());
            this.remoteAddress = remoteAddress;
        }

        @Override
        public String getHost() {
            throw new NotImplementedException();
        }

        @Override
        public String getProtocol() {
            return protocol;
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public String getUserAgent() {
            return userAgent.getType();
        }

        @Override
        public String getOs() {
            return userAgent.getOs();
        }

        /**
         * Rebuilds the decoded path and query: the URI "/a%20b?x=1" yields "/a b?x=1", and a null
         * path becomes an empty string.
         */
        @Override
        public String getUri() {
            String path = uri.getPath();
            if (path == null)
                path = "";
            StringBuilder result = new StringBuilder(path);
            String query = uri.getQuery();
            if (query != null) {
                result.append('?');
                result.append(query);
            }
            return result.toString();
        }

        @Override
        public String getServletPath() {
            // Every request counts as mounted at the root, so getPathRelativeToServlet returns the
            // full path.
            return "/";
        }

        @Override
        public String getPathRelativeToServlet() {
            return uri.getPath();
        }

        @Override
        public Map<String,String> getParameters() {
            return params;
        }

        @Override
        public Map<String,String> getHeaders() {
            return headers;
        }

        @Override
        public InetSocketAddress getIpAddress() {
            return remoteAddress;
        }
    }
}
