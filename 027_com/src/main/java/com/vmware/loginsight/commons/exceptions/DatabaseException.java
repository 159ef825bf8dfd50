/*
 * Checked exception with a message and an optional cause, so callers must catch or declare it.
 */
package com.vmware.loginsight.commons.exceptions;

/**
 * A database operation failed.
 */
public class DatabaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
