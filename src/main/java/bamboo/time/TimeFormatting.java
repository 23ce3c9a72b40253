/*
 * Builds a fresh DateFormat on every call, in styles from medium to full, for the locale the
 * provider gives at that moment, and formats through one helper that picks the time zone.
 */
package bamboo.time;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats timestamps for the injected locale, in the bound time zone, or else in the offset that
 * the timestamp keeps.
 */
public class TimeFormatting {

    @Inject
    private Provider<Locale> localeProvider;

    @Inject(optional = true)
    private TimeZone timeZone;

    public String formatDateTime(Timestamp timestamp) {
        return format(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, localeProvider.get()), timestamp);
    }

    public String formatDate(Timestamp timestamp) {
        return format(DateFormat.getDateInstance(DateFormat.MEDIUM, localeProvider.get()), timestamp);
    }

    public String formatTime(Timestamp timestamp) {
        return format(DateFormat.getTimeInstance(DateFormat.SHORT, localeProvider.get()), timestamp);
    }

    /** The date in words and the time, for the end user. */
    public String formatNicely(Timestamp timestamp) {
        return format(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, localeProvider.get()), timestamp);
    }

    /** A duration as hours, minutes and seconds: 90 gives 0:01:30. */
    public String formatSeconds(long seconds) {
        // Hours are not wrapped at 24: 3725 gives 1:02:05 and 90000 gives 25:00:00.
        return String.format(localeProvider.get(), "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private String format(DateFormat format, Timestamp timestamp) {
        Calendar calendar = timestamp.toCalendar();
        // A bound zone wins; without one the calendar's zone is the fixed offset the timestamp
        // keeps, so a time given as +05:45 prints in +05:45. Setting it on the new format affects
        // no other call.
        format.setTimeZone(timeZone != null ? timeZone : calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
