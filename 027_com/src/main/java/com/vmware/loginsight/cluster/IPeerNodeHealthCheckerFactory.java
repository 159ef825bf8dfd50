/*
 * Creates a health checker for one given peer node.
 */
package com.vmware.loginsight.cluster;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;

public interface IPeerNodeHealthCheckerFactory {

    public abstract IPeerNodeHealthChecker createPeeNodeChecker(StrataNodeInfo node);

}
