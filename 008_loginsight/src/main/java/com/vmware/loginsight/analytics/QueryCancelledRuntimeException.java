package com.vmware.loginsight.analytics;

/**
 * Indicates that the query was cancelled by the user and the operation has been aborted.
 */
public class QueryCancelledRuntimeException extends RuntimeException {
    /**
     * Unchecked, so a query can be aborted through methods that declare no exceptions.
     */
    private static final long serialVersionUID = 1L;
}
