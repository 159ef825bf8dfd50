/*
 * Checked exception for a failed PBKDF2 password hash, built from either a message or the
 * underlying cause.
 */
package com.vmware.loginsight.commons;

/**
 * Hashing a password with PBKDF2 failed.
 */
public class Pbkdf2Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public Pbkdf2Exception(String message) {
        super(message);
    }

    public Pbkdf2Exception(Throwable cause) {
        super(cause);
    }
}
