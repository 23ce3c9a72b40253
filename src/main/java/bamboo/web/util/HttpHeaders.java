/*
 * Wraps a header map for case-insensitive lookup and pre-parses the Content-Type and
 * Content-Disposition values into a main value and named parameters. The constructor copies each
 * entry under a lowercased key and parses both headers once. Later changes to the passed map
 * therefore show in getOriginal() but not in lookups or parsed values.
 */
package bamboo.web.util;

import bamboo.core.helpers.StringHelpers;
import bamboo.web.HttpHelpers;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.servlet.ServletRequest;

public class HttpHeaders {

    public static final String KEY_CACHE_CONTROL = "Cache-Control";
    public static final String KEY_CONNECTION = "Connection";
    public static final String KEY_CONTENT_DISPOSITION = "Content-Disposition";
    public static final String KEY_CONTENT_LENGTH = "Content-Length";
    public static final String KEY_CONTENT_TYPE = "Content-Type";
    public static final String KEY_DATE = "Date";
    public static final String KEY_EXPECT = "Expect";
    public static final String KEY_EXPIRES = "Expires";
    public static final String KEY_LAST_MODIFIED = "Last-Modified";
    public static final String KEY_PRAGMA = "Pragma";
    public static final String KEY_SERVER = "Server";
    public static final String KEY_TRANSFER_CODING = "Transfer-Coding";
    public static final String KEY_USER_AGENT = "User-Agent";
    public static final String VALUE_CLOSE = "close";
    public static final String VALUE_KEEP_ALIVE = "Keep-Alive";
    public static final String VALUE_CONTINUE_EXPECTATION = "100-continue";

    private final Map<String, String> headers;
    private final Map<String, String> lcHeaders = Maps.newLinkedHashMap();
    private final Map<String, String> analyzedContentTypeHeader;
    private final Map<String, String> analyzedContentDispositionHeader;

    public HttpHeaders(Map<String, String> headers) {
      this.headers = headers;
      for (String key : headers.keySet()) {
        // Keys that differ only in case collapse into one entry, and the one iterated last wins.
        lcHeaders.put(key.toLowerCase(), headers.get(key));
      }
      analyzedContentTypeHeader = analyzeHeader(get(KEY_CONTENT_TYPE));
      analyzedContentDispositionHeader = analyzeHeader(get(KEY_CONTENT_DISPOSITION));
    }

    public HttpHeaders(ServletRequest servletRequest) {
        this(HttpHelpers.getHeaders(servletRequest));
    }

    public String get(String key) {
        return lcHeaders.get(key.toLowerCase());
    }

    public String getContentType(String defaultValue) {
        // The empty key holds the piece without '='. An empty or absent value returns the default,
        // and the result keeps the header's original case.
        String result = analyzedContentTypeHeader.get("");
        return !StringHelpers.isEmpty(result) ? result : defaultValue;
    }

    public String getUserAgent() {
      return get(KEY_USER_AGENT);
    }

    public String getCharset() {
      // Parameter names must match exactly as written, so a parameter written "Charset=" is not
      // found here.
      return analyzedContentTypeHeader.get("charset");
    }

    public String getFilename() {
      return analyzedContentDispositionHeader.get("filename");
    }

    public Map<String, String> getOriginal() {
      return headers;
    }

    /**
     * Splits on ';' and then on '='. A piece with no '=' goes under the empty key, a name=value
     * pair goes under its trimmed name, and a piece that splits into more than two parts is
     * dropped. For example, "text/html; charset=UTF-8" gives {""="text/html", "charset"="UTF-8"},
     * and null gives an empty map.
     */
    private static Map<String, String> analyzeHeader(String headerValue) {

      Map<String, String> result = Maps.newLinkedHashMap();

      if (headerValue != null) {

        String[] parts = StringHelpers.split(headerValue, ";");

        for (String part: parts) {

          String[] subParts = StringHelpers.split(part.trim(), "=");

          if (subParts.length == 1) {
            result.put("", subParts[0].trim());
          } else if (subParts.length == 2) {
            result.put(subParts[0].trim(), subParts[1].trim());
          }
        }

      }

      return result;
    }

}
