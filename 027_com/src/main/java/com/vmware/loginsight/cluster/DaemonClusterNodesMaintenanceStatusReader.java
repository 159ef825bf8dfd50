/*
 * Caches the cluster maintenance status fetched from the master daemon through a Thrift client
 * stub. runCheck() makes the remote getMembers call and, on success, replaces the cache with the
 * master followed by the workers; on failure it logs a warning through the suppressor and keeps
 * the previous list. getClusterNodesMaintenanceStatus() returns the cache and throws
 * ClusterStateReaderException until one check has succeeded. Both methods use one lock, so a
 * reader waits while a check is running.
 */
package com.vmware.loginsight.cluster;

import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.GetMembersResult;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class DaemonClusterNodesMaintenanceStatusReader implements IClusterNodesMaintenanceStatusReader {

    private final static Logger logger = CustomLogger.getLogger(DaemonClusterNodesMaintenanceStatusReader.class);
    /**
     * Warnings from failing checks go through this suppressor instead of the logger directly, to
     * limit repeats.
     */
    private final LogWarningSuppressor warningLogger = new LogWarningSuppressor(logger, 300000L);
    private final Object synchLock = new Object();

    private final DaemonCommands.Iface clientStub;
    /**
     * Null means no check has succeeded yet; once set, it is only replaced by another successful
     * result.
     */
    private List<StrataNodeInfo> lastStatus = null;

    public DaemonClusterNodesMaintenanceStatusReader(DaemonCommands.Iface clientStub) {
        this.clientStub = clientStub;
    }

    @Override
    public List<StrataNodeInfo> getClusterNodesMaintenanceStatus() throws ClusterStateReaderException {
        synchronized (synchLock) {
            if (lastStatus == null) {
                throw new ClusterStateReaderException("Not yet initialized or master unavailable");
            }
            return lastStatus;
        }
    }

    public void runCheck() {
        synchronized (synchLock) {
            try {
                lastStatus = readMaintenanceStatusFromDaemon();
            } catch (ClusterStateReaderException e) {
                warningLogger.warn("Unable to read node maintenance status from master, reason: " + e, null);
            }
        }
    }

    private List<StrataNodeInfo> readMaintenanceStatusFromDaemon() throws ClusterStateReaderException {
        try {
            GetMembersResult result = getMembers();
            // A call that returns but reports failure or carries an error is handled like a
            // transport failure.
            if (!result.isSucceed() || result.isSetError()) {
                throw new ClusterStateReaderException("Error Reading Cluster Node State, reason: " + result.getError());
            }

            List<StrataNodeInfo> nodes = new ArrayList<>();
            nodes.add(result.getMaster());
            nodes.addAll(result.getWorkers());

            // A null master or worker rejects the whole result instead of returning part of it.
            for (StrataNodeInfo node : nodes) {
                if (node == null) {
                    throw new ClusterStateReaderException("Master not yet initialized");
                }
            }
            return nodes;
        } catch (TException e) {
            throw new ClusterStateReaderException("Error Reading Cluster Node State, reason: " + e, e);
        }
    }

    /**
     * Protected, so a subclass can supply the members result without calling the stub.
     */
    protected GetMembersResult getMembers() throws TException {
        return clientStub.getMembers();
    }

}
