/*
 * Tracks every agent that reports to the server in one map keyed by agent id, and answers their
 * status and configuration requests. All public entry points are synchronized on the single enum
 * instance, so the map, the class manager and each stored record change under one lock. A status
 * report goes through setStatus, which validates and records the agent's data and then decides
 * whether to send it a configuration; getAgentConfig serves direct configuration requests. A timer
 * started in the constructor trims stale agents once the soft limit is passed. Changes to the
 * default or class configuration clear every stored hash so agents fetch their new configuration.
 */
package com.vmware.loginsight.agents;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.net.InetAddresses;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.config.AgentClassConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.stats.controllers.agents.AgentStatusDataMapGauge;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Keeps track of various agents connected to the server.
 */
public enum AgentManager
{
   /**
    * Enum singleton: the constructor below runs once, when the class is first used, so there is
    * one timer and one gauge.
    */
   INSTANCE;
   
   private final Logger logger = CustomLogger.getLogger(AgentManager.class);

   /**
    * Picks the configuration for an agent from its status data; its class map is replaced as a
    * whole by setConfiguration.
    */
   private final AgentClassManager classManager = new AgentClassManager();

   /**
    * Live agent records keyed by agent id. It is a plain HashMap, so every access goes through a
    * synchronized method or through a helper called from one.
    */
   private final HashMap<String, AgentStatusData> agentMap = new HashMap<>();

   /**
    * A soft limit on the number of agents the server keeps track of. Once the number of agents
    * exceeds it, the periodic check evicts old agents (which haven't showed up for a while) from
    * the map.
    */
   protected static final int AGENT_COUNT_SOFT_LIMIT = 15000;

   /**
    * Number of agents to remove in one shot once the soft limit is reached.
    */
   protected static final int SOFT_LIMIT_REMOVE_BATCH = 1000;

   /**
    * A hard limit on the number of agents. Once it is reached, new agents are rejected.
    */
   protected static final int AGENT_COUNT_HARD_LIMIT = 20000;

   /**
    * How often is to check whether the number of agents has reached soft limit.
    */
   protected static final int SOFT_LIMIT_CHECK_PERIOD_SEC = 60;

   /**
    * How long can an agent idle on the server before it can be removed once the soft limit is
    * reached.
    */
   protected static final int AGENT_SOFT_TIMEOUT_MS = 10 * 60000;


   // Status reporting JSON properties.
   protected static final String STATUS_FIELD = "status";

   protected static final String STATUS_OK = "ok";

   protected static final String EVTRATE_FIELD = "event_rate";

   protected static final String DROPPEDEVTS_FIELD = "dropped_events";

   protected static final String STATSASOF_FIELD = "stats_as_of";

   protected static final String SENTEVTS_FIELD = "sent_events";

   protected static final String OS_FIELD = "os";

   protected static final String VERSION_FIELD = "version";

   protected static final String IP_FIELD = "ip";

   protected static final String FQDN_FIELD = "fqdn";

   protected static final String HINT_FIELD = "hint";

   /**
    * Value sent in the hint field to tell an agent that its uid looks wrong; see the duplication
    * counter in updateAgentStatus.
    */
   protected static final String HINT_REUID = "reuid";

   protected static final String CONFIG_HASH_FIELD = "config_hash";

   protected static final String CONFIG_REVISION_FIELD = "config_revision";

   protected static final String CONFIG_FIELD = "config";

   /**
    * Length caps, in characters after trimming, for the reported os, version and fqdn; longer
    * values are replaced by the defaults in updateAgentStatus.
    */
   private static final int MAX_AGENT_OSNAME_LENGTH = 128;

   private static final int MAX_AGENT_VERSION_LENGTH = 128;

   private static final int MAX_AGENT_FQDN_LENGTH = 256;

   /**
    * Shared Jackson mapper, used here only to create empty response nodes.
    */
   private static final ObjectMapper jsonMapper = new ObjectMapper();

   AgentManager()
   {
      logger.info("API: AgentManager starting");
      LogInsightMetrics metrics = LogInsightMetrics.getInstance();
      // The gauge hands metrics a deep copy taken under the instance lock, so readers never
      // iterate the live map while a request is changing it.
      AgentStatusDataMapGauge gauge = new AgentStatusDataMapGauge()
         {
            @Override
            public HashMap<String, AgentStatusData> value()
            {
               return AgentManager.this.deepCopy();
            }
         };

      metrics.createGauge(AgentStatusDataMapGauge.STAT_CLASS, "agent-map", gauge);

      // Single-thread timer: the first check runs right away and then every 60 seconds; fixed-rate
      // runs do not overlap, and checkSoftLimit takes the lock itself.
      new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("AgentStatusManagerTimer"))
         .scheduleAtFixedRate(
            new Runnable()
            {
               @Override
               public void run()
               {
                  checkSoftLimit();
               }
            },
            0,
            SOFT_LIMIT_CHECK_PERIOD_SEC,
            TimeUnit.SECONDS);

   }

   /**
    * Copies each record with the copy constructor so the caller can read the result without the
    * lock; the InetAddress objects are shared, not copied.
    */
   protected synchronized HashMap<String, AgentStatusData> deepCopy()
   {
      HashMap<String, AgentStatusData> deepCopy = new HashMap<>();
      for (Map.Entry<String, AgentStatusData> entry : agentMap.entrySet())
      {
         deepCopy.put(entry.getKey(), new AgentStatusData(entry.getValue()));
      }
      return deepCopy;
   }
   
   /**
    * Called periodically by the timer. Removes a batch of agents that haven't been seen for a
    * while if the number of agents is over the soft limit.
    */
   protected synchronized void checkSoftLimit()
   {
      if (agentMap.size() <= AGENT_COUNT_SOFT_LIMIT)
         return;
      // Example: with 15001 agents, up to 1000 of those not seen in the last 10 minutes are
      // removed. If fewer are that old, only those go, and the map can stay above the limit until
      // more age out.
      long removeSinceTime = System.currentTimeMillis() - AGENT_SOFT_TIMEOUT_MS;
      removeAgentDataSince(removeSinceTime, SOFT_LIMIT_REMOVE_BATCH);
   }

   /**
    * Removes, in HashMap iteration order, up to countToRemove entries whose lastSeen is older than
    * removeSinceTime. It is not synchronized and relies on checkSoftLimit holding the lock.
    * Removal goes through the iterator so the map is not changed behind the running loop.
    */
   protected void removeAgentDataSince(long removeSinceTime, int countToRemove)
   {
      if (countToRemove <= 0)
         return;
      Iterator<Map.Entry<String, AgentStatusData>> it = agentMap.entrySet().iterator();
      while (it.hasNext())
      {
         Map.Entry<String, AgentStatusData> entry = it.next();
         AgentStatusData agentData = entry.getValue();
         if (agentData.getLastSeen() < removeSinceTime)
         {
            it.remove();
            // Stops as soon as the batch is filled; a count of 1 removes only the first stale
            // entry found.
            if (--countToRemove <= 0)
               return;
         }
      }
   }

   /**
    * Updates agent's status.
    */
   public synchronized ObjectNode setStatus(String agentId, JsonNode request)
      throws TooManyAgentsException, BadRequestException
   {
      // A missing or empty uid is rejected before any lookup, so this path never stores a record
      // under an empty key.
      if (agentId == null || agentId.isEmpty())
      {
         throw new BadRequestException("Missing agent UID");
      }

      ObjectNode response = jsonMapper.createObjectNode();

      // Status is recorded first because it may create the agent (or throw TooManyAgentsException)
      // and may clear the stored hash, and the config step below depends on both.
      AgentStatusData agentStatus = updateAgentStatus(request, response, agentId);

      handleAgentConfig(request, response, agentStatus);

      response.put(STATUS_FIELD, STATUS_OK);
      return response;
   }

   /**
    * The hash check runs only when the request carries a textual config_hash. If the stored hash
    * is empty (new agent, or cleared after an attribute or configuration change) or differs
    * case-insensitively from the agent's, the config chosen by the class manager is sent and its
    * hash stored; otherwise the agent's own hash is echoed back without config text.
    */
   private void handleAgentConfig(JsonNode request, ObjectNode response, AgentStatusData agentStatus)
   {
      JsonNode jsField;
      jsField = request.get(CONFIG_HASH_FIELD);
      if (jsField != null && jsField.isTextual())
      {
         String hash = jsField.asText();
         if (agentStatus.configHashEquals("") || !agentStatus.configHashEquals(hash))
         {
            AgentConfigData configData = classManager.getAgentConfig(agentStatus);
            response.put(CONFIG_FIELD, configData.configText);
            hash = configData.configHash;
            // Save the hash so we can identify this config on following update requests from the same client.
            agentStatus.setConfigHash(hash);
         }
         response.put(CONFIG_HASH_FIELD, hash);
      }

      // Marks the agent as using this server for configuration exactly when it sent a textual
      // config_hash; expressions see this through the config-server attribute of the record.
      agentStatus.updateServerState(jsField != null && jsField.isTextual());
   }

   /**
    * Validates the report and writes it into the agent's record, creating the record if needed.
    * The IP is mandatory; every other field falls back to a default when it is missing, of the
    * wrong JSON type or too long.
    */
   private AgentStatusData updateAgentStatus(JsonNode request, ObjectNode response, String agentId)
      throws BadRequestException, TooManyAgentsException
   {
      InetAddress ipAddr=null;
      boolean ipHasChanged;
      JsonNode jsField = request.get(IP_FIELD);
      if (jsField == null || !jsField.isTextual())
      {
         throw new BadRequestException("IP address wasn't provided by agent");
      }
      
      try{
          // Guava parses only literal addresses, so a host name is rejected here rather than
          // resolved.
          ipAddr = InetAddresses.forString(jsField.asText());
      } catch (IllegalArgumentException ex) {
          throw new BadRequestException("Invalid IP provided by agent");
      }
      AgentStatusData agentStatus = agentMap.get(agentId); 
      if (agentStatus == null)
      {
         // May throw TooManyAgentsException at the hard limit; a new record has no IP yet, so it
         // cannot count as changed below.
         agentStatus = createNewAgent(agentId);
      }
      
      // The IP counts as changed only if it differs from the known one within the same address family
      ipHasChanged = agentStatus.getIpAddr() != null && !agentStatus.getIpAddr().equals(ipAddr) && NetUtils.ipAddressesAreOfSameFamily(agentStatus.getIpAddr(), ipAddr);
      
      if (agentStatus.getIpAddr() != null && ipHasChanged)
      {
         // If uid dup count is high enough, we let the agent know it's got the wrong uid.
         if (agentStatus.getUidDupCnt() > 0)
         {
            response.put(HINT_FIELD, HINT_REUID);
            agentStatus.setUidDupCnt(0);
         }
         else
         {
            agentStatus.setUidDupCnt(agentStatus.getUidDupCnt() + 1);
         }
      }
      else
      {
         agentStatus.setUidDupCnt(0);
      }

      // stats_as_of defaults to the server clock when absent; the event counts default to 0 and
      // accept only integral JSON numbers.
      long statsAsOf = System.currentTimeMillis();
      jsField = request.get(STATSASOF_FIELD);
      if (jsField != null && jsField.isIntegralNumber())
      {
          statsAsOf = jsField.asLong();
      }

      long sentEvents = 0;
      jsField = request.get(SENTEVTS_FIELD);
      if (jsField != null && jsField.isIntegralNumber())
      {
          sentEvents = jsField.asLong();
      }

      long droppedEvents = 0;
      jsField = request.get(DROPPEDEVTS_FIELD);
      if (jsField != null && jsField.isIntegralNumber())
      {
          droppedEvents = jsField.asLong();
      }

      float eventRate = 0;
      jsField = request.get(EVTRATE_FIELD);
      // The rate accepts integral or floating JSON numbers; any other type leaves it at 0.
      if (jsField != null && (jsField.isIntegralNumber() || jsField.isFloatingPointNumber()))
      {
         eventRate = jsField.floatValue();
      }

      String osName = "UNKNOWN";
      jsField = request.get(OS_FIELD);
      String rawOsName = jsField != null && jsField.isTextual() ? jsField.asText().trim() : null;
      if (validateAgentOsName(rawOsName))
      {
         osName = rawOsName;
      }

      String version = "UNKNOWN";
      jsField = request.get(VERSION_FIELD);
      // Version may arrive as trimmed text or as an integral number, e.g. 5 becomes "5"; other
      // types, or more than 128 characters, give UNKNOWN.
      String rawVersion =
         jsField != null && jsField.isTextual() ? jsField.asText().trim() : (jsField != null
            && jsField.isIntegralNumber() ? String.valueOf(jsField.asLong()) : null);
      if (validateAgentVersion(rawVersion))
      {
         version = rawVersion;
      }

      String fqdn = "";
      jsField = request.get(FQDN_FIELD);
      String rawFqdn = jsField != null && jsField.isTextual() ? jsField.asText().trim() : null;
      if (validateAgentFqdn(rawFqdn))
      {
         fqdn = rawFqdn;
      }

      // update returns true when os, version, IP or fqdn changed; the hash is then cleared so
      // handleAgentConfig resends a config chosen from the new attributes.
      if (agentStatus.update(statsAsOf, sentEvents, droppedEvents, eventRate, osName, version, ipAddr, fqdn))
      {
         agentStatus.discardConfigHash();
      }
      return agentStatus;
   }

   private AgentStatusData createNewAgent(String agentId)
      throws TooManyAgentsException
   {
      // Example: once the map holds 20000 records a new id is refused, while reports from known
      // agents still succeed.
      if (agentMap.size() >= AGENT_COUNT_HARD_LIMIT)
      {
         throw new TooManyAgentsException("Too many agents");
      }
      AgentStatusData agentData = new AgentStatusData(agentId);
      agentMap.put(agentId, agentData);

      return agentData;
   }

   private boolean validateAgentOsName(String osName)
   {
      return osName != null && osName.length() <= MAX_AGENT_OSNAME_LENGTH;
   }

   private boolean validateAgentVersion(String version)
   {
      return version != null && version.length() <= MAX_AGENT_VERSION_LENGTH;
   }

   private boolean validateAgentFqdn(String fqdn)
   {
      return fqdn != null && fqdn.length() <= MAX_AGENT_FQDN_LENGTH;
   }

   /**
    * Returns null for an unknown id; otherwise a snapshot of the stored values, built under the
    * lock.
    */
   public synchronized ObjectNode getStatus(String agentId)
   {
      AgentStatusData agentData = agentMap.get(agentId);
      if (agentData == null)
      {
         return null;
      }
      ObjectNode response = jsonMapper.createObjectNode();
      response.put(STATSASOF_FIELD, agentData.getStatsAsOf());
      response.put(SENTEVTS_FIELD, agentData.getTotalEvts());
      response.put(DROPPEDEVTS_FIELD, agentData.getDroppedEvts());
      response.put(EVTRATE_FIELD, agentData.getEvtRate());
      // Agents created by a config request have not reported an IP yet
      response.put(IP_FIELD, agentData.getIpAddr() != null ? agentData.getIpAddr().getHostAddress() : "");
      response.put(OS_FIELD, agentData.getOs());
      response.put(FQDN_FIELD, agentData.getFqdn());
      response.put(VERSION_FIELD, agentData.getVersion());
      response.put(STATUS_FIELD, STATUS_OK);
      return response;
   }

   public synchronized int getAgentCount()
   {
      return agentMap.size();
   }

   public synchronized void clearAll()
   {
      agentMap.clear();
   }

   /**
    * Clearing every hash to the empty string makes the next check recompute the config instead of
    * trusting the stored hash; callers already hold the lock.
    */
   private void discardAllAgentConfigHashes()
   {
      for (AgentStatusData agentStatus : agentMap.values())
      {
         agentStatus.discardConfigHash();
      }
   }

   /**
    * Returns the default agent configuration.
    */
   protected AgentConfigData getDefaultConfig()
   {
      return AgentDefaultConfig.get();
   }

   /**
    * Composes response fields containing the document with the specified configuration.
    */
   public static ObjectNode composeConfigResponse(AgentConfigData config)
   {
      // Static and lock-free: builds the same config, config_hash and status fields that a status
      // reply carries when a config is sent.
      ObjectNode responseData = jsonMapper.createObjectNode();
      responseData.put(CONFIG_FIELD, config.configText);
      responseData.put(CONFIG_HASH_FIELD, config.configHash);
      responseData.put(STATUS_FIELD, STATUS_OK);
      return responseData;
   }

   public synchronized ObjectNode setDefaultConfig(JsonNode jsonNode)
   {
      // Requires a config field in the request; its text, as returned by asText, becomes the new
      // default configuration.
      String configText = jsonNode.get(CONFIG_FIELD).asText();
      AgentConfigData config = new AgentConfigData(configText);
      AgentDefaultConfig.set(config);
      //Agents that have the config with the previous hash need to download the new one.
      discardAllAgentConfigHashes();
      ObjectNode response = jsonMapper.createObjectNode();
      response.put(STATUS_FIELD, STATUS_OK);
      return response;
   }

   /**
    * Either the shared UNCHANGED constant, which carries no data, or a result carrying the config
    * to send; the private constructor is used only for UNCHANGED.
    */
   public static class GetConfigResult {
      public final boolean configUnchanged;
      public final AgentConfigData configData;
      public static final GetConfigResult UNCHANGED = new GetConfigResult(true);
      public GetConfigResult(AgentConfigData configData) {
         this.configUnchanged = false;
         this.configData = configData;
      }

      private GetConfigResult(boolean unchanged) {
         this.configUnchanged = true;
         this.configData = null;
      }
   }

   /**
    * Returns configuration data assigned to the specified agent.
    */
   public synchronized GetConfigResult getAgentConfig(String agentId, String configHash, boolean ignoreHash)
   {
      // Hash comparisons are case-insensitive, and ignoreHash skips them all so the full config is
      // returned. An unknown agent whose hash equals the default's gets UNCHANGED and no record;
      // otherwise it gets the default config and a new record, stored only while under the hard
      // limit. A known agent gets UNCHANGED if its hash matches the stored one, or matches the
      // newly chosen config, in which case that hash is stored first.
      AgentConfigData configData = null;
      AgentStatusData agentStatus = agentMap.get(agentId);
      if (agentStatus == null)
      {
         configData = AgentDefaultConfig.get();
         if (!ignoreHash && configData.configHash.equalsIgnoreCase(configHash))
         {
            return GetConfigResult.UNCHANGED;
         }
         agentStatus = new AgentStatusData(agentId);
         if (agentMap.size() < AGENT_COUNT_HARD_LIMIT)
         {
            agentMap.put(agentId, agentStatus);
         }
      }
      else
      {
         if (!ignoreHash && agentStatus.configHashEquals(configHash))
         {
            return GetConfigResult.UNCHANGED;
         }
         configData = classManager.getAgentConfig(agentStatus);
         if (!ignoreHash && configData.configHash.equalsIgnoreCase(configHash))
         {
            agentStatus.setConfigHash(configData.configHash);
            return GetConfigResult.UNCHANGED;
         }
      }
      // Records the hash of what is sent so the next request with that hash is answered UNCHANGED;
      // for an unknown agent refused at the hard limit the record is not in the map, so nothing is
      // kept.
      agentStatus.setConfigHash(configData.configHash);
      return new GetConfigResult(configData);
   }

   /**
    * Builds a class map keyed by each class's id; two configs with the same id leave only the
    * later one in iteration order. If building an AgentClass throws ParseError, the class manager
    * keeps its old map and no hash is cleared.
    */
   public synchronized void setConfiguration(TreeMap<AgentClassId, AgentClassConfig> classCfgMap) throws ParseError {

      TreeMap<AgentClassId, AgentClass> classMap = new TreeMap<>();

      for (AgentClassConfig clsConfig : classCfgMap.values())
      {
         AgentClass cls = new AgentClass(clsConfig);
         classMap.put(cls.getId(), cls);
      }

      classManager.setMap(classMap);

      discardAllAgentConfigHashes();
   }

   public synchronized TreeMap<AgentClassId, AgentClass> getAgentClasses() {
      return classManager.getMap();
   }
}
