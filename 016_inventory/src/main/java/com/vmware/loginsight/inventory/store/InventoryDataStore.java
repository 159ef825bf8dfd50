/*
 * Abstract persistence target for inventory data. Subclasses supply the storage reads, writes and
 * lifecycle, and onInventoryEvent maps each change event to one write method, so a subclass that
 * receives inventory events keeps storage in step with the inventory.
 */
package com.vmware.loginsight.inventory.store;

import com.vmware.loginsight.inventory.InventorySettings;
import com.vmware.loginsight.inventory.event.InventoryClientAddEvent;
import com.vmware.loginsight.inventory.event.InventoryClientUpdateEvent;
import com.vmware.loginsight.inventory.event.InventoryEvent;
import com.vmware.loginsight.inventory.event.InventoryEventListener;
import com.vmware.loginsight.inventory.event.InventoryEventSender;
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

import java.util.List;

/**
 * Base class that can be extended in order to save the data of Inventory to a persistent storage
 */
public abstract class InventoryDataStore extends InventoryEventSender implements InventoryEventListener {
    /**
     * Read side, to be implemented against the storage; what getClient returns for an unknown key
     * is left to the subclass.
     */
    abstract public List<InventorySource> getAllSources();
    abstract public List<InventoryClient> getAllClients();
    abstract public InventoryClient getClient(String key);

    abstract public InventorySettings getSettings();
    abstract public void storeSource(InventorySource source);
    abstract public void updateSource(InventorySource source);
    abstract public void removeSource(InventorySource source);
    /**
     * Used for source invalidation: it deletes the items of the source while the source record
     * stays.
     */
    abstract public void removeItemsForSource(InventorySource source);
    abstract public void storeClient(InventoryClient client);
    abstract public void storeItem(InventoryClient client, InventorySourceItem item);
    abstract public void updateItem(InventorySourceItem item);
    abstract public void removeItem(InventorySourceItem item);
    abstract public void updateSettings(InventorySettings settings);
    
    /**
     * Lifecycle hooks for the subclass; stop may throw any exception.
     */
    abstract public void start();
    abstract public void stop() throws Exception;

    @Override
    public void onInventoryEvent(InventoryEvent event) {
        if (event instanceof InventorySourceAddEvent) {
            storeSource(((InventorySourceAddEvent) event).getSource());
        } else if (event instanceof InventorySourceUpdateEvent) {
            updateSource(((InventorySourceUpdateEvent) event).getSource());
        } else if (event instanceof InventorySourceInvalidateEvent) {
            removeItemsForSource(((InventorySourceInvalidateEvent) event).getSource());
        } else if (event instanceof InventorySourceRemoveEvent) {
            removeSource(((InventorySourceRemoveEvent) event).getSource());
        } else if (event instanceof InventoryClientAddEvent) {
            storeClient(((InventoryClientAddEvent) event).getClient());
        } else if (event instanceof InventoryClientUpdateEvent) {
            storeClient(((InventoryClientUpdateEvent) event).getClient());
        } else if (event instanceof InventorySourceItemAddEvent) {
            storeItem(((InventorySourceItemAddEvent) event).getClient(), ((InventorySourceItemAddEvent) event).getItem());
        } else if (event instanceof InventorySourceItemUpdateEvent) {
            updateItem(((InventorySourceItemUpdateEvent) event).getItem());
        } else if (event instanceof InventorySourceItemRemoveEvent) {
            removeItem(((InventorySourceItemRemoveEvent) event).getItem());
        } else if (event instanceof InventorySettingsUpdateEvent) {
            updateSettings(((InventorySettingsUpdateEvent) event).getSettings());
        }
    }
}
