// Stand-in for the ingest library's utils.timeformat CustomDateTimeFormat (not on Maven Central):
// a Joda parser for ISO-8601 date-times and plain dates.
package com.vmware.ingestion.utils.timeformat;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class CustomDateTimeFormat {

    public static DateTimeFormatter dateTimeParser() {
        return ISODateTimeFormat.dateTimeParser();
    }
}
