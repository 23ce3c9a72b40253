/*
 * Decides whether loosely typed values count as empty, and builds the all, any and none tests and
 * a first-non-empty lookup on that one rule, so every method agrees with empty().
 */
package bamboo.core.util;

import java.util.Collection;
import java.util.Map;

public class Is {
	/*
	 * check for null object, empty string, NaN or empty collection or map
	 */
	public static boolean empty(Object object) {
		// Starts as true so null falls through as empty; any type not listed below, including
		// arrays and whitespace-only strings, counts as not empty.
		boolean result = true;
		if (object != null) {
			if (object instanceof String) {
				if (((String) object).length() != 0)
					result = false;
			} else if (object instanceof Double) {
				result = Double.isNaN((Double) object);
			} else if (object instanceof Float) {
				result = Float.isNaN((Float) object);
			} else if (object instanceof Collection<?>) {
				result = ((Collection<?>) object).isEmpty();
			} else if (object instanceof Map<?, ?>) {
				result = ((Map<?, ?>) object).isEmpty();
			} else {
				result = false;
			}

		}
		return result;
	}

	public static boolean notEmpty(Object object) {
		return !empty(object);
	}

	/*
	 * check if all of a list of objects are empty
	 */
	public static boolean emptyAllOf(Object... objects) {
		// With no arguments the loop never runs, so emptyAllOf and emptyNoneOf return true while
		// emptyOneOf and emptyNotAllOf return false.
		for (Object object : objects) {
			if (notEmpty(object)) {
				return false;
			}
		}
		return true;
	}

	/*
	 * check if one of a list of objects is empty
	 */
	public static boolean emptyOneOf(Object... objects) {
		boolean result = false;
		for (Object object : objects) {
			if (empty(object)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/*
	 * check if none of a list of objects is empty
	 */
	public static boolean emptyNoneOf(Object... objects) {
		for (Object object : objects) {
			if (empty(object)) {
				return false;
			}
		}
		return true;
	}

	/*
	 * check if not all of a list of objects are empty, that is, at least one is
	 * not empty
	 */
	public static boolean emptyNotAllOf(Object... objects) {
		boolean result = false;
		for (Object object : objects) {
			if (notEmpty(object)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/*
	 * return first non-empty of a list of objects
	 */
	public static <T> T firstNotEmpty(T... objects) {
		// Returns the argument itself, or null when every argument is empty; for example
		// firstNotEmpty(null, "", "x") gives "x".
		for (T object : objects) {
			if (notEmpty(object)) {
				return object;
			}
		}
		return null;
	}
}
