/*
 * Carries agent status and agent group data in a serializable response. The list-taking
 * constructor turns each AgentStatusData into a SerializedAgentStatusData snapshot, copying its
 * counters and identity and deriving an Active or Disconnected state from when the agent was last
 * seen. Groups stay null until setGroups is called. SerializedAgentClassConfig copies identifier,
 * name, criteria text, agent configuration, info and auto-update flag from an AgentClassConfig,
 * and both nested types keep the values from conversion time.
 */
package com.vmware.loginsight.api.providers.agent;

import com.vmware.loginsight.agents.AgentStatusData;
import com.vmware.loginsight.config.AgentClassConfig;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * After the no-argument constructor, both agents and groups are null.
 */
public class AgentsResponse implements Serializable {
    
    private static final long serialVersionUID = -9056917589951456074L;

    private List<SerializedAgentStatusData> agents;
    private List<SerializedAgentClassConfig> groups;
       
    public List<SerializedAgentStatusData> getAgents() {
        return agents;
    }

    public void setAgents(List<SerializedAgentStatusData> agents) {
        this.agents = agents;
    }

    public AgentsResponse() {}
    /**
     * Converts in list order, so output order matches input order; a null list fails at the loop
     * with a NullPointerException.
     */
    public AgentsResponse(List<AgentStatusData> agents){
        List<SerializedAgentStatusData> serializedAgents = new ArrayList<>();
        for (AgentStatusData agent : agents) {
            serializedAgents.add(new SerializedAgentStatusData(agent));
        }
        setAgents(serializedAgents);
    }

    public List<SerializedAgentClassConfig> getGroups() {
        return groups;
    }

    public void setGroups(List<SerializedAgentClassConfig> groups) {
        this.groups = groups;
    }

    /**
     * agentId has a getter but no setter, so only the converting constructor sets it.
     */
    public static class SerializedAgentStatusData {
        private String agentId;
        private long lastSeen;
        private long statsAsOf;
        private long totalEvts;
        private long droppedEvts;
        private float evtRate;
        private String os;
        private String version;
        private InetAddress ipAddr;
        private String fqdn;
        private State agentStatus;
        /**
         * The status reported for an agent; its value is fixed when the snapshot is built.
         */
        private enum State {
            Active,
            Disconnected
        }

        /**
         * Leaves every field at its default, including a null agentStatus.
         */
        public SerializedAgentStatusData() {};
        public SerializedAgentStatusData(AgentStatusData agentStatusData){
            this.agentId = agentStatusData.getId();
            this.setLastSeen(agentStatusData.getLastSeen());
            this.setStatsAsOf(agentStatusData.getStatsAsOf());
            this.setTotalEvts(agentStatusData.getTotalEvts());
            this.setDroppedEvts(agentStatusData.getDroppedEvts());
            this.setEvtRate(agentStatusData.getEvtRate());
            this.setOs(agentStatusData.getOs());
            this.setVersion(agentStatusData.getVersion());
            this.setIpAddr(agentStatusData.getIpAddr());
            this.setFqdn(agentStatusData.getFqdn());
            // The state is judged against the clock at conversion time. A gap strictly greater
            // than AgentStatusData.INACTIVE_PERIOD_MS marks the agent Disconnected, and a gap
            // exactly equal to it still counts as Active. Later reads of agentStatus do not
            // re-evaluate it.
            if(System.currentTimeMillis() - agentStatusData.getLastSeen() > AgentStatusData.INACTIVE_PERIOD_MS) {
                this.setAgentStatus(State.Disconnected);
            } else {
                this.setAgentStatus(State.Active);
            }
        }

        public long getLastSeen() {
            return lastSeen;
        }
        public void setLastSeen(long lastSeen) {
            this.lastSeen = lastSeen;
        }
        public long getStatsAsOf() {
            return statsAsOf;
        }
        public void setStatsAsOf(long statsAsOf) {
            this.statsAsOf = statsAsOf;
        }
        public long getTotalEvts() {
            return totalEvts;
        }
        public void setTotalEvts(long totalEvts) {
            this.totalEvts = totalEvts;
        }
        public long getDroppedEvts() {
            return droppedEvts;
        }
        public void setDroppedEvts(long droppedEvts) {
            this.droppedEvts = droppedEvts;
        }
        public float getEvtRate() {
            return evtRate;
        }
        public void setEvtRate(float evtRate) {
            this.evtRate = evtRate;
        }
        public String getOs() {
            return os;
        }
        public void setOs(String os) {
            this.os	= os;
        }
        public String getVersion() {
            return version;
        }
        public void setVersion(String version) {
            this.version = version;
        }
        public InetAddress getIpAddr() {
            return ipAddr;
        }

        public void setIpAddr(InetAddress ipAddr) {
            this.ipAddr = ipAddr;
        }

        public String getFqdn() {
            return fqdn;
        }
        public void setFqdn(String fqdn) {
            this.fqdn = fqdn;
        }

        public State getAgentStatus() {
            return agentStatus;
        }

        public void setAgentStatus(State agentStatus) {
            this.agentStatus = agentStatus;
        }

        public String getAgentId() {
            return agentId;
        }
    }

    /**
     * Flattens an AgentClassConfig: its UUID becomes id and its criteria text becomes criteria.
     */
    public static class SerializedAgentClassConfig {
        private String id;
        private String name;
        private String criteria;
        private String agentConfig;
        private String info;
        /**
         * Boxed, so it can be null, e.g. after the no-argument constructor.
         */
        private Boolean autoUpdate;
        
        public SerializedAgentClassConfig() {
        };
        
        public SerializedAgentClassConfig(AgentClassConfig classConfig) {
            this.id = classConfig.getUUID();
            this.name = classConfig.getName();
            this.criteria = classConfig.getCriteriaText();
            this.agentConfig = classConfig.getAgentConfig();
            this.info = classConfig.getInfo();
            this.autoUpdate = classConfig.getAutoUpdate();
        }
        public String getId() {
            return id;
        }
        public void setId(String id) {
            this.id = id;
        }
        public String getCriteria() {
            return criteria;
        }
        public void setCriteria(String criteria) {
            this.criteria = criteria;
        }
        public String getAgentConfig() {
            return agentConfig;
        }
        public void setAgentConfig(String agentConfig) {
            this.agentConfig = agentConfig;
        }
        public String getInfo() {
            return info;
        }
        public void setInfo(String info) {
            this.info = info;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public Boolean getAutoUpdate() {
            return autoUpdate;
        }
        public void setAutoUpdate(Boolean autoUpdate) {
            this.autoUpdate = autoUpdate;
        }
    }
    
}
