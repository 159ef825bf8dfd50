package com.vmware.loginsight.commons.license.exceptions;

/**
 * A licence could not be added, read or verified. May carry the message key of its text.
 */
public class LicenseException extends Exception {
    private static final long serialVersionUID = 1L;

    private String messageKey;

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseException(String message, String messageKey) {
        super(message);
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
