/*
 * Extends Exception directly, so a handler catching ResourceException does not catch it.
 */
package com.vmware.loginsight.aaa.vidm.exception;

public class NotFoundException extends Exception {
    private static final long serialVersionUID = -3049627414394390553L;
    
    public NotFoundException(String msg) {
        super(msg);
    }

}
