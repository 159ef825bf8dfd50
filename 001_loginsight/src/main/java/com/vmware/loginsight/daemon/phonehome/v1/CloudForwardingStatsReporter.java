/*
 * Builds the cloud forwarding telemetry rows. It reads the current CloudForwardingConfig from the
 * ConfigurationHolder and resolves each configured forwarder's channel through the
 * CloudChannelManager singleton to get its URL. It then emits one JSON row per forwarder through
 * the inherited createData helper.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.cloud.CloudChannelManager;
import com.vmware.loginsight.config.CloudChannelDTO;
import com.vmware.loginsight.config.CloudForwardingConfig;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.ingestion.forwarding.CloudForwarderDTO;

import java.util.ArrayList;
import java.util.List;

/**
* Reports one entry per cloud forwarder, e.g.
*        cloud_url=https://cloud.example/commerce,
*        disk_cache_size=3,
*        worker_count=4,
*        forwarded_count=0,
*        dropped_count=0
*
*/
public class CloudForwardingStatsReporter extends JsonReporter {
   /**
    * Keys of each JSON row; collect always writes the forwarded and dropped counts as 0.
    */
   public static final String CLOUD_URL = "cloud_url";
   public static final String DISK_CACHE_SIZE_NODE = "disk_cache_size";
   public static final String WORKER_COUNT_NODE = "worker_count";
   public static final String DROPPED_COUNT = "dropped_count";
   public static final String FORWARDED_COUNT = "forwarded_count";

   /**
    * Source of the live configuration snapshot, read again on every collect call rather than
    * cached here.
    */
   private final ConfigurationHolder configurationHolder;

   public CloudForwardingStatsReporter(ConfigurationHolder configurations) {
       this.configurationHolder = configurations;
   }

   @Override
   protected List<ObjectNode> collect() throws Exception {
       List<ObjectNode> report = new ArrayList<>();
       CloudForwardingConfig cloudForwardingConfig =
               (CloudForwardingConfig) ConfigurationHolder.getConfiguration(configurationHolder.currentConfigurations(),
                       CloudForwardingConfig.class);

       // Row order follows the order returned by getForwarderDTOs().
       for (CloudForwarderDTO cloudForwarderDTO: cloudForwardingConfig.getForwarderDTOs()){
           // The channel is looked up by the forwarder's channel id; when its DTO is null, the row
           // carries an empty cloud_url instead of failing.
           CloudChannelDTO channel = CloudChannelManager.getInstance().getChannel(
               cloudForwarderDTO.getCloudChannelId()).getChannelDto();
           //TODO: Need to create metrics for forwarded events and dropped events
           report.add(createData(
               CLOUD_URL, channel != null ? channel.getCloudUrl() : "",
               DISK_CACHE_SIZE_NODE, cloudForwarderDTO.getDiskCacheSize(),
               WORKER_COUNT_NODE, cloudForwarderDTO.getWorkerCount(),
               FORWARDED_COUNT, 0,
               DROPPED_COUNT, 0
           ));
       }
       // Empty when no forwarders are configured.
       return report;
   }

   @Override
   public String getReporterName() {
       return "li_cloud_forwarding_stats";
   }
}
