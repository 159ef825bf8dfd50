/*
 * Checked exception thrown by the cluster state readers when state can't be read, optionally
 * carrying the cause.
 */
package com.vmware.loginsight.cluster;

public class ClusterStateReaderException extends Exception {
    private static final long serialVersionUID = 1L;

    public ClusterStateReaderException(String message) {
        super(message);
    }

    public ClusterStateReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
