/*
 * Checked exception for configuration failures; its four constructors take no details, a message,
 * a cause, or both, and pass them straight to Exception.
 */
package com.vmware.loginsight.config;

/**
 * A configuration could not be read, written or applied.
 */
public class ConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigurationException() {
    }

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
