package com.vmware.loginsight.database.commons;

/**
 * Raised by {@link DataChecker} when a value does not fit its field.
 */
public class DataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataException(String msg) {
        super(msg);
    }
}
