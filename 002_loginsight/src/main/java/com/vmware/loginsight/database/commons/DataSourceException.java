package com.vmware.loginsight.database.commons;

/**
 * Unchecked wrapper for a failure of the database underneath a caller that declares none.
 */
public class DataSourceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataSourceException(String msg, Exception cause) {
        super(msg, cause);
    }
}
