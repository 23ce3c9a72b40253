/*
 * Builds a URL string from separate parts plus query parameters collected in a string map. The
 * part setters only store fields, and get() joins everything when called, so parts can be set in
 * any order.
 */
package bamboo.core.attr.imp;

import bamboo.core.attr.Urls;
import bamboo.core.helpers.StringHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComposableUrlImp extends SettableImp<Map<String, String>, Urls.ComposableUrl> implements Urls.ComposableUrl {

	/**
	 * Parts kept apart from the query map; null or empty parts are left out of the result.
	 */
	private String domain;
	private Integer port;
	private String protocol;
	private String path;
	private String fragment;

	public ComposableUrlImp() {
		super(new LinkedHashMap<String, String>(), new MapOfStringsSetter());
	}

	public ComposableUrlImp domain(String domain) {
		this.domain = domain;
		return this;
	}

	public ComposableUrlImp port(Integer port) {
		this.port = port;
		return this;
	}

	public ComposableUrlImp protocol(String protocol) {
		this.protocol = protocol;
		return this;
	}

	public ComposableUrlImp path(String path) {
		this.path = path;
		return this;
	}

	public Urls.ComposableUrl fragment(String fragment) {
		this.fragment = fragment;
		return this;
	}

	public String get() {
		StringBuilder result = new StringBuilder();
		// Protocol and port are written only when a domain is set, so a builder with only a path
		// gives a relative URL.
		if (!StringHelpers.isEmpty(domain)) {
			if (!StringHelpers.isEmpty(protocol)) {
				result.append(protocol);
				result.append("://");
			}
			result.append(domain);
			if (port != null && port.intValue() != ("https".equals(protocol) ? 443 : 80)) {
				result.append(":");
				result.append(port);
			}
		}
		if (!StringHelpers.isEmpty(path)) {
			result.append(path);
		}
		Map<String, String> params = getTarget();
		// Parameters added by put or append become the query string.
		if (params.size() > 0) {
			result.append("?");
			result.append(StringHelpers.toQuery(params));
		}
		if (!StringHelpers.isEmpty(fragment)) {
			result.append("#");
			result.append(fragment);
		}
		return result.toString();
	}

	public String toString() {
		return get();
	}
}
