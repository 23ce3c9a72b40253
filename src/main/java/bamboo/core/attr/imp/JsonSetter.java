/*
 * Writes attributes into a JSONObject by a dotted path, turning Java values into types JSON can
 * hold. Put replaces or removes a value; append gathers the old and new values into one array.
 * convert recurses through collections, maps and arrays.
 */
package bamboo.core.attr.imp;

import bamboo.core.helpers.JsonHelpers;
import bamboo.core.helpers.Safe;
import bamboo.time.Timestamp;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonSetter implements AttributeSetter<JSONObject> {

	public void set(JSONObject target, String attribute, Object value, boolean append) {
		// The old value becomes the first array element, unless it is already an array, which is
		// then extended in place.
		if (append) {
			Object oldValue = JsonHelpers.deepOpt(target, attribute);
			JSONArray array;
			if (oldValue instanceof JSONArray) {
				array = (JSONArray) oldValue;
			} else {
				array = new JSONArray();
				if (oldValue != null) {
					array.put(oldValue);
				}
			}
			Object o = convert(value);
			// Arrays are flattened into the existing one; for example old "a" appended with the
			// list ["b", "c"] gives ["a", "b", "c"].
			if (o instanceof JSONArray) {
				JsonHelpers.append(array, (JSONArray) o);
			} else {
				array.put(o);
			}
			// Written back so a newly created array replaces the old scalar.
			JsonHelpers.deepPut(target, attribute, array);
		} else {
			// Putting null removes the key instead of storing a JSON null.
			if (value == null) {
				JsonHelpers.deepRemove(target, attribute);
			} else {
				JsonHelpers.deepPut(target, attribute, convert(value));
			}
		}
	}

	/**
	 * Returns null for null, NaN and infinities, because JSON cannot hold them.
	 */
	public Object convert(Object value) {
		// Stays null for null, NaN and infinite inputs.
		Object result = null;
		if (value != null) {
			if (value instanceof Double || value instanceof Float) {
				double number = ((Number) value).doubleValue();
				if (!Double.isNaN(number) && !Double.isInfinite(number)) {
					result = value;
				}
			} else if (value instanceof Number //
					|| value instanceof Boolean //
					|| value instanceof String //
					|| value instanceof JSONObject //
					|| value instanceof JSONArray) {
				result = value;
			} else if (value instanceof Timestamp) {
				// Times are stored as ISO strings.
				result = ((Timestamp) value).toIso();
			} else if (value instanceof Calendar) {
				// Calendar and Date go through Timestamp, so they also end up as ISO strings.
				result = convert(new Timestamp((Calendar) value));
			} else if (value instanceof Date) {
				result = convert(new Timestamp((Date) value));
			} else if (value instanceof Collection<?>) {
				// Each element is converted the same way, so nested lists and maps are handled
				// too.
				Collection<?> items = (Collection<?>) value;
				result = new JSONArray();
				for (Object item : items) {
					((JSONArray) result).put(convert(item));
				}
			} else if (value instanceof Map<?, ?>) {
				// Map keys go through toString and deepPut, the same way attribute names do.
				result = new JSONObject();
				Map<?, ?> entries = (Map<?, ?>) value;
				for (Object key : entries.keySet()) {
					JsonHelpers.deepPut((JSONObject) result, key.toString(), convert(entries.get(key)));
				}
			} else if (value instanceof Object[]) {
				Object[] objects = (Object[]) value;
				result = new JSONArray();
				for (int i = 0; i < objects.length; i++) {
					((JSONArray) result).put(convert(objects[i]));
				}
			} else if (value instanceof int[]) {
				// int[] is the only primitive array turned into a JSON array; other primitive
				// arrays fall through to the string case.
				int[] ints = (int[]) value;
				result = new JSONArray();
				for (int i = 0; i < ints.length; i++) {
					((JSONArray) result).put(ints[i]);
				}
			} else {
				// Any other type is stored as its string form.
				result = Safe.toString(value);
			}
		}
		return result;
	}
}
