/*
 * Keeps inventory sources, clients, their items and the shared settings in Cassandra tables, and
 * turns every storage failure into an InventoryExceptionEvent passed to fire instead of throwing.
 * Each source is stored whole through Java serialization, and its id, index name and label are
 * also kept in their own columns. Sources are read once into sourceMap, and client loading relies
 * on that map to turn stored source ids back into source objects, so getClient and getAllClients
 * load sources first. Inventory events run on the caller's thread until start() launches the queue
 * thread; after that they are queued and handled in order, each applied locally and then passed to
 * the event store.
 */
package com.vmware.loginsight.inventory.store;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.google.common.collect.Lists;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL.Column;
import com.vmware.loginsight.cassandra.CassandraDSL.Table;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.inventory.Inventory;
import com.vmware.loginsight.inventory.InventorySettings;
import com.vmware.loginsight.inventory.event.InventoryEvent;
import com.vmware.loginsight.inventory.event.InventoryExceptionEvent;
import com.vmware.loginsight.inventory.item.InventoryClient;
import com.vmware.loginsight.inventory.item.InventorySourceItem;
import com.vmware.loginsight.inventory.source.InventorySource;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

public class InventoryCassandraStore extends InventoryDataStore {

    protected final static Logger logger = CustomLogger.getLogger(InventoryCassandraStore.class);

    /**
     * Passed, together with a bucket column, to the sources and clients tables only; the items,
     * source-clients and settings tables are declared without one.
     */
    protected final static int BUCKET_COUNT = 256;

    /**
     * getAllClients splits its client list into groups of this size and loads one group's items at
     * a time, so at most this many item queries are in flight at once; for example, 600 clients
     * make groups of 256, 256 and 88.
     */
    protected final static int INVENTORY_CLIENT_BATCH_SIZE = 256;

    protected final static Column colSourceBucket = new Column("bucket");
    protected final static Column colSourceId = new Column("id", DataType.text());
    protected final static Column colSourceIndexName = new Column("indexName");
    protected final static Column colSourceLabel = new Column("label");
    protected final static Column colSource = new Column("source");
    /**
     * The id, index name and label are held both as plain columns and inside the serialized blob
     * in colSource; on reading, the plain columns win.
     */
    protected final static Table tblSources = new Table("inventory.inv_sources_v2", colSourceBucket, BUCKET_COUNT,
            colSourceId, colSourceIndexName, colSourceLabel, colSource);

    protected final static Column colClientBucket = new Column("bucket");
    protected final static Column colClientId = new Column("id", DataType.text());
    protected final static Column colClientAgentId = new Column("agentId");
    protected final static Column colClientHostname = new Column("hostname");
    protected final static Column colClientAddress = new Column("address");
    protected final static Column colClientLastMessageTime = new Column("last_message_time", DataType.timestamp());
    /**
     * Rows written by storeClient carry a TTL taken from the settings, so a client disappears from
     * this table unless it is stored again in time.
     */
    protected final static Table tblClients = new Table("inventory.inv_clients_v2", colClientBucket, BUCKET_COUNT,
            colClientId, colClientAgentId, colClientHostname, colClientAddress, colClientLastMessageTime);

    protected final static Column colItemClientId = new Column("clientId");
    protected final static Column colItemSourceId = new Column("sourceId");
    protected final static Column colItemRemoteId = new Column("remoteId");
    protected final static Column colItemLabel = new Column("label");
    protected final static Column colItemDetailUrl = new Column("detailUrl");
    protected final static Column colItemAlertUrl = new Column("alertUrl");
    protected final static Column colItemAlertHttpMethod = new Column("alertHttpMethod");
    /**
     * Item rows are found by client id and then narrowed by source id; updateItem and removeItem
     * match on both columns.
     */
    protected final static Table tblItems = new Table("inventory.inv_source_items",
            colItemClientId, colItemSourceId, colItemRemoteId, colItemLabel, colItemDetailUrl, colItemAlertUrl, colItemAlertHttpMethod);

    protected final static Column colSourceClientsSourceId = new Column("sourceId");
    protected final static Column colSourceClientsClientsId = new Column("clientId");
    /**
     * Reverse map from a source id to the client ids holding its items, so removeItemsForSource
     * can find item rows without scanning the whole items table.
     */
    protected final static Table tblSourceClients = new Table("inventory.inv_source_clients",
            colSourceClientsSourceId, colSourceClientsClientsId);

    protected final static Column colSettingsBucket = new Column("bucket");
    protected final static Column colSettingsPollingInterval = new Column("polling_interval");
    protected final static Column colSettingsClientUpdateInterval = new Column("client_update_interval");
    protected final static Column colSettingsQueryTimeout = new Column("query_timeout");
    protected final static Column colSettingsClientExpireTime = new Column("client_expire_time");
    protected final static Column colSettingsMaxClients = new Column("max_clients");
    /**
     * All reads and writes of this table use the single row whose bucket is 1.
     */
    protected final static Table tblSettings = new Table("inv_settings", colSettingsBucket, colSettingsPollingInterval,
            colSettingsClientUpdateInterval, colSettingsQueryTimeout, colSettingsClientExpireTime, colSettingsMaxClients);

    protected final Inventory inventory;
    protected final CassandraClient cassandra;
    protected final InventoryCassandraEventStore eventStore;

    /**
     * Null until getAllSources first runs, then replaced by a ConcurrentHashMap; the item loaders
     * read it without locking to resolve source ids.
     */
    protected Map<String, InventorySource> sourceMap = null;

    /**
     * Becomes true only after every source row has been decoded; after a failed read it stays
     * false, so the next call scans the table again.
     */
    private boolean sourcesLoaded = false;

    /**
     * The ObjectOutputStream is closed before toByteArray is called, which flushes its buffered
     * bytes into the array; if it were read earlier, the result could be cut short.
     */
    public static byte [] sourceToBytes(InventorySource source) throws Exception {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(os)) {
            oos.writeObject(source);
        }
        return os.toByteArray();
    }

    /**
     * Reverses sourceToBytes; a stored object that is not an InventorySource fails with a
     * ClassCastException, which callers catch as a general Exception.
     */
    public static InventorySource bytesToSource(byte[] bytes) throws Exception {
        try (ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (InventorySource) is.readObject();
        }
    }

    /**
     * No thread starts here; the event store is built with the same inventory and client, and
     * background work begins only in start().
     */
    public InventoryCassandraStore(Inventory inventory, CassandraClient cassandra) {
        this.inventory = inventory;
        this.cassandra = cassandra;
        this.eventStore = new InventoryCassandraEventStore(inventory, cassandra);
    }

    /**
     * The current events are read before the polling thread starts, and the queue thread starts
     * last; until it is running, onInventoryEvent handles each event on the caller's thread.
     */
    @Override
    public void start() {
        logger.info("starting inventory cassandra store background processing and cluster event monitoring");
        logger.debug("getting list of current events");
        eventStore.noticeAllEvents();
        logger.debug("starting event polling thread");
        eventStore.startEventFetchThread();
        logger.debug("starting background cassandra queries thread");
        startEventQueueThread();
    }

    @Override
    public void stop() throws InterruptedException {
        stop(true);
    }

    /**
     * The flag only reaches the event fetch thread; the queue thread always stops by draining up
     * to its sentinel, so this blocks until events queued earlier are handled.
     */
    public void stop(boolean interrupt) throws InterruptedException {
        eventStore.stopEventFetchThread(interrupt);
        stopEventQueueThread();
    }

    @Override
    public synchronized List<InventorySource> getAllSources() {

        // After the first complete load the map is reused, and the table is never read again. Callers get a
        // fresh list, so changing it does not touch the map.
        if (sourcesLoaded) {
            return new ArrayList<>(sourceMap.values());
        }

        final long startNano = System.nanoTime();

        final Map<String, InventorySource> loadedMap = new ConcurrentHashMap<>();
        final List<InventorySource> sources = new ArrayList<>();

        try {
            logger.trace("loading all sources");

            final ResultSet results = cassandra.select(colSourceId, colSourceIndexName, colSourceLabel, colSource).from(tblSources).exec();

            for (Row row : results) {
                String id = row.getString(0);
                String indexName = row.getString(1);
                String label = row.getString(2);
                // Copies only the bytes from the buffer's position to its limit into a fresh
                // array; get advances the position, so the row's buffer is read once.
                final ByteBuffer sourceByteBuffer = row.getBytes(3);
                byte[] sourceBytes = new byte[sourceByteBuffer.remaining()];
                sourceByteBuffer.get(sourceBytes);

                final InventorySource source = bytesToSource(sourceBytes);
                // The plain columns overwrite the values inside the blob because updateSource
                // rewrites only those columns and leaves the blob as first stored.
                source.setId(id);
                source.setIndexName(indexName);
                source.setLabel(label);
                sources.add(source);
                loadedMap.put(source.getId(), source);
            }
            sourcesLoaded = true;

        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }
        // Published even after a failure, so a partial read leaves sourceMap holding the sources
        // decoded before the exception; e.g. if the third row fails, two sources are mapped and
        // returned and sourcesLoaded stays false.
        sourceMap = loadedMap;

        logger.info(String.format("Loaded %d sources from storage into memory in %d ms",
                sources.size(),
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNano)
        ));

        return sources;
    }

    @Override
    public void storeSource(InventorySource source) {
        try {
            logger.trace(String.format("store source %s", source.toString()));
            // An insert with an existing id replaces that row, blob included, so storing again
            // also resets the serialized copy.
            cassandra.insert.into(tblSources, colSourceId, colSourceIndexName, colSourceLabel, colSource).values(
                    source.getId(), source.getIndexName(), source.getLabel(), ByteBuffer.wrap(sourceToBytes(source))
            ).exec();
        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }
    }

    @Override
    public void updateSource(InventorySource source) {
        try {
            logger.trace(String.format("update source %s", source.toString()));
            // Only the index name and label change; the serialized blob keeps its earlier values,
            // which getAllSources covers by reapplying these columns.
            cassandra.update(tblSources).set(colSourceIndexName.eq(source.getIndexName())
                ).set(colSourceLabel.eq(source.getLabel())
                ).where(colSourceId.eq(source.getId())).exec();
        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }
    }

    @Override
    public void removeSource(InventorySource source) {
        try {
            logger.trace(String.format("remove source %s", source.toString()));
            // If this delete throws, the catch below skips removing the items;
            // removeItemsForSource catches its own failures, so those never reach this catch.
            cassandra.delete.from(tblSources).where(colSourceId.eq(source.getId())).exec();
            removeItemsForSource(source);
        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }
    }

    @Override
    public void removeItemsForSource(InventorySource source) {
        try {
            logger.trace(String.format("removing items for source %s", source.toString()));
            // Reads the client ids from the reverse map and then builds two deletes per client,
            // one for the item row and one for the reverse entry, which run as one list; three
            // clients give six statements, and no clients give an empty list.
            final ResultSet clientResults = cassandra.select(colSourceClientsClientsId
                    ).from(tblSourceClients).where(colSourceClientsSourceId.eq(source.getId())).exec();

            final List<Statement> batch = new ArrayList<>();
            for (Row clientRow : clientResults) {
                String clientId = clientRow.getString(0);
                batch.add(cassandra.delete.from(tblItems
                        ).where(colItemClientId.eq(clientId)
                        ).and(colItemSourceId.eq(source.getId())
                        ).bind());
                batch.add(cassandra.delete.from(tblSourceClients
                        ).where(colSourceClientsClientsId.eq(clientId)
                        ).and(colSourceClientsSourceId.eq(source.getId())
                        ).bind());
            }
            cassandra.execute(batch);
        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }
    }

    /**
     * Issues every client's item query asynchronously first and only then waits on the results in
     * order, so the queries of one group overlap. A client whose query cannot be issued is dropped
     * by the null filter and keeps no items. sourceMap must already be loaded, which getAllClients
     * ensures.
     */
    public void populateClientBatch(List<InventoryClient> clients) {

        if (logger.isTraceEnabled()) {
            logger.trace(String.format("loading all client items for client ids %s", clients.stream().map(c -> c.getId()).collect(Collectors.joining(", "))));
        }

        List<Pair<InventoryClient, ResultSetFuture>> futures = clients.stream().map(c -> {
            try {
                return new Pair<>(c, cassandra.select(colItemSourceId, colItemRemoteId, colItemLabel, colItemDetailUrl, colItemAlertUrl, colItemAlertHttpMethod)
                            .from(tblItems).where(colItemClientId.eq(c.getId())).execAsync());
            } catch (CassandraException e) {
                fire(new InventoryExceptionEvent(e));
                return null;
            }
        }).filter(p -> p != null).collect(Collectors.toList());

        for (Pair<InventoryClient, ResultSetFuture> pair : futures) {

            // Waits without reacting to interrupts; an exception raised here is not caught in this
            // method, so from getAllClients it ends the loading of this and every later group.
            final ResultSet itemResults = pair.getSecond().getUninterruptibly();
            final InventoryClient client = pair.getFirst();
            final List<InventorySourceItem> items = new ArrayList<>();

            for (Row itemRow : itemResults) {
                String sourceId = itemRow.getString(0);
                String remoteId = itemRow.getString(1);
                String label = itemRow.getString(2);
                String detailUrl = itemRow.getString(3);
                String alertUrl = itemRow.getString(4);
                String alertHttpMethod = itemRow.getString(5);

                // An id missing from sourceMap yields null, and that row then fails at
                // construction or at onItemLoad; the exception is fired and the remaining rows are
                // still read.
                final InventorySource source = sourceMap.get(sourceId);

                try {
                    InventorySourceItem item = new InventorySourceItem(source, client.getId(), remoteId, label, detailUrl, alertUrl, alertHttpMethod);
                    items.add(item);
                    source.onItemLoad(item);
                    client.loadItem(item);
                } catch (Exception ex) {
                    fire(new InventoryExceptionEvent(ex));
                }
            }
        }
    }

    /**
     * Synchronous single-client form of the item load: it returns the items rather than loading
     * them into a client, and it needs sourceMap filled first, which getClient does.
     */
    public List<InventorySourceItem> getClientItems(String clientId) {

        final List<InventorySourceItem> items = new ArrayList<>();

        try {
            logger.trace(String.format("loading all client items for client id %s", clientId));
            final ResultSet itemResults = cassandra.select(colItemSourceId, colItemRemoteId, colItemLabel, colItemDetailUrl, colItemAlertUrl, colItemAlertHttpMethod)
                    .from(tblItems).where(colItemClientId.eq(clientId)).exec();

            for (Row itemRow : itemResults) {
                String sourceId = itemRow.getString(0);
                String remoteId = itemRow.getString(1);
                String label = itemRow.getString(2);
                String detailUrl = itemRow.getString(3);
                String alertUrl = itemRow.getString(4);
                String alertHttpMethod = itemRow.getString(5);

                final InventorySource source = sourceMap.get(sourceId);

                try {
                    InventorySourceItem item = new InventorySourceItem(source, clientId, remoteId, label, detailUrl, alertUrl, alertHttpMethod);
                    items.add(item);
                    source.onItemLoad(item);
                } catch (Exception ex) {
                    fire(new InventoryExceptionEvent(ex));
                }
            }
        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }

        return items;
    }

    @Override
    public InventoryClient getClient(String clientId) {

        InventoryClient client = null;

        // Loads sources first so getClientItems can resolve each item's source id from sourceMap.
        getAllSources();

        try {
            logger.trace(String.format("loading client with id %s", clientId));
            final ResultSet clientResults = cassandra.select(
                    colClientId, colClientAgentId, colClientHostname, colClientAddress, colClientLastMessageTime
                    ).from(tblClients).where(colClientId.eq(clientId)).exec();

            for (Row clientRow : clientResults) {
                String id = clientRow.getString(0);
                String agentId = clientRow.getString(1);
                String hostname = clientRow.getString(2);
                String address = clientRow.getString(3);
                long lastMessageTime = clientRow.getLong(4);

                client = new InventoryClient(id, agentId, address, hostname);
                client.setLastMessageTime(lastMessageTime);

                final List<InventorySourceItem> clientItems = getClientItems(id);

                for (InventorySourceItem item : clientItems) {
                    client.loadItem(item);
                }
            }
        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }

        return client;
    }

    @Override
    public List<InventoryClient> getAllClients() {

        final List<InventoryClient> clients = new ArrayList<>();

        getAllSources();

        // Taken after getAllSources returns, so the logged time covers only the client and item
        // reads.
        final long startNano = System.nanoTime();

        try {
            logger.trace("loading all clients");
            final ResultSet clientResults = cassandra.select(
                    colClientId, colClientAgentId, colClientHostname, colClientAddress, colClientLastMessageTime
                    ).from(tblClients).exec();

            for (Row clientRow : clientResults) {
                String id = clientRow.getString(0);
                String agentId = clientRow.getString(1);
                String hostname = clientRow.getString(2);
                String address = clientRow.getString(3);
                long lastMessageTime = clientRow.getLong(4);

                final InventoryClient client = new InventoryClient(id, agentId, address, hostname);
                client.setLastMessageTime(lastMessageTime);

                clients.add(client);
            }

            // A failure while loading items keeps the clients already read in the returned list,
            // but later groups get no items.
            Lists.partition(clients, INVENTORY_CLIENT_BATCH_SIZE).forEach(this::populateClientBatch);
        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }

        logger.info(String.format("Loaded %d clients from storage into memory in %d ms",
                clients.size(),
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNano)
        ));

        return clients;
    }

    @Override
    public void storeClient(InventoryClient client) {
        try {
            logger.trace(String.format("storing client %s", client.toString()));
            // The TTL is the settings' client expire time in seconds, so a client that is not
            // stored again before then expires.
            cassandra.insert.into(tblClients, colClientId, colClientAgentId, colClientHostname, colClientAddress, colClientLastMessageTime).values(
                    client.getId(), client.getAgentId(), client.getHostname(), client.getAddress(), client.getLastMessageTime()
            ).usingTtl(inventory.getSettings().getClientExpireSeconds()).exec();
        } catch (CassandraException ex) {
            fire(new InventoryExceptionEvent(ex));
        }
    }

    @Override
    public void storeItem(InventoryClient client, InventorySourceItem item) {
        try {
            logger.trace(String.format("storing client source item %s", item.toString()));
            // The client-id column gets item.getId(), and the matching reverse-map row written
            // next uses the same value, which is what removeItemsForSource later reads back.
            cassandra.insert.into(tblItems, colItemClientId, colItemSourceId,
                    colItemRemoteId, colItemLabel, colItemDetailUrl, colItemAlertUrl, colItemAlertHttpMethod
                ).values(item.getId(), item.getSource().getId(), item.getRemoteId(),
                            item.getLabel(), item.getDetailUrl(), item.getAlertUrl(), item.getAlertHttpMethod()
                ).exec();
            cassandra.insert.into(tblSourceClients, colSourceClientsSourceId, colSourceClientsClientsId
                ).values(item.getSource().getId(), item.getId()
                ).exec();
        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }
    }

    @Override
    public void updateItem(InventorySourceItem item) {
        try {
            logger.trace(String.format("updating client source item %s", item.toString()));
            // Client id and source id form the match condition, so this can change the remote id,
            // label, URLs and method but cannot move an item to another source.
            cassandra.update(tblItems
                    ).set(colItemRemoteId.eq(item.getRemoteId())
                    ).set(colItemLabel.eq(item.getLabel())
                    ).set(colItemDetailUrl.eq(item.getDetailUrl())
                    ).set(colItemAlertUrl.eq(item.getAlertUrl())
                    ).set(colItemAlertHttpMethod.eq(item.getAlertHttpMethod())
                    ).where(colItemClientId.eq(item.getId())
                    ).and(colItemSourceId.eq(item.getSource().getId())).exec();
        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }
    }

    @Override
    public void removeItem(InventorySourceItem item) {
        try {
            logger.trace(String.format("removing client source item %s", item.toString()));
            // Removes the item row and then its reverse-map entry, the same pair storeItem writes,
            // matched on item.getId() and the source id.
            cassandra.delete.from(tblItems
                    ).where(colItemClientId.eq(item.getId())
                    ).and(colItemSourceId.eq(item.getSource().getId())
                    ).exec();
            logger.trace(String.format("removing client source item reverse map %s", item.toString()));
            cassandra.delete.from(tblSourceClients
                    ).where(colSourceClientsClientsId.eq(item.getId())
                    ).and(colSourceClientsSourceId.eq(item.getSource().getId())
                    ).exec();
        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }
    }

    /**
     * Starts from a new InventorySettings, so fields keep their defaults when no row exists or the
     * read fails. It also pushes a changed polling interval into the event store, so reading
     * settings applies that change.
     */
    @Override
    public InventorySettings getSettings() {
        final InventorySettings settings = new InventorySettings();
        try {
            final ResultSet settingsResults = cassandra.select(colSettingsPollingInterval, colSettingsClientUpdateInterval,
                    colSettingsQueryTimeout, colSettingsClientExpireTime, colSettingsMaxClients).from(tblSettings)
                    .where(colSettingsBucket.eq(1)).exec();

            for (Row settingsRow : settingsResults) {
                settings.setPollingIntervalMillis(settingsRow.getInt(0));
                settings.setClientUpdateIntervalMillis(settingsRow.getInt(1));
                settings.setQueryTimeoutMillis(settingsRow.getInt(2));
                settings.setClientExpireSeconds(settingsRow.getInt(3));
                settings.setMaxClients(settingsRow.getInt(4));

                logger.trace(String.format("fetched settings %s", settings.toString()));
            }

            if (eventStore.getPollingIntervalMillis() != settings.getPollingIntervalMillis()) {
                logger.info(String.format("setting change modified event store polling interval from %d ms to %d ms",
                        eventStore.getPollingIntervalMillis(), settings.getPollingIntervalMillis()));
                eventStore.setPollingIntervalMillis(settings.getPollingIntervalMillis());
            }

        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }

        return settings;
    }

    /**
     * Writes all five values to the bucket 1 row; the event store's polling interval changes only
     * when getSettings next reads the row.
     */
    @Override
    public void updateSettings(InventorySettings settings) {
        try {
            logger.trace(String.format("updating inventory settings %s", settings.toString()));
            cassandra.update(tblSettings
                    ).set(colSettingsPollingInterval.eq(settings.getPollingIntervalMillis())
                    ).set(colSettingsClientUpdateInterval.eq(settings.getClientUpdateIntervalMillis())
                    ).set(colSettingsQueryTimeout.eq(settings.getQueryTimeoutMillis())
                    ).set(colSettingsClientExpireTime.eq(settings.getClientExpireSeconds())
                    ).set(colSettingsMaxClients.eq(settings.getMaxClients())
                    ).where(colSettingsBucket.eq(1)).exec();

        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }
    }

    /**
     * Built with a one-minute interval and used only for failures in the base class handler;
     * broadcast failures go straight to logger.
     */
    private final LogWarningSuppressor inventoryProcessingErrorLogger = new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(1));

    /**
     * Each step has its own catch, so a failure applying the event locally still lets it reach the
     * event store. Catching Throwable keeps the queue thread alive after any error.
     */
    private void processEvent(InventoryEvent event) {
        try {
            super.onInventoryEvent(event);
        } catch (Throwable ex) {
            inventoryProcessingErrorLogger.error("Exception processing inventory change", ex);
        }

        try {
            eventStore.onInventoryEvent(event);
        } catch (Throwable ex) {
            logger.error("Exception broadcasting inventory event", ex);
        }
    }

    @Override
    public void onInventoryEvent(InventoryEvent event) {

        // Returns at once when the event store says this thread is already inside an event, so
        // events raised during that handling are not applied or passed on again from here.
        if (eventStore.isThreadInEvent()) {
            return;
        }

        // Null before start and after stop, so events are then handled at once on the caller's
        // thread; offer on this unbounded queue always succeeds.
        if (eventQueueThread == null) {
            processEvent(event);
        } else {
            eventQueue.offer(event);
        }
    }

    // Sentinel queued to make the event queue thread exit
    private class StopThreadEvent extends InventoryEvent {
        /**
         * The sentinel is only compared by type and never serialized by this class, but
         * InventoryEvent subclasses declare this field.
         */
        private static final long serialVersionUID = -3239957679800350260L;
    }

    /**
     * Unbounded, so offer never blocks or drops an event; a slow consumer only lets the queue
     * grow.
     */
    private LinkedBlockingQueue<InventoryEvent> eventQueue = new LinkedBlockingQueue<>();
    private Thread eventQueueThread = null;


    /**
     * Returns false only for the sentinel. Any exception, including an InterruptedException from
     * take, is fired and true is returned, so interrupting the thread does not stop it.
     */
    private boolean processNextEvent() {
        try {
            InventoryEvent event = eventQueue.take();
            if (event instanceof StopThreadEvent) {
                return false;
            }
            processEvent(event);
        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }

        return true;
    }

    /**
     * Synchronized and guarded by the null check, so a second call while the thread runs starts
     * nothing new.
     */
    public synchronized void startEventQueueThread() {
        if (eventQueueThread == null) {
            eventQueueThread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (processNextEvent()) {
                        }
                    } catch (Throwable ex) {
                        logger.error("Exception processing inventory event into cassandra", ex);
                    }
                }
            };
            eventQueueThread.start();
        }
    }

    /**
     * Clears the field first so events arriving from now on run on the caller's thread. It then
     * queues the sentinel behind the waiting events and joins, so every event queued before the
     * sentinel is handled before this returns.
     */
    public synchronized void stopEventQueueThread() throws InterruptedException {
        if (eventQueueThread != null) {
            Thread t = eventQueueThread;
            eventQueueThread = null;
            eventQueue.put(new StopThreadEvent());
            t.join();
        }
    }

}
