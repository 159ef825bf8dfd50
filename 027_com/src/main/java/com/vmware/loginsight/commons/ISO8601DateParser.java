package com.vmware.loginsight.commons;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * ISO 8601 date-times as the web API writes and reads them.
 */
public class ISO8601DateParser {

    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

    /**
     * Reads "2013-06-26T10:01:05.252-07:00" and the like; a time without offset is taken as UTC.
     * Throws DateTimeParseException for other text.
     */
    public static Date parse(String text) {
        TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parse(text.trim());
        Instant instant = parsed.isSupported(ChronoField.OFFSET_SECONDS)
                ? OffsetDateTime.from(parsed).toInstant()
                : LocalDateTime.from(parsed).toInstant(ZoneOffset.UTC);
        return Date.from(instant);
    }

    /**
     * The date in UTC with milliseconds, e.g. "2013-06-26T17:01:05.252Z".
     */
    public static String format(Date date) {
        return FORMAT.format(date.toInstant());
    }
}
