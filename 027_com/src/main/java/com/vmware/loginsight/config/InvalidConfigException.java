package com.vmware.loginsight.config;

/**
 * Represents an exception as a result of invalid configuration
 */
public class InvalidConfigException extends ConfigurationException {

    private static final long serialVersionUID = 1L;

    /**
     * @see Exception#Exception(String)
     */
    public InvalidConfigException(String message) {
        super(message);
    }
}
