/*
 * Checked exception that holds only an optional message and has no other state or behavior.
 */
package com.vmware.loginsight.commons.exceptions;

public class InvalidCommandException extends Exception {
    private static final long serialVersionUID = 1L;
    public InvalidCommandException() { }
    public InvalidCommandException(String message) { super(message); }
}
