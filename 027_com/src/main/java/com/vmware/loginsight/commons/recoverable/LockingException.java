package com.vmware.loginsight.commons.recoverable;

/**
 * This exception class is used to report locking failures when using IRecoverable.
 */
public class LockingException extends RecoverableException {

    static final long serialVersionUID = 1L;

    /**
     * Thrown when a lock file exists or a write lock blocks running.
     */
    public LockingException(String msg) {
        super(msg);
    }
}
