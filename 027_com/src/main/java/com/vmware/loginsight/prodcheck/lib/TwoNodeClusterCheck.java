/*
 * Decides whether the cluster is an unsupported two-node setup by loading the distributed
 * configuration section and classifying it. A two-daemon distributed config gives RED with a
 * suggestion to add a node. A non-distributed system, or a distributed one with any other daemon
 * count, gives GREEN. A failure to load the section is rethrown as CheckFailedToExecuteException.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;

import java.util.Arrays;
import java.util.List;

public class TwoNodeClusterCheck extends AbstractCheck {
	protected static final String TWO_NODE_CLUSTER_MSG = "You are running a two node cluster. This configuration is unsupported.";
	protected static final String SUPPORTED_DISTRIBUTED_MSG = "There are more than two nodes in this cluster as expected.";
	protected static final String STANDALONE_MSG = "This is a single node system.";
	protected static final String TWO_NODE_SUGGESTION = "Please add at least a third node to the cluster.";

	@Override
	public CheckResult perform() throws CheckFailedToExecuteException {
		String resultMessage = "";
		String suggestion = "";
		// Status starts RED, and only the two-node branch leaves it unchanged.
		CheckResult.Status s = CheckResult.Status.RED;
		List<IConfigSectionHandler> configs = null;
		try {
			configs = CheckUtils.loadSections(Arrays.asList(DistributedConfig.class));
		} catch (Exception e) {
			throw new CheckFailedToExecuteException(e);
		}

		// A one-element class list was requested, so index 0 is taken and cast to
		// DistributedConfig.
		DistributedConfig dConfig = (DistributedConfig) configs.get(0);
		// For example, distributed mode with 2 daemons lands here, 3 daemons falls to the last
		// branch, and non-distributed mode is GREEN whatever the daemon count.
		if (dConfig.getIsDistributedMode() && dConfig.getDaemons().size() == 2) {
			resultMessage = TWO_NODE_CLUSTER_MSG;
			suggestion = TWO_NODE_SUGGESTION;
		} else if (!dConfig.getIsDistributedMode()) {
			resultMessage = STANDALONE_MSG;
			s = CheckResult.Status.GREEN;
		} else {
			resultMessage = SUPPORTED_DISTRIBUTED_MSG;
			s = CheckResult.Status.GREEN;
		}

		return new CheckResult(getName(), CheckUtils.simpleJsonResult(resultMessage), s, suggestion);
	}

	@Override
	public String getName() {
		return "two-node-cluster-check";
	}

	@Override
	public boolean isLeaderOnly() {
		return true;
	}

}
