package com.vmware.loginsight.commons.recoverable;

/**
 * This class works as the base class for all exceptions thrown by <br/>
 * IRecoverable and its implementations.
 */
public class RecoverableException extends Exception {

    static final long serialVersionUID = 1L;

    /**
     * Base of all checked exceptions here; causes are kept as message text only.
     */
    public RecoverableException(String msg) {
        super(msg);
    }
}
