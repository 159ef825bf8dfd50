package com.vmware.loginsight.daemon;

/**
 * Contains a list of cluster event types that should be published to other listeners once events occur.
 */
public enum ClusterManagementEventType {
  /**
   * Published when the master receives a membership request from a worker.
   */
  WORKER_MEMBERSHIP_REQUEST_RECEIVED,
  /**
   * Published when the master approves a membership request.
   */
  WORKER_MEMBERSHIP_REQUEST_APPROVED,

  /**
   * Published when the master rejects a membership request.
   */
  WORKER_MEMBERSHIP_REQUEST_DENIED,

  /**
   * Published when the master revokes a membership.
   */
  WORKER_MEMBERSHIP_REVOKED,

  /**
   * Published when the supported number of nodes in the cluster would be exceeded.
   */
  SUPPORTED_CLUSTER_NODE_COUNT_EXCEEDED,

  /**
   * Published when the allowed number of nodes in the cluster would be exceeded.
   */
  ALLOWED_CLUSTER_NODE_COUNT_EXCEEDED,

  /**
   * Published when a worker connects to a master.
   */
  WORKER_CONNECTED,

  /**
   * Published when a worker disconnects from the master.
   */
  WORKER_DISCONNECTED,

  /**
   * Published when an unknown worker tries to join the master and is rejected.
   */
  UNKNOWN_WORKER_JOIN_REJECTED,
  /**
   * Published when a worker enters maintenance mode.
   */
  WORKER_MAINTENANCE_STARTED,
  /**
   * Published when a worker exits maintenance mode.
   */
  WORKER_MAINTENANCE_ENDED,

  /**
   * Published when the master node is not reachable.
   */
  MASTER_DISCONNECTED,

  /**
   * Published when the master node is reachable.
   */
  MASTER_CONNECTED,
  /**
   * Published when the address of the master node is changed.
   */
  MASTER_ADDRESS_CHANGED;
}
