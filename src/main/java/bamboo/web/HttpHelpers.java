/*
 * Static HTTP helpers in four groups: minimal URL encoding driven by a 256-entry lookup table
 * built once from the reserved-character list; outbound GET and POST requests that return an
 * HttpContent wrapping the opened connection; copying a servlet request's headers or parameters
 * into insertion-ordered maps; and writing redirect and date headers. Date headers share one GMT
 * formatter, so every use of it is serialized through a lock on it.
 */
package bamboo.web;

import bamboo.core.helpers.StringHelpers;
import bamboo.web.util.HttpContent;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for HTTP requests.
 */
public class HttpHelpers {
    
    /**
     * Characters minEncode escapes; each must have a code below 0x100, because the code is used
     * directly as an index into URL_IS_RESERVED_CHAR.
     */
    private static final String URL_RESERVED_CHARS =
        "!#$%&'()*+/;=?@[] "; 

    private static final Logger
        log = LoggerFactory.getLogger(HttpHelpers.class);

    /**
     * Filled once in the static block below; a char above 0xff is never looked up, so such
     * characters always pass through minEncode unchanged.
     */
    private static final boolean[] URL_IS_RESERVED_CHAR;

    static {
        URL_IS_RESERVED_CHAR = new boolean[0x100];
        for (int i = 0; i < URL_RESERVED_CHARS.length(); i++) {
            URL_IS_RESERVED_CHAR[URL_RESERVED_CHARS.charAt(i)] = true;
        }
    }

    /**
     * Sets only the 301 status and the Location header and writes no body.
     */
    public static void redirectPermanently(HttpServletResponse response,
                                           String targetUrl)
    {
        response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
        response.setHeader("Location", targetUrl);
    }

    /**
     * Returns a minimal URL-encoded variant of the given
     * string by only encoding reserved URL characters.
     */
    public static String minEncode(String string) {
        // A null input returns null, and an empty string returns an empty string.
        if (string != null) {
            StringBuilder result = new StringBuilder();
            int len = string.length();
            for (int i = 0; i < len; i++) {
                char c = string.charAt(i);
                // The c <= 0xff test keeps the lookup in bounds. A reserved char becomes '%' plus
                // its lowercase hex code, e.g. space (0x20) gives %20 and '/' (0x2f) gives %2f;
                // every reserved code is at least 0x20, so two hex digits always follow the '%'.
                if (c <= 0xff && URL_IS_RESERVED_CHAR[c]) {
                    result.append("%" + Integer.toHexString(c));
                } else {
                    result.append(c);
                }
            }
            return result.toString(); 
        } else {
            return null;
        }
    }

    /**
     * Accesses the specified resource.
     */
    static HttpContent get(
        String url, Map<String,String> params
    ) throws IOException {
        try {
            // Without params the URL is used as given; otherwise the built query is appended after
            // '?', so the URL is expected to carry no query of its own.
            if (params != null) {
                url += "?"+ StringHelpers.toQuery(params);
            }
            log.info("get "+ url);
            // openConnection only creates the connection object; nothing is sent at this point.
            HttpURLConnection httpConnection =
                (HttpURLConnection) new URL(url).openConnection();
            return new HttpContent(httpConnection);
        } catch (IllegalArgumentException exc) {
            // An IllegalArgumentException raised while building the URL or connection is rethrown
            // as IOException, so callers handle a single checked type.
            throw new IOException("illegal argument", exc);
        }
    }

    /**
     * Posts form data to the specified URI.
     */
    static HttpContent post(
        String url, Map<String,String> params
    ) throws IOException {
        try {
            HttpURLConnection httpConnection =
                (HttpURLConnection) new URL(url).openConnection();
            // setDoOutput(true) must come before getOutputStream, which fails on a connection that
            // is not set for output.
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            String payload = StringHelpers.toQuery(params);
            log.info("post "+ url +"?"+ payload);
            // With no payload, neither form headers nor a body are sent. Content-Length is the
            // byte count of the same getBytes result that is written, not the char count.
            if (payload != null) {
                httpConnection.setRequestProperty(
                    "Content-Type", "application/x-www-form-urlencoded"
                );
                httpConnection.setRequestProperty(
                    "Content-Length",
                    Integer.toString(payload.getBytes().length)
                );
                httpConnection.getOutputStream().write(payload.getBytes());
            }
            return new HttpContent(httpConnection);
        } catch (IllegalArgumentException exc) {
            throw new IOException("illegal argument", exc);
        }
    }

    /**
     * Header names are lower-cased so lookups ignore case; if two names differ only in case, the
     * later one overwrites the earlier. getHeader gives only the first value of a repeated header,
     * and a null request gives an empty map.
     */
    public static Map<String,String> getHeaders(ServletRequest request) {
        HttpServletRequest httpRequest = (HttpServletRequest) request; 
        Map<String,String> result = Maps.newLinkedHashMap();
        if (request != null) {
            for (Enumeration<?> e = httpRequest.getHeaderNames();
                 e.hasMoreElements();)
            {
                String name = (String) e.nextElement();
                String value = httpRequest.getHeader(name).toString();
                result.put(name.toLowerCase(), value);
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Only the exact method name GET takes the query-string path through StringHelpers.toParams;
     * any other method uses the container's parsed parameters, passing each name's full value
     * array to StringHelpers.concat with ';' as separator.
     */
    public static Map<String,String> getParameters(ServletRequest request) {
        HttpServletRequest httpRequest = (HttpServletRequest) request; 
        Map<String,String> result;
        if (httpRequest.getMethod().equals("GET")) {
            result = StringHelpers.toParams(httpRequest.getQueryString());
        } else {
            result = Maps.newLinkedHashMap();
            if (httpRequest != null) {
                for (Enumeration<?> e = httpRequest.getParameterNames();
                     e.hasMoreElements();)
                {
                    String name = (String) e.nextElement();
                    result.put(name, StringHelpers.concat(
                        httpRequest.getParameterValues(name), ";"
                    ));
                }
            }
        }
        return result;
    }

    /**
     * Shared formatter for HTTP date headers, using English day and month names and GMT whatever
     * the server's default locale and zone; any use must hold its lock, as setDateHeader does.
     */
    static SimpleDateFormat dateFormat = createDateFormat();

    private static SimpleDateFormat createDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH
        );
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat;
    }

    public static void setDateHeader(HttpServletResponse httpResponse,
                                     String header, Date date)
    {
        // SimpleDateFormat is not thread-safe, so request threads take turns.
        synchronized (dateFormat) {
            httpResponse.setHeader(header, dateFormat.format(date));
        }
    }

    public static void setExpires(HttpServletResponse httpResponse,
                                  Date date)
    {
        setDateHeader(httpResponse, "Expires", date);
    }

    /**
     * Round-trip check: minEncode followed by StringHelpers.decode must give back the input, which
     * mixes reserved, non-ASCII and unreserved characters; any mismatch prints ***FAILED***.
     */
    public static void main(String[] args) {
        String test =
            "!#$%&'()*+,/:;=?@[]äöüß &ABCDEF \u20AC$@_";
        String processed = StringHelpers.decode(minEncode(test));
        System.out.println(test);
        System.out.println(minEncode(test));
        System.out.println(processed);
        if (!test.equals(processed)) {
            System.out.println("***FAILED***");
        }
    }

}
