/*
 * Holds one agent's last reported statistics and attributes, plus the server's bookkeeping for it:
 * when it was last seen, its uid duplication count, the hash of the config it was sent and whether
 * it uses this server for configuration. update overwrites the report and tells the caller whether
 * an identifying attribute changed. As an ExecContext it exposes fqdn, IP, os, version, uid and
 * config-server state to expressions by fixed index; lookup by name is not supported.
 */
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
 * Keeps tab of the status of a single agent.
 */
public class AgentStatusData implements Serializable, ExecContext
{
   private static final long serialVersionUID = 1L;

   /**
    * An agent is Disconnected once more than 60000 ms have passed since lastSeen; exactly 60000 ms
    * still counts as Active.
    */
   public static final long INACTIVE_PERIOD_MS = TimeUnit.SECONDS.toMillis(60);

   public final String agentId;

   private long lastSeen;

   private long statsAsOf;

   private long totalEvts;

   private long droppedEvts;

   private float evtRate;

   private String os;

   private String version;

   private InetAddress ipAddr;

   private String fqdn;

   private int uidDupCnt;

   /**
    * An empty string means no config hash is known for this agent; comparisons with it are
    * case-insensitive.
    */
   private String configHash;

   private ServerState isServerPrimary;

   /**
    * Fixed indexes read by getIndexedVarVal; any index outside 0 to 5 throws VarDoesNotExist.
    */
   public static final int ATTR_FQDN = 0;

   public static final int ATTR_IP = 1;

   public static final int ATTR_OS = 2;

   public static final int ATTR_VERSION = 3;

   public static final int ATTR_UID = 4;

   public static final int ATTR_CONFIG_SERVER = 5;
   
   public AgentStatusData(String agentId, String os, String version, InetAddress ipAddr, String fqdn)
   {
      // A null id is stored as the empty string, so agentId is never null here.
      if (agentId == null)
         agentId = "";
      this.agentId = agentId;
      this.statsAsOf = 0;
      this.totalEvts = 0;
      this.droppedEvts = 0;
      this.evtRate = 0;
      this.lastSeen = System.currentTimeMillis();
      this.os = os;
      this.version = version;
      this.ipAddr = ipAddr;
      this.fqdn = fqdn;
      this.configHash = "";
      // uidDupCnt keeps Java's default of 0.
      this.isServerPrimary = ServerState.No;
   }

   public AgentStatusData(String agentId)
   {
      this(agentId, "", "", null, "");
   }

   /**
    * Field-by-field copy, used by the manager's metrics snapshot; the InetAddress object is shared
    * with the source.
    */
   public AgentStatusData(AgentStatusData agentStatusData)
   {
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
    * ipAddr must not be null because it is compared with equals; null strings become empty.
    * lastSeen is refreshed on every call. Example: the same os, version and fqdn with a new IP
    * returns true.
    */
   public boolean update(long statsAsOf, long totalEvts, long droppedEvts, float evtRate, String os,
      String version, InetAddress ipAddr, String fqdn)
   {
      this.statsAsOf = statsAsOf;
      this.totalEvts = totalEvts;
      this.droppedEvts = droppedEvts;
      this.evtRate = evtRate;
      this.lastSeen = System.currentTimeMillis();
      if (os == null)
         os = "";
      if (version == null)
         version = "";
      if (fqdn == null)
         fqdn = "";
      boolean attrChanged = !os.equals(this.os) || !version.equals(this.version) || !ipAddr.equals(this.ipAddr) || !fqdn.equals(this.fqdn);
      this.os = os;
      this.version = version;
      this.ipAddr = ipAddr;
      this.fqdn = fqdn;
      return attrChanged;
   }

   public long getLastSeen()
   {
      return lastSeen;
   }

   public long getStatsAsOf()
   {
      return statsAsOf;
   }

   public long getTotalEvts()
   {
      return totalEvts;
   }

   public long getDroppedEvts()
   {
      return droppedEvts;
   }

   public float getEvtRate()
   {
      return evtRate;
   }

   public String getOs()
   {
      return os;
   }

   public String getVersion()
   {
      return version;
   }

   public InetAddress getIpAddr()
   {
      return ipAddr;
   }

   public String getFqdn()
   {
      return fqdn;
   }
   
   public int getUidDupCnt() {
      return uidDupCnt;
   }

   public void setUidDupCnt(int cnt) {
      uidDupCnt = cnt;
   }

   public boolean configHashEquals(String hash)
   {
      // False when no hash is stored; otherwise case-insensitive, so an empty stored hash matches
      // an empty argument.
      return configHash != null && configHash.equalsIgnoreCase(hash);
   }

   public static enum ServerState {
      Yes,
      No
   }

   public ServerState getConfigServerStatus() {
      return isServerPrimary;
   }

   public void updateServerState(boolean isPrimary)
   {
      this.isServerPrimary = isPrimary ? ServerState.Yes : ServerState.No;
   }

   public void setConfigHash(String configHash)
   {
      this.configHash = configHash;
   }

   public String getId()
   {
      return agentId;
   }

   public void discardConfigHash()
   {
      this.configHash = "";
   }

   public static enum State {
      Active,
      Disconnected
   }

   public State getState() {
      if (System.currentTimeMillis()-lastSeen>INACTIVE_PERIOD_MS) {
         return State.Disconnected;
      }
      else {
         return State.Active;
      }
   }

   @Override
   public VarValue getIndexedVarVal(int varIndex) throws VarDoesNotExist
   {
      switch (varIndex)
      {
      case ATTR_FQDN:
         return new StringVal(getFqdn());
      case ATTR_IP:
         return new IpAddrVal(getIpAddr());
      case ATTR_OS:
         return new StringVal(getOs());
      case ATTR_VERSION:
         return new VersionVal(getVersion());
      case ATTR_UID:
         return new StringVal(getId());
      case ATTR_CONFIG_SERVER:
         // Yields the enum name, Yes or No.
         return new StringVal(String.valueOf(getConfigServerStatus()));
      }
      throw new VarDoesNotExist(I18nUtil.getMessage("com.vmware.loginsight.agents.AgentStatusData.unknownAttributeIndex", Integer.toString(varIndex)));
   }

   @Override
   public VarValue getNamedVarVal(String identifier) throws VarDoesNotExist
   {
      throw new VarDoesNotExist(I18nUtil.getMessage("com.vmware.loginsight.agents.AgentStatusData.unknownAttributeIndex", identifier));
   }
}
