package com.vmware.loginsight.commons.parsedlog;

/**
 * Assigned timestamp pattern to a sourceType with count indicating the number
 * of messages manifesting this pattern during analysis window.
 * 
 */
public class TimestampPattern implements Comparable<TimestampPattern> {
    public static final String DEFAULT_SOURCE_TYPE = "__LI_DEFAULT_SOURCE_TYPE__";

    public final String pattern;
    public final int count;

    public TimestampPattern(String pattern, int count) {
        this.pattern = pattern;
        this.count = count;
    }

    /**
     * Builds a regex bounded by \b. For example, "yyyy-MM-dd HH:mm:ss" becomes
     * \b\d{4}\-\d{2}\-\d{2}\s+\d{2}:\d{2}:\d{2}\b.
     */
    public static String convertTimestampPatternToRegex(String tsPatt) {
        StringBuilder regex = new StringBuilder();

        // FIXME: consider making this only at the beginning?
        // Make sure to start at word boundary.
        regex.append("\\b");

        for (int i = 0; i < tsPatt.length();) {
            char c = tsPatt.charAt(i);
            int countSame = 1;

            switch (c) {
            // Quotes are dropped from the pattern
            case '\'':
                // Only the quote characters are removed. Letters between quotes are still
                // converted below.
                break;
            // We do have timestamp formats with spaces like
            // EEE MMM dd HH:mm:ss Z yyyy
            case ' ':
                // Each space becomes its own \s+, so two spaces require at least two whitespace
                // characters.
                regex.append("\\s+");
                break;

            // Handle special characters which have special meaning in regex
            case '(':
            case ')':
            case '[':
            case ']':
            case '{':
            case '}':
            case '\\':
            case '|':
            case '.':
            case '*':
            case '+':
            case '?':
            case ',':
            case '-':
                regex.append("\\").append(c);
                break;

            // FIXME:
            // - date sanity check
            // - exact number of digits
            case 'W':
                regex.append("\\w+");
                break;
            case 'U':
                regex.append("\\d+");
                break;
            case 'Z':
                // For -0820 form of timezone
                regex.append("[\\+\\-][012]\\d[0-5]\\d");
                break;
            case 'y':
            case 'd':
            case 'H':
            case 'h':
            case 'm':
            case 's':
            case 'M':
            case 'S':
            case 'E':
                // Consumes the whole run of this letter; i advances by countSame at the end of the
                // loop.
                for (int j = i + 1; j < tsPatt.length() && tsPatt.charAt(j) == c; ++j) {
                    ++countSame;
                }
                // year has special meaning
                if (c == 'y') {
                    // A run of exactly two gives two digits. Any other length, including one or
                    // three, gives four.
                    if (countSame == 2) {
                        regex.append("\\d{2}");
                    } else {
                        regex.append("\\d{4}");
                    }
                } else if (c == 'E') {
                    // Day-of-week name, abbreviated or full.
                    regex.append("\\w+");
                } else if (c == 'M' && countSame == 3) {
                    // Only MMM gives three word characters. M and MMMM fall through to the digit
                    // rules.
                    regex.append("\\w{3}");
                } else if (c == 'S') {
                    // Fractional seconds become a capturing group of exactly the run length.
                    regex.append(String.format("(\\d{%d})", countSame));
                } else {
                    if (countSame == 1) {
                        // one or two digits
                        regex.append("\\d{1,2}");
                    } else {
                        // two digits with padding
                        regex.append("\\d{2}");
                    }
                }
                break;
            case 'a':
                // Matches lowercase am/pm only, unless the regex is compiled case-insensitive.
                regex.append("([ap]m)");
                break;
            default:
                // Other characters, such as ':', are appended unescaped.
                regex.append(c);
            }

            i += countSame;
        }

        regex.append("\\b");
        return regex.toString();
    }

    @Override
    public String toString() {
        return String.format("'%s'(%d)", pattern, count);
    }

    @Override
    public int compareTo(TimestampPattern that) {
        // Null sorts before any pattern.
        if (that == null) {
            return 1;
        }
        // Orders by count alone, ascending. Different patterns with equal counts compare as 0.
        if (this.count == that.count) {
            return 0;
        } else if (this.count < that.count) {
            return -1;
        } else {
            return 1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TimestampPattern)) {
            return false;
        }
        TimestampPattern that = (TimestampPattern) obj;
        return this.count == that.count && this.pattern.equals(that.pattern);
    }

    @Override
    public int hashCode() {
        return 31 * (pattern == null ? 0 : pattern.hashCode()) + count;
    }

}
