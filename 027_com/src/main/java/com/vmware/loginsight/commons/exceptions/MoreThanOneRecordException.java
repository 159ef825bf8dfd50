/*
 * Checked exception that carries just an optional message and has no other state.
 */
package com.vmware.loginsight.commons.exceptions;

public class MoreThanOneRecordException extends Exception {
    private static final long serialVersionUID = 1L;
    public MoreThanOneRecordException() { }
    public MoreThanOneRecordException(String message) { super(message); }
}
