/*
 * Captures one snapshot row of ingestion metrics for the node it runs on, read directly from the
 * process-wide LogInsightMetrics registry rather than over the network. Counters and gauges are
 * copied as numbers. Meter rates are fifteen-minute rates formatted as text with three decimals,
 * and bucket figures are divided by 1024 twice. The row carries this node's daemon token from
 * DistributedConfig, so rows from different nodes can be told apart. Nothing is caught here: any
 * metric or configuration failure propagates out of collect.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.ingestion.BucketManagerStats;
import com.vmware.loginsight.ingestion.stats.CFApiStats;
import com.vmware.loginsight.ingestion.stats.IngestionStats;
import com.vmware.loginsight.ingestion.stats.JsonApiStats;
import com.vmware.loginsight.ingestion.stats.SyslogStats;
import com.vmware.loginsight.metrics.LogInsightMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * LogIngestionStatsReporter class responsible for collect data about log
 * ingestion, such as:<br>
 * <ul>
 * <li>SYSLOG_DROP_COUNT</li>
 * <li>ACTIVE_TCP_SESSIONS</li>
 * <li>NUMBER_OF_CFAPI_LOGS</li>
 * <li>NUMBER_OF_JSON_LOGS</li>
 * <li>NUMBER_OF_SYSLOG_LOGS</li>
 * <li>TOTAL_BUCKET_SIZE_IN_MB</li>
 * <li>TOTAL_INGESTED_EVENT_COUNT</li>
 * <li>REJECTED_CFAPI_REQUEST_COUNT</li>
 * <li>REJECTED_JSON_REQUEST_COUNT</li>
 * <li>INCOMING_CFAPI_EVENT_RATE_PER_SEC</li>
 * <li>INCOMING_JSON_EVENT_RATE_PER_SEC</li>
 * <li>TOTAL_INGESTED_EVENT_RATE_PER_SEC</li>
 * <li>BUCKET_DATA_THROUGHPUT_MB_PER_HR</li>
 * <li>INCOMING_SYSLOG_EVENT_RATE_PER_SEC</li>
 * </ul>
 */
public class LogIngestionStatsReporter extends JsonReporter{
   /**
    * JSON keys for the row; several differ from their constant names, e.g. NUMBER_OF_JSON_LOGS
    * maps to "number_of_json_api_logs".
    */
   public static final String SYSLOG_DROP_COUNT = "syslog_drop_count";
   public static final String ACTIVE_TCP_SESSIONS = "active_tcp_sessions";
   public static final String NUMBER_OF_CFAPI_LOGS = "number_of_cfapi_logs";
   public static final String NUMBER_OF_JSON_LOGS = "number_of_json_api_logs";
   public static final String NUMBER_OF_SYSLOG_LOGS = "number_of_syslog_logs";
   public static final String TOTAL_BUCKET_SIZE_IN_MB = "total_bucket_size_in_MB";
   public static final String TOTAL_INGESTED_EVENT_COUNT = "total_ingested_event_count";
   public static final String REJECTED_CFAPI_REQUEST_COUNT = "rejected_cfapi_request_count";
   public static final String REJECTED_JSON_REQUEST_COUNT = "rejected_json_api_request_count";
   public static final String INCOMING_CFAPI_EVENT_RATE_PER_SEC = "incoming_cfapi_event_rate_per_sec";
   public static final String INCOMING_JSON_EVENT_RATE_PER_SEC = "incoming_json_api_event_rate_per_sec";
   public static final String TOTAL_INGESTED_EVENT_RATE_PER_SEC = "total_ingested_event_rate_per_sec";
   public static final String BUCKET_DATA_THROUGHPUT_MB_PER_HR = "bucket_data_throughput_MB_per_hr";
   public static final String INCOMING_SYSLOG_EVENT_RATE_PER_SEC = "incoming_syslog_event_rate_per_sec";
   /**
    * collect ingestion stats for the currently node
    * @return List<com.fasterxml.jackson.databind.node.ObjectNode> the ingestion stats for current node base on event count and ingestion rate
    * @throws Exception
    */
   @Override
   protected List<ObjectNode> collect() throws Exception {
      // Holds exactly one row whenever collect returns normally.
      List<ObjectNode> report = new ArrayList<>();
      LogInsightMetrics metrics = LogInsightMetrics.getInstance();
      // The cast truncates the gauge value to int, e.g. 12.9 becomes 12.
      int tcpClient = (int)metrics.readGauge(SyslogStats.class, "active-tcp-sessions");
      long syslogReceiveCount = metrics.readCounter(SyslogStats.class, "received-syslog-events");
      // Fifteen-minute rate of the syslog ingestion meter; the CFAPI, JSON and total rates below
      // are read the same way.
      double syslogRate = metrics.readMeterFifteenMinuteRate(SyslogStats.class, "ingestion-rate");
      long syslogDropCount = metrics.readCounter(SyslogStats.class,"dropped-events");
      long apiReceiveCount = metrics.readCounter(CFApiStats.class, "api-received-events");
      double apiRate = metrics.readMeterFifteenMinuteRate(CFApiStats.class, "api-received-events-rate");
      long apiRejectCount = metrics.readCounter(CFApiStats.class, "api-rejected-requests");
      long jsonApiReceiveCount = metrics.readCounter(JsonApiStats.class, "json-api-received-events");
      double jsonApiRate = metrics.readMeterFifteenMinuteRate(JsonApiStats.class, "json-api-received-events-rate");
      long jsonApiRejectCount = metrics.readCounter(JsonApiStats.class, "json-api-rejected-requests");
      long totalIngestionCount = metrics.readCounter(IngestionStats.class,"ingested-events");
      double totalIngestionRate = metrics.readMeterFifteenMinuteRate(IngestionStats.class, "ingested-events-rate");
      // Both bucket figures come from the same "bucket-size-rate" meter: its count here and its
      // fifteen-minute rate on the next line.
      double totalBucketSize = metrics.readMeterCount(BucketManagerStats.class, "bucket-size-rate");
      double bucketDataThroughput = metrics.readMeterFifteenMinuteRate(BucketManagerStats.class, "bucket-size-rate");
      DistributedConfig config = ConfigReader.getConfigSection(DistributedConfig.class);
      // If no daemon entry is returned for this host, getToken throws and collect fails.
      DaemonInfo daemonForCurrentHost = config.getDaemonForCurrentHost();
      String nodeToken = daemonForCurrentHost.getToken();
      // Rates go out as strings with three decimals via String.format, counts as numbers; bucket
      // values are divided by 1024 twice, so a count of 3,145,728 becomes "3.000".
      report.add(createData("node_token",nodeToken,
                            ACTIVE_TCP_SESSIONS,tcpClient,
                            NUMBER_OF_SYSLOG_LOGS,syslogReceiveCount,
                            INCOMING_SYSLOG_EVENT_RATE_PER_SEC,String.format("%.3f",syslogRate),
                            SYSLOG_DROP_COUNT,syslogDropCount,
                            NUMBER_OF_CFAPI_LOGS,apiReceiveCount,
                            REJECTED_CFAPI_REQUEST_COUNT,apiRejectCount,
                            INCOMING_CFAPI_EVENT_RATE_PER_SEC,String.format("%.3f",apiRate),
                            NUMBER_OF_JSON_LOGS,jsonApiReceiveCount,
                            REJECTED_JSON_REQUEST_COUNT,jsonApiRejectCount,
                            INCOMING_JSON_EVENT_RATE_PER_SEC,String.format("%.3f",jsonApiRate),
                            TOTAL_INGESTED_EVENT_COUNT,totalIngestionCount,
                            TOTAL_INGESTED_EVENT_RATE_PER_SEC,String.format("%.3f",totalIngestionRate),
                            TOTAL_BUCKET_SIZE_IN_MB,String.format("%.3f",totalBucketSize/1024/1024),
                            BUCKET_DATA_THROUGHPUT_MB_PER_HR,String.format("%.3f",bucketDataThroughput/1024/1024)
                           ));
      logger.info(getReporterName() + "successfully collect data for sending super collider");
      return  report;
   }

   /**
    * Get target name of reporter
    * @return java.lang.String the reporter name
    */
   @Override
   public String getReporterName() {
      // Also prefixed to the success log line in collect.
      return "li_log_ingestion_stats";
   }
}
