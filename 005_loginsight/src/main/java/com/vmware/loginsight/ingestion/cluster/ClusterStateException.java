package com.vmware.loginsight.ingestion.cluster;

/**
 * Raised when the state of a cluster node cannot be read, for example its maintenance status.
 */
public class ClusterStateException extends Exception {
  private static final long serialVersionUID = 1L;

  public ClusterStateException(String message) {
    super(message);
  }

  public ClusterStateException(String message, Throwable cause) {
    super(message, cause);
  }
}
