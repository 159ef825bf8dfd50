/*
 * A LogField that holds a string value, typed STRING, with a start position of -1; the
 * one-argument constructor uses FieldFlag.DEFAULT.
 */
package com.vmware.loginsight.commons.parsedlog;

public class StringLogField extends LogField {
    private static final long serialVersionUID = 1L;
    public StringLogField(String value) {
        this(value, FieldFlag.DEFAULT);
    }
    public StringLogField(String value, FieldFlag flag) {
        setValue(value);
        setFlag(flag);
        setType(FieldType.STRING);
        setStartPosition(-1);
    }
}
