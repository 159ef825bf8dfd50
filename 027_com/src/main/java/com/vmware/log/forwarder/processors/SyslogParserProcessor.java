/*
 * Parses the raw syslog text of each event into structured fields, then turns any timestamp pieces
 * it found into one log_timestamp in epoch milliseconds. It parses only when the global forwarder
 * type is one of the two raw types; any other type passes batches through untouched. For each
 * event the first template that yields fields wins, its fields are merged without overwriting
 * existing keys, and an event no template matches is flagged parsing_failed. An exception while
 * parsing any event flags the whole batch and stops the loop. Every batch that is processed is
 * marked as syslog-parsed in its meta event.
 */
package com.vmware.log.forwarder.processors;

import com.codahale.metrics.MetricRegistry;
import com.vmware.ingestion.dataflow.Event;
import com.vmware.ingestion.dataflow.EventPayload;
import com.vmware.ingestion.metrics.MetricsService;
import com.vmware.ingestion.utils.parsing.StringTemplateLoader;
import com.vmware.ingestion.utils.timeformat.CustomDateTimeFormat;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.utils.LogForwarderConstants;
import com.vmware.xenon.common.Utils;

import java.lang.invoke.MethodHandles;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.simple.JSONAware;
import org.noggit.JSONUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyslogParserProcessor implements Processor {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * This is the resource path the template loader reads its patterns from.
     */
    private static final String PATTERNS_RESOURCES = "stringtemplates/r1";
    private static final String PARSE_FAILED_FIELD = "parsing_failed";
    private static final String TEXT_FIELD = "text";
    // To avoid unwanted keys, use endsWith
    private static final String[] UNWANTED_FIELD_SUFFIXES = {"isomonthday", "message", "data"};
    // Some fields are only unneeded for the given data context, but could be useful
    // to other data contexts, so keep a list for them separate from fields which are
    // always unwanted
    private static final Set<String> UNWANTED_FIELDS_VMC_SRE = new HashSet<>(Collections.singletonList("priority"));
    /**
     * A single static loader is shared by every instance and every call.
     */
    private static StringTemplateLoader stringTemplateLoader = new StringTemplateLoader(PATTERNS_RESOURCES);

    /**
     * Order matters here: parseEvent stops at the first expression that returns a non-empty
     * result, so earlier templates take precedence.
     */
    private static final List<String> PATTERN_TESTERS = Arrays.asList(
            "/syslog/ESXSYSLOG",
            "/syslog/SYSLOG5424LINE",
            "/syslog/SYSLOGLINE",
            "/syslog/MITAPPLOG",
            "/syslog/SYSLOG3164LINE",
            "/syslog/VSPHERESYSLOG3164LINE");

    /**
     * The presence of each of these keys in a parsed event selects one of the three time formats
     * in extractAndAddTime.
     */
    private static final String TIMESTAMP_8601 = "timestamp8601";
    private static final String SYSLOG_TIME = "syslogtime";
    private static final String TIMESTAMP_BASE = "timestampbase";

    /**
     * Parses an English month abbreviation, ignoring case, so both "Mar" and "MAR" give month 3.
     */
    private static final DateTimeFormatter parser = new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .appendPattern("MMM")
            .toFormatter()
            .withLocale(Locale.US);

    /**
     * With the pivot year fixed at 2050, a two-digit year such as 24 is read as 2024.
     */
    private static final org.joda.time.format.DateTimeFormatter dateTimeParser = CustomDateTimeFormat
            .dateTimeParser()
            .withLocale(Locale.US)
            .withPivotYear(2050);

    /**
     * No configuration is read; behaviour depends only on the static forwarder type.
     */
    @Override
    public void initializeProcessor(JSONAware jsonObject) throws Throwable {
    }


    @Override
    public EventPayload process(EventPayload p) {
        // Only allow static syslog parsing for raw LogForwarders
        if (!shouldAllowSyslogParsing()) {
            return p;
        }
        final long startMicros = Utils.getNowMicrosUtc();
        MetricsService.getInstance().getMeter(MetricRegistry.name("SyslogParserProcessor", "count")).mark();
        for (Event event : p.batch) {
            try {
                parseEvent(event);
            } catch (Exception e) {
                logger.error("Failed to parse using patterns{}, error produced{}", PATTERN_TESTERS, e.getMessage(), e);
                // Every event in the batch is flagged, including those already parsed
                // successfully, and the break skips the rest.
                failAllEvents(p);
                MetricsService.getInstance().getMeter(MetricRegistry.name("SyslogParserProcessor", "failed")).mark();
                break;
            }
        }
        // Lazy initialize metaEvent and store that this batch was already parsed
        Event metaEvent = p.getMetaEvent();
        // A meta event is created only when the payload has none, so existing meta entries are
        // kept.
        if (metaEvent == null) {
            metaEvent = new Event();
            p.setMetaEvent(metaEvent);
        }
        // The flag is set even when parsing failed, because it records that the batch passed
        // through this step, not that parsing succeeded.
        metaEvent.put("lint_syslog_parsed", true);
        MetricsService.getInstance().getHistogram(MetricRegistry.name("SyslogParserProcessor", "timetaken-in-micros")).update(Utils.getNowMicrosUtc() - startMicros);
        return p;
    }

    private static void parseEvent(Event event) throws Exception {
        boolean found = false;
        String text = (String) event.get(TEXT_FIELD);
        // Blank or missing text returns without the failure flag, so such events are neither
        // parsed nor marked failed.
        if (StringUtils.isBlank(text)) {
            return;
        }
        Map<String, String> parsedResults = null;
        for (String expression : PATTERN_TESTERS) {
            parsedResults = stringTemplateLoader.run(expression, text);
            // An empty map means the template did not match, and the loop moves on to the next
            // one.
            if (!parsedResults.isEmpty()) {
                parsedResults.forEach((key, value) -> {
                    for (String str : UNWANTED_FIELD_SUFFIXES) {
                        // Returning here skips only this key. For example, a key ending in
                        // "message" or "data" is never copied.
                        if (key.endsWith(str)) {
                            return;
                        }
                    }
                    // For these two forwarder types the priority field is also dropped.
                    if ((LogForwarderConfigProperties.forwarderType == LogForwarderConstants.ForwarderType.VMC_LOG_FORWARDER
                            || LogForwarderConfigProperties.forwarderType == LogForwarderConstants.ForwarderType.DIMENSION_LOG_FORWARDER)
                    && UNWANTED_FIELDS_VMC_SRE.contains(key)) {
                            return;
                    }
                    // We should not overwrite any field which is already parsed
                    event.putIfAbsent(key, value);
                });
                // Time conversion runs only after a successful match, using the fields just
                // merged.
                SyslogParserProcessor.extractAndAddTime(event);
                found = true;
                break;
            }
        }
        // At least one of the pattern should be able to parse
        if (!found) {
            failEvent(event);
        }
    }

    /**
     * Checks the three time formats in order, and a later format overwrites the log_timestamp of
     * an earlier one in temp. Because one try covers all three, an exception keeps whatever value
     * temp already holds and leaves the failing format's source fields in the event. The result is
     * written to the event only at the end.
     */
    private static void extractAndAddTime(Event event) {
        // Store log_timestamp in temp event which will later ensure we don't accidentally store log_timestamp
        // unless we are able to parse and set all 3 fields - val, monthday, month
        Event temp = new Event();

        Object val = null;
        long epochMilli = -1;
        try {
        // Format 1
        val = event.get(TIMESTAMP_8601);
        if (val != null) {
            epochMilli = SyslogParserProcessor.parseTime((String)val);
            temp.put("log_timestamp", epochMilli);
            event.remove(TIMESTAMP_8601);
        }

        // Format 2
        val = event.get(SYSLOG_TIME);
        if (val != null) {
            // Syslog-style times carry no year, so the current UTC year is used.
            Instant now = Instant.now();
            ZonedDateTime utc = now.atZone(ZoneOffset.UTC);
            int year = utc.getYear();
            // A missing or non-numeric month-day makes parseInt throw, and the catch below handles
            // it.
            epochMilli = SyslogParserProcessor.parseTime((String)event.get(SYSLOG_TIME), year, (String)event.get("syslogmonth"), Integer.parseInt((String)event.get("syslogmonthday")));
            temp.put("log_timestamp", epochMilli);
            event.remove(SYSLOG_TIME);
            event.remove("syslogmonth");
            event.remove("syslogmonthday");
        }

        // Format 3
        val = event.get(TIMESTAMP_BASE);
        if (val != null) {
            Instant now = Instant.now();
            ZonedDateTime utc = now.atZone(ZoneOffset.UTC);
            int year = utc.getYear();
            // This format reads its pieces from the time, month and slmonthday fields.
            epochMilli = SyslogParserProcessor.parseTime((String)event.get("time"), year, (String)event.get("month"), Integer.parseInt((String)event.get("slmonthday")));
            temp.put("log_timestamp", epochMilli);
            event.remove(TIMESTAMP_BASE);
            event.remove("time");
            event.remove("month");
            event.remove("slmonthday");
        }
        } catch (Exception exception) {
            // The failure is logged at debug level and not rethrown, so the event keeps its parsed
            // fields but may lack log_timestamp.
            logger.debug(String.format("Skipping request: %s", JSONUtil.toJSON(event)), exception);
        }
        // log_timestamp is added only if at least one format produced a value before any
        // exception.
        event.putAll(temp);
    }

    /**
     * Builds a UTC instant from separate parts. For example, time 13:45:07, month "Mar", day 5 and
     * year 2024 give 2024-03-05T13:45:07Z in epoch milliseconds. An impossible date such as Feb 30
     * makes LocalDate.of throw.
     */
    private static long parseTime(String time, int year, String month, int dayOfMonth) {
        LocalTime localTime = LocalTime.parse(time, DateTimeFormatter.ISO_LOCAL_TIME);
        TemporalAccessor accessor = parser.parse(month);
        int mon = accessor.get(ChronoField.MONTH_OF_YEAR);
        LocalDate date = LocalDate.of(year, mon, dayOfMonth);
        LocalDateTime dateTime = date.atTime(localTime);
        Instant instant = dateTime.toInstant(ZoneOffset.UTC);
        return instant.toEpochMilli();
    }

    /**
     * Uses the Joda parser for ISO 8601-style strings and throws on input it cannot parse.
     */
    private static long parseTime(String time) {
        DateTime dateTime = dateTimeParser.parseDateTime(time);
        return dateTime.getMillis();
    }

    private static void failEvent(Event event) {
        event.put(PARSE_FAILED_FIELD, Boolean.TRUE);
    }

    /**
     * Applies failEvent to every event, so the whole batch carries parsing_failed=true.
     */
    private static void failAllEvents(EventPayload eventPayload) {
        eventPayload.batch.forEach(SyslogParserProcessor::failEvent);
    }

    /**
     * We use this method to allow parsing only for raw LogForwarders with types:
     * 1) LOG_FORWARDER
     * 2) STANDALONE_LOG_FORWARDER
     */
    private static boolean shouldAllowSyslogParsing() {
        // An unset forwarder type disables parsing.
        if (LogForwarderConfigProperties.forwarderType == null) {
            return false;
        }
        return (LogForwarderConfigProperties.forwarderType == LogForwarderConstants.ForwarderType.LOG_FORWARDER
                || LogForwarderConfigProperties.forwarderType == LogForwarderConstants.ForwarderType.STANDALONE_LOG_FORWARDER);
    }
}
