/*
 * Adds inventory fields to log messages as they are ingested. For each message the inspector finds
 * an inventory client from the message's fields. Each item of that client then adds one field,
 * named by its source's index name, holding the item's remote id. If the remote id is empty, the
 * item instead copies the in-memory tag map stored for its source id. After each message the
 * shared InventoryStats counters are bumped, and the tagged-percentage gauge is refreshed every
 * hundred messages; start and stop connect and disconnect the inventory around async logging.
 */
package com.vmware.loginsight.inventory;

import com.google.common.util.concurrent.AtomicDouble;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.FieldType;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.AbstractLogMessagesMutator;
import com.vmware.loginsight.inventory.item.InventoryClient;
import com.vmware.loginsight.inventory.item.InventorySourceItem;
import com.vmware.loginsight.inventory.source.InventorySource;
import com.vmware.loginsight.inventory.stats.InventoryStats;
import com.vmware.loginsight.inventory.store.InventoryCassandraStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Derived mutator that adds inventory as fields from inventory to log messages.
 *
 */
public class InventoryIngestionMutator extends AbstractLogMessagesMutator {

   /**
    * Fields added here get start position -1 because their values are not taken from the message
    * text.
    */
   private static final int INVALID_START_POSITION = -1;
   private static final int SHUTDOWN_TIMEOUT_MILLIS = 30_000;

   private final InventoryLogMessageInspector inspector = new InventoryLogMessageInspector(new Inventory());
   private final InventoryLogger              inventoryLogger               = new InventoryLogger();

   private final AtomicDouble mutatedMessagesPercentage = new AtomicDouble(0);
   /**
    * Maps a source id to field names and values, applied in the TreeMap's sorted key order;
    * volatile so a map swapped in whole by setInMemoryTags is seen by threads already in mutate.
    */
   private volatile Map<String, TreeMap<String, String>> inMemoryTagsMap   = new HashMap<>();

   public InventoryIngestionMutator() {
      super();
      getInventory().listen(inventoryLogger);

      // Register the gauge that reports the percentage of tagged messages.
      InventoryStats.createGauge("inventory-tagged-messages-percentage-gauge", mutatedMessagesPercentage);
   }

   public Inventory getInventory() {
      return inspector.getInventory();
   }

   public void setInMemoryTags(Map<String, TreeMap<String, String>> value) {
      this.inMemoryTagsMap = value;
   }

   public void enableCassandraDataStore(CassandraClient cassandra) {
      getInventory().setDataStore(new InventoryCassandraStore(getInventory(), cassandra));
   }

   @Override
   public List<LogMessage> mutate(List<LogMessage> messages, Pair<Integer, Integer> processingStageRange) {
      Integer stage = processingStageRange.first;
      // Stages above 10000 return the list untouched, so a range starting at 10001 skips tagging
      // entirely.
      if (stage > 10000) {
         return messages;
      }

      // Wait for initial Inventory spec load from datastore before processing messages.
      getInventory().waitForDatastoreLoad();

      // Messages are changed in place, and the same list object is returned.
      messages.forEach(m -> addInventoryMessageField(inspector.clientForMessage(m), m));

      return messages;
   }

   public void start() {
      inventoryLogger.enableAsyncLogging();
      getInventory().connect();
   }

   public void stop() {
      getInventory().disconnect();
      inventoryLogger.disableAsyncLogging(SHUTDOWN_TIMEOUT_MILLIS);
   }

   private void applyInMemoryTags(TreeMap<String, String> tagsMap, LogMessage logMessage, AtomicBoolean tagged) {
      if (tagsMap != null) {
         tagsMap.entrySet().forEach(e -> applyFieldNameAndValue(e.getKey(), e.getValue(), logMessage, tagged));
      }
   }

   /**
    * The field is put by name, so an existing field with that name is replaced; when several items
    * share an index name, the last one applied wins.
    */
   private boolean applyFieldNameAndValue(String name, String value , LogMessage logMessage, AtomicBoolean tagged) {
      LogField field = new LogField();
      field.setValue(value);
      field.setStartPosition(INVALID_START_POSITION);
      field.setType(FieldType.STRING);
      logMessage.fields.put(name, field);

      tagged.set(true);
      InventoryStats.totalTagsCounter.inc();
      return true;
   }

   public void addInventoryMessageField(InventoryClient client, LogMessage logMessage) {
      // Lambdas cannot assign a local variable, so this holder records whether any field was added
      // to this message.
      AtomicBoolean tagged = new AtomicBoolean(false);

      client.foreachItem(i -> this.addSourceMessageField(logMessage, i, i.getSource(), tagged));

      // Remember the time of this message.
      getInventory().updateClientLastMessageTime(client);

      updateCounters(tagged.get());
   }

   private boolean addSourceMessageField(LogMessage logMessage, InventorySourceItem item, InventorySource source, AtomicBoolean tagged) {
      if (!StringUtils.empty(item.getRemoteId())) {
         applyFieldNameAndValue(source.getIndexName(), item.getRemoteId(), logMessage, tagged);
      } else {
         // A source id with no entry yields null from get, which applyInMemoryTags skips, leaving
         // the message untagged by this item.
         applyInMemoryTags(inMemoryTagsMap.get(source.getId()), logMessage, tagged);
      }

      return true;
   }

   private void updateCounters(final boolean tagged) {
      if (tagged) {
         InventoryStats.taggedMessagesCounter.inc();
      }

      InventoryStats.totalMessagesCounter.inc();
      // The gauge is recomputed only when the total is 1, 101, 201 and so on. For example, 40
      // tagged out of 101 total gives 4000 / 101 = 39.6.
      if (InventoryStats.totalMessagesCounter.count() % 100 == 1) {
         mutatedMessagesPercentage.set((double) (InventoryStats.taggedMessagesCounter.count() * 100) / InventoryStats.totalMessagesCounter.count());
      }
   }
}
