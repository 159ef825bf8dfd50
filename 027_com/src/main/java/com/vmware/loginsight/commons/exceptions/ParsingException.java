/*
 * Checked exception with an optional message and nothing else.
 */
package com.vmware.loginsight.commons.exceptions;

public class ParsingException extends Exception {
    private static final long serialVersionUID = 1L;
    public ParsingException() { }
    public ParsingException(String message) { super(message); }
}
