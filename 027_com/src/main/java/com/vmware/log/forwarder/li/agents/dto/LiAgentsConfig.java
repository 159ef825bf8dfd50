/*
 * Public-field container that bundles the agent group list, two automatic update flags and the
 * download info for a new version.
 */
package com.vmware.log.forwarder.li.agents.dto;

import java.util.List;

public class LiAgentsConfig {
    public List<AgentGroupDto> agentGroups;
    public boolean autoUpdateAgents;
    public boolean autoUpgradeAgents;
    public AgentVersionDownloadInfo newVersionInfo;
}
