/*
 * Message-only subtype of ResourceException, so handlers that catch ResourceException also receive
 * it.
 */
package com.vmware.loginsight.aaa.vidm.exception;

public class GroupNotFoundException extends ResourceException {
    private static final long serialVersionUID = -5566540839230077719L;

    public GroupNotFoundException(String msg) {
        super(msg);
    }

}
