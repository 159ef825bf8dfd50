/*
 * Checked exception that holds only an optional message and has no other state.
 */
package com.vmware.loginsight.commons.exceptions;

public class CodeInjectionException extends Exception {
    private static final long serialVersionUID = 1L;
    public CodeInjectionException() { }
    public CodeInjectionException(String message) { super(message); }
}
