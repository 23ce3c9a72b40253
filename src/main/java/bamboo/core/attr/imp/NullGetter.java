/*
 * An empty source: no keys, and null for every lookup.
 */
package bamboo.core.attr.imp;

import java.util.Collections;

public class NullGetter implements AttributeGetter<Object> {

	public Iterable<String> keys(Object source) {
		return Collections.emptyList();
	}

	public <V> V get(Object source, String attribute, Class<V> valueClass) {
		return null;
	}

}
