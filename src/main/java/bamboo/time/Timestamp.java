package bamboo.time;

import java.io.Serializable;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * An immutable instant that keeps the UTC offset it was given in. Equal when the instants are.
 */
public class Timestamp implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final DateTimeFormatter ISO_SECONDS = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter ISO_MILLIS = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX");

    private final long millis;
    private final int offsetSeconds;

    private Timestamp(long millis, int offsetSeconds) {
        this.millis = millis;
        this.offsetSeconds = offsetSeconds;
    }

    public Timestamp(Calendar calendar) {
        this(calendar.getTimeInMillis(), calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 1000);
    }

    /** In the default time zone's offset. */
    public Timestamp(Date date) {
        this(date.getTime(), TimeZone.getDefault().getOffset(date.getTime()) / 1000);
    }

    /** ISO 8601 with an offset, e.g. "2008-12-17T09:45:00+05:45". */
    public Timestamp(String iso) {
        this(OffsetDateTime.parse(iso));
    }

    private Timestamp(OffsetDateTime dateTime) {
        this(dateTime.toInstant().toEpochMilli(), dateTime.getOffset().getTotalSeconds());
    }

    private OffsetDateTime toOffsetDateTime() {
        return Instant.ofEpochMilli(millis).atOffset(ZoneOffset.ofTotalSeconds(offsetSeconds));
    }

    public Date toDate() {
        return new Date(millis);
    }

    /** In a time zone of the kept offset. */
    public Calendar toCalendar() {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offsetSeconds)));
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /** ISO 8601 in the kept offset, with milliseconds only where there are any. */
    public String toIso() {
        return (millis % 1000 == 0 ? ISO_SECONDS : ISO_MILLIS).format(toOffsetDateTime());
    }

    /** An XML Schema dateTime. */
    public String toXml() {
        return toIso();
    }

    public Timestamp addMillis(long delta) {
        return new Timestamp(millis + delta, offsetSeconds);
    }

    public Timestamp addMinutes(int minutes) {
        return addMillis(minutes * 60000L);
    }

    public Timestamp addHours(int hours) {
        return addMillis(hours * 3600000L);
    }

    /** Calendar days in the kept offset. */
    public Timestamp addDays(int days) {
        return new Timestamp(toOffsetDateTime().plusDays(days));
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
