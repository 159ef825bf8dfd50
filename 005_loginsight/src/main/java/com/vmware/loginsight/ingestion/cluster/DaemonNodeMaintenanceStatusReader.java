/*
 * Asks the daemon command service for a node's status by its token and reports true only for
 * MAINTENANCE. A result marked unsuccessful and a Thrift exception both become
 * ClusterStateException.
 */
package com.vmware.loginsight.ingestion.cluster;

import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.GetNodeStatusRequest;
import com.vmware.loginsight.daemon.protocol.commands.GetNodeStatusResult;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;

import org.apache.thrift.TException;

public class DaemonNodeMaintenanceStatusReader implements INodeMaintenanceStatusReader {
    private final DaemonCommands.Iface clientStub;

    public DaemonNodeMaintenanceStatusReader(DaemonCommands.Iface clientStub) {
        this.clientStub = clientStub;
    }

    @Override
    public boolean isNodeUnderMaintenance(IngestionNode node) throws ClusterStateException {
        GetNodeStatusRequest req = new GetNodeStatusRequest(node.nodeToken);
        try {
            GetNodeStatusResult result = clientStub.getNodeStatus(req);
            if (!result.isSucceed()) {
                String error = result.getError();
                // TODO log and actually react to failure
                throw new ClusterStateException("Error when reading state for node: " + node + " Error: " + error);
            } else {
                return result.getStatus() == StrataNodeStatus.MAINTENANCE;
            }
        } catch (TException e) {
        	// The Thrift exception is kept as the cause; if it is a transport exception,
        	// ClusterStateManager still logs without the exception.
        	throw new ClusterStateException("Exception when reading state for node: " + node + " Reason: " + e.getMessage(), e);
        }
    }
}
