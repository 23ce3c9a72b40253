/*
 * Splits a URL string into protocol, domain, port, path, query parameters and fragment, and
 * rebuilds it on demand. parse peels these parts off in a fixed order. The parameter map is also
 * the attribute source, read through a MapGetter, so URL parameters can be read like any other
 * attributes. url() and baseUrl() assemble a Urls.ComposableUrl from the stored parts, and
 * toString renders that URL.
 */
package bamboo.core.attr.imp;

import bamboo.core.attr.Urls;
import bamboo.core.helpers.Safe;
import bamboo.core.helpers.StringHelpers;

import com.google.common.collect.Maps;

import java.util.Map;

public class UrlAttributesImp extends AttributesImp<Map<? extends Object, ? extends Object>> implements Urls.UrlAttributes {
  private final String protocol;
  private final String domain;
  private final int port;
  private final String path;
  private final Map<String, String> params;
  private final String fragment;

  private UrlAttributesImp(String protocol, String domain, int port, String path, Map<String, String> params, String fragment) {
    super(params, new MapGetter());
    this.protocol = protocol;
    this.domain = domain;
    this.port = port;
    this.path = path;
    this.params = params;
    this.fragment = fragment;
  }

  @Override
  public String getProtocol() {
    return protocol;
  }

  @Override
  public String getDomain() {
    return domain;
  }

  @Override
  public int getPort() {
    return port;
  }

  @Override
  public String getPath() {
    return path;
  }

  public Map<String, String> getParams() {
    return params;
  }

  @Override
  public String getFragment() {
    return fragment;
  }

  public static UrlAttributesImp parse(String url, Map<String, String> postParams) {
    UrlAttributesImp imp;
    if (url == null) {
      imp = null;
    }
    else {
      String protocol = null;
      int pos = url.indexOf("://");
      if (pos >= 0) {
        protocol = url.substring(0, pos);
        url = url.substring(pos + 3);
      }
      
      String fragment = null;
      // The fragment is removed first, so a "?" or "/" inside it is not taken as part of the query
      // or path.
      pos = url.lastIndexOf("#");
      if (pos >= 0) {
        fragment = url.substring(pos + 1);
        url = url.substring(0, pos);
      }
      Map<String, String> params = Maps.newLinkedHashMap();
      if (postParams != null) {
        // Post parameters are added first, so a query parameter with the same key replaces the
        // posted one.
        params.putAll(postParams);
      }
      pos = url.indexOf("?");
      if (pos >= 0) {
        String query = url.substring(pos + 1);
        params.putAll(StringHelpers.toParams(query));
        url = url.substring(0, pos);
      }
      // A URL with no slash after the host gets the path "/".
      String path = "/";
      pos = url.indexOf("/");
      if (pos >= 0) {
        path = url.substring(pos);
        url = url.substring(0, pos);
      }
      // The port defaults to 443 for https and 80 otherwise. Port text that Safe.toInt cannot read
      // yields the -1 passed as its default.
      int port = "https".equals(protocol) ? 443 : 80;
      // The colon is searched for only after the path is cut off, so a colon inside the path is
      // never read as a port.
      pos = url.indexOf(":");
      if (pos >= 0) {
        port = Safe.toInt(url.substring(pos + 1), -1);
        url = url.substring(0, pos);
      }
      
      String domain = url;
      imp = new UrlAttributesImp(protocol, domain, port, path, params, fragment);
    }
    return imp;
  }

  @Override
  public Urls.ComposableUrl url() {
    // The query parameters come back from this object's attributes through putAll.
    return baseUrl().path(getPath()).putAll(this).fragment(fragment);
  }

  @Override
  public Urls.ComposableUrl baseUrl() {
    return Urls.url().protocol(getProtocol()).domain(getDomain()).port(getPort());
  }
  
  @Override
  public String toString() {
    return url().get();
  }
}
