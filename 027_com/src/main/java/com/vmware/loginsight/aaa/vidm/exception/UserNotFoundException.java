package com.vmware.loginsight.aaa.vidm.exception;

/**
 * Message-only subtype of ResourceException, handled wherever ResourceException is caught.
 */
public class UserNotFoundException extends ResourceException {
    private static final long serialVersionUID = 5644034111185676123L;

    public UserNotFoundException(String msg) {
        super(msg);
    }

}
