/*
 * Keeps a list of inventory sources and a concurrent map of clients, and forwards every event it
 * receives from its settings, sources and datastore to its own listeners. Clients are keyed by
 * agent id, or by lowercased hostname@address when there is none. A client is created on its first
 * lookup, announced with an add event, and may then be queried against each source within the
 * query timeout. An optional datastore supplies the settings, the sources, and either all clients
 * up front or clients on demand. connect and disconnect start and stop the sources and the
 * datastore together, so a datastore attached after connect is not started.
 */
package com.vmware.loginsight.inventory;

import com.vmware.loginsight.inventory.event.InventoryClientAddEvent;
import com.vmware.loginsight.inventory.event.InventoryClientUpdateEvent;
import com.vmware.loginsight.inventory.event.InventoryEvent;
import com.vmware.loginsight.inventory.event.InventoryEventListener;
import com.vmware.loginsight.inventory.event.InventoryEventSender;
import com.vmware.loginsight.inventory.event.InventoryExceptionEvent;
import com.vmware.loginsight.inventory.event.InventoryQueryEvent;
import com.vmware.loginsight.inventory.event.InventorySourceAddEvent;
import com.vmware.loginsight.inventory.event.InventorySourceRemoveEvent;
import com.vmware.loginsight.inventory.item.InventoryClient;
import com.vmware.loginsight.inventory.source.InventorySource;
import com.vmware.loginsight.inventory.source.InventorySourceQuery;
import com.vmware.loginsight.inventory.store.InventoryDataStore;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.Logger;

/**
 * Inventory holds all clients and sources
 */
public class Inventory extends InventoryEventSender implements InventoryEventListener {
    // inventory settings
    private InventorySettings settings = new InventorySettings();

    // sources
    private volatile List<InventorySource> sources = new CopyOnWriteArrayList<>();

    // clients
    private volatile Map<String, InventoryClient> clientMap = new ConcurrentHashMap<>();
    /**
     * Null means no persistence; the lookup methods touch it only when the lazy flag is set.
     */
    InventoryDataStore datastore = null;
    /**
     * When true, clients are not preloaded: a map miss falls through to the datastore, and
     * getAllClients re-reads every datastore client.
     */
    private boolean isDatastoreLazyLoaded = false;
    private boolean isDatastoreLoaded = false;
    /**
     * Starts with a count of zero, so waitForDatastoreLoad returns at once unless an eager load
     * has swapped in a count-one latch.
     */
    private CountDownLatch datastoreLatch = new CountDownLatch(0);

    /**
     * Stops connect and disconnect from repeating, and decides whether addSource and removeSource
     * also connect or disconnect the source.
     */
    private boolean connected = false;

    private static final Logger logger = CustomLogger.getLogger(Inventory.class);

    public Inventory() {
        // Subscribes to the default settings so their update events are forwarded;
        // loadFromDataStore moves this subscription to the datastore's settings.
        settings.listen(this);
    }

    /**
     * Sources
     */
    public List<InventorySource> getSources() {
        // Returns the live copy-on-write list, so iterating it sees a snapshot, while changes made
        // through it alter the inventory's own sources.
        return sources;
    }

    public void addSource(InventorySource source) {
        // The source is subscribed before the add event and before connect, so events it fires
        // while connecting are forwarded.
        source.listen(this);
        sources.add(source);
        fire(new InventorySourceAddEvent(source));
        if (connected) {
            source.connect();
        }
    }

    public void removeSource(InventorySource source) {
        if (connected) {
            source.disconnect();
        }
        // The remove event fires while the source is still listed; afterwards its items are
        // stripped from every client, but the clients stay in the map.
        fire(new InventorySourceRemoveEvent(source));
        sources.remove(source);
        source.ignore(this);

        // Iteration over the concurrent map is weakly consistent, so a client added meanwhile may
        // or may not be visited.
        Iterator i = clientMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, InventoryClient> e = (Map.Entry<String, InventoryClient>)i.next();
            InventoryClient client = e.getValue();
            client.removeSourceItem(source);
        }
    }

    public void connect() {
        logger.debug("inventory request to connect");
        if (!connected) {
            logger.debug("inventory connecting to sources");
            // Sources connect before the datastore starts, and connected becomes true only after
            // both steps.
            for (InventorySource source : sources) {
                source.connect();
            }
            logger.debug("inventory starting datastore background processing");
            if (datastore != null) {
                datastore.start();
            } else {
                logger.info("inventory started without datastore");
            }
            logger.debug("inventory connected");
            connected = true;
        } else {
            logger.debug("inventory already connected");
        }
    }

    public void disconnect() {
        if (connected) {
            for (InventorySource source : sources) {
                source.disconnect();
            }
            if (datastore != null) {
                try {
                    // A stop failure is fired as an exception event instead of being thrown, so
                    // connected still becomes false.
                    datastore.stop();
                } catch (Exception ex) {
                    fire(new InventoryExceptionEvent(ex));
                }
            }
            connected = false;
        }
    }

    public void cleanup() {
        // The datastore is stopped and dropped first, so the disconnect below does not stop it a
        // second time.
        if (datastore != null) {
            try {
                datastore.stop();
            } catch (Exception ex) {
                fire(new InventoryExceptionEvent(ex));
            }
            datastore = null;
        }

        disconnect();
        ignoreAll();
        sources.clear();
        clientMap.clear();
    }

    public void onInventoryEvent(InventoryEvent event) {
        fire(event);
    }

    public List<InventoryClient> getAllClients() {
        // In lazy mode every call reloads all datastore clients, and these replace cached clients
        // that have the same key; null entries are counted and logged rather than stored.
        if (isDatastoreLazyLoaded) {
            int nullClients = 0;
            for (InventoryClient client : datastore.getAllClients()) {
                if (client != null) {
                    String key = getClientKey(client);
                    clientMap.put(key, client);
                } else {
                    nullClients++;
                }
            }
            if (nullClients > 0) {
                logger.warn("InventoryDataStore returned " + nullClients + " unexpected 'null' InventoryClient references.");
            }
        }
        // Returns a fresh copy, so callers can iterate it while the map changes.
        return new CopyOnWriteArrayList(clientMap.values());
    }

    public static String getClientKey(String agentId, String address, String hostname) {
        String key;
        key = agentId;
        if (key == null || key.isEmpty()) {
            key = hostname.toLowerCase() + "@" + address.toLowerCase();
        }
        return key;
    }

    public static String getClientKey(InventoryClient client) {
        return getClientKey(client.getAgentId(), client.getAddress(), client.getHostname());
    }

    public InventoryClient getClientByKey(String clientKey) {
        InventoryClient client = null;
        // Returns null when the key is not cached and either lazy mode is off or the datastore has
        // no client for it; a client found in the datastore is cached without an add event.
        if (clientMap.containsKey(clientKey)) {
            client = clientMap.get(clientKey);
        } else if (isDatastoreLazyLoaded) {
                client = datastore.getClient(clientKey);
                if (client != null) {
                    clientMap.put(clientKey, client);
                }
        }

        return client;
    }

    public InventoryClient getClient(String agentId, String address, String hostname) {
        return getClient(agentId, address, hostname, true);
    }

    public InventoryClient getClient(String agentId, String address, String hostname, boolean querySources) {
        InventoryClient client = null;
        String key = getClientKey(agentId, address, hostname);
        // On a miss, the datastore is tried in lazy mode, and otherwise a new client is built.
        if (!clientMap.containsKey(key)) {
            if (isDatastoreLazyLoaded) {
                client = datastore.getClient(key);
            }
            boolean isNew = false;
            if (client == null) {
                client = new InventoryClient(key, agentId, address, hostname);
                isNew = true;
            }
            // If a concurrent caller stored the key first, its client is returned and this call
            // fires nothing and queries nothing.
            InventoryClient existing = clientMap.putIfAbsent(key, client);
            if (existing != null) {
                return existing;
            }
            // Only newly built clients are announced; clients taken from the datastore are not.
            if (isNew) {
                fire(new InventoryClientAddEvent(client));
            }
            if (querySources && sources.size() > 0) {
                querySources(new InventorySourceQuery(client, settings.getQueryTimeoutMillis()));
            }
        } else {
            client = clientMap.get(key);
        }

        return client;
    }

    public void updateClientLastMessageTime(InventoryClient client) {
        // Fires an update event only when the client reports that its time changed, given the
        // configured update interval.
        if (client.updateLastMessageTime(settings.getClientUpdateIntervalMillis())) {
            fire(new InventoryClientUpdateEvent(client));
        }
    }

    private void querySources(InventorySourceQuery query) {
        InventoryQueryEvent event = new InventoryQueryEvent(query);
        query.start();
        // Sources are queried in list order on the caller's thread; once the query's timeout has
        // elapsed, each remaining source is recorded as skipped, and a single event reports the
        // whole run.
        for (InventorySource source : sources) {
            if (!query.hasExceededTimeout()) {
                event.startQuery();
                source.query(query);
                event.endQuery(source);
            } else {
                event.skipQuery(source);
            }
        }
        fire(event);
    }

    // clears all clients and invalidates all sources
    public void invalidateAll() {
        // Removes the clients without firing any events.
        clientMap.clear();
        for (InventorySource source : sources) {
            source.invalidate();
        }
    }

    private void loadFromDataStore(boolean lazy) {
        isDatastoreLazyLoaded = lazy;
        // Moves the settings subscription to the datastore's settings, so later updates come from
        // those.
        settings.ignore(this);
        settings = datastore.getSettings();
        settings.listen(this);
        // Datastore sources are appended without add events and are not connected here.
        for (InventorySource source : datastore.getAllSources()) {
            source.listen(this);
            sources.add(source);
        }
        if (!isDatastoreLazyLoaded) {
            // Eager load: all clients are copied into the map before the latch opens and the
            // loaded flag is set.
            datastoreLatch = new CountDownLatch(1);
            for (InventoryClient client : datastore.getAllClients()) {
                String key = getClientKey(client);
                clientMap.put(key, client);
            }
            datastoreLatch.countDown();
            isDatastoreLoaded = true;
        }
    }

    public void waitForDatastoreLoad() {
        try {
            // Waits only while an eager load is unfinished; any exception, including interruption,
            // ends the wait silently.
            if (!isDatastoreLoaded) {
                datastoreLatch.await();
            }
        } catch(Exception e) {}
    }

    /**
     * Persistence
     */
    public void setDataStore(InventoryDataStore datastore) {
        setDataStore(datastore, false);
    }

    public void setLazyLoadDataStore(InventoryDataStore datastore) {
        setDataStore(datastore, true);
    }

    public void setDataStore(InventoryDataStore datastore, boolean lazy) {
        this.datastore = datastore;
        // The datastore becomes a listener of this inventory before loading, but the inventory
        // subscribes to the datastore only afterwards, so any events the datastore fires during
        // the load calls are not forwarded.
        listen(datastore);
        loadFromDataStore(lazy);
        datastore.listen(this);
    }

    public InventorySettings getSettings() {
        return settings;
    }
}
