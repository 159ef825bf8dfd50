/*
 * Static helpers that find a node by token or by host, both compared ignoring case, in a list of
 * maintenance states and report whether it is in MAINTENANCE. Both public methods share one
 * search, which takes a comparison object.
 */
package com.vmware.loginsight.cluster;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;

import java.util.List;

public final class MaintenanceStatusHelper {

    private MaintenanceStatusHelper() {
    }

    private interface CompareNameFunc {
        boolean apply(StrataNodeInfo node, String value);
    }

    private static class CompareTokenFunc implements CompareNameFunc {
        @Override
        public boolean apply(StrataNodeInfo node, String token) {
            return node.getToken().equalsIgnoreCase(token);
        }
    }

    private static class CompareHostnameFunc implements CompareNameFunc {
        @Override
        public boolean apply(StrataNodeInfo node, String hostname) {
            return node.getHost().equalsIgnoreCase(hostname);
        }
    }

    /**
     * Stateless comparison instances, created once and shared by all lookups.
     */
    private static final CompareNameFunc compareToken = new CompareTokenFunc();
    private static final CompareNameFunc compareHostname = new CompareHostnameFunc();

    private static boolean isNodeInMaintenanceByFunc(CompareNameFunc cnf, String name, List<StrataNodeInfo> nodeMaintenanceStates) {
        // Only the first matching entry decides: a match whose status is unset or not MAINTENANCE
        // gives false, even if a later entry for the same name is MAINTENANCE. No match, or an
        // empty list, also gives false. Example: [a: CONNECTED, a: MAINTENANCE] looked up for a
        // gives false.
        boolean inMaintenance = false;
        for (StrataNodeInfo nodeMaintenanceState : nodeMaintenanceStates) {
            if (cnf.apply(nodeMaintenanceState, name)) {
                inMaintenance = nodeMaintenanceState.isSetStatus()
                        && nodeMaintenanceState.getStatus() == StrataNodeStatus.MAINTENANCE;
                break;
            }
        }
        return inMaintenance;
    }

    public static boolean isNodeInMaintenanceByToken(String token, List<StrataNodeInfo> nodeMaintenanceStates) {
        return isNodeInMaintenanceByFunc(compareToken, token, nodeMaintenanceStates);
    }

    public static boolean isNodeInMaintenanceByHostname(String hostname, List<StrataNodeInfo> nodeMaintenanceStates) {
        return isNodeInMaintenanceByFunc(compareHostname, hostname, nodeMaintenanceStates);
    }

}
