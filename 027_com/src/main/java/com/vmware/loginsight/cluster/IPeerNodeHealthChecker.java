/*
 * Health checker for one node: it runs checks, takes maintenance state changes and reports the
 * node and its health.
 */
package com.vmware.loginsight.cluster;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;

public interface IPeerNodeHealthChecker {

    public abstract void runHealthCheck();

    public abstract void handleMaintenanceState(boolean inMaintenance);

    public abstract StrataNodeInfo getNodeHealth();

    public abstract StrataNodeInfo getNode();

}
