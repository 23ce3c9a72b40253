package bamboo.core.attr.imp;

import bamboo.core.helpers.Safe;

import java.util.Map;

public class MapOfStringsSetter implements AttributeSetter<Map<String, String>> {

	/**
	 * When appending, the new value is joined to the old one with ";".
	 */
	public void set(Map<String, String> target, String attribute, Object value, boolean append) {
		String oldValue = null;
		if (append) {
			oldValue = target.get(attribute);
		}
		// Null removes the key, even when appending.
		if (value == null) {
			target.remove(attribute);
		} else {
			String newValue = Safe.toString(value);
			// oldValue is set only on append, so put always replaces. Example: "a" appended with 2
			// gives "a;2".
			if (oldValue != null) {
				newValue = oldValue + ";" + newValue;
			}
			target.put(attribute, newValue);
		}
	}
}
