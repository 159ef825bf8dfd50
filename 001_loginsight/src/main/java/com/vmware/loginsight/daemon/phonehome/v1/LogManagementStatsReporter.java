/*
 * Counts log-management configuration from the current configuration: mask rules, filter rules,
 * non-internal partitions and those of them with archiving enabled. It returns all four counts as
 * one JSON record. collect looks up each configuration type through
 * ConfigurationHolder.getConfiguration and calls currentConfigurations afresh for each of the
 * three lookups.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DataPartitionDef;
import com.vmware.loginsight.config.LogFilterConfig;
import com.vmware.loginsight.config.LogMaskConfig;
import com.vmware.loginsight.config.LogPartitioningConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class LogManagementStatsReporter extends JsonReporter
{

   /**
    * JSON fields
    */
   static public final String NUMBER_OF_ARCHIVE_ENDPOINTS ="number_of_archive_endpoints";
   static public final String NUMBER_OF_LOG_MASKING_CONFIGURATIONS ="number_of_log_masking_configurations";
   static public final String NUMBER_OF_LOG_FILTERING_CONFIGURATIONS ="number_of_log_filtering_configurations";
   static public final String NUMBER_OF_INDEX_PARTITION_CONFIGURATIONS ="number_of_index_partition_configurations";

   /**
    * Queried on every collect call, so the counts follow the configuration as it is at collection
    * time, not at construction.
    */
   private ConfigurationHolder configurationHolder;

   public LogManagementStatsReporter(ConfigurationHolder configurations)
   {
      this.configurationHolder = configurations;
   }

   @Override
   protected List<ObjectNode> collect()
   {
      List<ObjectNode> report = new ArrayList<>();

      // Get the Config for the LogMask Rules
      LogMaskConfig MaskConfig = (LogMaskConfig) ConfigurationHolder.getConfiguration(configurationHolder.currentConfigurations(), LogMaskConfig.class);
      int numberOfLogMaskingConfigurations = MaskConfig.getMaskRules().size();

      // Get the Config for the LogFilter Rules
      LogFilterConfig FilterConfig = (LogFilterConfig) ConfigurationHolder.getConfiguration(configurationHolder.currentConfigurations(), LogFilterConfig.class);
      int numberOfLogFilteringConfigurations = FilterConfig.getLogFilterRules().size();

      // Get the Config for the Partitions
      LogPartitioningConfig PartConfig = (LogPartitioningConfig) ConfigurationHolder.getConfiguration(configurationHolder.currentConfigurations(), LogPartitioningConfig.class);
      // filter out the internal partition
      List<DataPartitionDef> listPart = PartConfig.getPartitions().stream().filter(
            partition -> !partition.isInternal()).collect(Collectors.toList());

      // Internal partitions are excluded from this count, so three partitions with one internal
      // report 2.
      int numberOfIndexPartitionConfigurations = listPart.size();

      // Only non-internal partitions with archiving enabled are counted. With two user partitions
      // of which one archives, the value is 1. An internal partition never counts, even if it
      // archives.
      int numberOfArchiveEndpoints = 0;
      for (DataPartitionDef dataPart : listPart)
      {
         if (dataPart.getArchiveEnabled())
            numberOfArchiveEndpoints++;
      }

      // Exactly one record holding all four counts is added, so the returned list always has a
      // single element.
      report.add(createData(NUMBER_OF_LOG_MASKING_CONFIGURATIONS, numberOfLogMaskingConfigurations,
            NUMBER_OF_LOG_FILTERING_CONFIGURATIONS, numberOfLogFilteringConfigurations,
            NUMBER_OF_INDEX_PARTITION_CONFIGURATIONS, numberOfIndexPartitionConfigurations,
            NUMBER_OF_ARCHIVE_ENDPOINTS, numberOfArchiveEndpoints));
      logger.info(getReporterName() + "successfully collect data for sending super collider");
      return report;
   }

   @Override
   public String getReporterName()
   {
      // Also used as the prefix of the success log message in collect.
      return "li_log_management_stats";
   }

}
