package com.vmware.loginsight.commons;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * String helpers shared by all parts.
 */
public class StringUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
    private static final String CSV_SEPARATOR = ",";
    private static final String CSV_PRETTY_SEPARATOR = ", ";
    private static final String DEFAULT_JOIN_SEPARATOR = ", ";
    private static final int DEFAULT_FLOAT_DIGITS = 3;
    private static final String ELLIPSIS = "...";
    private static final String BEARER_PREFIX = "Bearer ";

    /**
     * Null, "" and a string of only whitespace are empty.
     */
    public static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean notEmpty(String s) {
        return !empty(s);
    }

    /**
     * Null becomes "".
     */
    public static String safeString(String s) {
        return s == null ? "" : s;
    }

    /**
     * The items' toString() values (null as "null") separated by ", ".
     */
    public static String join(Iterable<?> items) {
        return join(items, DEFAULT_JOIN_SEPARATOR);
    }

    public static String join(Iterable<?> items, String separator) {
        if (items == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static String join(Object[] items, String separator) {
        return items == null ? "" : join(Arrays.asList(items), separator);
    }

    /**
     * Escapes the five HTML special characters. Null becomes "".
     */
    public static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A byte count in binary units with one decimal, e.g. 1536 gives "1.5 KB" and 100 gives "100 B".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024 && bytes > -1024) {
            return bytes + " " + SIZE_UNITS[0];
        }
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, SIZE_UNITS[unit]);
    }

    public static String formatSize(double bytes) {
        return formatSize((long) bytes);
    }

    /**
     * Rounds to at most three decimals and drops trailing zeros: 10.0 gives "10", 0.25 gives "0.25".
     */
    public static String formatRoundFloat(double value) {
        return formatRoundFloat(value, DEFAULT_FLOAT_DIGITS);
    }

    public static String formatRoundFloat(double value, int digits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        BigDecimal d = BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).stripTrailingZeros();
        if (d.signum() == 0) {
            return "0";
        }
        return d.toPlainString();
    }

    /**
     * A number written without exponent and trailing zeros: "5.0" gives "5", "1E3" gives "1000".
     * Text that is not a number is returned unchanged.
     */
    public static String toCleanNumber(String number) {
        if (number == null) {
            return null;
        }
        try {
            BigDecimal d = new BigDecimal(number.trim()).stripTrailingZeros();
            return d.signum() == 0 ? "0" : d.toPlainString();
        } catch (NumberFormatException e) {
            return number;
        }
    }

    /**
     * The number, or NaN when the text is null or not a number.
     */
    public static double parseDouble(String s) {
        if (s == null) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * The number, or null when the text is null or not a decimal long. Surrounding whitespace is
     * not accepted.
     */
    public static Long parseLong(String s) {
        return parseLong(s, false);
    }

    public static Long parseLong(String s, boolean trim) {
        if (s == null) {
            return null;
        }
        try {
            return Long.parseLong(trim ? s.trim() : s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Splits on every separator, trims the parts and drops empty ones. Null gives an empty list.
     */
    public static List<String> splitToList(String s, String separator) {
        List<String> result = new ArrayList<>();
        if (s == null) {
            return result;
        }
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf(separator, start);
            if (end < 0 || separator.isEmpty()) {
                end = s.length();
            }
            String part = s.substring(start, end).trim();
            if (!part.isEmpty()) {
                result.add(part);
            }
            start = end + Math.max(separator.length(), 1);
        }
        return result;
    }

    public static List<String> splitLines(String text) {
        return splitLines(text, false);
    }

    /**
     * Splits at "\n", "\r\n" or "\r". With keepLineBreaks every line keeps its terminator, so the
     * lines put together give the text again. A terminator at the very end starts no extra line.
     */
    public static List<String> splitLines(String text, boolean keepLineBreaks) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }
        int start = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                int end = i;
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                lines.add(text.substring(start, keepLineBreaks ? i + 1 : end));
                start = i + 1;
            }
            i++;
        }
        if (start < text.length()) {
            lines.add(text.substring(start));
        }
        return lines;
    }

    /**
     * Escapes a value for a comma separated list: a backslash becomes "\\" and a comma "\,".
     */
    public static String escapeJoinCsv(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace(",", "\\,");
    }

    public static String unescapeJoinCsv(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static String joinCsv(Collection<?> values) {
        return joinEscaped(values, CSV_SEPARATOR);
    }

    public static String joinCsvPretty(Collection<?> values) {
        return joinEscaped(values, CSV_PRETTY_SEPARATOR);
    }

    private static String joinEscaped(Collection<?> values, String separator) {
        if (values == null) {
            return "";
        }
        List<String> escaped = new ArrayList<>(values.size());
        for (Object value : values) {
            escaped.add(escapeJoinCsv(value == null ? null : value.toString()));
        }
        return join(escaped, separator);
    }

    public static List<String> splitCsv(String csv) {
        return splitCsv(csv, true);
    }

    /**
     * Splits a list made by joinCsv or joinCsvPretty at its unescaped commas. Each value is trimmed
     * and unescaped; with omitEmpty, empty values are dropped. Null gives an empty list.
     */
    public static List<String> splitCsv(String csv, boolean omitEmpty) {
        List<String> result = new ArrayList<>();
        if (csv == null) {
            return result;
        }
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (c == '\\' && i + 1 < csv.length()) {
                current.append(c).append(csv.charAt(++i));
            } else if (c == ',') {
                addCsvValue(result, current.toString(), omitEmpty);
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        addCsvValue(result, current.toString(), omitEmpty);
        return result;
    }

    private static void addCsvValue(List<String> result, String raw, boolean omitEmpty) {
        String value = unescapeJoinCsv(raw.trim());
        if (!omitEmpty || !value.isEmpty()) {
            result.add(value);
        }
    }

    /**
     * A cell that a spreadsheet would read as a formula (it starts with =, +, -, @, tab or carriage
     * return) gets a leading single quote. Null becomes "".
     */
    public static String escapeFormulaCSVCell(String cell) {
        if (cell == null || cell.isEmpty()) {
            return "";
        }
        char first = cell.charAt(0);
        if (first == '=' || first == '+' || first == '-' || first == '@' || first == '\t' || first == '\r') {
            return "'" + cell;
        }
        return cell;
    }

    /**
     * Rows as CSV text: cells separated by commas, rows ended by "\n". A cell holding a comma, a
     * double quote or a line break is put in double quotes, with its quotes doubled.
     */
    public static String createCsvFile(List<? extends Iterable<String>> rows) {
        StringBuilder sb = new StringBuilder();
        for (Iterable<String> row : rows) {
            boolean first = true;
            for (String value : row) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                String cell = safeString(value);
                if (cell.indexOf(',') >= 0 || cell.indexOf('"') >= 0 || cell.indexOf('\n') >= 0 || cell.indexOf('\r') >= 0) {
                    sb.append('"').append(cell.replace("\"", "\"\"")).append('"');
                } else {
                    sb.append(cell);
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Seconds as days, hours, minutes and seconds, leaving out zero parts: 90061 gives
     * "1 day 1 hour 1 minute 1 second", 7200 gives "2 hours", 0 gives "0 seconds".
     */
    public static String formatSecondsToTimeRange(long seconds) {
        long[] amounts = {seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60};
        String[] units = {"day", "hour", "minute", "second"};
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] != 0) {
                parts.add(amounts[i] + " " + units[i] + (amounts[i] == 1 ? "" : "s"));
            }
        }
        return parts.isEmpty() ? "0 seconds" : join(parts, " ");
    }

    /**
     * Text longer than maxLength is cut to maxLength characters; with ellipsis the last three of
     * them are "...".
     */
    public static String fitLength(String s, int maxLength, boolean ellipsis) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        if (ellipsis && maxLength > ELLIPSIS.length()) {
            return s.substring(0, maxLength - ELLIPSIS.length()) + ELLIPSIS;
        }
        return s.substring(0, Math.max(maxLength, 0));
    }

    public static String byteArrayToHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    /**
     * The bytes of hexadecimal text (two digits a byte, either case): "0aff" gives {10, -1}.
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * False for a line that looks binary: it holds a NUL, or more than a tenth of its characters
     * are control characters other than tab, line breaks, form feed and escape.
     */
    public static boolean isTextContent(String line) {
        if (line == null) {
            return false;
        }
        int controls = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == 0) {
                return false;
            }
            if ((c < 0x20 && c != '\t' && c != '\n' && c != '\r' && c != '\f' && c != 0x1b) || c == 0x7f) {
                controls++;
            }
        }
        return controls * 10 <= line.length();
    }

    /**
     * The token of an "Authorization: Bearer TOKEN" header value; a value without that prefix is
     * returned trimmed. Null stays null.
     */
    public static String extractTokenFromHeader(String authHeader) {
        if (authHeader == null) {
            return null;
        }
        String value = authHeader.trim();
        if (value.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
            value = value.substring(BEARER_PREFIX.length()).trim();
        }
        return value;
    }

    /**
     * Removes the given characters from both ends; null chars means whitespace.
     */
    public static String strip(String s, String chars) {
        return stripEnd(stripStart(s, chars), chars);
    }

    public static String stripEnd(String s, String chars) {
        if (s == null) {
            return null;
        }
        int end = s.length();
        while (end > 0 && isStripped(s.charAt(end - 1), chars)) {
            end--;
        }
        return s.substring(0, end);
    }

    private static String stripStart(String s, String chars) {
        if (s == null) {
            return null;
        }
        int start = 0;
        while (start < s.length() && isStripped(s.charAt(start), chars)) {
            start++;
        }
        return s.substring(start);
    }

    private static boolean isStripped(char c, String chars) {
        return chars == null ? Character.isWhitespace(c) : chars.indexOf(c) >= 0;
    }
}
