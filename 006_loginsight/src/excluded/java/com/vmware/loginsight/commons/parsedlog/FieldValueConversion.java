/*
 * Turns log field text into numbers. INT text may be decimal or 0x-prefixed hex, FLOAT text is
 * parsed as a double, and VERSION text is packed into a long. For the packing,
 * getLongValueFromVersion splits the version string into sub-versions, getSubVersionValue scores
 * each one, and getLongValueFromSubVersions puts the first five scores into fixed bit fields. Any
 * field type these methods do not handle raises NumberFormatException.
 */
package com.vmware.loginsight.commons.parsedlog;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public final class FieldValueConversion {
    /**
     * Used only for the warning logged when a sub-version score is clamped.
     */
    private static Logger logger = CustomLogger.getLogger(FieldValueConversion.class);

    private FieldValueConversion() {
    }

    public static long getLongValue(LogField field) {
        switch (field.getType()) {
        case INT:
            String text = field.getValue();
            // The length check sends a bare "0x" to the decimal parse, which throws; "0x1F" passes
            // and parses as 31.
            if (text.length() > 2 && text.charAt(0) == '0' &&
                    (text.charAt(1) == 'x' || text.charAt(1) == 'X')) {
                // Hex integer
                return Long.parseLong(text.substring(2), 16);
            } else {
                return Long.parseLong(text);
            }
        case VERSION:
            return getLongValueFromVersion(field.getValue());
        default:
            throw new NumberFormatException(String.format("Type (%s) cannot be converted to long value", field.getType().toString()));
        }
    }

    public static double getDoubleValue(LogField field) {
        switch(field.getType()) {
            case INT:
                String text = field.getValue();
                // Hex INT text is read through getLongValue; decimal INT text falls through into
                // the FLOAT case and is parsed by Double.parseDouble.
                if (text.length() > 2 && text.charAt(0) == '0' &&
                        (text.charAt(1) == 'x' || text.charAt(1) == 'X')) {
                    // Hex integer
                    return getLongValue(field);
                }
            case FLOAT:
                return Double.parseDouble(field.getValue());
        default:
            throw new NumberFormatException(String.format(
                    "Type (%s) cannot be converted to double value",
                    field.getType().toString()));
        }
    }

    public static double extractNumericValue(String content) {
        return StringUtils.parseDouble(content);
    }

    // The long value of a version holds five sub-versions, each encoded to 10 or 13 bits,
    // followed by one bit flag indicating the sub-version list has more than five elements.
    private static final int[] SUBVERSION_BITS = new int[]{10, 13, 13, 13, 13};
    /**
     * Splits the string at '.' and '-', and also where a digit follows a letter. For example,
     * "2b3" splits into "2b" and "3", which score 83 and 3. Empty segments, as in "1..2", make
     * getSubVersionValue throw, and a trailing separator adds no segment.
     */
    public static long getLongValueFromVersion(String versionStr) {
        if (versionStr.isEmpty() || !Character.isDigit(versionStr.charAt(0))) {
            throw new NumberFormatException("The first character of a version must be a digit.");
        }

        List<Long> subVersions = new ArrayList<>();
        int subStart = 0;
        boolean foundLetter = false;
        for (int i = 0; i < versionStr.length(); i++) {
            char ch = versionStr.charAt(i);
            if (ch == '.' || ch == '-') {
                subVersions.add(getSubVersionValue(versionStr.substring(subStart, i)));
                subStart = i + 1;
                // Clears the letter state so that each new segment starts in digit mode.
                foundLetter = false;
            }
            else if (foundLetter) {
                if (Character.isDigit(ch)) {
                    // A digit after a letter starts a new sub-version
                    subVersions.add(getSubVersionValue(versionStr.substring(subStart, i)));
                    subStart = i;
                    foundLetter = false;
                }
            }
            else if (!Character.isDigit(ch)) {
                foundLetter = true;
            }
        }
        // Adds the final segment only when it is non-empty.
        if (subStart < versionStr.length()) {
            subVersions.add(getSubVersionValue(versionStr.substring(subStart, versionStr.length())));
        }

        return getLongValueFromSubVersions(subVersions);
    }

    private static final Pattern DIGITS_LETTER_PATT = Pattern.compile("^([\\d.]*)([A-Za-z]{0,1})");
    /**
     * Only a leading run of digits plus at most one letter is scored, and the rest is ignored. So
     * "3rc" scores 3 * 36 + 27 = 135, and upper and lower case letters score the same. Digit runs
     * beyond the long range make parseLong throw NumberFormatException.
     */
    protected static long getSubVersionValue(String subverStr) {
        Matcher matcher = DIGITS_LETTER_PATT.matcher(subverStr);
        if (!matcher.find() || (matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
            throw new NumberFormatException(String.format("The sub-version (%s) is in wrong format.", subverStr));
        }
        if (matcher.group(2).isEmpty()) {
            // Digits only: tens scaled by 36 plus the last digit, e.g. 101 => 10 * 36 + 1
            long value = Long.parseLong(matcher.group(1));
            return value / 10 * 36 + value % 10;
        }

        // b => 11
        int letterValue = Character.digit(matcher.group(2).charAt(0), 36);
        if (matcher.group(1).isEmpty()) {
            // a => 10
            return letterValue;
        }

        return Long.parseLong(matcher.group(1)) * 36 + letterValue;
    }

    /**
     * Shifts before each check, so missing sub-versions leave zero fields. For example, [1, 2]
     * gives ((1 << 13 | 2) << 39) << 1. The fields use 10 + 4 * 13 = 62 bits, and the flag bit
     * makes 63, so the result never sets the sign bit.
     */
    protected static long getLongValueFromSubVersions(List<Long> subVersions) {
        long version = 0;
        for (int i = 0; i < SUBVERSION_BITS.length; i++) {
            version <<= SUBVERSION_BITS[i];
            if (i >= subVersions.size()) {
                continue;
            }
            long sub = subVersions.get(i);
            if (sub >= (1L << SUBVERSION_BITS[i])) {
                logger.warn(String.format("Sub version %d (%d) is out of bound (should be less than %d)",
                        i, sub, 1L << SUBVERSION_BITS[i]));
                // Scores too large for their field are clamped to the field's maximum, for example
                // 8191 in a 13-bit field.
                sub = (1L << SUBVERSION_BITS[i]) - 1;
            }
            version |= sub;
        }

        version <<= 1;  // 1 bit flagging more sub-versions than can be encoded
        if (subVersions.size() > SUBVERSION_BITS.length) {
            version |= 1;
        }
        return version;
    }
}
