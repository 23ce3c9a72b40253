/*
 * Entry points for parsing a URL string into UrlAttributes and for building one with
 * ComposableUrl. Parsing is done by UrlAttributesImp, building by ComposableUrlImp. Query
 * parameters are the attributes, and domain, path, port, protocol and fragment are separate parts.
 */
package bamboo.core.attr;

import bamboo.core.attr.imp.ComposableUrlImp;
import bamboo.core.attr.imp.UrlAttributesImp;

import com.google.common.base.Supplier;

import java.util.Map;

public class Urls {

	public interface UrlAttributes extends Decomposer.Attributes {

		public abstract ComposableUrl baseUrl();

		public abstract ComposableUrl url();

		public abstract String getDomain();

		public abstract String getFragment();

		public abstract String getPath();

		public abstract int getPort();

		public abstract String getProtocol();

	}

	/**
	 * Same as decompose(url, params) with no extra parameters.
	 */
	public static UrlAttributes decompose(String url) {
		return decompose(url, null);
	}

	public static UrlAttributes decompose(String url, Map<String, String> params) {
		return UrlAttributesImp.parse(url, params);
	}

	public static ComposableUrl url() {
		return new ComposableUrlImp();
	}

	/**
	 * A null url gives an empty builder; otherwise the string is parsed and turned back into a
	 * builder preloaded with its parts.
	 */
	public static ComposableUrl url(String url) {
		return url == null //
				? url() //
				: decompose(url).url();
	}

	/**
	 * Query parameters are set with put and append; get() renders the whole URL as a string.
	 */
	public static interface ComposableUrl extends Composer.Settable<ComposableUrl>, Supplier<String> {

		public ComposableUrl domain(String domain);

		public ComposableUrl path(String path);

		public ComposableUrl fragment(String fragment);

		public ComposableUrl port(Integer port);

		public ComposableUrl protocol(String protocol);

	}

}
