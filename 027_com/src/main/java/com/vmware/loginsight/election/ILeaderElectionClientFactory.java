/*
 * Supplies leader election service clients, either for a given node or for the local service.
 */
package com.vmware.loginsight.election;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;

public interface ILeaderElectionClientFactory {	
	LeaderElectionService.Iface createClient(StrataNodeInfo node);
	
	LeaderElectionService.Iface createClient();
}
