/*
 * Groups static helpers for splitting, joining, URL query encoding, constant-name conversion and
 * length-limited text. toQuery and toParams are built on encode, decode and split, so a map turned
 * into a query and parsed back keeps its keys and order, with values reduced to their safeToString
 * text.
 */
package bamboo.core.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.BreakIterator;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/** Null-safe string helpers. */
public class StringHelpers {

    /**
     * UTF-8 is a charset every JVM must support, so the UnsupportedEncodingException branches
     * below only wrap a case that does not occur.
     */
    private static final String UTF8 = "UTF-8";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** toString that gives "" for null and lists the elements of an array. */
    public static String safeToString(Object o) {
        if (o == null) {
            return "";
        } else if (o instanceof Object[]) {
            // Arrays.deepToString also expands nested arrays; a primitive array such as int[] is
            // not an Object[] and falls through to its plain toString.
            return Arrays.deepToString((Object[]) o);
        } else {
            return o.toString();
        }
    }

    /** Splits at any of the separator characters; items are trimmed and empty ones dropped. */
    public static String[] split(String s, String separatorChars) {
        // For "a, ,b" with separator ",", the tokens "a", " " and "b" are trimmed and the blank
        // one dropped, giving [a, b]; a null s gives an empty array.
        List<String> result = new ArrayList<String>();
        if (s != null) {
            StringTokenizer tokenizer = new StringTokenizer(s, separatorChars);
            while (tokenizer.hasMoreTokens()) {
                String item = tokenizer.nextToken().trim();
                if (item.length() > 0) {
                    result.add(item);
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    public static String concat(String[] strings, String separator) {
        return concat(Arrays.asList(strings), separator);
    }

    public static String concat(Iterable<String> strings, String separator) {
        StringBuilder result = new StringBuilder();
        for (String s : strings) {
            // A separator is added only once the builder holds text, so empty leading items add
            // none: ["", "x"] with "-" gives "x", while ["a", "", "c"] gives "a--c".
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(s);
        }
        return result.toString();
    }

    /** URL-encoded query in the map's order. */
    public static String toQuery(Map<String, ?> params) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (result.length() > 0) {
                result.append('&');
            }
            // Values go through safeToString, so a null value becomes an empty value; key and
            // value are both encoded, so '&' and '=' inside them cannot split the pair.
            result.append(encode(entry.getKey())).append('=').append(encode(safeToString(entry.getValue())));
        }
        return result.toString();
    }

    /** The parameters of a URL-encoded query, in their order. */
    public static Map<String, String> toParams(String query) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        // A null or empty query gives an empty map, as split does; a pair without '=' maps to an
        // empty value, and a repeated key keeps its first position but takes the last value.
        for (String pair : split(query, "&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                result.put(decode(pair), "");
            } else {
                result.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return result;
    }

    public static String encode(String s) {
        try {
            // URLEncoder writes a space as '+', which decode turns back into a space.
            return URLEncoder.encode(s, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces all occurrences, literally. */
    public static String replace(String s, String what, String with) {
        return s.replace(what, with);
    }

    public static Comparator<String> getComparator(Locale locale) {
        // The collator is created once and captured by the comparator, which orders by the
        // locale's collation rules rather than by char codes.
        final Collator collator = Collator.getInstance(locale);
        return new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return collator.compare(a, b);
            }
        };
    }

    /** CONSTANT_NAME to constantName, or ConstantName when firstUpper. */
    public static String changeToLowerCaseConvention(String s, boolean firstUpper) {
        StringBuilder result = new StringBuilder();
        // Lower-casing with Locale.ENGLISH keeps the result independent of the default locale;
        // split drops empty items, so "MAX__SIZE" and "MAX_SIZE" both give "maxSize".
        for (String word : split(s.toLowerCase(Locale.ENGLISH), "_")) {
            result.append(result.length() == 0 && !firstUpper ? word : ucFirst(word));
        }
        return result.toString();
    }

    public static String ucFirst(String s) {
        return isEmpty(s) ? s : s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Cuts s to at most maxLength characters with "..." appended, at a word boundary unless the
     * language is eastern.
     */
    public static String restrict(String s, int maxLength, boolean eastern, Locale locale) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        // Three characters are reserved for the "..." so that, with the cut at or before end, the
        // result is at most maxLength long.
        int end = maxLength - 3;
        if (!eastern) {
            BreakIterator words = BreakIterator.getWordInstance(locale);
            words.setText(s);
            // preceding(end + 1) finds the last word boundary at or before end: with maxLength 10
            // and "hello wonderful world", end is 7 and the boundary 6, giving "hello..."; a
            // boundary of 0, when the first word alone is too long, keeps the hard cut.
            int boundary = words.preceding(end + 1);
            if (boundary > 0) {
                end = boundary;
            }
        }
        // trim removes a space left before the cut, so "hello " becomes "hello" before the dots
        // are added.
        return s.substring(0, end).trim() + "...";
    }
}
