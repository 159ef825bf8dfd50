/*
 * Carries a success flag and an integer status code as public mutable fields; the no-argument
 * constructor leaves them false and zero.
 */
package com.vmware.loginsight.commons.webhook;

public class WebhookHttpResult {
    public boolean success;
    public int statusCode;

    public WebhookHttpResult()
    {

    }

    public WebhookHttpResult(boolean inputSuccess,
                          int inputStatusCode)
    {
        success = inputSuccess;
        statusCode = inputStatusCode;
    }

    public String toString()
    {
        return "[success=" + success + "], [statusCode=" + statusCode + "]";
    }

}
