/*
 * Wraps a list of agent status records, with Lombok generating an empty constructor and an
 * all-fields constructor.
 */
package com.vmware.log.forwarder.li.agents.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class LiAgentsStatus {
    public List<AgentStatusDto> statusRequests;
}
