/*
 * Holds one log partition's settings and the storage pipelines that serve it. The full constructor
 * copies the settings from a `DataPartitionDef` and then builds a number of
 * `RepositoryWriter`/`Indexer` pairs, starting each indexer as it is created. The routing filter
 * decides through `acceptMessage` whether a message belongs here. The enabled flag, filter,
 * retention values and archive destination can be changed later in place, while the id, name and
 * set of writers stay fixed.
 */
package com.vmware.loginsight.ingestion.partitioning;

import com.google.common.base.Preconditions;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.DataPartitionDef;
import com.vmware.loginsight.config.IndexerConfig;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.indexing.IndexStore;
import com.vmware.loginsight.indexing.Indexer;
import com.vmware.loginsight.ingestion.BucketIndex;
import com.vmware.loginsight.ingestion.forwarding.MessageFilter;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.repository.RepositoryAccessUtils;
import com.vmware.loginsight.repository.RepositoryFileNames;
import com.vmware.loginsight.repository.RepositoryStore;
import com.vmware.loginsight.repository.RepositoryWriter;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * The class determines which messages should go into the partition based on the routing filter and
 * stores the messages, both logs and indices, in the "folder" inside the main FS storage.
 */
public class DataPartition {
  private static final Logger logger = CustomLogger.getLogger(DataPartition.class);

  private final String id;
  private final String name;
  /**
   * Not final, so a reconfiguration can adjust a running partition without rebuilding its writers
   * and indexers.
   */
  private boolean enabled;
  private ExprNode routingFilter;
  private int retentionPeriodSeconds;
  private int retentionBucketCount;
  private boolean internal;

  /**
   * Parallel lists: the writer and indexer at the same index form one pipeline. Only the full
   * constructor fills them, so a partition built from the definition alone has none.
   */
  private ArrayList<RepositoryWriter> writers = new ArrayList<>();
  private ArrayList<Indexer> indexers = new ArrayList<>();

  /**
   * Every store and config argument is checked for null, but `partitionDef` and `partitionOffset`
   * are used without a check. Any failure to build a writer or indexer escapes from the
   * constructor.
   */
  public DataPartition(
      DataPartitionDef partitionDef,
      BucketIndex bucketIndex,
      RepositoryStore repositoryStore,
      IndexStore indexStore,
      IndexerConfig indexerConfig,
      RepositoryConfig repositoryConfig,
      Pair<Integer, Integer> partitionOffset) {
    Preconditions.checkArgument(bucketIndex != null, "'bucketIndex' should not be <null>.");
    Preconditions.checkArgument(repositoryStore != null, "'repositoryStore' should not be <null>.");
    Preconditions.checkArgument(indexStore != null, "'indexStore' should not be <null>.");
    Preconditions.checkArgument(indexerConfig != null, "'indexerConfig' should not be <null>.");
    Preconditions.checkArgument(
        repositoryConfig != null, "'repositoryConfig' should not be <null>.");

    // Partition parameters.
    this.id = partitionDef.getId();
    this.name = partitionDef.getName();
    this.enabled = partitionDef.getEnabled();
    this.routingFilter = partitionDef.getRoutingFilter();
    this.retentionPeriodSeconds = partitionDef.getRetentionPeriodSeconds();
    this.retentionBucketCount = partitionDef.getRetentionBucketCount();
    this.internal = partitionDef.isInternal();

    // Create the repository writers.
    for (int i = 0; i < repositoryConfig.getWritersPerPartition(); ++i) {
      // Builds one pipeline for each of `getWritersPerPartition()` writers. Each pipeline gets the
      // partition's archive location when archiving is enabled, or an empty string otherwise.
      RepositoryWriter writer =
          new RepositoryWriter(repositoryStore, new RepositoryFileNames());
      writer.setArchiveDestination(
          partitionDef.getArchiveEnabled() ? partitionDef.getArchiveLocation() : "");

      Indexer indexer =
          new Indexer(
              indexStore,
              writer,
              indexerConfig,
              bucketIndex);
      // The `1.` literal forces floating-point division. With offset (3, 2) and 2 writers per
      // partition, writer 0 gets (2*2+0+1)/(3*2) = 5/6 and writer 1 gets 6/6 = 1.0. With offset
      // (1, 0) and 1 writer, the value is 1/1.
      indexer.start(
          (partitionOffset.second * repositoryConfig.getWritersPerPartition() + i + 1.)
              / (partitionOffset.first * repositoryConfig.getWritersPerPartition()));
      this.writers.add(writer);
      this.indexers.add(indexer);
    }

    logger.info(
        String.format(
            "Created data partition: { id: '%s', name: '%s', filter: '%s', retention: %d }",
            this.id, this.name, this.routingFilter.toString(), this.retentionPeriodSeconds));
  }

  /**
   * Copies only the settings and leaves `writers` and `indexers` empty, so every pipeline accessor
   * returns empty results.
   */
  public DataPartition(DataPartitionDef partitionDef) {
    this.id = partitionDef.getId();
    this.name = partitionDef.getName();
    this.enabled = partitionDef.getEnabled();
    this.routingFilter = partitionDef.getRoutingFilter();
    this.retentionPeriodSeconds = partitionDef.getRetentionPeriodSeconds();
    this.retentionBucketCount = partitionDef.getRetentionBucketCount();
    this.internal = partitionDef.isInternal();
  }

  /**
   * Sets the message on the context before evaluating the filter, so one context can be reused for
   * successive messages and partitions. The filter must be non-null.
   */
  public boolean acceptMessage(LogMessage message, MessageFilter messageExecContext) {
    messageExecContext.setMessage(message);
    return this.routingFilter.eval(messageExecContext);
  }

  /**
   * Returns the live internal list, not a copy.
   */
  public List<RepositoryWriter> getWriters() {
    return this.writers;
  }

  public List<Indexer> getIndexers() {
    return this.indexers;
  }

  /**
   * Pairs the writers and indexers by position. With assertions disabled, a longer indexer list
   * would have its extra entries ignored.
   */
  public List<Pair<RepositoryWriter, Indexer>> getWritersIndexers() {
    assert this.writers.size() == this.indexers.size()
        : "Discrepancy in the number of writers and indexers.";
    List<Pair<RepositoryWriter, Indexer>> result = new ArrayList<>(this.writers.size());
    for (int i = 0; i < this.writers.size(); ++i) {
      result.add(new Pair<>(this.writers.get(i), this.indexers.get(i)));
    }
    return result;
  }

  public String getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public boolean getEnabled() {
    return this.enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public ExprNode getRoutingFilter() {
    return this.routingFilter;
  }

  public void setRoutingFilter(ExprNode routingFilter) {
    this.routingFilter = routingFilter;
  }

  public int getRetentionPeriodSeconds() {
    return this.retentionPeriodSeconds;
  }

  public void setRetentionPeriodSeconds(int retentionPeriodSeconds) {
    this.retentionPeriodSeconds = retentionPeriodSeconds;
  }

  public int getRetentionBucketCount() {
    return retentionBucketCount;
  }

  public void setRetentionBucketCount(int retentionBucketCount) {
    this.retentionBucketCount = retentionBucketCount;
  }

  /**
   * Changes the destination on every existing writer at once. The constructor passes an empty
   * string when archiving is disabled.
   */
  public void setArchiveLocation(String archiveLocation) {
    writers.forEach(writer -> writer.setArchiveDestination(archiveLocation));
  }

  public boolean isInternal() {
    return internal;
  }

  public void setInternal(boolean internal) {
    this.internal = internal;
  }

  /**
   * The result comes from a static lookup and does not depend on this partition's state.
   */
  public List<String> getStoreLocations() {
    return RepositoryAccessUtils.getBucketStoreLocations();
  }
}
