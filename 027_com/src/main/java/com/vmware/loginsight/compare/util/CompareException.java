package com.vmware.loginsight.compare.util;

/**
 * A comparison of two grouped searches that cannot be made; the message says why.
 */
public class CompareException extends Exception {
    private static final long serialVersionUID = 1L;

    public CompareException(String message) {
        super(message);
    }
}
