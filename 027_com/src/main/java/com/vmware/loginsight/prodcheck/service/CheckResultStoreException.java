/*
 * Checked exception for check result store failures, built from a message or from a wrapped
 * lower-level cause such as a database error.
 */
package com.vmware.loginsight.prodcheck.service;

public class CheckResultStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public CheckResultStoreException() {
        super();
    }

    public CheckResultStoreException(String msg) {
        super(msg);
    }

    public CheckResultStoreException(Throwable t) {
        super(t);
    }
}
