/*
 * Parses, prints, queries and copies org.json objects and arrays, using one static Jackson
 * ObjectMapper set up at class load for lenient syntax (unquoted names, single quotes, comments)
 * and given a JsonOrgModule. Dotted paths such as "a.b.c" address nested objects. deepOpt reads
 * along a path, deepPut creates missing levels, deepRemove deletes, and filter combines deepOpt
 * and deepPut to copy selected paths into a fresh object. merge, append and the two clone methods
 * call one another through cloneJsonMemberValue to make deep copies. Checked Jackson and org.json
 * exceptions are rethrown as the unchecked JsonRuntimeException.
 */
package bamboo.core.helpers;

import bamboo.json.JsonOrgModule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper functions for the use of {@link JSONObject}, mainly for the convenience of hand-written code, but also for other purposes.  These methods generally return <code>null</code> if passed <code>null</code>.
 * <p>
 * Specifically, the following JSON syntax extensions are supported:
 * <ul><li> unquoted field names are allowed
 * <li> single quotes delimit strings
 * <li> JavaScript-style comments are allowed
 * </ul>
 * In particular, this simplifies the integration of JSON in Java source-code.
 */
public class JsonHelpers {
    
    /**
     * Shared by parse, toString and prettyPrint. All of its configuration happens once in the
     * static block below, which runs before any of those methods can be called.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    
    static {
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        mapper.registerModule(new JsonOrgModule());
    }

    public static JSONObject parse(String string) {
        try {
            // A null input returns null without touching the mapper. Malformed text, even under
            // the lenient features, surfaces as JsonRuntimeException.
            return string == null ? null : mapper.readValue(string, JSONObject.class);
        } catch (JsonProcessingException exc) {
            throw new JsonRuntimeException(exc);
        } catch (IOException exc) {
            throw new JsonRuntimeException(exc);
        }
    }
    
    public static String toString(JSONObject object) {
        try {
            return object == null ? null : mapper.writeValueAsString(object);
        } catch (JsonProcessingException exc) {
            throw new JsonRuntimeException(exc);
        } catch (IOException exc) {
            throw new JsonRuntimeException(exc);
        }
    }
    
    public static Set<String> keys(JSONObject object) {
        // Always a new, modifiable HashSet, empty for a null object, so callers can iterate
        // without a null check. The object's key order is not kept.
        Set<String> result = new HashSet<>();
        if (object != null) {
            for (Iterator<?> iterator = object.keys(); iterator.hasNext();)
                result.add(iterator.next().toString());
            return result;
        } else
            return result;
    }
    
    public static JSONObject filter(JSONObject object, List<String> paths) {
        // Builds a new object holding only the listed paths; e.g. {a:{b:1,c:2},d:3} with ["a.b"]
        // gives {a:{b:1}}. Paths missing from the input are skipped. Values are not cloned, so
        // nested objects in the result are shared with the input. A null object or a null path
        // list returns the input itself, unfiltered.
        if (paths == null || object == null)
            return object;
        else {
            JSONObject result = new JSONObject();
            for(String path : paths) {
                Object value = deepOpt(object, path);
                if (value != null)
                    deepPut(result, path, value);
            }
            return result;
        }
    }
    
    /**
     * Returns an object that contains only the value at the given property path.  (See {@link #deepOpt(JSONObject, String)}).
     * 
     * @param object
     * @param path
     */
    public static JSONObject filter(JSONObject object, String path) {
        return filter(object, path == null ? null : Collections.singletonList(path));
    }
    
    public static Object deepOpt(JSONObject object, String path) {
        // Walks every part but the last with optJSONObject and reads the last part with opt, so
        // "a.b.c" reads object.a.b.c. The result is null if any intermediate level is missing or
        // is not a JSONObject, and also when the object is null.
        if (object != null) {
            String[] parts = StringHelpers.split(path, ".");
            int n = parts.length;
            for(int i = 0; i < n - 1; i++) {
                object = object.optJSONObject(parts[i]);
                if (object == null)
                    return null;
            }
            return object.opt(parts[n - 1]);
        } else
            return null;
    }
    
    public static void deepPut(JSONObject object, String path, Object value){
        try {
            String[] parts = StringHelpers.split(path, ".");
            int n = parts.length;
            // Creates or reuses each intermediate object, then puts the value at the last part,
            // replacing any earlier value. An intermediate key that holds a non-object value, such
            // as a number, is overwritten with a new empty object, because optJSONObject returns
            // null for it.
            for(int i = 0; i < n - 1; i++) {
                String key = parts[i];
                JSONObject next = object.optJSONObject(key);
                if (next == null) {
                    next = new JSONObject();
                    object.put(key, next);
                }
                object = next;
            }
            object.put(parts[n - 1], value);
        } catch (JSONException exc) {
            throw new JsonRuntimeException(exc);
        }
    }
    
    public static void deepRemove(JSONObject object, String path) {
        String[] parts = StringHelpers.split(path, ".");
        int n = parts.length;
        // Stops silently if an intermediate level is missing or is not an object. Only the last
        // key is removed, so parent objects emptied by the removal stay in place.
        for(int i = 0; i < n - 1; i++) {
            object = object.optJSONObject(parts[i]);
            if (object == null)
                return;
        }
        object.remove(parts[n - 1]);
    }
    
    public static Map<String,Object> deepToMap(final JSONObject object) {
        // Flattens nested objects into dotted keys; e.g. {a:{b:1},c:2} becomes {"a.b":1, "c":2}.
        // The LinkedHashMap keeps the visit order, and that order follows the HashSet from keys,
        // not the JSON key order.
        if (object == null)
            return null;
        else {
            final Map<String,Object> map = Maps.newLinkedHashMap();
            deepVisit(object, new Visitor() {
                @Override
                public void visit(String key, Object value) {
                    map.put(key, value);
                }
            });
            return map;
        }
    }
    
    /**
     * Callback that receives each leaf value together with its full dotted key.
     */
    public interface Visitor {
        void visit(String key, Object value);
    }
    
    public static void deepVisit(JSONObject object, Visitor visitor) {
        if (object != null)
            deepVisit(object, visitor, "");
    }

    private static void deepVisit(JSONObject object, Visitor visitor, String keyPrefix) {
        // Recurses only into JSONObject values, extending the prefix with the key and a dot.
        // Arrays and all other values, including JSONObject.NULL, are passed to the visitor as
        // leaves.
        for(String key : keys(object)) {
            String keyWithPrefix = keyPrefix + key;
            Object value = object.opt(key);
            if (value instanceof JSONObject)
                deepVisit((JSONObject) value, visitor, keyWithPrefix + ".");
            else
                visitor.visit(keyWithPrefix, value);
        }
    }

    /**
     * Updates an existing JSON object <tt>target</tt> with the properties of the JSON object <tt>object</tt>.  For each property <tt>p</tt> in <tt>object</tt>, <tt>target</tt> has a property with the same name and a (cloned) value.  If it had a property of the same name before, its previous value is replaced.
     * @param target
     * @param object
     */
    public static void merge(JSONObject target, JSONObject object) {
        try {
            for(Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                // Each value is deep-copied, so later changes to nested values in object do not
                // reach target. Keys present only in target are left alone.
                target.put(key, cloneJsonMemberValue(object.get(key)));
            }
        } catch (JSONException exc) {
            throw new JsonRuntimeException(exc);
        }
    }
    
    public static void append(JSONArray target, JSONArray array) {
        try {
            // Adds deep copies of the elements to the end of target, after its existing elements.
            for(int i = 0; i < array.length(); i++)
                target.put(cloneJsonMemberValue(array.opt(i)));
        } catch (JSONException exc) {
            throw new JsonRuntimeException(exc);
        }
    }
    
    public static JSONObject clone(JSONObject object) {
        if (object == null)
            return null;
        else {
            // The deep copy is made by merging into an empty object, and nested objects and arrays
            // are copied recursively through cloneJsonMemberValue.
            JSONObject result = new JSONObject();
            merge(result, object);
            return result;
        }
    }
    
    public static JSONArray clone(JSONArray array) {
        JSONArray result = new JSONArray();
        append(result, array);
        return result;
    }
    
    /**
     * Clones a JSON object or array (returns all other kinds of values unchanged).
     * 
     * @param value
     * @throws JSONException
     */
    private static Object cloneJsonMemberValue(Object value) throws JSONException {
        if (value == null)
            return null;
        else if (value instanceof JSONObject)
            return clone((JSONObject) value);
        else if (value instanceof JSONArray)
            return clone((JSONArray) value);
        else
            return value;
    }

    public static JSONArray remove(JSONArray array, int index) {
        // Returns a new array without the element at index and leaves the input unchanged. An
        // index outside 0..length-1 yields a copy of all elements. The elements themselves are
        // shared, not cloned.
        JSONArray result = new JSONArray();
        for(int i = 0; i < array.length(); i++)
            if (i != index)
                result.put(array.opt(i));
        return result;
    }
    
    /**
     * Prints a JSON object.
     */
    public static void prettyPrint(JSONObject object, OutputStream out) {
        try {
            // Uses the shared mapper's default pretty printer; println adds a line break after the
            // text.
            new PrintStream(out).println(mapper.defaultPrettyPrintingWriter().writeValueAsString(object));
        } catch (JsonGenerationException exc) {
            throw new JsonRuntimeException(exc);
        } catch (JsonMappingException exc) {
            throw new JsonRuntimeException(exc);
        } catch (IOException exc) {
            throw new JsonRuntimeException(exc);
        }
    }

    public static JSONArray sort(JSONArray array, final String propertyName, final Comparator<?> comparator) {
        // Keeps only the elements that are JSONObjects, dropping all others, and orders them by
        // their propertyName value using Safe.compare with the given comparator. Collections.sort
        // is stable, so objects with equal values keep their relative order. A new array is
        // returned and the input is unchanged.
        List<JSONObject> list = Lists.newArrayList();
        for(int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null)
                list.add(object);
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(JSONObject object1, JSONObject object2) {
                return Safe.compare(object1.opt(propertyName), object2.opt(propertyName), (Comparator<Object>) comparator);
            }
        });
        
        JSONArray result = new JSONArray();
        for(JSONObject object : list)
            result.put(object);
        return result;
    }

    public static <T> List<T> asList(final JSONArray array, final Class<T> clazz) {
        // Returns a read-through view, not a copy, so later changes to the array show up in the
        // list. Element casts are unchecked, so a wrong element type fails with ClassCastException
        // only where the caller uses the element.
        if (array == null)
            return null;
        else
            return new JsonArrayList<T>(array);
    }
    
    public static List<? extends Object> asList(JSONArray array) {
        if (array == null)
            return null;
        else
            return new JsonArrayList<Object>(array);
    }
    
    /**
     * Read-only list backed by the JSONArray. AbstractList supplies iteration and makes add and
     * set throw UnsupportedOperationException.
     */
    private static class JsonArrayList<T> extends AbstractList<T> {

        private final JSONArray array;

        public JsonArrayList(JSONArray array) {
            this.array = array;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public T get(int index) {
            // opt returns null for an out-of-range index instead of throwing, unlike ArrayList.
            // Iteration stays within size(), so it is not affected.
            return (T) array.opt(index);
        }

        @Override
        public int size() {
            return array.length();
        }
    }

    public static void main(String[] args) throws JSONException {
        // Small demo: adds a three-level value to a parsed object, prints the object, reads the
        // value back by path, removes it and prints the object again.
        JSONObject object = JsonHelpers.parse("{\"a\":1}");
        JsonHelpers.deepPut(object, "eins.zwei.drei", 123);
        JsonHelpers.prettyPrint(object, System.out);
        System.out.println((JsonHelpers.deepOpt(object, "eins.zwei.drei") + " hallo"));
        JsonHelpers.deepRemove(object, "eins.zwei.drei");
        JsonHelpers.prettyPrint(object, System.out);
        System.out.println("hello");
    }
    
    /**
     * Unchecked wrapper, so callers of these helpers need not declare Jackson or org.json checked
     * exceptions. The original exception is kept as the cause.
     */
    public static class JsonRuntimeException extends RuntimeException {
        public JsonRuntimeException(Exception exc) {
            super(exc);
        }
    }
}
