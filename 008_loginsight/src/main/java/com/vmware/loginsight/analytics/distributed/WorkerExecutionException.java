package com.vmware.loginsight.analytics.distributed;

/**
 * An exception class wrapping exceptions thrown by remote worker nodes.
 *
 */
class WorkerExecutionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so a remote worker's exception, kept as the cause, can pass through code that
     * declares no checked exceptions.
     */
    public WorkerExecutionException(Throwable cause) {
        super(cause);
    }
}
