package com.vmware.loginsight.commons.vrops;

/**
 * The answer to posting a notification event: the HTTP response code and text. Success is true
 * unless set otherwise.
 */
public class NotificationEventResponse {
    private boolean success = true;
    private int responseCode = -1;
    private String responseMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }
}
