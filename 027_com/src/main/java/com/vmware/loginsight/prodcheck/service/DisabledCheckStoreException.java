/*
 * Checked exception for disabled-check store failures, built from a message or a wrapped cause;
 * the fillInStackTrace override only delegates to Throwable, so stack traces are captured as
 * usual.
 */
package com.vmware.loginsight.prodcheck.service;

public class DisabledCheckStoreException extends Exception {

    @Override
    public synchronized Throwable fillInStackTrace() {
        return super.fillInStackTrace();
    }

    private static final long serialVersionUID = 1L;

    public DisabledCheckStoreException() {
        super();
    }

    public DisabledCheckStoreException(String msg) {
        super(msg);
    }

    public DisabledCheckStoreException(Throwable t) {
        super(t);
    }
}
