/*
 * Checked exception carrying only a message, thrown when a received HMAC fails verification.
 */
package com.vmware.loginsight.api;

public class InvalidHMACException extends Exception
{
    public InvalidHMACException(String message)
    {
        super(message);
    }
}
