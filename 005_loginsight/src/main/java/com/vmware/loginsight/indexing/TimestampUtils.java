/*
 * Splits an epoch-millisecond timestamp into five decimal strings: day number, hour, minute,
 * second and millisecond. The strings come from tables built once, so most calls allocate no
 * strings.
 */
package com.vmware.loginsight.indexing;

public final class TimestampUtils {

    public static final int INVALID_TIMESTAMP = -1;

    private static final String[] MILLISECOND_STRINGS;
    private static final String[] MINUTE_SECOND_STRINGS;
    private static final String[] HOUR_STRINGS;

    private static final int MIN_DAY_CACHED = 14975;
    private static final int MAX_DAY_CACHED = MIN_DAY_CACHED + 1825;

    private static final String[] DAY_STRINGS;

    static {
        MILLISECOND_STRINGS = new String[1000];
        for (int i = 0; i < MILLISECOND_STRINGS.length; ++i)
            MILLISECOND_STRINGS[i] = Integer.toString(i);
        MINUTE_SECOND_STRINGS = new String[60];
        for (int i = 0; i < MINUTE_SECOND_STRINGS.length; ++i)
            MINUTE_SECOND_STRINGS[i] = Integer.toString(i);
        HOUR_STRINGS = new String[24];
        for (int i = 0; i < HOUR_STRINGS.length; ++i)
            HOUR_STRINGS[i] = Integer.toString(i);
        // Days from MIN_DAY_CACHED up to but excluding MAX_DAY_CACHED, 1825 values, are cached;
        // days outside that range are formatted on each call.
        DAY_STRINGS = new String[MAX_DAY_CACHED-MIN_DAY_CACHED];
        for (int i = 0; i < DAY_STRINGS.length; ++i)
            DAY_STRINGS[i] = Integer.toString(MIN_DAY_CACHED+i);
    }

    private TimestampUtils() {
    }

    public static String[] timestampToFacetFields(long timeInMillis) {
        String[] fields = new String[5];
        timestampToFacetFields(timeInMillis, fields);
        return fields;
    }

    /**
     * fields needs at least five slots and timeInMillis must not be negative, since a negative
     * remainder cannot index the tables. Example: 90061001 ms gives millisecond 1, second 1,
     * minute 1, hour 1 and day 1, so every field is "1".
     */
    public static void timestampToFacetFields(long timeInMillis, String[] fields) {
        fields[4] = MILLISECOND_STRINGS[(int)(timeInMillis % 1000)];
        long timeInSeconds = timeInMillis/1000;
        fields[3] = MINUTE_SECOND_STRINGS[(int)(timeInSeconds % 60)];
        long timeInMin = timeInSeconds/60;
        fields[2] = MINUTE_SECOND_STRINGS[(int)(timeInMin % 60)];
        long timeInHour = timeInMin/60;
        fields[1] = HOUR_STRINGS[(int)(timeInHour % 24)];
        long timeInDay = timeInHour/24;
        if (timeInDay < MIN_DAY_CACHED || timeInDay >= MAX_DAY_CACHED) {
            fields[0] = Long.toString(timeInDay);
        } else {
            fields[0] = DAY_STRINGS[(int) (timeInDay - MIN_DAY_CACHED)];
        }
    }
}
