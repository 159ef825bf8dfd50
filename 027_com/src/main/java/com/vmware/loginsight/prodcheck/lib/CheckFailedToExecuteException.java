package com.vmware.loginsight.prodcheck.lib;

/**
 * Typical exception thrown by a {@link Check} when it cannot execute its task.
 */
public class CheckFailedToExecuteException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Empty constructor for this exception.
     */
    public CheckFailedToExecuteException() {
        super();
    };

    /**
     * Instantiate a {@code CheckFailedToExecuteException} with a specific
     * message string.
     */
    public CheckFailedToExecuteException(String message) {
        super(message);
    };

    /**
     * Instantiate a {@code CheckFailedToExecuteException} with a specific
     * throwable object.
     */
    public CheckFailedToExecuteException(Throwable t) {
        // Used to wrap config-loading and filesystem failures so callers can tell an internal
        // error from a RED result.
        super(t);
    };

}
