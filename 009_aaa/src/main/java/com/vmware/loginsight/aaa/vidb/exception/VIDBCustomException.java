/*
 * Failure of a vIDB request, carrying the ErrorCode it was mapped to.
 */
package com.vmware.loginsight.aaa.vidb.exception;

import com.vmware.loginsight.aaa.vidb.dto.ErrorCode;

public class VIDBCustomException extends Exception {
    private final ErrorCode errorCode;

    public VIDBCustomException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
