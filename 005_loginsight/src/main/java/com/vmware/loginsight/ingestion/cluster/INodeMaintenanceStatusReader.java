/*
 * Contract for reading a peer's maintenance flag, failing with ClusterStateException.
 */
package com.vmware.loginsight.ingestion.cluster;

public interface INodeMaintenanceStatusReader {
    boolean isNodeUnderMaintenance(IngestionNode node) throws ClusterStateException;
}
