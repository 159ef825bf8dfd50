/*
 * Error body returned by vIDB for a failed request.
 */
package com.vmware.loginsight.aaa.vidb.dto;

public class ErrorResponse {
    private String errorCode;
    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "ErrorResponse{errorCode=" + errorCode + ", errorMessage=" + errorMessage + "}";
    }
}
