package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.lib.CustomLogger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * <p/>
 * DateParser class. This class is to parse a string date into a Date object
 */
public class DateParser {

    private static final Logger logger = CustomLogger.getLogger(DateParser.class);

    /**
     * Evaluated once at class load, so a long-running process keeps the year in which the class
     * was loaded.
     */
    public static final String DEFAULT_YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    public static final String DEFAULT_TIME_ZONE = "+0000";
    public static final String DEFAULT_FIELD_NAME = "__li_date__";
    // January 1, 2000 (Saturday) 00:00:00
    private static final long MIN_TIMESTAMP = 946684800000L;
    // January 1, 2100 (Friday) 00:00:00
    private static final long MAX_TIMESTAMP = 4102444800000L;

    /**
     * Shared by all instances, keyed by source type, and built once under the class lock.
     */
    private static Map<String, List<DateMatchPatternFormat>> compiledSourcePatternMap = null;

    /**
     * Per-instance cache keyed by the complete format string. SimpleDateFormat keeps parse state
     * and this map is unsynchronized, so one DateParser should be used by one thread at a time.
     */
    private Map<String, DateFormat> dateFormatMap = null;

    private final String dateFormat;
    private final String defaultYear;
    private final String defaultTimeZone;

    // Added to deal with timezone abbreviations that map to multiple different
    // offsets. E.g. CST refers to both "Central Standard Time" UTC-6
    // and also "China Standard Time" UTC+8 If we don't know which one it is, we
    // should pick some default.
    private final List<Pair<Pattern, String>> customTimezones;

    /**
     * defaultYear may be null and then falls back to DEFAULT_YEAR. defaultTimeZone must be
     * non-empty whenever a matched pattern lacks a zone, because its first char is read.
     */
    public DateParser(String dateFormat, String defaultYear, String defaultTimeZone) {
        this.dateFormat = dateFormat;
        this.defaultYear = defaultYear;
        this.defaultTimeZone = defaultTimeZone;
        this.customTimezones = new ArrayList<Pair<Pattern, String>>();
    }

    /**
     * Null arguments are ignored. Rules are tried in the order added and only the first match is
     * applied; an invalid regex throws here.
     */
    public void addCustomTimezone(String pattern, String standardTimezone) {
        if (pattern == null || standardTimezone == null)
            return;
        this.customTimezones.add(new Pair<Pattern, String>(Pattern.compile(pattern), standardTimezone));
    }

    /**
     * parse the date string into a long
     * 
     * @param str
     *            the date string to parse
     * @return the long value of the date; if the parsing fails, return 0.
     */
    public long parseToNumber(String str) throws DateParseException {
        // A failed parse and the epoch itself both give 0.
        Date date = this.parseToDate(str);
        if (date == null)
            return 0;
        else
            return date.getTime();
    }

    /**
     * parse the date string into a date use this.dateFormat
     * 
     * @param str
     *            the date string to parse
     * @return the date object; if the parsing fails, return null.
     */
    public Date parseToDate(String str) throws DateParseException {
        // Custom timezone rules apply only when the format has a zone letter; otherwise the
        // default zone is appended below.
        boolean containTimeZone = dateFormat.contains("Z") || dateFormat.contains("z");

        final StringBuilder timeStr = new StringBuilder(containTimeZone ? correctTimezone(str) : str);
        final StringBuilder formaterStr = new StringBuilder(this.dateFormat);

        // E.g. format "HH:mm:ss" becomes "HH:mm:ss yyyy Z", and the text gets the year and default
        // zone appended, each after a space.
        if (!this.dateFormat.contains("yy")) {
            formaterStr.append(" yyyy");
            timeStr.append(" ");
            if (defaultYear == null) {
                timeStr.append(DEFAULT_YEAR);
            } else {
                timeStr.append(defaultYear);
            }
        }
        // The zone is appended with 'Z', so defaultTimeZone must be an offset such as "+0000"; a
        // zone name fails to parse here.
        if (!containTimeZone) {
            formaterStr.append(" Z");
            timeStr.append(" ");
            timeStr.append(defaultTimeZone);
        }
        DateFormat dateFormater = new SimpleDateFormat(formaterStr.toString());
        Date date;
        try {
            // Parse failures are logged and turned into null; DateParseException is never thrown
            // here.
            date = dateFormater.parse(timeStr.toString());
        } catch (ParseException e) {
            logger.warn("DateFormat could not parse the date. (Error: " + e.getMessage() + ")");
            return null;
        }

        return date;
    }

    /**
     * Applies the first matching custom timezone rule to the string, replacing the matched part with the rule's
     * standard timezone ($n in the replacement refers to the n-th matched group).
     * 
     * @param dateStr
     *            The dateStr to correct
     * @return the dateStr after correction
     */
    protected String correctTimezone(String dateStr) {
        // E.g. rule "UTC([+-]\d{4})" with replacement "$1" turns "10:00 UTC+0800" into "10:00
        // +0800". Each $i is replaced once, by group i.
        for (Pair<Pattern, String> rule : this.customTimezones) {
            Matcher matcher = rule.getFirst().matcher(dateStr);
            if (!matcher.find()) {
                continue;
            }
            String replaceStr = rule.getSecond();
            if (replaceStr.indexOf("$") != -1) {
                for (int i = 1; i <= matcher.groupCount(); i++)
                    replaceStr = replaceStr.replaceFirst("\\$" + i, matcher.group(i));
            }
            dateStr = dateStr.substring(0, matcher.start()) + replaceStr + dateStr.substring(matcher.end());
            break; // only apply the first match
        }
        return dateStr;
    }

    /**
     * retrieves the timestamp from a string
     * 
     * @param timestamp
     *            the string holding the timestamp
     * @param regexPatternsToTry
     *            patterns to try while extracting timestamp
     * @return timestamp in ms, or 0 if the parse fails
     */
    protected long getTimeFromPatterns(String timestamp, List<DateMatchPatternFormat> regexPatternsToTry) {
        // Patterns are tried in list order, and each pattern's formats in order. The first pattern
        // that parses is swapped to index 0 of the caller's list so the next call tries it first;
        // the old first entry takes its place.
        if (regexPatternsToTry != null) {
            for (int i = 0; i < regexPatternsToTry.size(); ++i) {
                DateMatchPatternFormat reg = regexPatternsToTry.get(i);
                // matches() requires the whole string to fit the pattern, not just a substring.
                if (validate(timestamp, reg.pattern)) {
                    for (int j = 0; j < reg.dateformats.size(); j++) {
                        StringBuilder sb = new StringBuilder();
                        StringBuilder formatStr = new StringBuilder();

                        sb.append(timestamp);
                        formatStr.append(reg.dateformats.get(j));

                        // append the current year to the end if no year exists in timestamp
                        if (!reg.containsYear) {
                            sb.append(" ");
                            if (defaultYear == null) {
                                sb.append(DEFAULT_YEAR);
                            } else {
                                sb.append(defaultYear);
                            }
                            formatStr.append(" yyyy");
                        }

                        // append the default timezone to the end if no timezone exists in timestamp
                        if (!reg.containsTimeZone) {
                            // A zone starting with '+' or '-' is parsed as an offset ('Z'),
                            // anything else as a zone name ('z').
                            char prefix = defaultTimeZone.charAt(0);
                            if (prefix == '+' || prefix == '-') {
                                formatStr.append(" Z");
                            } else {
                                formatStr.append(" z");
                            }
                            sb.append(" ");

                            sb.append(defaultTimeZone);
                        }

                        // The cache key includes the appended " yyyy" and zone letter, so one
                        // pattern can occupy several entries.
                        if (dateFormatMap == null) {
                            dateFormatMap = new HashMap<String, DateFormat>();
                        }
                        DateFormat dateFormatter = dateFormatMap.get(formatStr.toString());
                        if (dateFormatter == null) {
                            dateFormatter = new SimpleDateFormat(formatStr.toString());
                            dateFormatMap.put(formatStr.toString(), dateFormatter);
                        }

                        try {
                            Date date = dateFormatter.parse(sb.toString());
                            long ts = date.getTime();
                            // An out-of-range result returns 0 at once. Later patterns and formats
                            // are not tried and no warning is logged.
                            if (ts < MIN_TIMESTAMP || ts > MAX_TIMESTAMP) {// filtering those timestamps who are very
                                                                           // likely to be invalid dates
                                return 0;
                            }
                            if (i > 0) {
                                Collections.swap(regexPatternsToTry, 0, i);
                            }
                            return ts;
                        } catch (Exception e) {
                            // try the next format
                        }
                    }
                }
            }
        }
        // we failed to match anything!
        logger.warn("DateFormat could not parse the date for timestamp" + timestamp);
        // Also reached when the list is null or empty.
        return 0;
    }

    protected static boolean validate(String timestamp, Pattern pattern) {
        final java.util.regex.Matcher m = pattern.matcher(timestamp);
        return m.matches();
    }

    public static List<DateMatchPatternFormat> getDefaultCompiledTimestampPatterns() {
        return getCompiledTimestampPatterns(null);
    }

    /**
     * Null or unknown source types fall back to the "__LI_DEFAULT_SOURCE_TYPE__" entry, or to an
     * empty list when that is absent. Each call returns a new list, so reordering by
     * getTimeFromPatterns leaves the shared map intact; the elements themselves are shared.
     */
    public static synchronized List<DateMatchPatternFormat> getCompiledTimestampPatterns(String nullableSourceType) {
        if (compiledSourcePatternMap == null) {
            compileSourceTimestampPatterns();
        }

        List<DateMatchPatternFormat> regexes = null;
        if (nullableSourceType != null) {
            regexes = compiledSourcePatternMap.get(nullableSourceType);
        }
        if (regexes == null) { // either nullableSourceType is null or no such sourcetype in our map
            regexes = compiledSourcePatternMap.get("__LI_DEFAULT_SOURCE_TYPE__");
        }

        return regexes == null ? new ArrayList<DateMatchPatternFormat>() : new ArrayList<DateMatchPatternFormat>(
                regexes);
    }

    private static synchronized void compileSourceTimestampPatterns() {
        if (compiledSourcePatternMap != null) {
            return;
        }
        // The map is installed before loading, so a load failure leaves it empty. Later calls then
        // get empty lists instead of retrying.
        compiledSourcePatternMap = new HashMap<String, List<DateMatchPatternFormat>>();
        Map<String, List<String>> tsPatternMap;
        try {
            tsPatternMap = TimestampPatternUtils.retrieveTimestampPatternFromConfig();
        } catch (Exception e) {
            logger.error("Failed to load timestamp patterns: " + e);
            return;
        }

        for (Map.Entry<String, List<String>> entry : tsPatternMap.entrySet()) {
            List<DateMatchPatternFormat> regexes = convertTimeStampPatternToRegex(entry.getValue());
            compiledSourcePatternMap.put(entry.getKey(), regexes);
        }
    }

    /**
     * Turns each pattern into a regex. E.g. "yyyy-MM-dd HH:mm:ss" gives
     * \b(\d{4})\-(\d{2})\-(\d{2})\s+(\d{2}):(\d{2}):\d{2}([.,]\d{3})?\b and the formats
     * "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss,SSS" and "yyyy-MM-dd HH:mm:ss.SSS".
     */
    protected static List<DateMatchPatternFormat> convertTimeStampPatternToRegex(List<String> tsPattern) {
        List<DateMatchPatternFormat> regexes = new ArrayList<DateMatchPatternFormat>();
        for (String patt : tsPattern) {
            int i = 0;
            List<String> dateformats = new ArrayList<String>();
            StringBuilder regex = new StringBuilder();
            StringBuilder format = new StringBuilder();
            regex.append("\\b");
            dateformats.add(patt);
            format.append(patt);
            boolean containsYear = false;
            boolean containsTimeZone = false;
            // Any 'S' in the pattern counts as millisecond support, which turns off the
            // optional-millisecond handling for 's' below.
            boolean containsMillisec = patt.contains("S");
            while (i < patt.length()) {
                int countSame = 1;
                char c = patt.charAt(i);

                switch (c) {
                    case ' ':
                        regex.append("\\s+");
                        break;
                    case '(':
                    case ')':
                    case '[':
                    case '\\':
                    case ']':
                    case '{':
                    case '}':
                    case '.':
                    case '*': // escape regex special characters
                    case '+':
                    case '?':
                    case ',':
                    case '-':
                    case '|':
                        regex.append("\\");
                        regex.append(c);
                        break;
                    // The quote is dropped from the regex but kept in the date formats, where
                    // SimpleDateFormat treats it as literal quoting.
                    case '\'':
                        // quotes are dropped from the regex
                        break;
                    case 'd':
                    case 'm':
                    case 'y':
                    case 's':
                        // Falls through on purpose: d, m, y and s share the run-length handling
                        // below, and only 'y' sets containsYear.
                        containsYear |= c == 'y';
                    case 'h':
                    case 'H':
                    case 'M':
                    case 'a':
                    case 'S':
                        // countSame measures the run of identical letters, and i skips the whole
                        // run at the end of the loop.
                        for (int j = i + 1; (j < patt.length()) && (patt.charAt(j) == c); ++j) {
                            ++countSame;
                        }
                        // "yy" matches two digits; any other run of 'y' matches four.
                        if (c == 'y') {
                            if (countSame == 2) {
                                regex.append("(\\d{2})");
                            } else {
                                regex.append("(\\d{4})");
                            }
                        } else if (c == 'M' && countSame == 3) {
                            regex.append("(\\w{3})"); // match 'Feb', 'Oct'
                        } else if (c == 'a') {
                            regex.append("([ap]m)"); // match am/pm
                        } else if (c == 'S' && countSame == 3) {
                            regex.append("(\\d{3})"); // 3 digits
                        } else if ((c == 's') && !containsMillisec) {
                            // seconds without milliseconds in the pattern: optionally match milliseconds and add
                            // formats that parse them
                            regex.append("\\d{2}([.,]\\d{3})?");
                            int idx = format.indexOf("ss");
                            StringBuilder format1 = new StringBuilder();
                            StringBuilder format2 = new StringBuilder();
                            format1.append(format);
                            format2.append(format);

                            format1.insert(idx + 2, ",SSS");
                            format2.insert(idx + 2, ".SSS");

                            dateformats.add(format1.toString()); // internal new date formatter to match milliseconds
                            dateformats.add(format2.toString()); // internal new date formatter to match milliseconds
                        } else {
                            // A single letter accepts one or two digits, e.g. "d" matches both "5"
                            // and "15"; longer runs need exactly two.
                            if (countSame == 1) {
                                regex.append("(\\d{1,2})");
                            } else {
                                regex.append("(\\d{2})");
                            }
                        }
                        break;
                    case 'Z':
                        // Matches offsets like +0530 or -0800, with hours 00 to 29 and minutes 00
                        // to 59.
                        containsTimeZone = true;
                        regex.append("([\\+\\-][012]\\d[0-5]\\d)");
                        break;
                    case 'W':
                        regex.append("\\w+"); // support any word
                        break;
                    case 'U':
                        regex.append("\\d+"); // any number of digits
                        break;
                    default:
                        regex.append(c);
                        break;
                }
                i += countSame;
            }
            regex.append("\\b");

            // CASE_INSENSITIVE lets "AM", "pm" and month names match in any case.
            regexes.add(new DateMatchPatternFormat(Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE),
                    dateformats, containsYear, containsTimeZone, containsMillisec));
        }
        return regexes;
    }
}
