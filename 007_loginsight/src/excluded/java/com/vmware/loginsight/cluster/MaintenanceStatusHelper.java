/*
 * Answers whether a cluster node is in maintenance by searching a list of node states for it,
 * matched either by token or by host name, both ignoring case. The two public methods differ only
 * in which comparator they pass to one shared search loop.
 */
package com.vmware.loginsight.cluster;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;

import java.util.List;

public final class MaintenanceStatusHelper {

  private MaintenanceStatusHelper() {

  }

  /**
   * Matching rule for a node entry; the lookup key is passed straight through from the public
   * method.
   */
  private interface CompareNameFunc {
    boolean apply(StrataNodeInfo node, String name);
  }

  private static class CompareTokenFunc implements CompareNameFunc {
    public boolean apply(StrataNodeInfo node, String token) {
      return node.getToken().equalsIgnoreCase(token);
    }
  }

  private static class CompareHostnameFunc implements CompareNameFunc {
    public boolean apply(StrataNodeInfo node, String hostname) {
      return node.getHost().equalsIgnoreCase(hostname);
    }
  }

  /**
   * Both comparators hold no state, so one shared instance of each serves every call.
   */
  private final static CompareNameFunc compareToken = new CompareTokenFunc();
  private final static CompareNameFunc compareHostname = new CompareHostnameFunc();

  private static boolean isNodeInMaintenanceByFunc(CompareNameFunc cnf,
                                                   String name,
                                                   List<StrataNodeInfo> nodeMaintenanceStates) {
    boolean inMaintenance = false;

    // Only the first matching entry counts: a later duplicate for the same node is never checked,
    // and an empty list or no match yields false.
    for (StrataNodeInfo nodeMaintenanceState : nodeMaintenanceStates) {
      if (cnf.apply(nodeMaintenanceState, name)) {
        // A matching entry whose status is unset counts as not in maintenance.
        inMaintenance = nodeMaintenanceState.isSetStatus()
            && nodeMaintenanceState.getStatus() == StrataNodeStatus.MAINTENANCE;
        break;
      }
    }
    return inMaintenance;
  }

  public static boolean isNodeInMaintenanceByToken(String token,
                                                   List<StrataNodeInfo> nodeMaintenanceStates) {
    return isNodeInMaintenanceByFunc(compareToken, token, nodeMaintenanceStates);
  }

  public static boolean isNodeInMaintenanceByHostname(String hostname,
                                                      List<StrataNodeInfo> nodeMaintenanceStates) {
    return isNodeInMaintenanceByFunc(compareHostname, hostname, nodeMaintenanceStates);
  }
}
