/*
 * Checked exception built either from a message or by wrapping another exception as its cause.
 */
package com.vmware.loginsight.aaa.vidm.exception;

public class LoginException extends Exception {
    private static final long serialVersionUID = 5268239511916257572L;

    public LoginException(Exception ex) {
        super(ex);
    }
    
    public LoginException(String msg) {
        super(msg);
    }
}
