/*
 * Routes incoming log messages to data partitions and keeps the partition list in step with
 * configuration. `configure` builds a complete replacement list, sorted by name with the default
 * partition last, and publishes it with one write to a volatile field. `partition` walks that list
 * for each message and turns the groups into per-partition ingestion tasks. `reconfigure` adjusts
 * existing partitions in place only while the set of partition names is unchanged. Otherwise it
 * sets a restart flag that blocks every later reconfiguration.
 */
package com.vmware.loginsight.ingestion.partitioning;

import com.google.common.base.Preconditions;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DataPartitionDef;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.IndexerConfig;
import com.vmware.loginsight.config.LogPartitioningConfig;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.health.service.HealthMonitor;
import com.vmware.loginsight.indexing.FSIndexStore;
import com.vmware.loginsight.indexing.IndexStore;
import com.vmware.loginsight.indexing.Indexer;
import com.vmware.loginsight.ingestion.BucketIndex;
import com.vmware.loginsight.ingestion.IngestionTaskInfo;
import com.vmware.loginsight.ingestion.forwarding.MessageFilter;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.repository.FSRepositoryStore;
import com.vmware.loginsight.repository.RepositoryAccessUtils;
import com.vmware.loginsight.repository.RepositoryStore;
import com.vmware.loginsight.repository.RepositoryWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.FSDirectory;

/**
 * Log partitioning service.
 */
public class LogPartitioner implements Configurable {
  private static final Logger logger = CustomLogger.getLogger(LogPartitioner.class);

  /**
   * The single configuration section, `LogPartitioningConfig`, reported by `sectionsInterestedIn`.
   */
  private final Set<Class<? extends IConfigSectionHandler>> configSections =
      Stream.of(LogPartitioningConfig.class).collect(Collectors.toSet());

  private final BucketIndex bucketIndex;
  private final RepositoryStore repositoryStore;
  private final IndexStore indexStore;
  private final HealthMonitor healthMonitor;
  /**
   * Replaced as a whole by `configure`, so readers iterating the old list see either the old
   * partitions or the complete new set, never a half-built list.
   */
  private volatile List<DataPartition> partitions = new ArrayList<>();
  /**
   * Once set by `reconfigure`, nothing here clears it, so each later `reconfigure` call returns
   * early.
   */
  private AtomicBoolean needsRestart = new AtomicBoolean(false);

  /**
   * Orders partitions by name using `String.compareTo`, which is case-sensitive (for example "Z"
   * sorts before "a"). A null name would throw.
   */
  private class DataPartitionComparator implements Comparator<DataPartition> {
    @Override
    public int compare(DataPartition lhs, DataPartition rhs) {
      return lhs.getName().compareTo(rhs.getName());
    }
  }

  /**
   * Each setter rejects null. Fields left unset are filled with defaults in `build`, except the
   * bucket index.
   */
  public static class Builder {
    private BucketIndex bucketIndex;
    private RepositoryStore repositoryStore;
    private IndexStore indexStore;
    private HealthMonitor healthMonitor;

    public Builder bucketIndex(BucketIndex bucketIndex) {
      Preconditions.checkArgument(bucketIndex != null, "'bucketIndex' should not be <null>");
      this.bucketIndex = bucketIndex;
      return this;
    }

    public Builder repositoryStore(RepositoryStore repositoryStore) {
      Preconditions.checkArgument(
          repositoryStore != null, "'repositoryStore' should not be <null>");
      this.repositoryStore = repositoryStore;
      return this;
    }

    public Builder indexStore(IndexStore indexStore) {
      Preconditions.checkArgument(indexStore != null, "'indexStore' should not be <null>");
      this.indexStore = indexStore;
      return this;
    }

    public Builder healthMonitor(HealthMonitor healthMonitor) {
      Preconditions.checkArgument(healthMonitor != null, "'healthMonitor' should not be <null>");
      this.healthMonitor = healthMonitor;
      return this;
    }

    /**
     * Throws when no bucket index was given. A missing repository store or index store falls back
     * to file-system stores under the repository locations, and a missing health monitor falls
     * back to the shared instance. Opening the index directories can throw `IOException`.
     */
    public LogPartitioner build() throws IOException {
      if (this.bucketIndex == null) {
        throw new RuntimeException("No bucket index has been specified.");
      }

      this.repositoryStore = (this.repositoryStore == null)
          ? new FSRepositoryStore(
              RepositoryAccessUtils.getBucketStoreLocations())
          : this.repositoryStore;
      this.indexStore =
          (this.indexStore == null)
              ? new FSIndexStore(
                  FSDirectory.open(
                      Indexer.getIndexDirectoryInStore(RepositoryAccessUtils.mainStoreLocation())),
                  FSDirectory.open(new File(RepositoryAccessUtils.getBucketIndexDir())))
              : this.indexStore;

      this.healthMonitor = (this.healthMonitor == null)
          ? HealthMonitor.getInstance()
          : this.healthMonitor;

      return new LogPartitioner(this);
    }
  }

  /**
   * Starts with a single default partition built from empty configs and offset (1, 0). Calls to
   * `partition` made before `configure` therefore still have a destination.
   */
  private LogPartitioner(Builder builder) {
    Preconditions.checkArgument(builder != null, "'builder' should not be <null>");
    this.bucketIndex = builder.bucketIndex;
    this.repositoryStore = builder.repositoryStore;
    this.indexStore = builder.indexStore;
    this.healthMonitor = builder.healthMonitor;

    // Default partition, used until a configuration is applied.
    this.partitions.add(
        new DataPartition(
            new DataPartitionDef(),
            this.bucketIndex,
            this.repositoryStore,
            this.indexStore,
            new IndexerConfig(),
            new RepositoryConfig(),
            new Pair<>(1, 0)));
  }

  public List<DataPartition> getPartitions() {
    return this.partitions;
  }

  /**
   * Linear search by id. Returns null when no partition matches and the first match when ids
   * repeat.
   */
  public DataPartition getPartition(String partitionId) {
    return this.getPartitions().stream()
            .filter(part -> part.getId().equals(partitionId))
            .findFirst()
            .orElse(null);
  }

  /**
   * Concatenates each partition's writers in partition order.
   */
  public List<RepositoryWriter> getWriters() {
    List<RepositoryWriter> result = new ArrayList<>();
    for (DataPartition partition : this.partitions) {
      result.addAll(partition.getWriters());
    }
    return result;
  }

  public List<Indexer> getIndexers() {
    List<Indexer> result = new ArrayList<>();
    for (DataPartition partition : this.partitions) {
      result.addAll(partition.getIndexers());
    }
    return result;
  }

  /**
   * Keyed by partition id, so a repeated id keeps only the pipelines of the last such partition.
   */
  public Map<String, List<Pair<RepositoryWriter, Indexer>>> getWritersIndexers() {
    Map<String, List<Pair<RepositoryWriter, Indexer>>> result = new HashMap<>();
    for (DataPartition partition : this.partitions) {
      result.put(partition.getId(), partition.getWritersIndexers());
    }
    return result;
  }

  /**
   * This method partitions the batch of messages by their destination partition.
   *
   * @param messages the batch of messages to partition.
   * @param taskInfo the ingestion task created for this batch of messages.
   * @return the list of tasks created for each batch of messages in different partitions.
   */
  public List<Pair<List<LogMessage>, IngestionTaskInfo>> partition(
      List<LogMessage> messages, IngestionTaskInfo taskInfo) {
    List<Pair<List<LogMessage>, IngestionTaskInfo>> result = new ArrayList<>();
    // Since the number of partitions is usually low and the number of messages can be huge, the
    // map is partition ID to the list of messages.
    Map<String, List<LogMessage>> partitionToMessages = new HashMap<>();
    MessageFilter messageExecContext = new MessageFilter();

    // Each message goes to the first enabled, non-internal partition whose filter accepts it.
    for (LogMessage message : messages) {
      boolean succeeded = false;
      // List order matters: after `configure` it is alphabetical by name with the default
      // partition last, so the alphabetically first enabled, non-internal match wins.
      for (DataPartition partition : this.partitions) {
        if (partition.getEnabled()
            && !partition.isInternal()
            && partition.acceptMessage(message, messageExecContext)) {
          partitionToMessages
              .computeIfAbsent(partition.getId(), pId -> new ArrayList<>())
              .add(message);
          succeeded = true;
          break;
        }
      }

      // If for some reason the message didn't go into any partition, send it to the default one.
      if (!succeeded) {
        // Unmatched messages are grouped under the default partition id even when that partition
        // is disabled or internal.
        partitionToMessages
            .computeIfAbsent(DataPartitionDef.getDefaultPartitionId(), pId -> new ArrayList<>())
            .add(message);
      }
    }

    // Creates one new task for each non-empty group, sized to the group's message count. For
    // example, 10 messages split 7/3 produce two tasks of sizes 7 and 3.
    for (Map.Entry<String, List<LogMessage>> pmEntry : partitionToMessages.entrySet()) {
      IngestionTaskInfo iti =
          taskInfo.getTaskManager().newIngestionTask(pmEntry.getKey(), pmEntry.getValue().size());
      result.add(new Pair<>(pmEntry.getValue(), iti));
    }
    // The incoming task is marked finished only after its replacement tasks have been created.
    taskInfo.getTaskManager().notifyTaskFinish(taskInfo);
    return result;
  }

  /**
   * Returns silently, keeping the current partitions, unless the partitioning, indexer and
   * repository sections are all present. Otherwise it rebuilds every partition and pipeline from
   * scratch.
   */
  @Override
  public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
    LogPartitioningConfig logPartitioningConfig =
        ConfigurationHolder.getConfiguration(configs, LogPartitioningConfig.class);
    IndexerConfig indexerConfig =
        ConfigurationHolder.getConfiguration(configs, IndexerConfig.class);
    RepositoryConfig repositoryConfig =
        ConfigurationHolder.getConfiguration(configs, RepositoryConfig.class);
    if (logPartitioningConfig == null || indexerConfig == null || repositoryConfig == null) {
      return;
    }

    ArrayList<DataPartition> partitions = new ArrayList<>();
    DataPartitionDef defaultPartitionDef = null;

    int partitionOrdinal = 0;

    // Archive information is cleared and then rebuilt below from the new definitions.
    healthMonitor.clearArchiveInformation();

    for (DataPartitionDef partitionDef : logPartitioningConfig.getPartitions()) {
      // A definition with an empty name is treated as the default partition. If several exist, the
      // last one wins.
      if (StringUtils.empty(partitionDef.getName())) {
        // The default partition is not added to the list of "regular" partitions.
        defaultPartitionDef = partitionDef;
      } else {
        // The first number is the total definition count, including any default definition. The
        // second counts named partitions from 1 in configuration order, before sorting. For
        // example, with three definitions, the second named one gets (3, 2).
        Pair<Integer, Integer> partitionOffset =
            new Pair<>(logPartitioningConfig.getPartitions().size(), ++partitionOrdinal);
        partitions.add(
            new DataPartition(
                partitionDef,
                this.bucketIndex,
                this.repositoryStore,
                this.indexStore,
                indexerConfig,
                repositoryConfig,
                partitionOffset));
        healthMonitor.setArchiveLocation(
            partitionDef.getId(),
            partitionDef.getArchiveEnabled() ? partitionDef.getArchiveLocation() : "");
      }
    }
    // Sorted before the default partition is appended, so the default always stays last and is
    // tried after every named partition.
    Collections.sort(partitions, new DataPartitionComparator());

    // Create the default partition anyways. If there was no configured default partition, just
    // create the default one.
    defaultPartitionDef =
        (defaultPartitionDef != null) ? new DataPartitionDef(defaultPartitionDef) : new DataPartitionDef();
    // Offset (max(count, 1), 0) gives the default partition's writers the lowest start values.
    // With 3 definitions and 2 writers, these are 1/6 and 2/6. The max guards against an empty
    // definition list.
    partitions.add(
        new DataPartition(
            defaultPartitionDef,
            this.bucketIndex,
            this.repositoryStore,
            this.indexStore,
            indexerConfig,
            repositoryConfig,
            new Pair<>(Math.max(logPartitioningConfig.getPartitions().size(), 1), 0)));
    healthMonitor.setArchiveLocation(
        defaultPartitionDef.getId(),
        defaultPartitionDef.getArchiveEnabled() ? defaultPartitionDef.getArchiveLocation() : "");
    // Publishes the finished list with a single volatile write.
    this.partitions = partitions;
  }

  /**
   * Always returns false, whether it skips, defers or applies the change. A dry run does nothing.
   */
  public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun)
      throws ConfigurationException {
    if (dryRun) {
      return false;
    }

    if (needsRestart.get()) {
      logger.info(
          "Cannot apply new configuration: "
              + "the service still needs to be restarted after the last one.");
      return false;
    }

    LogPartitioningConfig logPartitioningConfig =
        ConfigurationHolder.getConfiguration(configs, LogPartitioningConfig.class);
    if (logPartitioningConfig == null) {
      return false;
    }

    // Any change in the set of partition names is deferred to a restart, and the restart flag is
    // set.
    if (hasConfigChangedSignificantly(logPartitioningConfig)) {
      logger.info(
          "Configuration has changed significantly, the service will need restart to apply it.");
      needsRestart.set(true);
      return false;
    }

    // If nothing seems to have changed significantly, adjust the existing config.
    healthMonitor.clearArchiveInformation();
    // Matches definitions to live partitions by id and ignores definitions with unknown ids. Only
    // the enabled flag, filter, retention period and archive location are updated.
    for (DataPartitionDef dpd : logPartitioningConfig.getPartitions()) {
      DataPartitionDef partitionDef = new DataPartitionDef(dpd);
      OptionalInt partition =
          IntStream.range(0, this.partitions.size())
              .filter(i -> this.partitions.get(i).getId().equals(partitionDef.getId()))
              .findFirst();
      if (partition.isPresent()) {
        DataPartition adjusted = partitions.get(partition.getAsInt());
        adjusted.setEnabled(partitionDef.getEnabled());
        adjusted.setRoutingFilter(partitionDef.getRoutingFilter());
        adjusted.setRetentionPeriodSeconds(partitionDef.getRetentionPeriodSeconds());
        adjusted.setArchiveLocation(
            partitionDef.getArchiveEnabled() ? partitionDef.getArchiveLocation() : "");

        healthMonitor.setArchiveLocation(
            adjusted.getId(),
            partitionDef.getArchiveEnabled() ? partitionDef.getArchiveLocation() : "");

        this.partitions = this.partitions;
      }
    }
    return false;
  }

  public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
    return configSections;
  }

  /**
   * Compares the set of names in the new configuration with the names of the live partitions.
   * Order and duplicates are ignored, while any added, removed or renamed name counts as
   * significant.
   */
  public boolean hasConfigChangedSignificantly(LogPartitioningConfig lpc) {
    Preconditions.checkArgument(lpc != null, "'lpc' should not be <null>.");
    Set<String> originalPartitionNames = new HashSet<>();
    Set<String> newPartitionNames = new HashSet<>();

    for (DataPartitionDef partition : lpc.getPartitions()) {
      originalPartitionNames.add(partition.getName());
    }

    for (DataPartition partition : this.getPartitions()) {
      newPartitionNames.add(partition.getName());
    }

    return !newPartitionNames.equals(originalPartitionNames);
  }
}
