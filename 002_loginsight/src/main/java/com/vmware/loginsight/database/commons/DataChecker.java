package com.vmware.loginsight.database.commons;

import com.vmware.loginsight.commons.StringUtils;

/**
 * All methods throw {@link DataException} in case of invalid data.
 */
public final class DataChecker {
    private DataChecker() {}

    /**
     * Default length limit for short strings, like item's names.
     */
    public static final int DEFAULT_STRING_LENGTH = 255;

    /**
     * The upper boundary of string length limit.
     */
    public static final int MAX_STRING_LENGTH = 4000;

    /**
     * The length limit for indexed string columns.
     */
    public static final int INDEXED_STRING_LENGTH = 512;

    /**
     * Null passes; only length is checked. With maxLength 255, a 256-character string throws.
     */
    public static void checkString(String content, int maxLength, String fieldName) {
        if (content != null && content.length() > maxLength) {
            throw new DataException(fieldName + " cannot be longer than " + maxLength + " characters");
        }
    }

    /**
     * Rejects whatever StringUtils.empty reports as empty.
     */
    public static void checkStringNotEmpty(String content, String fieldName) {
        if (StringUtils.empty(content)) {
            throw new DataException(fieldName + " cannot be empty");
        }
    }
}
