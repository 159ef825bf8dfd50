package com.vmware.loginsight.commons;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateTimeUtils {
    public static final String DEFAULT_WEBUI_DATE = "MMM d yyyy";
    public static final String DEFAULT_WEBUI_DATE_12HOUR = DEFAULT_WEBUI_DATE + " h:mm a";
    public static final String DEFAULT_WEBUI_DATE_24HOUR = DEFAULT_WEBUI_DATE + " H:mm";

    // Static set up for the API
    public static final String DEFAULT_API_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";
    public static final Locale DEFAULT_API_DATE_LOCALE = Locale.US;
    public static final String DEFAULT_API_TIME_ZONE = "GMT";
    public static final String PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    public static Date parseWebApiTime(String text) throws Exception {
        return ISO8601DateParser.parse(text);
    }

    public static String formatWebApiTime(Date date) {
        return ISO8601DateParser.format(date);
    }

    public static String formatWebUiTime(long millisecond) {
        Date date = new Date(millisecond);
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe. It
        // uses the JVM default time zone and locale, so epoch 0 in UTC renders as "Jan 1 1970
        // 12:00 AM".
        return new SimpleDateFormat(DEFAULT_WEBUI_DATE_12HOUR).format(date);
    }

    public static String formatWebUiTime24Hour(long millisecond) {
        Date date = new Date(millisecond);
        return new SimpleDateFormat(DEFAULT_WEBUI_DATE_24HOUR).format(date);
    }

    /**
     * Determine the duration in seconds between the given start in nanoseconds and now. Uses System.nanoTime().
     * @param startInNanos Start in nanoseconds since that's the API's resolution.
     * @return Duration in seconds.
     */
    public static float durationInSeconds(long startInNanos) {
        // The subtraction is done in long before any conversion, so it stays correct if nanoTime
        // wraps. The divisor is 1,000,000,000: 1,500,000,000 ns elapsed gives 1.5f.
        return ((float) (System.nanoTime() - startInNanos)) / TimeUnit.SECONDS.toNanos(1);
    }

    /**
     * Return a formatted date from the given date in milliseconds.
     * @param timeInMillis The date as a long.
     * @return Formatted date.
     */
    public static String convertLongToFormattedDate(long timeInMillis) {
        // Zero and negative timestamps give an empty string, not a 1970 date.
        if (0L >= timeInMillis) {
            return "";
        }
        Date d = new Date(timeInMillis);
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN);
        TimeZone tz = TimeZone.getDefault();
        // The offset is the one in force at timeInMillis.
        int offsetInMillis = tz.getOffset(timeInMillis);
        // Both parts are computed from the signed offset and then made absolute. The sign is added
        // separately. An offset of -19,800,000 ms gives hours 5 and minutes 30 (from -330 % 60),
        // so the suffix is "GMT-05:30".
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs(offsetInMillis / 60000 % 60));
        offset = "GMT" + (offsetInMillis >= 0 ? "+" : "-") + offset;

        String dateAndTimeWithGMT = sdf.format(d) + " " + offset;
        return dateAndTimeWithGMT;
    }

    /**
     * Returns a formatted time in milliseconds.
     * @param timeInMillis The time in milliseconds.
     * @return Formatted time.
     */
    public static String toSimpleFormattedDate(long timeInMillis) {
        // Zero and negative timestamps give an empty string. There is no zone suffix here, unlike
        // convertLongToFormattedDate.
        if (0L >= timeInMillis) {
            return "";
        }
        Date date = new Date(timeInMillis);
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return formatter.format(date);
    }
}
