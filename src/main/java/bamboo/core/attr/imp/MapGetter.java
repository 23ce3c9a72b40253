/*
 * Reads map entries by exact key, with no dotted paths, and exposes every key as a string.
 */
package bamboo.core.attr.imp;

import bamboo.core.helpers.Safe;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.util.Map;

public class MapGetter extends TolerantGetter<Map<? extends Object, ? extends Object>> {

	/**
	 * Turns keys of any type into strings.
	 */
	private static Function<? super Object, ? extends String> TO_STRING = new Function<Object, String>() {
		public String apply(Object input) {
			return Safe.toString(input);
		}
	};

	public Iterable<String> keys(Map<? extends Object, ? extends Object> source) {
		// A lazy view that follows changes to the map's key set.
		return Iterables.transform(source.keySet(), TO_STRING);
	}

	@Override
	protected Object get(Map<? extends Object, ? extends Object> source, String param) {
		// The key is looked up as the String given, so a map with non-String keys will not match
		// it.
		return source.get(param);
	}
}
