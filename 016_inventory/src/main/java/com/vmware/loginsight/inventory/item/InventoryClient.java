/*
 * Tracks one client known to the inventory: fixed identity strings, a vCenter flag, a throttle
 * timestamp and a thread-safe list of items attached to it. Items arrive through addItem, which
 * also fires an add event on the item's source, or through loadItem, which fires nothing.
 * removeItem works the other way: it drops the item from the list, tells the source to forget it,
 * then fires a remove event. The item list is transient, so a deserialized client keeps its
 * identity and timestamp but starts with no items.
 */
package com.vmware.loginsight.inventory.item;

import com.vmware.loginsight.inventory.event.InventorySourceItemAddEvent;
import com.vmware.loginsight.inventory.event.InventorySourceItemRemoveEvent;
import com.vmware.loginsight.inventory.source.InventorySource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InventoryClient implements Serializable {

    static final long serialVersionUID = -118347117301726319L;

    /**
     * A copy-on-write list lets foreachItem and removeSourceItem walk a snapshot while items are
     * added or removed, without a ConcurrentModificationException.
     */
    private      transient volatile List<InventorySourceItem> items;
    private final                   String                   id;
    private final                   String                   agentId;
    private final                   String                   address;
    private final                   String                   hostname;
    private       long                                       lastMessageTime;
    private       boolean                                    isvCenter;

    public InventoryClient(String id, String agentId, String address, String hostname) {
        this.items = new CopyOnWriteArrayList<>();
        this.id = id;
        this.agentId = agentId;
        this.hostname = hostname;
        this.address = address;
        this.lastMessageTime = 0;
        this.isvCenter = false;
    }

    /**
     * Returns the live list, so adding or removing through it skips every event.
     */
    public List<InventorySourceItem> getItems() {
        return items;
    }

    public void foreachItem(IItemActor actor) {
        // The actor's boolean result is discarded, so returning false does not stop the walk.
        this.items.forEach(actor::onItem);
    }

    public void addItem(InventorySourceItem item) {
        // A null item, or one with no source, is dropped silently because the add event has to go
        // to a source; the same item can still be added twice.
        if (item == null || item.getSource() == null) {
            return;
        }

        this.items.add(item);
        // The event fires after the insert, so listeners already find the item in getItems.
        item.getSource().fire(new InventorySourceItemAddEvent(this, item));
    }

    /**
     * Add item directly to client without firing an add event
     *
     * @param item the item to load
     */
    public void loadItem(InventorySourceItem item) {
        if (item == null || item.getSource() == null) {
            return;
        }
        this.items.add(item);
    }

    public void removeItem(InventorySourceItem item) {
        // The order is list, then source map, then event, so listeners see the item already gone;
        // the source is notified even if the item was not in the list.
        this.items.remove(item);
        item.getSource().onItemRemove(item);
        item.getSource().fire(new InventorySourceItemRemoveEvent(item));
    }

    public void removeSourceItem(InventorySource source) {
        for (InventorySourceItem item : items) {
            // Matches on source id rather than object identity, so a different source instance
            // with the same id also has its items removed.
            if (item.getSource().getId().equals(source.getId())) {
                removeItem(item);
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getAddress() {
        return address;
    }

    public String getHostname() {
        return hostname;
    }

    public boolean isIsvCenter() {
        return isvCenter;
    }

    public void setIsvCenter(boolean isvCenter) {
        this.isvCenter = isvCenter;
    }

    @Override
    public String toString() {
        return String.format("%s [id : %s, agentId : %s, address : %s, hostname : %s, lastMessage : %d ]",
                getClass().getSimpleName(), id, agentId, address, hostname, lastMessageTime
        );
    }

    /**
     * Returns true and records the current time only once more than the interval has passed: with
     * last 1000 and interval 500, a call at 1600 returns true and stores 1600, while a call at
     * 1400 returns false; the starting value 0 lets the first call pass.
     */
    public boolean updateLastMessageTime(long updateIntervalMillis) {
        long currentTime = System.currentTimeMillis();
        if (lastMessageTime + updateIntervalMillis < currentTime) {
            this.lastMessageTime = currentTime;
            return true;
        }

        return false;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Without this the list would be null after deserialization, and every item method would
        // fail.
        this.items = new CopyOnWriteArrayList<>();
    }

    public interface IItemActor {

        boolean onItem(InventorySourceItem item);

    }

}
