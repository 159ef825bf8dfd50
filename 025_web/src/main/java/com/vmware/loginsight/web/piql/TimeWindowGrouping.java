/*
 * Defines the bucket sizes a time chart can group events into, each with a localized label and a
 * width in milliseconds, declared from smallest to largest. calculateGroupingWindow divides a time
 * range into about 65 bars. closestWindow then picks the first width at least that wide, which
 * relies on the ascending order. togglesForGrouping offers nearby widths a user can switch to from
 * the chosen one.
 */
package com.vmware.loginsight.web.piql;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

public enum TimeWindowGrouping {
    /**
     * Declaration order must stay ascending by width, because closestWindow returns the first
     * constant that is wide enough.
     */
    ONE_MILLI  ("oneMilli",      1L),
    TEN_MILLI  ("tenMilli",      10L),
    HUNDRED_MILLI("hundredMilli", 100L),
    ONE_SEC    ("oneSec",        TimeUnit.SECONDS.toMillis(1)),
    FIVE_SEC   ("fiveSec",       TimeUnit.SECONDS.toMillis(5)),
    TEN_SEC    ("tenSec",        TimeUnit.SECONDS.toMillis(10)),
    ONE_MIN("oneMin",            TimeUnit.SECONDS.toMillis(60)),
    FIVE_MIN   ("fiveMin",       TimeUnit.SECONDS.toMillis(300)),
    TEN_MIN    ("tenMin",        TimeUnit.SECONDS.toMillis(600)),
    ONE_HOUR   ("oneHour",       TimeUnit.SECONDS.toMillis(3600)),
    SIX_HOUR   ("sixHour",       TimeUnit.SECONDS.toMillis(21600)),
    TWELVE_HOUR("twelveHour",    TimeUnit.SECONDS.toMillis(43200)),
    ONE_DAY    ("oneDay",        TimeUnit.SECONDS.toMillis(86400)),
    ONE_WEEK   ("oneWeek",       TimeUnit.SECONDS.toMillis(604800)),
    THIRTY_DAYS("thirtyDays",    TimeUnit.SECONDS.toMillis(2592000)),
    SIXTY_DAYS ("sixtyDays",     TimeUnit.SECONDS.toMillis(5184000)),
    HALF_YEAR  ("halfYear",      TimeUnit.SECONDS.toMillis(15552000)),
    YEAR       ("year",          TimeUnit.SECONDS.toMillis(31536000)),  // really 365 days
    ;

    private String label;
    private long numMillis;

    /**
     * numSeconds is stored as is in numMillis, and every constant passes milliseconds:
     * TimeUnit.SECONDS.toMillis(60) gives 60000 for ONE_MIN.
     */
    private TimeWindowGrouping(String label, long numSeconds) {
        this.label = label;
        this.numMillis = numSeconds;
    }

    public String getLabel() {
        return I18nUtil.getMessage("com.vmware.loginsight.web.piql.TimeWindowGrouping." + label);
    }

    public long getNumMillis() {
        return numMillis;
    }

    /**
     * Each list holds this grouping plus coarser and finer neighbours, ordered from widest to
     * narrowest; FIVE_MIN gives ONE_HOUR, FIVE_MIN, ONE_MIN. A new list is built on each call.
     */
    public List<TimeWindowGrouping> togglesForGrouping() {
        List<TimeWindowGrouping> groupings;
        switch (this) {
        case ONE_MILLI:
            groupings = CollectionUtils.list(TEN_MILLI, ONE_MILLI);
            break;
        case TEN_MILLI:
            groupings = CollectionUtils.list(HUNDRED_MILLI, TEN_MILLI, ONE_MILLI);
            break;
        case HUNDRED_MILLI:
            groupings = CollectionUtils.list(ONE_SEC, HUNDRED_MILLI, TEN_MILLI);
            break;
        case ONE_SEC:
            groupings = CollectionUtils.list(FIVE_SEC, ONE_SEC);
            break;
        case FIVE_SEC:
            groupings = CollectionUtils.list(ONE_MIN, FIVE_SEC, ONE_SEC);
            break;
        case TEN_SEC:
            groupings = CollectionUtils.list(ONE_MIN, TEN_SEC, ONE_SEC);
            break;
        case ONE_MIN:
            groupings = CollectionUtils.list(TEN_MIN, ONE_MIN, FIVE_SEC);
            break;
        case FIVE_MIN:
            groupings = CollectionUtils.list(ONE_HOUR, FIVE_MIN, ONE_MIN);
            break;
        case TEN_MIN:
            groupings = CollectionUtils.list(ONE_HOUR, TEN_MIN, ONE_MIN);
            break;
        case ONE_HOUR:
            groupings = CollectionUtils.list(SIX_HOUR, ONE_HOUR, TEN_MIN);
            break;
        case SIX_HOUR:
            groupings = CollectionUtils.list(ONE_DAY, SIX_HOUR, ONE_HOUR);
            break;
        case TWELVE_HOUR:
            groupings = CollectionUtils.list(ONE_WEEK, ONE_DAY, TWELVE_HOUR, ONE_HOUR);
            break;
        case ONE_DAY:
            groupings = CollectionUtils.list(THIRTY_DAYS, ONE_WEEK, ONE_DAY, SIX_HOUR);
            break;
        case ONE_WEEK:
            groupings = CollectionUtils.list(THIRTY_DAYS, ONE_WEEK, ONE_DAY);
            break;
        case THIRTY_DAYS:
            groupings = CollectionUtils.list(YEAR, THIRTY_DAYS, ONE_WEEK);
            break;
        case SIXTY_DAYS:
            groupings = CollectionUtils.list(YEAR, SIXTY_DAYS, THIRTY_DAYS, ONE_WEEK);
            break;
        case HALF_YEAR:
            groupings = CollectionUtils.list(YEAR, HALF_YEAR, THIRTY_DAYS);
            break;
        case YEAR:
            groupings = CollectionUtils.list(YEAR, THIRTY_DAYS);
            break;
        default:
            groupings = CollectionUtils.list(TimeWindowGrouping.YEAR);
            break;
        }
        return groupings;
    }


    /**
     * Zero or negative input returns ONE_MILLI. An input of 55384 ms passes over ONE_SEC through
     * TEN_SEC and returns ONE_MIN at 60000.
     */
    public static TimeWindowGrouping closestWindow(long groupingWindowInMillis) {
        for(TimeWindowGrouping grouping: TimeWindowGrouping.values()) {
            if(grouping.getNumMillis() >= groupingWindowInMillis) {
                return grouping;
            }
        }
        // For any input larger than 1 year, we just return YEAR
        return YEAR;
    }


    /**
     * Calculates the grouping window for the given time range
     */
    public static TimeWindowGrouping calculateGroupingWindow(long startTimeMillis, long endTimeMillis) {
        int maxDefaultBarsInChart = 65;
        // A reversed range gives a negative difference, which closestWindow maps to ONE_MILLI.
        long timeDifferenceMillis = endTimeMillis - startTimeMillis;
        // Integer division floors the width. For 24 hours, 86400000 / 65 = 1329230 ms, which is
        // past TEN_MIN, so ONE_HOUR is chosen; one hour gives 55384 ms and ONE_MIN.
        return closestWindow(timeDifferenceMillis / maxDefaultBarsInChart);
    }

}
