package com.vmware.loginsight.api;

/**
 * A failed call to the REST API: the HTTP status (0 when no response came) and the error body
 * the server sent, if any.
 */
public class ApiException extends Exception
{
    private int status;

    private String body;

    public ApiException(String message)
    {
        super(message);
    }

    public ApiException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ApiException(String message, int status)
    {
        super(message);
        this.status = status;
    }

    public ApiException(String message, String body, int status)
    {
        super(message);
        this.body = body;
        this.status = status;
    }
}
