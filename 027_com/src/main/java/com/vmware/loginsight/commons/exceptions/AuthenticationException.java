/*
 * Signals an authentication failure and carries an optional details string alongside the usual
 * message and cause. The shorter constructors all delegate to the three-argument one, passing
 * empty details.
 */
package com.vmware.loginsight.commons.exceptions;

public class AuthenticationException extends Exception {
    private static final long serialVersionUID = 1L;
    public final String details;
    public AuthenticationException(String message) {
        this(message, "", null);
    }
    public AuthenticationException(String message, Throwable cause) {
        this(message, "", cause);
    }
    public AuthenticationException(Throwable cause) {
        this("", "", cause);
    }
    public AuthenticationException(String message, String details, Throwable cause) {
        super(message, cause);
        this.details = details;
    }
}
