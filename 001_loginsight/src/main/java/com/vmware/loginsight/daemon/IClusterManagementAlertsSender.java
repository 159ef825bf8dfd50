/*
 * Contract for sending a cluster management alert with its event type and source and target nodes.
 */
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;

public interface IClusterManagementAlertsSender {
    void sendAlert(ClusterManagementEventType eventType, StrataNodeInfo dataNodeFrom, StrataNodeInfo dataNodeTo );
}
