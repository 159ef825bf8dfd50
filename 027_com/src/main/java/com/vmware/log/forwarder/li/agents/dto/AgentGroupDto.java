/*
 * A mutable record of one agent group with public fields and no logic of its own.
 */
package com.vmware.log.forwarder.li.agents.dto;

public class AgentGroupDto {
    public String id;
    public String name;
    public String criteria;
    public String agentConfig;
    public String info;
    public String contentPackId;
    public String cspOrgId;
    public boolean isDefault;
}
