/*
 * Finds and parses timestamps in log text. Regular expressions in Patterns locate a candidate
 * timestamp, and a matching Joda parser in DateTimeFormatters turns it into a DateTime; each regex
 * and parser pair is bundled in a TimestampPatternParser. parseTimestamp cuts input to MAX_LENGTH
 * and calls parseDateTime, which runs every configured parser and keeps the success that starts
 * earliest in the text. It remembers the winning parser, so that with optimization enabled the
 * next call tries that parser first. The static helpers annotate and accept test text against
 * arrays of compiled patterns without parsing, and the parse counters are static, so all instances
 * share them.
 */
package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.joda.time.format.ISODateTimeFormat;

public class TimestampParser {


    /**
     * Returned by parseTimestampToMills when no parser succeeds.
     */
    public static final long INVALID_TIMESTAMP = 0;

    /**
     * parseTimestamp cuts longer input to its first 100 characters, so a timestamp that starts or
     * ends beyond that point cannot be matched in full.
     */
    public static final int MAX_LENGTH = 100;

    /**
     * Read once from the system clock when the class loads, so a process that runs past New Year
     * keeps the year in which it started.
     */
    public static final String DEFAULT_YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

    /**
     * A numeric offset ID that DateTimeZone.forID resolves to a zero offset, that is UTC.
     */
    public static final String DEFAULT_TIME_ZONE = "+0000";

    /**
     * Regex fragments composed with String.format; every group is non-capturing, so a match yields
     * only its start and end positions.
     */
    public static class Patterns {
        public static final String YEAR = "(?:19|20)[0-9]{2}";
        public static final String YEAR_TWO_DIGIT = "[0-9]{2}";
        public static final String MONTH = "(?:Jan(?:uary)?|Feb(?:ruary)?|Mar(?:ch)?|Apr(?:il)?|May|" +
                "Jun(?:e)?|Jul(?:y)?|Aug(?:ust)?|Sep(?:tember)?|Oct(?:ober)?|Nov(?:ember)?|Dec(?:ember)?)";
        public static final String MONTHNUM = "(?:0?[1-9]|1[0-2])";
        /**
         * 3[01] is tried first so that "31" is taken whole rather than stopping after "3".
         */
        public static final String MONTHDAY = "(?:3[01]|[1-2]?[0-9]|0?[1-9])";
        public static final String DAY = "(?:Mon(?:day)?|Tue(?:sday)?|Wed(?:nesday)?|Thu(?:rsday)?|" +
                "Fri(?:day)?|Sat(?:urday)?|Sun(?:day)?)";
        
        /**
         * Regex-escaped delimiters; replaceDelimiter makes one alternative per delimiter, so both
         * positions in a date must use the same one: "2020-01-05" matches but "2020-01/05" does
         * not.
         */
        private static String[] DATE_DELIMITERS = new String[] {"\\.", "\\s", "\\/", "-"};

        /**
         * The three orders are month-day-year (US), year-month-day (EU) and day-month-year (ASIA);
         * the month may be a number or a name.
         */
        public static final String DATE_US = replaceDelimiter(String.format("(?:%s|%s)#%s#%s", MONTHNUM, MONTH, MONTHDAY, YEAR), "#", DATE_DELIMITERS);
        public static final String DATE_EU = replaceDelimiter(String.format("%s#(?:%s|%s)#%s", YEAR, MONTHNUM, MONTH, MONTHDAY), "#", DATE_DELIMITERS);
        public static final String DATE_ASIA = replaceDelimiter(String.format("%s#(?:%s|%s)#%s", MONTHDAY, MONTHNUM, MONTH, YEAR), "#", DATE_DELIMITERS);

        /**
         * Matches for example "Jan 5, 2020" or "January 05 2020".
         */
        public static final String DATE1 = String.format("%s %s[,]? %s", MONTH, MONTHDAY, YEAR);
        /**
         * Two-digit year first, for example "20.01.05".
         */
        public static final String DATE2 = replaceDelimiter(String.format("%s#%s#%s", YEAR_TWO_DIGIT, MONTHNUM, MONTHDAY), "#", DATE_DELIMITERS);

        /**
         * Month and day with no year; unlike the forms built with replaceDelimiter, a single
         * delimiter from the set [ /-] is matched here.
         */
        public static final String DATE3 = String.format("(?:%s|%s)[ /-]%s", MONTH, MONTHNUM, MONTHDAY);
        /**
         * Month name and day separated by any run of whitespace, as in "Jan  5".
         */
        public static final String DATE4 = String.format("%s\\s+%s", MONTH, MONTHDAY);

        /**
         * HOUR also accepts one digit ("9"); the two-digit form is used only inside numeric zone
         * offsets.
         */
        public static final String HOUR = "(?:2[0123]|[01][0-9]|[0-9])";
        public static final String HOUR_TWODIGIT = "(?:2[0123]|[01][0-9])";

        public static final String MINUTE = "(?:[0-5][0-9])";

        /**
         * Accepts 60 for a leap second, plus an optional fraction after '.' or ',', as in "59.123"
         * or "07,5".
         */
        public static final String SECOND = "(?:(?:[0-5][0-9]|60)(?:[.,][0-9]+)?)";

        /**
         * Optional am/pm suffix in any case, as in "1:02:03 PM".
         */
        public static final String TIME = String.format("(?:%s:%s:%s(?: [aApP][mM])?)", HOUR, MINUTE, SECOND);

        // Common time zone abbreviations
        public static final Pattern TIME_ZONE_PATTERN = Pattern.compile(
                // North America
                "(?:HST|HAST|AKST|AKDT|PST|PDT|MST|MDT|CST|CDT|EST|EDT|" +
                "GMT|UTC|" +
                "WET|" +
                "CET|MET|" +
                "EET)");

        /**
         * Accepts "Z", "+05", "-0530" and "+05:30".
         */
        public static final String ISO8601_TIMEZONE = String.format("(?:Z|[+-]%s(?::?%s)?)", HOUR_TWODIGIT, MINUTE);

        /**
         * The compiled Pattern is concatenated through its toString, which returns its source
         * regex. A zone is either a space followed by an abbreviation, or an optional space
         * followed by a numeric offset.
         */
        public static final String TIME_WITH_ZONE = TIME + "(?: " + TIME_ZONE_PATTERN + "|\\s?" + ISO8601_TIMEZONE + ")?";

        /**
         * The year may stand before the time or after it; \s+ after the month lets a day padded to
         * two places match, as in "Mon Jan  5 10:00:00 2020".
         */
        public static final String SYSLOG = String.format("(?:%s )?%s\\s+%s (?:%s )?%s(?: %s)?",
                DAY, MONTH, MONTHDAY, YEAR, TIME_WITH_ZONE, YEAR);

        /**
         * Date and time are joined by exactly one character from T, space, tab or colon;
         * dateTimeSeparator parses the same set.
         */
        public static final String DATETIME_US = DATE_US + String.format("[T \\t:]%s", TIME_WITH_ZONE);
        public static final String DATETIME_EU = DATE_EU + String.format("[T \\t:]%s", TIME_WITH_ZONE);
        public static final String DATETIME_ASIA = DATE_ASIA + String.format("[T \\t:]%s", TIME_WITH_ZONE);

        public static final String DATETIME1 = DATE1 + String.format("[T \\t:]%s", TIME_WITH_ZONE);
        public static final String DATETIME2 = DATE2 + String.format("[T \\t:]%s", TIME_WITH_ZONE);
        public static final String DATETIME3 = DATE3 + String.format("[T \\t:]%s", TIME_WITH_ZONE);
    }


    /**
     * Parse-only Joda elements that mirror the regexes in Patterns. append(null, parsers) builds
     * an alternation with no printer, so the formatters built here can parse but cannot print.
     */
    public static class DateTimeFormatters {
        public static final DateTimeParser literalTElement = new DateTimeFormatterBuilder().appendLiteral('T').toParser();
        public static final DateTimeParser literalSlashElement = new DateTimeFormatterBuilder().appendLiteral('/').toParser();
        public static final DateTimeParser literalDashElement = new DateTimeFormatterBuilder().appendLiteral('-').toParser();
        public static final DateTimeParser literalSpaceElement = new DateTimeFormatterBuilder().appendLiteral(' ').toParser();
        public static final DateTimeParser literalDotElement = new DateTimeFormatterBuilder().appendLiteral('.').toParser();
        public static final DateTimeParser literalColonElement = new DateTimeFormatterBuilder().appendLiteral(':').toParser();
        public static final DateTimeParser literalTabElement = new DateTimeFormatterBuilder().appendLiteral('\t').toParser();
        public static final DateTimeParser commaElement = new DateTimeFormatterBuilder().appendLiteral(',').toParser();

        /**
         * One character, matching the regex class [T \t:] used between date and time.
         */
        public static final DateTimeParser dateTimeSeparator =
                new DateTimeFormatterBuilder().append(
                        null,
                        new DateTimeParser[]{literalTElement, literalSpaceElement, literalColonElement, literalTabElement})
                        .toParser(); //single character

        /**
         * Optional space, then "Z" for zero or a numeric offset; minimum 1 and maximum 2 fields
         * mean hours are required and minutes optional, as in "+05" or "+05:30".
         */
        public static final DateTimeParser timeZoneElement = new DateTimeFormatterBuilder()
                .appendOptional(literalSpaceElement)
                .appendTimeZoneOffset("Z", true, 1, 2)
                .toParser();

        /**
         * Accepts a numeric month of at least one digit or a month name, like the (MONTHNUM|MONTH)
         * alternation in the regexes.
         */
        public static final DateTimeParser monthElement =
                new DateTimeFormatterBuilder()
                        .append(null, new DateTimeParser[]{
                                new DateTimeFormatterBuilder().appendMonthOfYear(1).toParser(),
                                new DateTimeFormatterBuilder().appendMonthOfYearText().toParser()}).toParser();

        /**
         * Each separator is parsed on its own, so this element alone would accept mixed
         * delimiters; the regex match has already required them to agree.
         */
        public static final DateTimeParser dateSeparator =
                new DateTimeFormatterBuilder().append(
                        null,
                        new DateTimeParser[]{literalDashElement, literalSlashElement, literalSpaceElement, literalDotElement}
                ).toParser();

        /**
         * Reads month, day and year in that order; the day element accepts one or two digits.
         */
        public static final DateTimeParser dateUSElement = new DateTimeFormatterBuilder().append(monthElement)
                .append(dateSeparator)
                .appendDayOfMonth(1) //day of month without leading zero
                .append(dateSeparator)
                .appendYear(2, 4).toParser();

        public static final DateTimeParser dateEUElement = new DateTimeFormatterBuilder().appendYear(2, 4).append(dateSeparator).append(monthElement).append(dateSeparator).appendDayOfMonth(1).toParser();
        public static final DateTimeParser dateASIAElement = new DateTimeFormatterBuilder().appendDayOfMonth(1).append(dateSeparator).append(monthElement).append(dateSeparator).appendYear(2, 4).toParser();
        /**
         * "MMM dd", an optional comma, then " yyyy", which parses DATE1 text such as "Jan 05,
         * 2020".
         */
        public static final DateTimeParser date1Element = new DateTimeFormatterBuilder().append(DateTimeFormat.forPattern("MMM dd")).appendOptional(commaElement).append(DateTimeFormat.forPattern(" yyyy")).toParser();
        /**
         * Two-digit year, month and day, the fixed-width order of DATE2.
         */
        public static final DateTimeParser date2Element = new DateTimeFormatterBuilder().append(DateTimeFormat.forPattern("yy")).append(dateSeparator).append(DateTimeFormat.forPattern("MM")).append(dateSeparator).append(DateTimeFormat.forPattern("dd")).toParser();
        /**
         * Month and day only; this element has no year field.
         */
        public static final DateTimeParser date3Element = new DateTimeFormatterBuilder().append(monthElement).append(dateSeparator).appendDayOfMonth(1).toParser();

        public static final DateTimeParser decimalPoint = new DateTimeFormatterBuilder().append(
                null, new DateTimeParser[] {new DateTimeFormatterBuilder().appendLiteral('.').toParser(),
                        new DateTimeFormatterBuilder().appendLiteral(',').toParser()}).toParser();
        /**
         * Colon, seconds, then an optional fraction of one to nine digits after '.' or ','.
         */
        public static final DateTimeParser secondElement = new DateTimeFormatterBuilder().appendLiteral(':').appendSecondOfMinute(1).appendOptional(
                new DateTimeFormatterBuilder().append(decimalPoint).appendFractionOfSecond(1, 9).toParser())
                .toParser();
        public static final DateTimeParser halfDayElement =
                new DateTimeFormatterBuilder().appendLiteral(' ').appendHalfdayOfDayText().toParser();

        /**
         * A 12-hour clock hour followed by an am/pm word, as in "1:02:03 PM"; timeOnlyElement
         * offers it as an alternative to the 24-hour form.
         */
        public static final DateTimeParser timeOnly12HrElement = new DateTimeFormatterBuilder().appendClockhourOfHalfday(1)
                .appendLiteral(':')
                .appendMinuteOfHour(1)
                .append(secondElement)
                .append(halfDayElement)
                .toParser();
        public static final DateTimeParser timeOnly24HrElement = new DateTimeFormatterBuilder().appendHourOfDay(1)
                .appendLiteral(':')
                .appendMinuteOfHour(1)
                .append(secondElement)
                .toParser();

        public static final DateTimeParser timeOnlyElement =
                new DateTimeFormatterBuilder().append(null, new DateTimeParser[]{timeOnly12HrElement, timeOnly24HrElement}).toParser();

        /**
         * ISO date (yyyy-MM-dd), a required separator character, then an optional time of day and
         * an optional offset.
         */
        public static final DateTimeFormatter iso8601Formatter = new DateTimeFormatterBuilder()
                .append(ISODateTimeFormat.dateElementParser())  //yyyy-MM-dd
                .append(dateTimeSeparator)
                .appendOptional(ISODateTimeFormat.timeElementParser().getParser())  //optional time of day
                .appendOptional(timeZoneElement)  //optional time zone offset
                .toFormatter();

        /**
         * Optional weekday, month name, an optional extra space for a padded day, day, optional
         * leading year, time, optional zone and optional trailing year, matching the SYSLOG regex.
         */
        public static final DateTimeFormatter syslogFormatter = new DateTimeFormatterBuilder()
                .appendOptional(DateTimeFormat.forPattern("EEE ").getParser())
                .append(DateTimeFormat.forPattern("MMM ").getParser())
                .appendOptional(literalSpaceElement) //allows a space-padded single-digit day
                .append(DateTimeFormat.forPattern("d ").getParser())
                .appendOptional(DateTimeFormat.forPattern("yyyy ").getParser())
                .append(timeOnlyElement)
                .appendOptional(timeZoneElement)
                .appendOptional(DateTimeFormat.forPattern(" yyyy").getParser())
                .toFormatter();

        /**
         * The dateTime formatters share one shape: date element, single separator, 12- or 24-hour
         * time, optional offset.
         */
        public static final DateTimeFormatter dateTimeUSFormatter =
                new DateTimeFormatterBuilder().append(dateUSElement)
                        .append(dateTimeSeparator)
                        .append(timeOnlyElement)
                        .appendOptional(timeZoneElement)
                        .toFormatter();
        public static final DateTimeFormatter dateTimeEUFormatter =
                new DateTimeFormatterBuilder().append(dateEUElement)
                        .append(dateTimeSeparator)
                        .append(timeOnlyElement)
                        .appendOptional(timeZoneElement)
                        .toFormatter();

        public static final DateTimeFormatter dateTimeASIAFormatter =
                new DateTimeFormatterBuilder().append(dateASIAElement)
                        .append(dateTimeSeparator)
                        .append(timeOnlyElement)
                        .appendOptional(timeZoneElement)
                        .toFormatter();

        public static final DateTimeFormatter dateTime1Formatter =
                new DateTimeFormatterBuilder().append(date1Element)
                        .append(dateTimeSeparator)
                        .append(timeOnlyElement)
                        .appendOptional(timeZoneElement)
                        .toFormatter();

        public static final DateTimeFormatter dateTime2Formatter =
                new DateTimeFormatterBuilder().append(date2Element)
                        .append(dateTimeSeparator)
                        .append(timeOnlyElement)
                        .appendOptional(timeZoneElement)
                        .toFormatter();

        public static final DateTimeFormatter dateTime3Formatter =
                new DateTimeFormatterBuilder().append(date3Element)
                        .append(dateTimeSeparator)
                        .append(timeOnlyElement)
                        .appendOptional(timeZoneElement)
                        .toFormatter();

    }

    /**
     * The \b at both ends keeps matches from starting or ending inside a word or a longer number,
     * so "12020-01-05" does not yield a date.
     */
    private static Pattern toPattern(String regex) {
        return Pattern.compile("\\b" + regex + "\\b");
    }

    /**
     * Builds one alternative per delimiter by replacing the placeholder, and encloses
     * all alternatives in a non-capture group.
     */
    private static String replaceDelimiter(String regex, String placeholder, String[] delimiters) {
        StringBuilder sb = new StringBuilder();
        sb.append("(?:");
        for (String delimiter : delimiters) {
            sb.append(regex.replace(placeholder, delimiter));
            sb.append(")|(?:");
        }
        String result = sb.toString();
        // Example: regex "a#b" with delimiters {"-", "/"} builds "(?:a-b)|(?:a/b)|(?:"; removing
        // the trailing four characters "|(?:" and wrapping gives "(?:(?:a-b)|(?:a/b))". An empty
        // delimiter array leaves "(?:", whose length of 3 makes substring throw
        // StringIndexOutOfBoundsException.
        return "(?:" + result.substring(0, result.length() - 4) + ")";
    }


    /**
     * Each parser pairs a name, the word-bounded regex that locates the text and the formatter
     * that parses it.
     */
    public static TimestampPatternParser SYSLOG_TIMESTAMP_PATTERN_PARSER =
            new TimestampPatternParser("SYSLOG", toPattern(Patterns.SYSLOG), DateTimeFormatters.syslogFormatter);

    public static TimestampPatternParser DATETIME_US_TIMESTAMP_PATTERN_PARSER =
            new TimestampPatternParser("DATETIME_US", toPattern(Patterns.DATETIME_US), DateTimeFormatters.dateTimeUSFormatter);

    public static TimestampPatternParser DATETIME_EU_TIMESTAMP_PATTERN_PARSER =
            new TimestampPatternParser("DATETIME_EU", toPattern(Patterns.DATETIME_EU), DateTimeFormatters.dateTimeEUFormatter);

    public static TimestampPatternParser DATETIME_ASIA_TIMESTAMP_PATTERN_PARSER =
            new TimestampPatternParser("DATETIME_ASIA", toPattern(Patterns.DATETIME_ASIA), DateTimeFormatters.dateTimeASIAFormatter);

    public static TimestampPatternParser DATETIME1_TIMESTAMP_PATTERN_PARSER =
            new TimestampPatternParser("DATETIME1", toPattern(Patterns.DATETIME1), DateTimeFormatters.dateTime1Formatter);

    public static TimestampPatternParser DATETIME2_TIMESTAMP_PATTERN_PARSER =
            new TimestampPatternParser("DATETIME2", toPattern(Patterns.DATETIME2), DateTimeFormatters.dateTime2Formatter);

    public static TimestampPatternParser DATETIME3_TIMESTAMP_PATTERN_PARSER =
            new TimestampPatternParser("DATETIME3", toPattern(Patterns.DATETIME3), DateTimeFormatters.dateTime3Formatter);

    /**
     * The same regexes as the parsers, compiled separately for annotate and accept, which only
     * locate text.
     */
    public static Pattern TIMESTAMP_PATTERNS[] = new Pattern[]{
            toPattern(Patterns.SYSLOG),
            toPattern(Patterns.DATETIME_US),
            toPattern(Patterns.DATETIME_EU),
            toPattern(Patterns.DATETIME_ASIA),
            toPattern(Patterns.DATETIME1),
            toPattern(Patterns.DATETIME2),
            toPattern(Patterns.DATETIME3)
    };

    /**
     * Date-only patterns; DATE4 appears here, while DATE3 serves only in DATETIME3.
     */
    public static Pattern DATE_PATTERNS[] = new Pattern[]{
            toPattern(Patterns.DATE_US),
            toPattern(Patterns.DATE_EU),
            toPattern(Patterns.DATE_ASIA),
            toPattern(Patterns.DATE1),
            toPattern(Patterns.DATE2),
            toPattern(Patterns.DATE4),
    };

    //only 1, no combination with others
    public static Pattern TIME_PATTERNS[] = new Pattern[]{toPattern(Patterns.TIME_WITH_ZONE)};


    /*
    Parsers are tried in this order; when two match at the same start position,
    the earlier one in this list wins.
     */
    private static final TimestampPatternParser[] DATE_TIME_PATTERNS = new TimestampPatternParser[]{
            SYSLOG_TIMESTAMP_PATTERN_PARSER,
            DATETIME_US_TIMESTAMP_PATTERN_PARSER,
            DATETIME_EU_TIMESTAMP_PATTERN_PARSER,
            DATETIME_ASIA_TIMESTAMP_PATTERN_PARSER,
            DATETIME1_TIMESTAMP_PATTERN_PARSER,
            DATETIME2_TIMESTAMP_PATTERN_PARSER,
            DATETIME3_TIMESTAMP_PATTERN_PARSER
    };

    /**
     * Set only when a non-empty user format is given; its ".*" regex matches any text, and only
     * parseByUserFormat uses it.
     */
    private TimestampPatternParser patternParserFromUser;

    /**
     * Midnight on 1 January of the default year in the default zone; it is passed to every parse
     * call.
     */
    private final DateTime defaultDateTime;

    /**
     * Held by reference; its order decides which parser wins when two matches start at the same
     * position.
     */
    private TimestampPatternParser timestampPatternParsers[];

    /**
     * Parse stats
     */
    private static int parseDateTimeCalls = 0;
    /**
     * Static counters shared by all instances; parseDateTimeStats reports them.
     */
    private static int parseDateTimeSuccess = 0;
    private static int parseDateTimeFailure = 0;

    /**
     * Optimization
     */
    private TimestampPatternParser currentParser = null;
    /**
     * When true, parseDateTime tries the parser that won the previous call before scanning all of
     * them.
     */
    private boolean optimizationEnabled = false;

    /**
     * Uses the current year, UTC, the built-in parsers and no user format.
     */
    public TimestampParser() {
        this(null, DEFAULT_YEAR, DEFAULT_TIME_ZONE);
    }

    public TimestampParser(TimestampPatternParser[] dateTimePatterns) {
        this(null, DEFAULT_YEAR, DEFAULT_TIME_ZONE, dateTimePatterns);
    }

    public TimestampParser(String dateFormatFromUser, String defaultYear, String defaultTimeZoneID) {
        this(dateFormatFromUser, defaultYear, defaultTimeZoneID, DATE_TIME_PATTERNS);
    }

    /**
     * DateTimeFormat.forPattern throws IllegalArgumentException for an invalid user pattern, and
     * DateTimeZone.forID throws for an unknown zone ID, so a bad argument fails construction.
     */
    public TimestampParser(String dateFormatFromUser, String defaultYear, String defaultTimeZoneId, TimestampPatternParser[] timestampPatternParsers) {

        if (StringUtils.notEmpty(dateFormatFromUser)) {
            DateTimeFormatter parser = DateTimeFormat.forPattern(dateFormatFromUser);
            this.patternParserFromUser = new TimestampPatternParser("User",Pattern.compile(".*"), parser);
        }

        DateTimeZone defaultTimeZone = DateTimeZone.forID(defaultTimeZoneId);

        // Example: defaultYear "2020" gives "2020-01-01T00:00:00", which the DateTime constructor
        // parses as ISO text; a year that is not numeric makes it throw.
        String defaultTimestamp = defaultYear + "-01-01T00:00:00";
        this.defaultDateTime = new DateTime(defaultTimestamp, defaultTimeZone);

        this.timestampPatternParsers = timestampPatternParsers;

    }

    public void enableOptimization(boolean enable) {
        this.optimizationEnabled = enable;
    }


    /**
     * A result from this method is either the cached parser's success, the earliest-starting
     * success among all parsers, or a failure.
     */
    protected TimestampParseResult parseDateTime(String timeStringRaw, DateTime defaultTimestamp) {
        ++parseDateTimeCalls;

        /**
         * First take the cached currentParser.
         * If the timeStringRaw is the same format as the previous one, simply apply the parser to it and return the result.
         */
        if (optimizationEnabled && currentParser != null) {
            // A success here is returned at once, so a match from another parser that starts
            // earlier in the string is not considered.
            TimestampParseResult timestampResult = currentParser.parse(timeStringRaw, defaultTimestamp);
            if (timestampResult.succeed) {
                ++parseDateTimeSuccess;
                return timestampResult;
            }
            // Don't clear currentParser now
        }

        /**
         * Take the match that starts earliest in the string; on ties the first parser wins.
         */
        TimestampParseResult bestTimestamp = null;
        for (TimestampPatternParser patternParser : this.timestampPatternParsers) {
            TimestampParseResult timestampResult = patternParser.parse(timeStringRaw, defaultTimestamp);
            if (timestampResult.succeed) {
                // The strict > keeps the earlier parser on equal start positions. currentParser
                // changes only together with bestTimestamp, so after the loop it is the winner's
                // parser.
                if (bestTimestamp == null || bestTimestamp.startPos > timestampResult.startPos) {
                    bestTimestamp = timestampResult;
                    currentParser = patternParser;
                }
            }
        }

        if (bestTimestamp == null) {
            ++parseDateTimeFailure;
            // The failure result is counted as a failure.
            return new TimestampParseResult(false, null, -1, -1);
        }
        ++parseDateTimeSuccess;
        return bestTimestamp;
    }

    /**
     * Unlike parseTimestamp, this path neither truncates its input nor updates the counters or the
     * cached parser.
     */
    public TimestampParseResult parseByUserFormat(String timeStringRaw) {
        if (this.patternParserFromUser == null) {
            return new TimestampParseResult(false, null, -1, -1);
        }
        return this.patternParserFromUser.parse(timeStringRaw, this.defaultDateTime);
    }

    public TimestampParseResult parseTimestamp(String timeStringRaw) {
        if (StringUtils.empty(timeStringRaw)) {
            return new TimestampParseResult(false, null, -1, -1);
        }
        // Example: a 150-character line is cut to characters 0 to 99 before any pattern runs.
        if (timeStringRaw.length() > MAX_LENGTH) {
            timeStringRaw = timeStringRaw.substring(0, MAX_LENGTH);
        }
        return parseDateTime(timeStringRaw, this.defaultDateTime);
    }

    // Return invalid timestamp on parse error
    public long parseTimestampToMills(String timeStringRaw) {
        // Turns the result into epoch milliseconds, or INVALID_TIMESTAMP when parsing fails.
        TimestampParseResult timestampResult = parseTimestamp(timeStringRaw);
        if (timestampResult.succeed)
            return timestampResult.dateTime.getMillis();
        return INVALID_TIMESTAMP;
    }

    /**
     * Given a pattern list, annotate a line with the start position and end position of the pattern
     *
     * @param line
     * @param patterns
     * @return List of start position and end position of the pattern
     */
    public static List<Pair<Integer, Integer>> annotate(String line, Pattern[] patterns) {
        // Collects every match of every pattern, sorts them, then greedily keeps matches that do
        // not overlap. Example: (0,10), (0,15), (12,20), (16,25) sort to (0,15), (0,10), (12,20),
        // (16,25); the loop keeps (0,15) with endPtr 15, then skips (0,10) and (12,20), then keeps
        // (16,25).
        List<Pair<Integer, Integer>> allPositions = new ArrayList<Pair<Integer, Integer>>();
        for (Pattern p : patterns) {
            Matcher matcher = p.matcher(line);
            while (matcher.find()) {
                // start() is inclusive and end() exclusive, so each pair spans the text of one
                // match.
                allPositions.add(new Pair(matcher.start(), matcher.end()));
            }
        }
        Collections.sort(allPositions, new Comparator<Pair<Integer, Integer>>() {
            @Override
            public int compare(Pair<Integer, Integer> o1, Pair<Integer, Integer> o2) {
                // Equal starts order the longer match first, so the widest match at a position is
                // the one kept.
                if (o1.first.equals(o2.first)) {
                    if (o1.second.equals(o2.second)) {
                        return 0;
                    } else if (o1.second > o2.second) {
                        return -1;
                    } else {
                        return 1;
                    }
                } else {
                    // Different starts sort ascending, giving a left-to-right scan.
                    return o1.first > o2.first ? 1 : -1;
                }
            }
        });

        Iterator<Pair<Integer, Integer>> iter = allPositions.iterator();
        int endPtr = -1;
        List<Pair<Integer, Integer>> validPositions = new ArrayList<Pair<Integer, Integer>>();
        while (iter.hasNext()) {
            Pair<Integer, Integer> currentPair = iter.next();
            // Because the comparison is strict, a match that starts exactly where the previous
            // kept match ends is dropped too: after (0,15), a match (15,20) is not kept.
            if (currentPair.first > endPtr) {
                endPtr = currentPair.second;
                validPositions.add(currentPair);
            }
        }

        return validPositions;
    }

    /**
     * matches() requires a pattern to cover the whole string, not just part of it; true as soon as
     * any pattern does.
     */
    public static boolean accept(String timestamp, Pattern[] patterns) {
        for (Pattern p : patterns) {
            if (p.matcher(timestamp).matches()) {
                return true;
            }
        }
        return false;
    }


    /**
     * The counts cover calls through parseDateTime only, summed over all instances.
     */
    public String parseDateTimeStats() {
        return String.format("parseDateTime Calls %d Success %d Failure %d",
                parseDateTimeCalls, parseDateTimeSuccess, parseDateTimeFailure);
    }

    /**
     * Drops the remembered parser, so the next parseDateTime call scans every parser even when
     * optimization is on.
     */
    protected void clearCurrentParser() {
        currentParser = null;
    }

}
