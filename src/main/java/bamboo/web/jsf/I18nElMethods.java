package bamboo.web.jsf;

import bamboo.core.helpers.StringHelpers;
import bamboo.core.i18n.Formatting;
import bamboo.core.i18n.Geography;
import bamboo.core.i18n.MessageFormatting;
import bamboo.time.TimeFormatting;
import bamboo.time.Timestamp;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * EL functions that we map into the template.
 */
public class I18nElMethods {

    /**
     * These static fields are filled by Guice static injection, which JsfFaceletsModule requests
     * for each class passed to expose(). Until that runs, every method using them throws
     * NullPointerException.
     */
    @Inject
    private static Formatting formatting;
    @Inject
    private static Geography geography;
    @Inject
    private static Provider<Locale> localeProvider;
    @Inject
    private static MessageFormatting messageFormatting;
    @Inject
    private static TimeFormatting timeFormatting;

    /**
     * Get the current locale
     */
    public static Locale locale() {
        // The locale is fetched from the provider on every call and never cached here.
        return localeProvider.get();
    }


    /**
     * Get the current language
     */
    public static String lang() {
        return locale().getLanguage();
    }


    /**
     * Do i18n message formatting, just delegate. You would want to call this
     * from el when you have a fixed key and statically-determined parameters
     * @return the fully-formatted message
     */
    public static String message(String key) {
        // Turns the literal &nbsp; entity in message text into the U+00A0 character. The formatted
        // message must not be null.
        return unescape(messageFormatting.format(key).toString());
    }


    /**
     * Do i18n message formatting, just delegate. You would want to call this
     * from el when you have a fixed key and statically-determined parameters
     * @param key the name of the message to use to format message
     * @param a1 the first arg
     * @return the fully-formatted message
     */
    public static String message1(String key, Object a1) {
        return unescape(messageFormatting.format(key, a1).toString());
    }

    /**
     * Do i18n message formatting, just delegate. You would want to call this
     * from el when you have a fixed key and statically-determined parameters
     * @param key the name of the message to use to format message
     * @param a1 the first arg
     * @param a2 the second arg
     * @return the fully-formatted message
     */
    public static String message2(String key, Object a1, Object a2) {
        return unescape(messageFormatting.format(key, a1, a2).toString());
    }

    /**
     * Do i18n message formatting, just delegate. You would want to call this
     * from el when you have a fixed key and statically-determined parameters
     * @param key the name of the message to use to format message
     * @param a1 the first arg
     * @param a2 the second arg
     * @param a3 the third arg
     * @return the fully-formatted message
     */
    public static String message3(String key, Object a1, Object a2, Object a3) {
        return unescape(messageFormatting.format(key, a1, a2, a3).toString());
    }

    /**
     * Do i18n message formatting, just delegate. You would want to call this
     * from el when you have a fixed key and statically-determined parameters
     * @param key the name of the message to use to format message
     * @param a1 the first arg
     * @param a2 the second arg
     * @param a3 the third arg
     * @param a4 the fourth arg
     * @return the fully-formatted message
     */
    public static String message4(String key, Object a1, Object a2, Object a3, Object a4) {
        return unescape(messageFormatting.format(key, a1, a2, a3, a4).toString());
    }


    /**
     * Do i18n formatting, just delegate to {@link bamboo.core.i18n.Formatting#format(Object)}
     */
    public static String format(Object obj) {
        return formatting.format(obj);
    }

    /**
     * Format the date/time nicely for the end-user
     */
    public static String formatDateTime(Object o) {
        String answer = null;
        if (o instanceof String) {
            // Strings are parsed into a Timestamp first, and any other type gives null. Both paths
            // format through Formatting, not TimeFormatting.
            answer = format(new Timestamp(o.toString()));
        } else if (o instanceof Timestamp) {
            answer = format((Timestamp) o);
        }
        return answer;
    }

    /**
     * @return the time (not the date) from the given timestamp
     */
    public static String formatTime(Timestamp obj) {
        return timeFormatting.formatTime(obj);
    }

    /**
     * @return the date (not the time) from the given timestamp
     */
    public static String formatDate(Timestamp obj) {
        return timeFormatting.formatDate(obj);
    }

    /**
     * Format the given date/time nicely for the end user
     */
    public static String formatNicely(Timestamp obj) {
        return timeFormatting.formatNicely(obj);
    }

    private final static String NBSP = Character.toString('\u00A0');

    private static String unescape(String s) {
        return s.replace("&nbsp;", NBSP);
    }

    public static boolean isEastern() {
        return isEastern(lang());
    }

    private static boolean isEastern(String language) {
        // Only the Chinese, Japanese and Korean language codes count as eastern.
        return "zh".equals(language) || "ja".equals(language) || "ko".equals(language);
    }

    public static String restrict(String s, int maxLength) {
        Locale locale = localeProvider.get();
        // The eastern flag and the locale come from the same provider call, so they always agree.
        return StringHelpers.restrict(s, maxLength, isEastern(locale.getLanguage()), locale);
    }

    public static String language(String code) {
        // A null or empty code gives an empty string without a lookup.
        return StringHelpers.isEmpty(code) ? "" : StringHelpers.ucFirst(geography.getLanguageName(code));
    }

    /**
     * Get the full name of the given country, given its code, or just echo the code back if it's unknown
     */
    public static String country(String code) {
        String countryName;
        if (code != null) {
            countryName = geography.getCountryName(code);
            // "?" is what the lookup returns for an unknown code, and the code itself is echoed
            // instead.
            if ("?".equals(countryName)) {
                countryName = code;
            }
        } else {
            countryName = null;
        }
        return countryName;
    }

    /**
     * <p>Use an i18n string as html output, or simply a string per se</p>
     * <p>If the string starts with an asterisk, we look it up as an i18n message, using the rest of the string
     * as the message name to look up.</p>
     */
    public static String output(String s) {
        // s must not be null. Only one leading asterisk is stripped, so "**x" looks up "*x".
        // Unlike message(), &nbsp; is not replaced here.
        return s.startsWith("*") ? messageFormatting.format(s.substring(1)) : s;
    }

    public static List<String> sort(List<String> list) {
        // A null or empty list is returned as is. Otherwise a sorted copy in the locale's
        // collation is returned, and the caller's list is left unchanged.
        if (list != null && list.size() > 0) {
            list = Lists.newArrayList(list);
            Collections.sort(list, StringHelpers.getComparator(localeProvider.get()));
        }
        return list;
    }

}
