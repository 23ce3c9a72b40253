/*
 * Null-tolerant static helpers: deep equality for arrays and org.json values, null-first
 * comparison, null-safe hashing, closing and copying, bounds-checked element access with a
 * fallback, lenient enum lookup, and conversion of numbers or strings to primitives with a
 * default. None of the methods keeps state. Most turn bad or missing input into null or a
 * caller-given default instead of throwing. equals calls itself for nested JSON values, and the
 * get and valueOf overloads each chain down to one core version.
 */
package bamboo.core.helpers;

import bamboo.core.util.InternalException;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Safe {

    
    /**
     * Compare two objects. It's safe: can handle nulls, arrays and all kinds
     * of objects including JSON.
     * 
     * @return true if objects are equal
     */
    @SuppressWarnings("unchecked")
    public static boolean equals(Object obj1, Object obj2) {
    	boolean result;
    	// Identity is checked first, so two nulls and the same instance both count as equal before
    	// any null check runs.
    	if (obj1 == obj2)
    		result = true;
    	else
    		if (obj1 == null || obj2 == null)
    			result = false;
    		else {
    			Class<?> class1 = obj1.getClass();
    			Class<?> class2 = obj2.getClass();
    			// The exact runtime classes must match. So Integer 1 and Long 1 are unequal, and
    			// so are an int[] and an Integer[] holding the same numbers.
    			if (!class1.equals(class2))
    				result = false;
    			else
    				if (class1.isArray() && class2.isArray())
    					// wrapping lets deepEquals handle primitive arrays too
    					result = Arrays.deepEquals(new Object[] { obj1 }, new Object[] { obj2 }); 
    				else if (obj1 instanceof JSONObject && obj2 instanceof JSONObject) {
    					JSONObject jobj1 = (JSONObject) obj1;
    					JSONObject jobj2 = (JSONObject) obj2;
    					// Equal lengths plus a match for every key of the first object are enough.
    					// A key missing from the second object makes opt return null there, and
    					// null never equals a present value.
    					if (jobj1.length() != jobj2.length())
    						result = false;
    					else {
    						// lengths are equal
    						Iterator<String> keys = jobj1.keys();
    						while (keys.hasNext()) {
    							String key = keys.next();
    							Object val1 = jobj1.opt(key);
    							Object val2 = jobj2.opt(key);
    							// The call recurses, so nested objects and arrays are compared by
    							// the same rules, and the first mismatch returns at once.
    							if (!equals(val1, val2))
    								return false;
    						}
    						result = true;
    					}
    				} else if (obj1 instanceof JSONArray && obj2 instanceof JSONArray) {
    					JSONArray jobj1 = (JSONArray) obj1;
    					JSONArray jobj2 = (JSONArray) obj2;
    					if (jobj1.length() != jobj2.length())
    						result = false;
    					else {
    						// lengths are equal
    						for (int i = 0; i < jobj1.length(); i++) {
    							Object val1 = jobj1.opt(i);
    							Object val2 = jobj2.opt(i);
    							if (!equals(val1, val2))
    								return false;
    						}
    						result = true;
    					}
    				} else
    					result = obj1.equals(obj2);
    		}
        return result;
    }
    

    /**
     * Compare two objects. Safe for possible nulls.
     * 
     * @return -1, 0 or 1
     */
    public static <T extends Comparable<T>> int compare(T t1, T t2) {
        // Null sorts before any non-null value, and two nulls compare as 0; for example,
        // compare(null, "a") gives -1. Otherwise the result is whatever compareTo returns.
        return t1 == t2        ? 0 
                : t1 == null   ? -1
                : t2 == null   ? 1
                : t1.compareTo(t2);
    }
    
    
    /**
     * Compare two objects. Safe for possible nulls.
     * @return -1, 0 or 1
     */
    public static <T> int compare(T t1, T t2, Comparator<? super T> comparator) {
        // Nulls are ordered the same way as above, so the comparator only ever sees two non-null
        // values.
        return t1 == t2        ? 0 
                : t1 == null   ? -1
                : t2 == null   ? 1
                : comparator.compare(t1, t2);
    }
    
    
    /**
     * Null hashes to 0; otherwise the object's own hashCode is used.
     */
    public static int hash(Object object) {
        return object == null ? 0 : object.hashCode();
    }
    
    
    /**
     * Closing a closeable never throws exceptions (to use in finally block).
     */
    public static void close(Closeable in) { 
        if (in != null) 
            try { 
                // An IOException from close is dropped, but an unchecked exception still
                // propagates.
                in.close();
            } 
            catch (IOException exc) { }
    }
    
    
    /**
     * Closes the closeable if it is not null.
     */
    public static void close(bamboo.core.util.Closeable closeable) { 
        // Unlike the java.io overload, nothing is caught here, so whatever this close throws
        // reaches the caller.
        if (closeable != null)
            closeable.close();
    }
    
    
    /**
     * Returns a copy of the set, or null if the set is null.
     */
    public static <T> Set<T> clone(Set<T> set) {
        Set<T> result;
        if (set == null)
            result = null;
        else {
            // The copy is always a HashSet, whatever the input type, so a sorted or
            // insertion-ordered set loses its order. The elements themselves are shared, not
            // copied.
            result = new HashSet<T>();
            result.addAll(set);
        }
        return result;
    }
    
    
    /**
     * Returns a copy of the list, or null if the list is null.
     */
    public static <T> List<T> clone(List<T> list) {
        List<T> result;
        if (list == null)
            result = null;
        else {
            // The copy is always an ArrayList holding the same element references in the same
            // order.
            result = new ArrayList<T>();
            result.addAll(list);
        }
        return result;
    }
    
    
    public static <T> T first(List<T> list) {
        // An empty or null list gives null.
        return get(list, 0);
    }

    
    public static <T> T get(List<T> list, int index) {
        return get(list, index, null);
    }
    
    
    public static <T> T get(List<T> list, int index, T _default) {
        // A null list, a negative index, or an index at or past the size all yield the fallback;
        // for example, index 3 on a 3-element list returns _default. A null stored in the list is
        // returned as null, not replaced by the default.
        T result = list == null || index < 0 || index >= list.size()
                ? _default
                : list.get(index);
        return result;
    }
    
    
    public static <T> T first(T[] array) {
        return get(array, 0);
    }
    
    
    public static <T> T get(T[] array, int index) {
        return get(array, index, null);
    }
    
    
    public static <T> T get(T[] array, int index, T _default) {
        // Same bounds rule as the list version, checked against array.length.
        T result = array == null || index < 0 || index >= array.length
                ? _default
                : array[index];
        return result;
    }
    
    public static <T extends Enum<T>> T valueOf(String string, T defaultValue) {
        // The default supplies the enum class, so it cannot be null.
        if (defaultValue == null)
            throw new InternalException("default value must not be null");
        // getDeclaringClass is used rather than getClass, since a constant with its own body is an
        // anonymous subclass of the enum.
        T result = valueOf(string, defaultValue.getDeclaringClass());
        // A null string and an unknown name both fall back to the default.
        return result != null ? result : defaultValue;
    }
    
    
    public static <T extends Enum<T>> T valueOf(String string, Class<T> clazz) {
        T result;
        // A null string gives null. Otherwise the name is trimmed and upper-cased with the English
        // locale, so the mapping does not shift with the default locale; for example, " red "
        // finds RED. A name that matches no constant gives null.
        if (string == null)
            result = null;
        else
            try {
                // treat IDs as case-insensitive :)
                result = Enum.valueOf(clazz, string.trim().toUpperCase(Locale.ENGLISH));
            } 
            catch (IllegalArgumentException exc) {
                result = null;
            }
        return result;
    }
    
    
    public static String toString(Object object) {
        // Delegates to StringHelpers.safeToString.
        return StringHelpers.safeToString(object);
    }
    
    
    public static int toInt(Object object, int _default) {
    	// A Number is narrowed with intValue, so 3.9 gives 3 and a long beyond int range wraps.
    	// Strings go through Integer.parseInt without trimming, so " 5" or "5.0" keeps the
    	// default. Any other type also keeps the default.
    	int result = _default;
        if (object != null)
	        if (object instanceof Number)
	        	result = ((Number) object).intValue();
	        else if (object instanceof CharSequence) {
	            try {
	                result = Integer.parseInt(object.toString());
	            } 
	            catch (NumberFormatException exc) { }
	        }
        return result;
    }
    
    
    public static float toFloat(Object object, float _default) {
    	// Same rules as toInt: a Number converts directly, a parseable string is parsed, and
    	// everything else keeps the default.
    	float result = _default;
        if (object != null)
	        if (object instanceof Number)
	        	result = ((Number) object).floatValue();
	        else if (object instanceof CharSequence) {
	            try {
	                result = Float.parseFloat(object.toString());
	            } 
	            catch (NumberFormatException exc) { }
	        }
        return result;
    }
    
    
    public static double toDouble(Object object, double _default) {
    	// Same rules as toInt, using Double.parseDouble for strings.
    	double result = _default;
        if (object != null)
	        if (object instanceof Number)
	        	result = ((Number) object).doubleValue();
	        else if (object instanceof CharSequence) {
	            try {
	                result = Double.parseDouble(object.toString());
	            } 
	            catch (NumberFormatException exc) { }
	        }
        return result;
    }
    
    
    public static long toLong(Object object, long _default) {
    	// Same rules as toInt, using Long.parseLong for strings.
    	long result = _default;
        if (object != null)
	        if (object instanceof Number)
	        	result = ((Number) object).longValue();
	        else if (object instanceof CharSequence) {
	            try {
	                result = Long.parseLong(object.toString());
	            } 
	            catch (NumberFormatException exc) { }
	        }
        return result;
    }    
    
    
    public static boolean toBoolean(Object object) {
        // The default is false.
        return toBoolean(object, false);
    }
    
    
    public static boolean toBoolean(Object object, boolean _default) {
        // A Boolean is unwrapped. Any CharSequence is true only for "true" in any case, so "yes"
        // or "1" gives false, not the default. The default applies only to null and to other
        // types.
        boolean result = _default;
        if (object != null)
	        if (object instanceof Boolean)
	        	result = ((Boolean) object).booleanValue();
	        else if (object instanceof CharSequence)
	            result = object.toString().equalsIgnoreCase("true");
        return result;
    }    
    
}
