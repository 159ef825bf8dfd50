/*
 * Enumerates preset date-filter ranges, each with a localized label and a look-back length in
 * milliseconds. fromName resolves a preset from text and falls back to a given default.
 */
package com.vmware.loginsight.web.piql;

import com.vmware.loginsight.i18n.I18nUtil;

public enum DateFilterPreset {
    LAST_5_MINUTES ("last5Minutes",  5 * 60 * 1000L),
    LAST_HOUR      ("lastHour",      60 * 60 * 1000L),
    LAST_6_HOURS   ("last6Hours",    6 * 60 * 60 * 1000L),
    LAST_24_HOURS  ("last24Hours",   24 * 60 * 60 * 1000L),
    LAST_48_HOURS  ("last48Hours",   2 * 24 * 60 * 60 * 1000L),
    LAST_7_DAYS    ("last7Days",     7 * 24 * 60 * 60 * 1000L),
    /**
     * A value of -1 marks presets that have no fixed look-back length, so it is not a usable
     * window width.
     */
    ALL_TIME       ("allTime",       -1),
    CUSTOM ("custom", -1),
    ;

    private String label;
    private long intervalInMillis;
    private DateFilterPreset(String label, long millis) {
        this.label = label;
        intervalInMillis = millis;
    }

    public String getLabel() {
        return I18nUtil.getMessage("com.vmware.loginsight.web.piql.DateFilterPreset." + label);
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    /**
     * Matches the enum constant name ignoring case, so "last_hour" gives LAST_HOUR. Null or
     * unmatched text returns defaultValue, which may itself be null.
     */
    public static DateFilterPreset fromName(String n, DateFilterPreset defaultValue) {
        if (n != null) {
            for (DateFilterPreset d : DateFilterPreset.values()) {
                if (d.name().toLowerCase().equals(n.toLowerCase())) {
                    return d;
                }
            }
        }
        return defaultValue;
    }

}
