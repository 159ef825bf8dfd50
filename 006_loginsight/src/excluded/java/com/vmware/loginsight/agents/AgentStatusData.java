package com.vmware.loginsight.agents;

import com.vmware.loginsight.commons.expr.ExecContext;
import com.vmware.loginsight.commons.expr.IpAddrVal;
import com.vmware.loginsight.commons.expr.StringVal;
import com.vmware.loginsight.commons.expr.VarDoesNotExist;
import com.vmware.loginsight.commons.expr.VarValue;
import com.vmware.loginsight.commons.expr.VersionVal;
import com.vmware.loginsight.i18n.I18nUtil;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/**
 * AgentStatusData contains data sent by an agent that reflects the agent's current status. It is not
 * a static id and settings data, but rather dynamic data that could change over time.<br>
 * The data comes in two related categories:
 * <ol>
 *  <li>The agent's status value (e.g. events dropped so far, event rate), which are expected to
 *  change every update interval.</li>
 *  <li>The agent's semi-constant attributes such as the agent OS, IP address, etc. This information
 *  would change rarely.</li>
 * </ol>
 * AgentStatusData is a wrapper class around all these data.
 */
public class AgentStatusData implements Serializable, ExecContext  {

    private static final long serialVersionUID = 1L;

    /**
     * Elapsed time by which an agent is considered inactive if it has not been heard from.
     */
    public static final long INACTIVE_PERIOD_MS = TimeUnit.SECONDS.toMillis(60);

    /**
     * Unique identifier that tells if two agents are really the same one.
     */
    public final String agentId;

    // Last time the agent was heard from
    private long lastSeen;
    // Agent statistics
    private long statsAsOf;
    private long totalEvts;
    private long droppedEvts;
    private float evtRate;

    // Agent attributes
    private String os;
    private String version;

    private InetAddress ipAddr;       // IP Address available to *this particular connection*
    private String fqdn;              // Agent's FQDN, may be different from first part of canonical host name.

    private int uidDupCnt;            // Counts how many agents we've seen with the same uid.
    private String configHash;        // Last observed config hash used by the agent.

    /**
     * Whether this server is agent's current configuration server
     */
    private ServerState isServerPrimary;
    public enum ServerState {
        Yes,
        No;
    }

    /**
     * Constructor used when instance is created after receiving RegisterAgent call.
     * @param agentId unique id for this agent
     */
    public AgentStatusData(String agentId) {
        if (agentId == null) {
            agentId = "";
        }
        this.agentId = agentId;

        this.os = "";
        this.version = "";
        this.fqdn = "";
        this.configHash = "";
        this.isServerPrimary = ServerState.No;
    }

    /**
     * Copy constructor
     * @param agentStatusData
     */
    public AgentStatusData(AgentStatusData agentStatusData) {

        // initialize all fields that are not atomic types first
        this.agentId = agentStatusData.agentId;

        this.statsAsOf = agentStatusData.statsAsOf;
        this.totalEvts = agentStatusData.totalEvts;
        this.droppedEvts = agentStatusData.droppedEvts;
        this.evtRate = agentStatusData.evtRate;
        this.lastSeen = agentStatusData.lastSeen;

        this.os = agentStatusData.os;
        this.version = agentStatusData.version;
        this.ipAddr = agentStatusData.ipAddr;
        this.fqdn = agentStatusData.fqdn;

        this.uidDupCnt = agentStatusData.uidDupCnt;
        this.configHash = agentStatusData.configHash;

        this.isServerPrimary = agentStatusData.isServerPrimary;

    }

    /**
     * @param statsAsOf
     * @param totalEvts
     * @param droppedEvts
     * @param evtRate
     * @param os
     * @param version
     * @param ipAddr
     * @param fqdn
     * @return true if any of the agent's attributes (os, version, IP address, hostname) were changed
     */
    public boolean update(long statsAsOf, long totalEvts, long droppedEvts, float evtRate, String os,
            String version, InetAddress ipAddr, String fqdn) {
        this.statsAsOf = statsAsOf;
        this.totalEvts = totalEvts;
        this.droppedEvts = droppedEvts;
        this.evtRate = evtRate;
        this.lastSeen = System.currentTimeMillis();

        // Treat null strings as empty strings.
        if (os == null) {
            os = "";
        }
        if (version == null) {
            version = "";
        }
        if (fqdn == null) {
            fqdn = "";
        }
        boolean attrChanged = !os.equals(this.os) || !version.equals(this.version)
                || !ipAddr.equals(this.ipAddr) || !fqdn.equals(this.fqdn);
        this.os = os;
        this.version = version;
        this.ipAddr = ipAddr;
        this.fqdn = fqdn;

        return attrChanged;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public long getStatsAsOf() {
        return statsAsOf;
    }

    public long getTotalEvts() {
        return totalEvts;
    }

    public long getDroppedEvts() {
        return droppedEvts;
    }

    public float getEvtRate() {
        return evtRate;
    }

    public String getOs() {
        return os;
    }

    public String getVersion() {
        return version;
    }

    public InetAddress getIpAddr() {
        return ipAddr;
    }

    public String getFqdn() {
        return fqdn;
    }

    public int getUidDupCnt() {
        return uidDupCnt;
    }

    public void setUidDupCnt(int cnt) {
        uidDupCnt = cnt;
    }

    public boolean configHashEquals(String hash) {
        return (configHash != null) && configHash.equalsIgnoreCase(hash);
    }

    public ServerState getConfigServerStatus() { return isServerPrimary; }

    public void updateServerState(boolean isPrimary) {
        isServerPrimary = isPrimary ? ServerState.Yes : ServerState.No;
    }
    
    public void setConfigHash(String configHash) {
        this.configHash = configHash;
    }
    
    public String getId() {
        return this.agentId;
    }
    
    public void discardConfigHash() {
        this.configHash = "";
    }

    public enum State {
        Active,
        Disconnected;
    }

    public State getState() {
        if (System.currentTimeMillis() - this.lastSeen > INACTIVE_PERIOD_MS) {
            return State.Disconnected;
        }
        return State.Active;
    }

    public static final int ATTR_FQDN = 0;
    public static final int ATTR_IP = 1;
    public static final int ATTR_OS = 2;
    public static final int ATTR_VERSION = 3;
    public static final int ATTR_UID = 4;
    public static final int ATTR_CONFIG_SERVER = 5;


    @Override
    public VarValue getIndexedVarVal(int varIndex) throws VarDoesNotExist {
        switch(varIndex) {
            case ATTR_FQDN:
                return new StringVal(this.getFqdn());
            case ATTR_IP:
                return new IpAddrVal(this.getIpAddr());
            case ATTR_OS:
                return new StringVal(this.getOs());
            case ATTR_VERSION:
                return new VersionVal(this.getVersion());
            case ATTR_UID:
                return new StringVal(this.getId());
            case ATTR_CONFIG_SERVER:
                // Here the enumeration 'ServerState' is converted to a string.
                return new StringVal(String.valueOf(this.getConfigServerStatus()));
            default:
                throw new VarDoesNotExist(I18nUtil.getMessage(
                        "com.vmware.loginsight.agents.AgentStatusData.unknownAttributeIndex",
                        Integer.toString(varIndex)));
        }
    }

    @Override
    public VarValue getNamedVarVal(String identifier) throws VarDoesNotExist {
        throw new VarDoesNotExist(I18nUtil.getMessage(
                "com.vmware.loginsight.agents.AgentStatusData.unknownAttributeIndex", identifier));
    }

}
