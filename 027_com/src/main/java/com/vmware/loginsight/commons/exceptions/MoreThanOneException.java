/*
 * Checked exception with an optional message and no added fields or methods.
 */
package com.vmware.loginsight.commons.exceptions;

public class MoreThanOneException extends Exception {
    private static final long serialVersionUID = 1L;
    public MoreThanOneException() { }
    public MoreThanOneException(String message) { super(message); }
}
