/*
 * Stores an instant as epoch milliseconds plus a UTC offset in seconds, built from a Calendar, a
 * Date or an ISO 8601 string. Arithmetic and comparisons use only the milliseconds and carry the
 * offset along, while calendar, toCalendar and toIso turn the offset into a fixed GMT zone for
 * field conversion and output.
 */
package bamboo.time;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An immutable instant that keeps the UTC offset it was given in. Equal when the instants are.
 */
public class Timestamp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Date, time with optional seconds and fraction, then "Z" or an offset such as "+05:45". */
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?(Z|([+-])(\\d{2}):(\\d{2}))",
            Pattern.CASE_INSENSITIVE);

    private final long millis;
    private final int offsetSeconds;

    private Timestamp(long millis, int offsetSeconds) {
        this.millis = millis;
        this.offsetSeconds = offsetSeconds;
    }

    public Timestamp(Calendar calendar) {
        // The offset is the zone's offset at this very instant, so any daylight saving time then
        // in force is fixed in.
        this(calendar.getTimeInMillis(), calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 1000);
    }

    /** In the default time zone's offset. */
    public Timestamp(Date date) {
        this(date.getTime(), TimeZone.getDefault().getOffset(date.getTime()) / 1000);
    }

    /** ISO 8601 with an offset, e.g. "2008-12-17T09:45:00+05:45". */
    public Timestamp(String iso) {
        Matcher matcher = ISO.matcher(iso);
        // Matching ignores case, so lower-case "t" and "z" pass; text without "Z" or an offset is
        // rejected.
        if (!matcher.matches()) {
            throw new IllegalArgumentException("not an ISO 8601 time with an offset: " + iso);
        }
        // Group 9 is the sign, absent for "Z", and groups 10 and 11 the offset's hours and
        // minutes, turned into signed seconds: "+05:45" gives 60 * (60*5 + 45) = 20700, "-01:00"
        // gives -3600. It is set first because calendar() needs it.
        offsetSeconds = matcher.group(9) == null ? 0
                : (matcher.group(9).equals("-") ? -60 : 60) * (60 * number(matcher, 10) + number(matcher, 11));
        Calendar calendar = calendar();
        // Calendar months are zero-based, hence the minus one; absent seconds count as 0. The
        // strict calendar makes an impossible field such as month 13 throw
        // IllegalArgumentException when the millis are computed.
        calendar.set(number(matcher, 1), number(matcher, 2) - 1, number(matcher, 3),
                number(matcher, 4), number(matcher, 5), number(matcher, 6));
        // the fraction's first three digits
        String fraction = matcher.group(7);
        // Padding with two zeros and keeping three digits reads "5" as 500 ms and "12" as 120 ms,
        // and "123456" as 123.
        calendar.set(Calendar.MILLISECOND, fraction == null ? 0 : Integer.parseInt((fraction + "00").substring(0, 3)));
        millis = calendar.getTimeInMillis();
    }

    private static int number(Matcher matcher, int group) {
        return matcher.group(group) == null ? 0 : Integer.parseInt(matcher.group(group));
    }

    /** A strict calendar in the kept offset, Gregorian for all dates as ISO 8601 is. */
    private Calendar calendar() {
        GregorianCalendar calendar = new GregorianCalendar(timeZone());
        calendar.setGregorianChange(new Date(Long.MIN_VALUE));
        calendar.setLenient(false);
        return calendar;
    }

    private TimeZone timeZone() {
        return TimeZone.getTimeZone("GMT" + offset());
    }

    /** The kept offset, e.g. "+05:45". */
    private String offset() {
        // The offset is printed in whole minutes, any leftover seconds dropped: -3600 gives
        // "-01:00".
        int minutes = Math.abs(offsetSeconds) / 60;
        return String.format(Locale.ROOT, "%s%02d:%02d", offsetSeconds < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }

    public Date toDate() {
        return new Date(millis);
    }

    /** In a time zone of the kept offset. */
    public Calendar toCalendar() {
        Calendar calendar = new GregorianCalendar(timeZone());
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /** ISO 8601 in the kept offset, with milliseconds only where there are any. */
    public String toIso() {
        // A zero offset is written as "Z" rather than "+00:00".
        SimpleDateFormat format = new SimpleDateFormat(
                millis % 1000 == 0 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
        format.setCalendar(calendar());
        return format.format(toDate()) + (offsetSeconds == 0 ? "Z" : offset());
    }

    /** An XML Schema dateTime. */
    public String toXml() {
        return toIso();
    }

    public Timestamp addMillis(long delta) {
        return new Timestamp(millis + delta, offsetSeconds);
    }

    public Timestamp addMinutes(int minutes) {
        // Multiplying by a long constant keeps large minute, hour and day counts from overflowing
        // int.
        return addMillis(minutes * 60000L);
    }

    public Timestamp addHours(int hours) {
        return addMillis(hours * 3600000L);
    }

    /** Calendar days in the kept offset, which has no daylight saving time: 24 hours each. */
    public Timestamp addDays(int days) {
        return addMillis(days * 86400000L);
    }

    /** This minus other, in milliseconds. */
    public long minusInMillis(Timestamp other) {
        return millis - other.millis;
    }

    public boolean before(Timestamp other) {
        return millis < other.millis;
    }

    public boolean after(Timestamp other) {
        return millis > other.millis;
    }

    @Override
    public boolean equals(Object o) {
        // The same instant written with Z and with +05:45 gives equal timestamps, and the hash
        // uses only the millis to agree with this.
        return o instanceof Timestamp && ((Timestamp) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(millis).hashCode();
    }

    @Override
    public String toString() {
        return toIso();
    }
}
