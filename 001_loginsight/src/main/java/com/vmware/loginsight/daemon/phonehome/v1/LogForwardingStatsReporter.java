/*
 * Builds one telemetry row per configured event-forwarding target by joining two sources: the
 * target list from the held EventForwardingConfig and live forwarder status fetched from the
 * daemon service over Thrift. collect reads the configuration and calls fetchStats once for all
 * targets. It then matches each target to its status by target name and merges configuration
 * fields with drop, forward and state counters. getEndpointType guesses the receiving product from
 * the host name when the protocol does not settle it. The holder is the same one PeriodicPhoneHome
 * passes in, so the values seen are whatever was last configured there.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.EventForwardingConfig;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.ingestion.forwarding.EventForwarderStatus;
import com.vmware.loginsight.ingestion.forwarding.EventTargetDef;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.stats.CacheOptions;
import com.vmware.loginsight.stats.ClusterStatsRequest;
import com.vmware.loginsight.stats.ClusterStatsResponse;
import com.vmware.loginsight.stats.ClusterStatsResponseData;
import com.vmware.loginsight.stats.RequestType;
import com.vmware.loginsight.stats.StatDeserializer;
import com.vmware.loginsight.stats.StatId;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;

/**
 * LogForwardingStatsReporter class responsible for collect Log forwarding
 * related data:<br>
 * <ul>
 * <li>PROTOCOL: The forwarding destination protocol</li>
 * <li>ENDPOINT_TYPE: forwarder endpoint type could be vRLI, LogStash, Splunk,
 * or other</li>
 * <li>SSL_ENABLED: The SSL enabled/ disabled state</li>
 * <li>COMPLEMENTARY_TAGS_ENABLED: The enabled/disabled complementary tags for
 * forwarded logs</li>
 * <li>WORKER_COUNT: The worker thread number</li>
 * <li>CACHE_SIZE: The maximum cache size</li>
 * <li>NUMBER_OF_DROPS: The number of dropped log</li>
 * <li>FORWARDER_STATUS: The current forwarder state</li>
 * <li>NUMBER_OF_LOGS_FORWARDED: The number of forwarded logs</li>
 * </ul>
 */
public class LogForwardingStatsReporter extends JsonReporter {
   /**
    * Keys of the JSON row; each is paired with its value in the createData call in collect.
    */
   public static final String PROTOCOL = "protocol";
   public static final String CACHE_SIZE = "cache_size";
   public static final String SSL_ENABLED = "ssl_enabled";
   public static final String WORKER_COUNT = "worker_count";
   public static final String ENDPOINT_TYPE = "endpoint_type";
   public static final String NUMBER_OF_DROPS = "number_of_drops";
   public static final String FORWARDER_STATUS = "forwarder_status";
   public static final String NUMBER_OF_LOGS_FORWARDED = "number_of_logs_forwarded";
   public static final String COMPLEMENTARY_TAGS_ENABLED = "complementary_tags_enabled";

   /**
    * ConfigurationHolder class responsible for holding configuration data
    */
   private final ConfigurationHolder configurationHolder;

   /**
    * LogForwardingStatsReporter constructor
    * @param configurations the ConfigurationHolder instance
    */
   public LogForwardingStatsReporter (ConfigurationHolder configurations) {
      this.configurationHolder = configurations;
   }

   /**
    * fetch forwarding Statistic data from the daemon service <br>
    * for example:
    * number of dropped log<br>
    * number of forwarded logs<br>
    * internal event forwarding state<br>
    * @param statName the statistics name
    * @param statType the statistics type
    * @return java.util.Map<java.lang.String,com.vmware.loginsight.ingestion.forwarding.EventForwarderStatus> the target name and event forwarder status
    * @throws TException
    * @throws ClassNotFoundException
    * @throws IllegalAccessException
    * @throws InstantiationException
    */
   public static Map<String, EventForwarderStatus> fetchStats(String statName, String statType)
         throws TException, ClassNotFoundException, IllegalAccessException, InstantiationException
   {
      // The INDIVIDUAL request type is used and the stats cache is turned off, so each call reads
      // current counters rather than a cached snapshot.
      ClusterStatsRequest statsRequest = new ClusterStatsRequest();
      statsRequest.setRequestType(RequestType.INDIVIDUAL);
      statsRequest.setCacheOptions(new CacheOptions().setUseCache(false));
      // The StatId names one stat in the forwarding group; the same object is later the key into
      // the response map, so it is built once and reused.
      StatId statId = new StatId().setStatGroup("com.vmware.loginsight.ingestion.forwarding")
                                       .setStatType(statType).setStatName(statName);
      statsRequest.setSubsetRequest(CollectionUtils.list(statId));
      // The stub is looked up on every call for the daemon service's getClusterStats method;
      // Thrift failures reach the caller as TException.
      DaemonCommands.Iface stub = ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "getClusterStats");
      ClusterStatsResponse response = stub.getClusterStats(statsRequest);
      // If the response holds no entry for this StatId, responseData is null and the next line
      // throws a NullPointerException.
      ClusterStatsResponseData responseData = response.getStatsData().get(statId);
      // The individual entries become a map keyed by target name, which collect then indexes with
      // EventTargetDef.name.
      return StatDeserializer.deserializeToEventForwarderStatus(
            responseData.getIndividualStatsData().values());
   }

   /**
    * collect all necessary data for forwarding stats
    * @return java.util.List<com.fasterxml.jackson.databind.node.ObjectNode> the forwarding stats data
    * @throws Exception
    */
   @Override
   protected List<ObjectNode> collect() throws Exception {
      // Filled row by row and returned even when a later step fails, so callers may get fewer rows
      // than there are targets.
      List<ObjectNode> report =  new ArrayList<>();
      try {
         // The whole body sits in one try, so a missing section, an empty stats response or any
         // other exception is logged and ends the loop.
         EventForwardingConfig eventForwardConfig = ConfigurationHolder.getConfiguration(
               this.configurationHolder.currentConfigurations(),
               EventForwardingConfig.class);
         ArrayList<EventTargetDef> EventTargets = eventForwardConfig.getTargetList();
         // Fetched once before the loop, so all targets share one remote round trip.
         Map<String, EventForwarderStatus> stats = fetchStats(
               "forwarder-stats",
               "EventForwarderStatusGauge");
         int nSizeOfEventTargetArr = EventTargets.size();
         for (int i = 0; i < nSizeOfEventTargetArr; i++) {
            EventTargetDef targetEvent = EventTargets.get(i);
            EventTargetDef.ProtocolType protocol = targetEvent.getProtocol();
            // CFAPI targets are always reported as vRLI without looking at the host; for every
            // other protocol the host name decides.
            String endPointType = protocol.equals(EventTargetDef.ProtocolType.CFAPI) ? "vRLI" :
                  getEndpointType(targetEvent.getHost());

            Boolean sslEnabled = (targetEvent.getSSLEnabled());
            boolean complementaryTagsEnabled = targetEvent.getForwardComplementaryFields();
            int workerCount = targetEvent.getWorkerCount();
            int cacheSize = targetEvent.getDiskCacheSize();

            // A target with no status entry yields null here and is skipped, so the remaining
            // targets are still reported.
            EventForwarderStatus eventForwarderStatus = stats.get(targetEvent.name);
            if (eventForwarderStatus == null) {
                continue;
            }
            long numberOfDrops = eventForwarderStatus.getDroppedEvents();
            EventForwarderStatus.State forwarderStatus = eventForwarderStatus.getCurrentState();
            long numberOfLogsForwarded = eventForwarderStatus.getForwardedEvents();
            // Arguments alternate key and value; protocol and forwarderStatus are passed as enum
            // values, sslEnabled as a boxed Boolean.
            report.add(createData(NUMBER_OF_DROPS, numberOfDrops,
                                    NUMBER_OF_LOGS_FORWARDED, numberOfLogsForwarded,
                                    FORWARDER_STATUS, forwarderStatus,
                                    PROTOCOL, protocol,
                                    SSL_ENABLED, sslEnabled,
                                    COMPLEMENTARY_TAGS_ENABLED, complementaryTagsEnabled,
                                    WORKER_COUNT, workerCount,
                                    CACHE_SIZE, cacheSize,
                                    ENDPOINT_TYPE, endPointType
                                 ));
         }
         logger.info(getReporterName() + "successfully collect data for sending super collider");
      } catch (Exception e) {
         // Errors are logged and swallowed here, so this collect never throws despite its throws
         // clause.
         logger.error("Failed when try collect data for LogForwardingStatsReporter",e);
      }
      return report;
   }

   /**
    * getting current endpoint type could be vRLI, LogStash, Splunk or other
    * @param endPoint the forwarder currently address
    * @return java.lang.String the endpoint type
    */
   protected String getEndpointType(String endPoint)
   {
      // Starts as "other" and is replaced only by the first matching branch.
      String EndPointType = "other";
      String currPointType = endPoint.toLowerCase();
      // Matching is by substring on the lowercased host, and the vRLI test runs first: a host such
      // as "splunk-client.local" contains "li" in "client" and is reported as vRLI, not Splunk.
      if (currPointType.contains("vrli") || currPointType.contains("li") || currPointType.contains("loginsight")) {
         EndPointType = "vRLI";
      } else if (currPointType.contains("splunk")) {
         EndPointType = "Splunk";
      } else if (currPointType.contains("logstash")) {
         EndPointType = "LogStash";
      }
      return EndPointType;
   }
   /**
    * get Reporter name use in send super collect data
    * @return java.lang.String the reporter name
    */
   @Override
   public String getReporterName() {
      // Also prefixed to the success log line in collect.
      return "li_log_forwarding_stats";
   }
}
