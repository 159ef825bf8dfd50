package com.vmware.loginsight.commons.recoverable;

/**
 * This exception class is used by IRecoverable for reporting errors <br/>
 * caused by running session has not started.
 */
public class RunningSessionHasNotStartedException extends RecoverableException {

    static final long serialVersionUID = 1L;

    /**
     * Thrown by getNextTask, finishRunningTask and writeMilestone when no reader is open.
     */
    public RunningSessionHasNotStartedException(String msg) {
        super(msg);
    }
}
