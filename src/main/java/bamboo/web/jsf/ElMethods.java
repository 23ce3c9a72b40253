package bamboo.web.jsf;

import bamboo.core.helpers.LittleHelpers;
import bamboo.core.helpers.StringHelpers;

import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EL functions that we map into the template.
 */
public class ElMethods {

    private final static Logger log = LoggerFactory.getLogger(ElMethods.class);

    /**
     * Concatenate two strings (null-safe)
     *
     * @param s1 first string, or anything that toString's
     * @param s2 second string, or anything that toString's
     * @return the concat'ed string
     */
    public static String concat(Object s1, Object s2) {
        return StringHelpers.safeToString(s1) + StringHelpers.safeToString(s2);
    }

    /**
     * Concatenate three strings (null-safe)
     * @param s1 first string, or anything that toString's
     * @param s2 second string, or anything that toString's
     * @param s3 third string, or anything that toString's
     * @return the concat'ed string
     */
    public static String concat3(Object s1, Object s2, Object s3) {
        return StringHelpers.safeToString(s1) + StringHelpers.safeToString(s2) + StringHelpers.safeToString(s3);
    }

    /**
     * <p>Concatenate multiple strings, with the given separator</p>
     * <p>Input can be a string array or a list of strings</p>
     */
    public static String concatN(Object sArray, String sep) {
        // A null input gives null. Any other value that is not an array or list gives its
        // toString, and the separator is ignored.
        String val;
        if (sArray == null) {
            val = null;
        } else if (sArray instanceof String[]) {
            val = StringHelpers.concat((String[]) sArray, sep);
        } else if (sArray instanceof List) {
            // Elements must be Strings: toArray into a String[] throws ArrayStoreException for any
            // other element type.
            List<String> list = (List<String>) sArray;
            String[] array = list.toArray(new String[list.size()]);
            val = StringHelpers.concat(array, sep);
        } else {
            val = sArray.toString();
        }
        return val;
    }

    /**
     * Lowercase (null safe)
     * @param s string to lowercase, or anything else, which will be turned into a string
     * @return the lowercased string
     */
    public static String lowercase(Object s) {
        // toLowerCase() with no argument uses the JVM default locale, so results depend on that
        // setting.
        return StringHelpers.safeToString(s).toLowerCase();
    }

    /**
     * Uppercase (null safe)
     * @param s string to uppercase, or anything else, which will be turned into a string
     * @return the uppercased string
     */
    public static String uppercase(Object s) {
        return StringHelpers.safeToString(s).toUpperCase();
    }

    /**
     * Get the length (null-safe)
     * @return the length of the given string, or zero if the string is null
     */
    public static int length(String s) {
        return (s == null ? 0 : s.length());
    }

    /**
     * Get the index of the substring
     * @param s the string to operate on
     * @param sub the sub-string to find
     * @return the index of the string, or -1 if it can't be found
     */
    public static int indexOf(String s, String sub) {
        // A null on either side gives -1, the same as not found.
        return (s != null && sub != null) ? s.indexOf(sub) : -1;
    }

    /**
     * Split a string into parts, using any of the chars in "seps" as separators
     * @return the split string
     */
    public static List<String> split(String s, String seps) {
        // A null string gives null, not an empty list.
        return (s == null ? null : LittleHelpers.listOf(StringHelpers.split(s, seps)));
    }

    /**
     * Does the thing (string or collection) contain the obj?
     */
    public static boolean contains(Object thing, Object obj) {
        // Strings match by substring of obj's toString, and collections by equals. Maps, arrays,
        // other types and a null on either side all give false.
        boolean answer = false;
        if (obj != null && thing != null) {
            if (thing instanceof String) {
                answer = ((String) thing).contains(obj.toString());
            } else if (thing instanceof Collection) {
                answer = ((Collection) thing).contains(obj);
            }
        }
        return answer;
    }

    /**
     * @return true if the object is null or its string form is empty or all whitespace
     */
    public static boolean whitespace(Object s) {
        return (s == null || s.toString() == null || s.toString().trim().length() == 0);
    }

    /**
     * @return the size (for all array/collection objects, or zero)
     */
    @SuppressWarnings(value = "unchecked")
    public static int size(Object o) {
        // Strings and other unknown types report 0.
        int answer = 0;
        if (o != null) {
            if (o instanceof Collection) answer = ((Collection) o).size();
            else if (o instanceof Object[]) answer = ((Object[]) o).length;
            else if (o instanceof JSONArray) answer = ((JSONArray) o).length();
            else if (o instanceof Map) answer = ((Map) o).size();
        }
        return answer;
    }

    /**
     * Encode the string, delegating to {@link StringHelpers#encode(String)}
     */
    public static String encode(String s) {
        return StringHelpers.encode(s);
    }

    /**
     * URL-encode with ISO-8859-1 encoding
     */
    public static String encodeIso(String s) {
        String answer;
        if (s == null) {
            answer = null;
        } else {
            try {
                answer = URLEncoder.encode(s, "ISO-8859-1");
            } catch (UnsupportedEncodingException exc) {
                // Every Java platform must support ISO-8859-1, so this fallback to the raw string
                // is not expected to run.
                log.error("unsupported encoding", exc);
                answer = s;
            }
        }
        return answer;
    }

    /*
     * Just a wrapper to check for null as well
     */
    public static String uppercase(String s) {
        // Overloads uppercase(Object). Here a null argument gives null instead of going through
        // safeToString.
        return s == null ? null : s.toUpperCase();
    }

    /**
     * Returns the keys of the json object or map
     */
    public static List<Object> keys(Object o) {
        // Returns null, not an empty list, for null and for anything other than a Map or
        // JSONObject.
        List<Object> keys = null;
        if (o instanceof Map) keys = Lists.newArrayList(((Map)o).keySet());
        else if (o instanceof JSONObject) keys = Lists.newArrayList(((JSONObject)o).keys());
        return keys;
    }
}
