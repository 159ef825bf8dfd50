/*
 * Reports each non-internal index partition in the current log partitioning config as one JSON
 * record, with its retention in days, storage size and oldest log time. The size and time come
 * from the local log importer service, which is queried once per partition.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogImporterServiceClientPools;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DataPartitionDef;
import com.vmware.loginsight.config.LogPartitioningConfig;
import com.vmware.loginsight.ingestion.importer.LogImporterService;
import com.vmware.loginsight.ingestion.importer.LogPartitionStatusRequest;
import com.vmware.loginsight.ingestion.importer.LogPartitionStatusResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class IndexPartitionRetentionStatsReporter extends JsonReporter {
    public static final String PARTITION_NAME = "partition_name";
    public static final String RETENTION_PERIOD = "retention_period_days";
    public static final String STORAGE = "storage_bytes";
    public static final String OLDEST_LOG_TIME = "oldest_log_time_milliseconds";

    private final ConfigurationHolder configurationHolder;

    public IndexPartitionRetentionStatsReporter(ConfigurationHolder configurations) {
      configurationHolder = configurations;
    }

    @Override
    protected List<ObjectNode> collect() throws Exception {
        List<ObjectNode> report = new ArrayList<>();
        try {
            // A failure while reading the config is caught by the outer handler, which logs it and
            // returns whatever records were built so far, possibly none.
            LogPartitioningConfig logPartitioningConfig = ConfigurationHolder.getConfiguration(configurationHolder.currentConfigurations(), LogPartitioningConfig.class);
            for (DataPartitionDef partition : logPartitioningConfig.getPartitions()) {
                if (partition.isInternal()) {
                  /* skip internal index partition */
                  continue;
                }
                String partitionId = partition.getId();
                // Each partition has its own handler, so a failed status call drops only that
                // partition's record and the loop moves on.
                try {
                    LogImporterService.Iface client = LogImporterServiceClientPools.getInstance().getLocalClientStub();
                    LogPartitionStatusResponse response = client.getLogPartitionStatus(new LogPartitionStatusRequest(partitionId));
                    // The default partition is queried under its real id but reported under its
                    // alternative id, so the rename has to come after the status call.
                    if (partitionId.equals(DataPartitionDef.getDefaultPartitionId())) {
                        partitionId = DataPartitionDef.getDefaultPartitionAlternativeId();
                    }

                    // Retention seconds are truncated to whole days, so 129600 s gives 1.
                    report.add(createData(
                      PARTITION_NAME, partitionId,
                      RETENTION_PERIOD, TimeUnit.SECONDS.toDays(partition.getRetentionPeriodSeconds()),
                      STORAGE, response.getPartitionSize(),
                      OLDEST_LOG_TIME, response.getOldestLogTime()));
                } catch (Exception e) {
                  logger.error("Failed to collect data for index partition", e);
                }
            }
            // This is logged even when some partitions failed inside the loop.
            logger.info(getReporterName() + " successfully collected data for sending super collider");
        } catch (Exception e) {
            logger.error("Failed to collect data for index partitions", e);
        }
        return report;
    }

    @Override
    public String getReporterName() {
      return "li_index_partition_retention_stats";
    }
}
