package com.vmware.loginsight.commons.recoverable;

/**
 * This exception class is used by IRecoverable when inserting failed due to a <br/>
 * inserting session has not started.
 */
public class InsertingSessionHasNotStartedException extends RecoverableException {

    static final long serialVersionUID = 1L;

    /**
     * Thrown by insertTask and finishInsertingTask when no writer is open.
     */
    public InsertingSessionHasNotStartedException(String msg) {
        super(msg);
    }
}
