/*
 * Pairs a compiled regex with the date formats to try on text it matches, plus flags saying
 * whether those formats already carry a year, time zone and milliseconds.
 */
package com.vmware.loginsight.logparser;

import java.util.List;
import java.util.regex.Pattern;

public class DateMatchPatternFormat {

    final Pattern pattern;
    final List<String> dateformats;
    final boolean containsYear;
    final boolean containsTimeZone;
    final boolean containsMilliSec;

    public DateMatchPatternFormat(Pattern pattern, List<String> dateformats,
                                  boolean containsYear, boolean containsTimeZone, boolean containsMilliSec) {
        this.pattern = pattern;
        this.dateformats = dateformats;
        this.containsYear = containsYear;
        this.containsTimeZone = containsTimeZone;
        this.containsMilliSec = containsMilliSec;
    }

    @Override
    public String toString() {
        // Only the regex and the formats appear here; the three flags are left out.
        return "regex=" + pattern + ", format=" + dateformats;
    }
}
