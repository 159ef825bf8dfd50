package com.vmware.loginsight.inventory.store;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.uuid.Uuids;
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
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.logging.log4j.Logger;

public class InventoryCassandraEventStore extends InventoryEventSender implements InventoryEventListener {
  private final Inventory inventory;
  private final CassandraClient cassandra;
  public final static String STORE_EVENT_QUERY = "insert into inventory.inv_events (bucket, id, event) values (?, ?, ?) using TTL ";
  public final static String ALL_EVENTS_QUERY = "select id, event, dateOf(id), bucket from inventory.inv_events where bucket in ? and id > minTimeuuid(?) LIMIT ?";
  public final static String ALL_EVENTS_UUID_QUERY = "select id, dateOf(id), bucket from inventory.inv_events where bucket in ? and id > minTimeuuid(?) LIMIT ?";
  // in polling_interval multiples
  public final static Integer EVENT_UPDATE_LIFETIME = 5;
  // minimum event lifetime in seconds.
  public final static Integer EVENT_MIN_LIFETIME = 60;
  public final static Integer EVENT_NUM_BUCKETS = 3600;
  public final static Integer EVENTS_PER_FETCH = 500;

  private int pollingIntervalMillis;

  // a thread whose run loop can be told to stop.
  private class StoppableThread extends Thread {
    public boolean keepRunning = true;
  }

  private final static Logger logger = CustomLogger.getLogger(InventoryCassandraEventStore.class);

  private volatile ConcurrentSkipListSet<UUID> noticedEvents = new ConcurrentSkipListSet<UUID>();
  private Object noticedEventLock = new Object();
  private StoppableThread eventFetchThread = null;
  // Threads currently handling fetched events, which should avoid emitting
  // new events lest a loop result.
  private ConcurrentSkipListSet<Long> threadsInEvent = new ConcurrentSkipListSet<Long>();
  public InventoryCassandraEventStore(Inventory inventory, CassandraClient cassandra) {
    this.inventory = inventory;
    this.cassandra = cassandra;
    // react to inventory events -- store them in cassandra.
    this.listen(inventory);
    pollingIntervalMillis = inventory.getSettings().getPollingIntervalMillis();
  }

  public static byte[] eventToBytes(InventoryEvent event) throws IOException {
    // used for serializing inventory event objects
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(os);
    oos.writeObject(event);
    oos.close();
    return os.toByteArray();
  }

  public static InventoryEvent bytesToEvent(byte[] bytes) throws ClassNotFoundException, IOException {
    // used for de-serializing inventory event objects
    ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bytes));
    InventoryEvent event = (InventoryEvent) is.readObject();
    is.close();
    return event;
  }

  public static UUID generateEventUUID() {
    return Uuids.timeBased();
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
    int eventLifeSeconds = Math.max(EVENT_MIN_LIFETIME, Math.round((float) (pollingIntervalMillis * EVENT_UPDATE_LIFETIME) / 1000F));
    return eventLifeSeconds;
  }
  private int currentEventBucket() {
    long currentTime = System.currentTimeMillis();
    int bucketLifetime = EVENT_UPDATE_LIFETIME * pollingIntervalMillis;
    long currentBucket = (long) currentTime / bucketLifetime;
    int currentBucketWrapped = (int) (currentBucket % EVENT_NUM_BUCKETS);

    logger.debug(String.format("current bucket for %d lifetime %d bucket %d wrapped %d", currentTime, bucketLifetime, currentBucket, currentBucketWrapped));

    return currentBucketWrapped;
  }
  public int getPollingIntervalMillis() {
    return pollingIntervalMillis;
  }
  public void setPollingIntervalMillis(int pollingIntervalMillis) {
    this.pollingIntervalMillis = pollingIntervalMillis;
  }

  private void storeEvent(InventoryEvent event) {
    try {
      // The means by which we make sure not to deliver the event twice in the
      // short window around fetchAndHandleEvents starting up.
      // This particular event will have been fetch'd by another thread, noticed
      // by that thread, and stored in cassandra, but not yet noticed by *this*
      // thread.  noticedEventLock will let that thread finish noticing this
      // particular event before we store it.
      synchronized(noticedEventLock) {
        UUID uuid = generateEventUUID();
        noticeEventUUID(uuid);

        cassandra.execute(STORE_EVENT_QUERY + eventTimeToLive(), currentEventBucket(), uuid, ByteBuffer.wrap(eventToBytes(event)));
      }
    } catch (Exception ex) {
      this.fire(new InventoryExceptionEvent(ex));
    }
  }

  @Override
  public void onInventoryEvent(InventoryEvent event) {
    if (isThreadInEvent()) {
      // our fetch and store thread made an event.
      return;
    }
    if (!eventTypeIsHandled(event)) {
      // only the event types handled by this class are stored into
      // cassandra.
      return;
    }
    storeEvent(event);
  }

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
    bucketList.add((((currentBucket - 1) % EVENT_NUM_BUCKETS) + EVENT_NUM_BUCKETS) % EVENT_NUM_BUCKETS);
    bucketList.add(currentBucket);
    bucketList.add((currentBucket + 1) % EVENT_NUM_BUCKETS);
    logger.debug(String.format("fetching events in buckets %d, %d and %d", currentBucket, (((currentBucket - 1) % EVENT_NUM_BUCKETS) + EVENT_NUM_BUCKETS) % EVENT_NUM_BUCKETS, (currentBucket + 1) % EVENT_NUM_BUCKETS));
    return bucketList;
  }

  public void noticeAllEvents() {
    logger.debug("noticing all current events");
    try {
      // page through each bucket on its own so that paging by time stays within one partition
      for (Integer bucket : getBucketsToQuery()) {
      long oldestEvent = System.currentTimeMillis() - (EVENT_UPDATE_LIFETIME * pollingIntervalMillis);
      // loop until we read less than a full fetch of notable events
      boolean morePages;
      do {
        ResultSet results;
        results = cassandra.execute(ALL_EVENTS_UUID_QUERY, Collections.singletonList(bucket),
            Instant.ofEpochMilli(oldestEvent), EVENTS_PER_FETCH);
        morePages = false;
        int resultCount = 0;
        for (Row row : results) {
          UUID uuid = row.getUuid(0);
          noticeEventUUID(uuid);
          resultCount++;
          if (resultCount == EVENTS_PER_FETCH) {
            morePages = true;
            oldestEvent = Uuids.unixTimestamp(uuid);
          }
        }
      } while (morePages);
      }
    } catch (Exception ex) {
      this.fire(new InventoryExceptionEvent(ex));
    }
  }

  public void startEventFetchThread() {
    // this thread should only be created once.
    logger.debug("starting event fetch thread");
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
              // we were interrupted.
              // restore the interrupted flag.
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

  public void stopEventFetchThread(boolean wakeup) throws InterruptedException {
    if (eventFetchThread != null) {
      StoppableThread t = eventFetchThread;
      eventFetchThread = null;
      t.keepRunning = false;
      if (wakeup) {
        t.interrupt();
      }
      t.join();
    }
  }

  // pull all of the most recent events out of cassandra.  mark them as noticed.
  // handle them.
  protected void fetchAndHandleEvents() {
    logger.debug("starting polling cassandra for events");
    // IMPORTANT: this synchronized block must encapsulate the fetching of events
    // and their addition to the list of notice events.
    // Otherwise, another thread could take an event and store it in cassandra
    // after this thread fetches, and before this thread marks it noticed,
    // resulting in two deliveries of the same event.
    synchronized(noticedEventLock) {
      HashSet<UUID> unseenEvents = new HashSet<UUID>(noticedEvents);
      try {
        // page through each bucket on its own so that paging by time stays within one partition
        for (Integer bucket : getBucketsToQuery()) {
        long oldestEvent = System.currentTimeMillis() - (EVENT_UPDATE_LIFETIME * pollingIntervalMillis);
        // loop until we read less than a full fetch of notable events
        boolean morePages = false;
        do {
          logger.debug("fetching events newer than " + oldestEvent);
          ResultSet results;
          results = cassandra.execute(ALL_EVENTS_QUERY, Collections.singletonList(bucket),
              Instant.ofEpochMilli(oldestEvent), EVENTS_PER_FETCH);
          morePages = false;
          int resultCount = 0;
          for (Row row : results) {
            UUID uuid = row.getUuid(0);
            logger.debug(String.format("fetch event thread query returned event %s", uuid.toString()));
            if (isNoticedEventUUID(uuid)) {
              logger.debug(String.format("fetch event thread already noticed %s", uuid.toString()));
              unseenEvents.remove(uuid);
            } else {
              noticeEventUUID(uuid);
              ByteBuffer eventByteBuffer = row.getByteBuffer(1);
              byte[] eventBytes = new byte[eventByteBuffer.remaining()];
              eventByteBuffer.get(eventBytes);
              try {
                handleEvent(bytesToEvent(eventBytes));
              } catch (Exception ex) {
                logger.error("Exception while decoding and handling event", ex);
              }
            }
            resultCount++;
            if (resultCount == EVENTS_PER_FETCH) {
              // Received as many events as we asked for.  Assume there are
              // more.
              logger.debug(String.format("fetching more events after hitting query limit %d", resultCount));
              morePages = true;
              oldestEvent = Uuids.unixTimestamp(uuid);
            }
          }
          logger.debug(String.format("fetched %d events from cassandra ", resultCount));
        } while (morePages);
        }
      } catch (CassandraException cex) {
        if (cex.getCause() instanceof InterruptedException) {
          // a dropped connection is probably the result of an interrupt -- no
          // need to fire this event.
        } else {
          if (cex.getCause() instanceof Exception) {
            this.fire(new InventoryExceptionEvent((Exception) cex.getCause()));
          } else {
            this.fire(new InventoryExceptionEvent(cex));
          }
        }
      } catch (Exception ex) {
        this.fire(new InventoryExceptionEvent(ex));
      }
      // unseenEvents started off a copy of noticedEvents.  any events seen in
      // cassandra were removed.  remaining events may have expired.
      for (UUID uuid : unseenEvents) {
        Long now = System.currentTimeMillis();
        Long uuidTime = Uuids.unixTimestamp(uuid);
        if (now - uuidTime > EVENT_MIN_LIFETIME * 1000) {
          forgetEventUUID(uuid);
        }
      }
    }
  }

  // Must be at least a 1:1 match to the inventory events that cause methods
  // below.
  private boolean eventTypeIsHandled(InventoryEvent event) {
    if (event instanceof InventorySourceItemAddEvent
        || event instanceof InventorySourceItemUpdateEvent
        || event instanceof InventorySourceItemRemoveEvent
        || event instanceof InventorySourceAddEvent
        || event instanceof InventorySourceUpdateEvent
        || event instanceof InventorySourceInvalidateEvent
        || event instanceof InventorySourceRemoveEvent
        || event instanceof InventorySettingsUpdateEvent) {
      return true;
    } else {
      return false;
    }
  }

  // simply execute the event locally on inventory
  private void handleEvent(InventoryEvent event) {
    logger.debug(String.format("fetch event thread handling %s", event.toString()));
    // prevent an event from this thread causing another event.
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
        pollingIntervalMillis = inventory.getSettings().getPollingIntervalMillis();
        logger.info("polling interval is now " + pollingIntervalMillis);
      }
    } catch (Exception ex) {
      this.fire(new InventoryExceptionEvent(ex));
    }
    setThreadInEvent(false);
  }

  private void handleItemAddOrUpdate(InventorySourceItem item) {
    for (InventorySource source : inventory.getSources()) {
      if (source.getId().equals(item.getSource().getId())) {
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
          if (!found) {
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

  private void handleItemRemove(InventorySourceItemRemoveEvent event) {
    InventorySourceItem item = event.getItem();
    for (InventorySource source : inventory.getSources()) {
      if (source.getId().equals(item.getSource().getId())) {
        source.onItemRemove(item);
        InventoryClient client = inventory.getClientByKey(item.getId());
	if (client != null) {
          client.removeSourceItem(source);
        }
      }
    }
  }

  private void handleSourceAdd(InventorySourceAddEvent event) {
    // The event already has a source belonging to it, and it already has an id.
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

  private void handleSettingsUpdateEvent(InventorySettingsUpdateEvent event) {
    inventory.getSettings().set(event.getSettings());
  }
}
