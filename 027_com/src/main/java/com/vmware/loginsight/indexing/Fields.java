/*
 * Builds index field names from message field names by adding a type prefix: "t_" for text, "e_"
 * for existence markers, "n_" for numeric and "i_" for integer fields. The public builders
 * lowercase their input first. The fixed fields (text, timestamp and its parts, source path, log
 * id and segment offset) are fixed names built from these prefixes. isTokenized then uses those
 * names to decide which fields are tokenized.
 */
package com.vmware.loginsight.indexing;

public final class Fields {

    public static final String MESSAGE_FIELD_PREFIX = "t_";

    public static final String FIELD_EXISTS_PREFIX = "e_";

    public static final String NUMERIC_MESSAGE_FIELD_PREFIX = "n_";

    public static final String MESSAGE_TEXT = "text";

    public static final String MESSAGE_TIMESTAMP = "timestamp";

    /**
     * The timestamp part names are built directly as constants, for example "t_timestamp_day",
     * rather than through fieldNameFromMessageField.
     */
    private static final String MESSAGE_TIMESTAMP_DAY = MESSAGE_FIELD_PREFIX + MESSAGE_TIMESTAMP + "_day";

    private static final String MESSAGE_TIMESTAMP_HOUR = MESSAGE_FIELD_PREFIX + MESSAGE_TIMESTAMP + "_hour";

    private static final String MESSAGE_TIMESTAMP_MIN = MESSAGE_FIELD_PREFIX + MESSAGE_TIMESTAMP + "_min";

    private static final String MESSAGE_TIMESTAMP_SEC = MESSAGE_FIELD_PREFIX + MESSAGE_TIMESTAMP + "_sec";

    private static final String MESSAGE_TIMESTAMP_MILLI = MESSAGE_FIELD_PREFIX + MESSAGE_TIMESTAMP + "_milli";

    public static final String MESSAGE_LOG_ID = "__li_logid";

    public static final String MESSAGE_SOURCE_PATH = "__li_source_path";

    public static final String SEGMENT_MESSAGE_OFFSET = "seg_msg_offset";

    public static String fieldNameFromMessageField(String field) {
        // The input is lowercased before the prefix is added, so "Host" and "host" both map to
        // "t_host". A null field throws NullPointerException.
        return MESSAGE_FIELD_PREFIX + field.toLowerCase();
    }

    public static String existsFieldNameFromMessageField(String field) {
        return FIELD_EXISTS_PREFIX + field.toLowerCase();
    }

    public static String numericFieldNameFromMessageField(String field) {
        return NUMERIC_MESSAGE_FIELD_PREFIX + field.toLowerCase();
    }

    public static String textFieldName() {
        return fieldNameFromMessageField(MESSAGE_TEXT);
    }

    public static String timestampTextFieldName() {
        return fieldNameFromMessageField(MESSAGE_TIMESTAMP);
    }

    public static String timestampNumberFieldName() {
        // Uses the integer prefix, which gives "i_timestamp", a separate field from the text field
        // "t_timestamp".
        return intFieldNameFromMessageField(MESSAGE_TIMESTAMP);
    }

    public static String timestampDayFieldName() {
        return MESSAGE_TIMESTAMP_DAY;
    }

    public static String timestampHourFieldName() {
        return MESSAGE_TIMESTAMP_HOUR;
    }
    
    public static String timestampMinuteFieldName() {
        return MESSAGE_TIMESTAMP_MIN;
    }
    
    public static String timestampSecondFieldName() {
        return MESSAGE_TIMESTAMP_SEC;
    }
    
    public static String timestampMilliFieldName() {
        return MESSAGE_TIMESTAMP_MILLI;
    }

    public static String sourcePathFieldName() {
        return fieldNameFromMessageField(MESSAGE_SOURCE_PATH);
    }

    public static String logIdFieldName() {
        return intFieldNameFromMessageField(MESSAGE_LOG_ID);
    }

    public static String segmentMessageOffsetFieldName() {
        return intFieldNameFromMessageField(SEGMENT_MESSAGE_OFFSET);
    }

    /**
     * Unlike the public builders, this does not lowercase its input, so "__li_logid" yields
     * "i___li_logid".
     */
    private static String intFieldNameFromMessageField(String field) {
        return "i_" + field;
    }

    /**
     * Returns false for existence-marker fields, the source path field and the timestamp text
     * field. Every other name returns true, including "n_" and "i_" names. A null name throws
     * NullPointerException.
     */
    public static boolean isTokenized(String fieldName) {
        if (fieldName.startsWith(FIELD_EXISTS_PREFIX)) {
            return false;
        }
        if (fieldName.equals(sourcePathFieldName())) {
            return false;
        }
        if (fieldName.equals(timestampTextFieldName())) {
            return false;
        }
        return true;
    }
}
