/*
 * Mutable holder for the result of one send. The no-argument constructor and the setters let it be
 * filled field by field. The other constructors set success alone or all four fields at once, and
 * nothing ties the error fields to success.
 */
package com.vmware.loginsight.notifications;

/**
 * Outcome of sending one notification: whether it went out and, if not, an error code, message
 * and type (the failing target's class or name).
 */
public class NotificationResponse {
    private boolean success;
    /**
     * Stays 0 unless set, so an unset code reads the same as an explicit 0.
     */
    private int errorCode;
    private String errorMessage;
    private String errorType;

    public NotificationResponse() {
    }

    /**
     * The error fields keep their defaults: code 0, message and type null.
     */
    public NotificationResponse(boolean success) {
        this.success = success;
    }

    public NotificationResponse(boolean success, int errorCode, String errorMessage, String errorType) {
        this.success = success;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorType = errorType;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }
}
