package bamboo.core.attr.imp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapOfObjectsSetter implements AttributeSetter<Map<String, Object>> {

	public void set(Map<String, Object> target, String attribute, Object value, boolean append) {
		if (append) {
			// attribute can't be a path
			List<Object> list = asList(target.get(attribute));
			// A List value is merged element by element; any other value, including null, is added
			// as one element.
			if (value instanceof List<?>) {
				list.addAll((List<?>) value);
			} else {
				list.add(value);
			}
			// An existing List is copied before the change; a single old value is wrapped in a new
			// list.
			target.put(attribute, list);
		} else {
			// A put of null removes the key.
			if (value == null) {
				target.remove(attribute);
			} else {
				target.put(attribute, value);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private List<Object> asList(Object value) {
		List<Object> result;
		if (value instanceof List<?>) {
			result = new ArrayList<>((List<Object>) value);
		} else {
			result = new ArrayList<>();
			if (value != null) {
				result.add(value);
			}
		}
		return result;
	}

}
