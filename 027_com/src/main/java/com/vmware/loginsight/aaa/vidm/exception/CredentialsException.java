/*
 * Checked exception holding only a text message; callers must catch or declare it.
 */
package com.vmware.loginsight.aaa.vidm.exception;

public class CredentialsException extends Exception {
    private static final long serialVersionUID = -6092328327497787914L;

    public CredentialsException(String msg) {
        super(msg);
    }
}
