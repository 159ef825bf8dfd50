/*
 * Static helpers that write an int as four big-endian bytes and read it back, and that turn long
 * or double values into decimal label strings and parse those strings back.
 */
package com.vmware.loginsight.analytcs.util;

/**
 * Conversions between ints and big-endian byte arrays, and between numeric values and facet labels.
 */
public class ConversionUtils {

    private ConversionUtils() {};

    

    /**
     * Writes the most significant byte first, so 0x01020304 becomes 1, 2, 3, 4; the buffer needs
     * at least start + 4 bytes or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static void intToByteArray(int value, byte[] buffer, int start) {
        buffer[start] = (byte) (value >> 24);
        buffer[start + 1] = (byte) (value >> 16);
        buffer[start + 2] = (byte) (value >> 8);
        buffer[start + 3] = (byte) (value);
    }

    public static void intToByteArray(int value, byte[] buffer) {
        intToByteArray(value, buffer, 0);
    }

    public static int byteArrayToInt(byte[] buffer, int start) {
        // Masking with 0xff stops sign extension, so a byte of -1 adds 255, not -1; the shifted
        // parts never overlap, so the additions act as a bitwise OR.
        return ((buffer[start] & 0xff) << 24) + ((buffer[start + 1] & 0xff) << 16) + ((buffer[start + 2] & 0xff) << 8)
                + (buffer[start + 3] & 0xff);
    }

    public static int byteArrayToInt(byte[] buffer) {
        return byteArrayToInt(buffer, 0);
    }

    
    public static String longValueToFacetLabel(long value) {
        return Long.toString(value, 10);
    }

    public static String doubleValueToFacetLabel(double value) {
        return Double.toString(value);
    }

    public static long facetLabelToLongValue(String label) {
        // Text such as "3.0", which doubleValueToFacetLabel produces, makes this throw
        // NumberFormatException.
        return Long.parseLong(label);
    }

    public static double facetLabelToNumericValue(String label) {
        return Double.parseDouble(label);
    }

}
