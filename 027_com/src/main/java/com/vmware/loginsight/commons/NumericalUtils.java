package com.vmware.loginsight.commons;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number parsing and rounding helpers.
 */
public class NumericalUtils {

    /**
     * The decimal int in the text (surrounding whitespace allowed), or defaultValue when it is null
     * or not an int.
     */
    public static int parseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Parses hexadecimal text, with or without a "0x" prefix, e.g. "961a" or "0x961a".
     */
    public static int hexStringToInt(String s) {
        String hex = s.trim();
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        return Integer.parseInt(hex, 16);
    }

    /**
     * Cuts (does not round) the value to the given number of decimals: 1.987 with 2 gives 1.98.
     */
    public static double truncateFloat(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.DOWN).doubleValue();
    }
}
