/*
 * Checked exception built from a message alone, with no cause attached.
 */
package com.vmware.loginsight.aaa.vidm.exception;

public class ForbiddenException extends Exception {
    private static final long serialVersionUID = -7485412679724432946L;
    
    public ForbiddenException(String msg) {
        super(msg);
    }
}
