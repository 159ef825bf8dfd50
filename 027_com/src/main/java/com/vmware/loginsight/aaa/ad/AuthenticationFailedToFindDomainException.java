package com.vmware.loginsight.aaa.ad;

import com.vmware.loginsight.commons.exceptions.AuthenticationException;

/**
 * Thrown in cases when we fail to find domain for user
 */
public class AuthenticationFailedToFindDomainException extends AuthenticationException {

    private static final long serialVersionUID = -3217455353486435565L;

    public AuthenticationFailedToFindDomainException(String message) {
        super(message);
    }

}
