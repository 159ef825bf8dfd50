/*
 * Message-only subtype of ResourceException, caught by any handler written for ResourceException.
 */
package com.vmware.loginsight.aaa.vidm.exception;

public class MultipleGroupFoundException extends ResourceException {
    private static final long serialVersionUID = 8568368974430377379L;

    public MultipleGroupFoundException(String msg) {
        super(msg);
    }

}
