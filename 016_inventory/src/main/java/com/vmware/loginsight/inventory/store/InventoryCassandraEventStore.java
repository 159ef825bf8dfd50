/*
 * Shares inventory changes between store instances through a Cassandra table. Events fired by the
 * local inventory are serialized with Java serialization and inserted into a time bucket with a
 * TTL. A background thread polls the previous, current and next buckets and replays onto the local
 * inventory each row whose UUID it has not yet noticed. The noticed-UUID set, guarded by
 * noticedEventLock during store and fetch, stops an instance from replaying its own writes or
 * handling a row twice; noticeAllEvents seeds it so that rows already present are skipped. Threads
 * replaying an event are marked in threadsInEvent so that the inventory events the replay causes
 * are not written back.
 */
package com.vmware.loginsight.inventory.store;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.utils.UUIDs;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.inventory.Inventory;
import com.vmware.loginsight.inventory.event.InventoryEvent;
import com.vmware.loginsight.inventory.event.InventoryEventListener;
import com.vmware.loginsight.inventory.event.InventoryEventSender;
import com.vmware.loginsight.inventory.event.InventoryExceptionEvent;
import com.vmware.loginsight.inventory.event.InventorySettingsUpdateEvent;
import com.vmware.loginsight.inventory.event.InventorySourceAddEvent;
import com.vmware.loginsight.inventory.event.InventorySourceInvalidateEvent;
import com.vmware.loginsight.inventory.event.InventorySourceItemAddEvent;
import com.vmware.loginsight.inventory.event.InventorySourceItemRemoveEvent;
import com.vmware.loginsight.inventory.event.InventorySourceItemUpdateEvent;
import com.vmware.loginsight.inventory.event.InventorySourceRemoveEvent;
import com.vmware.loginsight.inventory.event.InventorySourceUpdateEvent;
import com.vmware.loginsight.inventory.item.InventoryClient;
import com.vmware.loginsight.inventory.item.InventorySourceItem;
import com.vmware.loginsight.inventory.source.InventorySource;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.logging.log4j.Logger;

/**
 * Failures in storing, fetching or replaying are not thrown to callers; each is fired to this
 * sender's listeners as an InventoryExceptionEvent, or only logged inside the fetch loop.
 */
public class InventoryCassandraEventStore extends InventoryEventSender implements InventoryEventListener {

    private final Inventory inventory;
    private final CassandraClient cassandra;
    /**
     * Only bucket, id and event are bind values; storeEvent appends the TTL in seconds to the end
     * of this text.
     */
    public static final String STORE_EVENT_QUERY = "insert into inventory.inv_events (bucket, id, event) values (?, ?, ?) using TTL ";
    /**
     * fetchAndHandleEvents reads columns by position (0 id, 1 event, 2 dateOf(id)), so reordering
     * them breaks decoding and paging; minTimeuuid turns the bound date into the lowest time UUID
     * of that millisecond, so only rows created after it match.
     */
    public static final String ALL_EVENTS_QUERY = "select id, event, dateOf(id), bucket from inventory.inv_events where bucket in ? and id > minTimeuuid(?) LIMIT ?";
    /**
     * Same as ALL_EVENTS_QUERY without the event column, so dateOf(id) moves to position 1, which
     * noticeAllEvents relies on.
     */
    public static final String ALL_EVENTS_UUID_QUERY = "select id, dateOf(id), bucket from inventory.inv_events where bucket in ? and id > minTimeuuid(?) LIMIT ?";
    /**
     * Multiplier on the polling interval: a bucket and the look-back window each span five
     * intervals, and the TTL is five intervals expressed in seconds.
     */
    public static final Integer EVENT_UPDATE_LIFETIME = 5;
    /**
     * Seconds: the TTL never goes below this, and noticed UUIDs that stop appearing are only
     * forgotten after they are older than this.
     */
    public static final Integer EVENT_MIN_LIFETIME = 60;
    /**
     * Bucket numbers wrap modulo 3600; with a 1000 ms interval each bucket spans 5000 ms, so the
     * same number comes back every 5 hours.
     */
    public static final Integer EVENT_NUM_BUCKETS = 3600;
    public static final Integer EVENTS_PER_FETCH = 500;
    /**
     * Set from the inventory settings at construction and refreshed after a replayed settings
     * update; the fetch thread's sleep reads the settings directly instead.
     */
    private int pollingIntervalMillis;
    private class StoppableThread extends Thread {
        /**
         * Checked only after each sleep, so a loop pass already under way always finishes.
         */
        public boolean keepRunning = true;
    }
    private static final Logger logger = CustomLogger.getLogger(InventoryCassandraEventStore.class);
    /**
     * UUIDs this instance wrote or has already handled; fetchAndHandleEvents removes one only when
     * a fetch pass does not return it and it is older than EVENT_MIN_LIFETIME.
     */
    private volatile ConcurrentSkipListSet<UUID> noticedEvents = new ConcurrentSkipListSet<UUID>();
    private Object  noticedEventLock = new Object();

    private StoppableThread eventFetchThread = null;
    /**
     * Ids of the threads currently replaying a fetched event; onInventoryEvent skips events fired
     * on those threads.
     */
    private ConcurrentSkipListSet<Long> threadsInEvent = new ConcurrentSkipListSet<Long>();

    public InventoryCassandraEventStore (Inventory inventory, CassandraClient cassandra) {
        this.inventory = inventory;
        this.cassandra = cassandra;
        this.listen(inventory);
        pollingIntervalMillis = inventory.getSettings().getPollingIntervalMillis();
    }

    /**
     * Closing the object stream before toByteArray flushes its buffered data; an event that is not
     * fully serializable causes an IOException here.
     */
    public static byte[] eventToBytes(InventoryEvent event) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(os);
        oos.writeObject(event);
        oos.close();
        return os.toByteArray();
    }

    /**
     * Throws ClassNotFoundException when the stored class is not on this classpath, and
     * ClassCastException when the object is not an InventoryEvent.
     */
    public static InventoryEvent bytesToEvent(byte[] bytes) throws ClassNotFoundException, IOException {
        ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bytes));
        InventoryEvent event = (InventoryEvent) is.readObject();
        is.close();
        return event;
    }

    /**
     * A time-based UUID carries its creation time, which lets the queries filter with dateOf and
     * minTimeuuid, and lets UUIDs.unixTimestamp age noticed entries.
     */
    public static UUID generateEventUUID() {
        return UUIDs.timeBased();
    }
    
    private void noticeEventUUID(UUID uuid) {
        noticedEvents.add(uuid);
    }
    private boolean isNoticedEventUUID(UUID uuid) {
        return noticedEvents.contains(uuid);
    }
    private void forgetEventUUID(UUID uuid) {
        noticedEvents.remove(uuid);
    }
    private int eventTimeToLive() { 
        // The product pollingIntervalMillis * 5 is taken in int before dividing: 1000 ms gives
        // 5000 / 1000 = 5 s, raised to the 60 s minimum; 30000 ms gives 150 s.
        int eventLifeSeconds = Math.max(EVENT_MIN_LIFETIME, Math.round(pollingIntervalMillis * EVENT_UPDATE_LIFETIME/1000.0f));
        return eventLifeSeconds;
    }
    private int currentEventBucket() {
        long currentTime = System.currentTimeMillis();
        // Example: a 1000 ms interval gives 5000 ms buckets, and time 18,005,000 ms gives bucket
        // 3601, wrapped to 1; an interval of zero makes the division throw ArithmeticException.
        int bucketLifetime = EVENT_UPDATE_LIFETIME * pollingIntervalMillis;
        long currentBucket = currentTime/bucketLifetime;
        int currentBucketWrapped = (int) ((currentBucket)%EVENT_NUM_BUCKETS);
        logger.debug(String.format("current bucket for %d lifetime %d bucket %d wrapped %d", currentTime, bucketLifetime, currentBucket, currentBucketWrapped));
        return currentBucketWrapped;
    }

    public int getPollingIntervalMillis() {
        return pollingIntervalMillis;
    }

    public void setPollingIntervalMillis(int pollingIntervalMillis) {
        this.pollingIntervalMillis = pollingIntervalMillis;
    }

    /**
     * The catch fires any failure to listeners; the UUID stays noticed even if the insert fails,
     * and is forgotten later once it is older than EVENT_MIN_LIFETIME and no fetch has returned
     * it.
     */
    private void storeEvent(InventoryEvent event) {
        try {
            // need to protect this block from the fetch thread: noticing the UUID must happen together with
            // persisting in cassandra, while the fetch thread is not looking at the current set of noticed events.
            synchronized (noticedEventLock) {
                UUID uuid = generateEventUUID();
                // Noticing before inserting means no fetch pass can find the row without its UUID
                // already in the set, so this instance never replays its own event.
                noticeEventUUID(uuid);
                cassandra.execute(STORE_EVENT_QUERY+eventTimeToLive(), currentEventBucket(), uuid, ByteBuffer.wrap(eventToBytes(event)));
            }
        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }
    }
    @Override
    public void onInventoryEvent(InventoryEvent event) {
        // Skips events raised while this thread is replaying a fetched one, and any type not
        // accepted by eventTypeIsHandled.
        if ((! isThreadInEvent()) && eventTypeIsHandled(event)) {
            this.storeEvent(event);
        }
    }
    
    /**
     * Entries are keyed by thread id, so several threads can be marked at once without affecting
     * each other.
     */
    public void setThreadInEvent(boolean inEvent) {
        if (inEvent) {
            threadsInEvent.add(Thread.currentThread().getId());
        } else {
            threadsInEvent.remove(Thread.currentThread().getId());
        }
    }
    public boolean isThreadInEvent() {
        return threadsInEvent.contains(Thread.currentThread().getId());
    }
    private List<Integer> getBucketsToQuery() {
        ArrayList<Integer> bucketList = new ArrayList<Integer>();
        int currentBucket = currentEventBucket();
        // Adding EVENT_NUM_BUCKETS before the second modulo keeps the result non-negative: bucket
        // 0 gives (-1 + 3600) % 3600 = 3599, not -1.
        bucketList.add((((currentBucket-1) % EVENT_NUM_BUCKETS) + EVENT_NUM_BUCKETS) % EVENT_NUM_BUCKETS);
        bucketList.add(currentBucket);
        // Bucket 3599 wraps to 0 here.
        bucketList.add((currentBucket+1)%EVENT_NUM_BUCKETS);
        logger.debug(String.format("fetching events in buckets %d, %d and %d", currentBucket, (((currentBucket-1) % EVENT_NUM_BUCKETS) + EVENT_NUM_BUCKETS) % EVENT_NUM_BUCKETS, (currentBucket+1)%EVENT_NUM_BUCKETS));
        return bucketList;
    }

    /**
     * Marks every row in the look-back window as noticed without replaying it, so later fetch
     * passes leave those events unapplied.
     */
    public void noticeAllEvents() {
        logger.debug("noticing all current events");
        try {
            // we want the current set of events, so start with anything in cassandra newer than one bucket lifetime before now
            for (Integer bucket : getBucketsToQuery()) {
            // The window starts one bucket width back, for example 5000 ms before now with a 1000
            // ms interval.
            Date oldestEvent = new Date(System.currentTimeMillis()-EVENT_UPDATE_LIFETIME * pollingIntervalMillis);
            boolean morePages = false;
            do {
                ResultSet results = cassandra.execute(ALL_EVENTS_UUID_QUERY, Collections.singletonList(bucket), oldestEvent, EVENTS_PER_FETCH);
                morePages = false;
                int resultCount = 0;
                for (Row row : results) {
                    noticeEventUUID(row.getUUID(0));
                    // A full page means more rows may follow; the next query starts at the last
                    // row's time, and rows from that same millisecond come back again but only get
                    // noticed a second time.
                    if (++resultCount == EVENTS_PER_FETCH) {
                        // dateOf(id) is the second column of this query
                        oldestEvent = row.getTimestamp(1);
                        morePages = true;
                    }
                }
            } while (morePages);
            }

        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }
    }
    public void startEventFetchThread() {
        logger.debug("starting event fetch thread");
        // Calling this again while a thread is running does nothing; each loop pass runs a fetch
        // and then sleeps for the interval currently in the settings.
        if (eventFetchThread == null) {

            eventFetchThread = new StoppableThread() {
                @Override
                public void run() {
                    do {
                        try {
                            fetchAndHandleEvents();

                        } catch (Throwable ex) {
                            logger.error("Exception fetching events : ", ex);
                        }
                        try {
                            logger.debug(String.format("fetch event thread sleep for %d milliseconds", inventory.getSettings().getPollingIntervalMillis()));
                            Thread.sleep(inventory.getSettings().getPollingIntervalMillis());
                        } catch (InterruptedException ex) {
                            // Restores the interrupt flag; the loop then ends if
                            // stopEventFetchThread has already cleared keepRunning.
                            Thread.currentThread().interrupt();
                        }
                    } while (keepRunning);
                }
            };
            eventFetchThread.start();
        }
    }
    public void stopEventFetchThread() throws InterruptedException {
        stopEventFetchThread(true);
    }
    /**
     * Clears the field first so that a later start creates a new thread. Without wakeup, join
     * waits for the current sleep and any pass in progress to finish.
     */
    public void stopEventFetchThread(boolean wakeup) throws InterruptedException {
        if (eventFetchThread != null) {
            StoppableThread t = eventFetchThread;
            eventFetchThread = null;
            t.keepRunning = false;
            if (wakeup) 
                t.interrupt();
            t.join();
        }
    }
    /**
     * The whole pass runs under noticedEventLock, so storeEvent cannot insert and notice a UUID
     * part way through. Each row whose UUID is not yet noticed is noticed, decoded and replayed. A
     * row that fails to decode is only logged and stays noticed, so later passes do not retry it.
     */
    protected void fetchAndHandleEvents() {
        logger.debug("starting polling cassandra for events");

        synchronized (noticedEventLock) {
        // noticed events; those still found in cassandra are removed from this set, the rest are forgotten after a while.
        HashSet<UUID> unseenEvents = new HashSet<UUID>(noticedEvents);
        try {
            // page through each bucket on its own so that paging by time stays within one partition
            for (Integer bucket : getBucketsToQuery()) {
            Date oldestEvent = new Date(System.currentTimeMillis()-EVENT_UPDATE_LIFETIME * pollingIntervalMillis);
            boolean morePages = false;
            do {
                logger.debug("fetching events newer than "+oldestEvent.toString());
                ResultSet results = cassandra.execute(ALL_EVENTS_QUERY, Collections.singletonList(bucket), oldestEvent, EVENTS_PER_FETCH);
                morePages = false;
                int resultCount = 0;
                for (Row row : results) {
                    UUID uuid = row.getUUID(0);
                    logger.debug(String.format("fetch event thread query returned event %s", uuid.toString()));
                    if (isNoticedEventUUID(uuid)) {
                        logger.debug(String.format("fetch event thread already noticed %s", uuid.toString()));
                        unseenEvents.remove(uuid);
                    } else {  
                        noticeEventUUID(uuid);
                        ByteBuffer eventByteBuffer = row.getBytes(1);
                        byte[] eventBytes = new byte[eventByteBuffer.remaining()];
                        eventByteBuffer.get(eventBytes);
                        try {
                            handleEvent(bytesToEvent(eventBytes));
                        } catch (Exception ex) {
                            logger.error("Exception while decoding and handling event", ex);
                        }
                    }
                    if (++resultCount == EVENTS_PER_FETCH) {
                        logger.debug(String.format("fetching more events after hitting query limit %d", resultCount));
                        // In this query dateOf(id) is column 2.
                        oldestEvent = row.getTimestamp(2);
                        morePages = true;
                    }
                }
                logger.debug(String.format("fetched %d events from cassandra ", resultCount));
            } while (morePages);
            }

        } catch (CassandraException  cex) {
            // A CassandraException caused by an interrupt, as from stopEventFetchThread with
            // wakeup, is dropped silently; any other cause that is an Exception is fired
            // unwrapped.
            if (! (cex.getCause() instanceof InterruptedException)) {
                if (cex.getCause() instanceof Exception) {
                    fire (new InventoryExceptionEvent((Exception)cex.getCause()));
                } else {
                    fire (new InventoryExceptionEvent(cex));
                }
            }
            // give up this round if we encounter an error
        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }
        // forget any events we noticed that are no longer in cassandra and are older than the min lifetime.
        for (UUID uuid : unseenEvents) {
            Long now = System.currentTimeMillis();
            Long uuidTime = UUIDs.unixTimestamp(uuid);
            if ((now-uuidTime) > EVENT_MIN_LIFETIME * 1000) {
                forgetEventUUID(uuid);
            }
        }
    } // synchronized
   }
    /**
     * Client add and update events and exception events are not in this list, so they are never
     * stored or replayed.
     */
    private boolean eventTypeIsHandled(InventoryEvent event) {
        if (event instanceof InventorySourceItemAddEvent ||
            event instanceof InventorySourceItemUpdateEvent ||
            event instanceof InventorySourceItemRemoveEvent ||
            event instanceof InventorySourceAddEvent ||
            event instanceof InventorySourceUpdateEvent ||
            event instanceof InventorySourceInvalidateEvent ||
            event instanceof InventorySourceRemoveEvent ||
            event instanceof InventorySettingsUpdateEvent) {
            return true;
        }
        return false;
        
    }
    private void handleEvent(InventoryEvent event) {
        logger.debug(String.format("fetch event thread handling %s", event.toString()));
        // mark this thread so that events fired by the handlers below are not stored again.
        setThreadInEvent(true);
        try {
            if (event instanceof InventorySourceItemAddEvent) {
                handleItemAdd((InventorySourceItemAddEvent) event);
            } else if (event instanceof InventorySourceItemUpdateEvent) {
                handleItemUpdate((InventorySourceItemUpdateEvent) event);
            } else if (event instanceof InventorySourceItemRemoveEvent) {
                handleItemRemove((InventorySourceItemRemoveEvent) event);
            } else if (event instanceof InventorySourceAddEvent) {
                handleSourceAdd((InventorySourceAddEvent) event);
            } else if (event instanceof InventorySourceInvalidateEvent) {
                handleSourceInvalidate((InventorySourceInvalidateEvent) event);
            } else if (event instanceof InventorySourceRemoveEvent) {
                handleSourceRemoveEvent((InventorySourceRemoveEvent) event);
            } else if (event instanceof InventorySourceUpdateEvent) {
                handleSourceUpdateEvent((InventorySourceUpdateEvent) event);
            } else if (event instanceof InventorySettingsUpdateEvent) {
                handleSettingsUpdateEvent((InventorySettingsUpdateEvent) event);
                // Refreshing after the settings are applied makes later bucket and TTL
                // calculations use the new interval.
                pollingIntervalMillis = inventory.getSettings().getPollingIntervalMillis();
                logger.info("polling interval is now "+pollingIntervalMillis);
            }
        } catch (Exception ex) {
            fire(new InventoryExceptionEvent(ex));
        }
        // Runs after the catch, so the mark is cleared even when a handler throws an Exception.
        setThreadInEvent(false);
    }
    /**
     * Each source whose id matches the item's source gets onItemLoad. If the client keyed by the
     * item id already holds an item from that source, it is updated in place from the received
     * item; otherwise the item returned by onItemLoad is added. When no client has that key, only
     * the source is told.
     */
    private void handleItemAddOrUpdate(InventorySourceItem item) {
        for (InventorySource source : inventory.getSources()) {
            if (source.getId().equals(item.getSource().getId())) {
                // may be called from the event fetch thread; events fired back to this store
                // are ignored while the thread is marked as in event.
                InventorySourceItem sourceItem = source.onItemLoad(item);
                InventoryClient client = inventory.getClientByKey(item.getId());
                if (client != null) {
                    boolean found = false;
                    for (InventorySourceItem clientItem : client.getItems()) {
                        if (clientItem.getSource().getId().equals(source.getId())) {
                            found = true;
                            clientItem.update(item);
                        }
                    }
                    if (! found) {
                        client.addItem(sourceItem);
                    }
                }
            }
        }
    }
    private void handleItemAdd(InventorySourceItemAddEvent event) {
        handleItemAddOrUpdate(event.getItem());
    }
    private void handleItemUpdate(InventorySourceItemUpdateEvent event) {
        handleItemAddOrUpdate(event.getItem());
    }
    /**
     * Tells each matching source, then drops that source's item from the client keyed by the item
     * id, if such a client exists.
     */
    private void handleItemRemove(InventorySourceItemRemoveEvent event) {
        InventorySourceItem item = event.getItem();
        for (InventorySource source : inventory.getSources()) {
            if (source.getId().equals(item.getSource().getId())) {
                source.onItemRemove(item);
                InventoryClient client = inventory.getClientByKey(item.getId());
                if (client != null)
                    client.removeSourceItem(source);

            }
        }
    }
    /**
     * Adds the source only when no source with the same id exists, so replaying a duplicate add
     * changes nothing.
     */
    private void handleSourceAdd(InventorySourceAddEvent event) {
        boolean found = false;
        for (InventorySource source : inventory.getSources()) {
            if (source.getId().equals(event.getSource().getId())) {
                found = true;
            }
        }
        if (!found) {
            inventory.addSource(event.getSource());
        }
    }
    /**
     * Only the label and index name are copied onto the matching local source; nothing else from
     * the event's source is applied.
     */
    private void handleSourceUpdateEvent(InventorySourceUpdateEvent event) {
        for (InventorySource source : inventory.getSources()) {
            if (source.getId().equals(event.getSource().getId())) {
                source.setLabel(event.getSource().getLabel());
                source.setIndexName(event.getSource().getIndexName());
            }
        }
    }
    private void handleSourceInvalidate(InventorySourceInvalidateEvent event) {
        for (InventorySource source : inventory.getSources()) {
            if (source.getId().equals(event.getSource().getId())) {
                source.invalidate();
            }
        }
    }
    private void handleSourceRemoveEvent(InventorySourceRemoveEvent event) {
        for (InventorySource source : inventory.getSources()) {
            if (source.getId().equals(event.getSource().getId())) {
                inventory.removeSource(source);
            }
        }
    }
    /**
     * Copies the received settings into the existing settings object; handleEvent then rereads the
     * polling interval from it.
     */
    private void handleSettingsUpdateEvent(InventorySettingsUpdateEvent event) {
        inventory.getSettings().set(event.getSettings());
    }
}
