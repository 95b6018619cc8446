/* Replacement for the missing shared server module (com.hp.tpd.share): a point in time shown in JSON as an ISO-8601 date and time with its offset. */
package com.hp.tpd.share.dates;

import org.codehaus.jackson.annotate.JsonValue;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

/**
 * A point in time in a time zone; equal and ordered by the instant, shown in JSON as an ISO-8601 text.
 */
public class LocalizedCalendar implements Comparable<LocalizedCalendar> {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private final Calendar calendar;

    /**
     * The date in the default time zone.
     */
    public LocalizedCalendar(Date date) {
        calendar = Calendar.getInstance();
        calendar.setTime(date);
    }

    /**
     * The calendar's instant in the calendar's time zone.
     */
    public LocalizedCalendar(Calendar calendar) {
        this.calendar = (Calendar) calendar.clone();
    }

    /**
     * ISO-8601 date and time with offset, e.g. {@code 2024-05-01T10:15:30.120+02:00} ({@code Z} for UTC).
     */
    @JsonValue
    @Override
    public String toString() {
        return OffsetDateTime.ofInstant(calendar.toInstant(), calendar.getTimeZone().toZoneId()).format(FORMAT);
    }

    @Override
    public int compareTo(LocalizedCalendar other) {
        return Long.compare(calendar.getTimeInMillis(), other.calendar.getTimeInMillis());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocalizedCalendar
            && calendar.getTimeInMillis() == ((LocalizedCalendar) other).calendar.getTimeInMillis();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(calendar.getTimeInMillis());
    }
}
