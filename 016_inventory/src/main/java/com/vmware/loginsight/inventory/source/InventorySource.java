/*
 * A named inventory source with an id, index name and label. It keeps an in-memory map from item
 * id to an item copy that it owns. onItemLoad inserts or merges items into that map. query hands
 * the matching item to a client, and InventoryClient.removeItem calls back into onItemRemove.
 * Lifecycle changes (connect, disconnect, invalidate, field updates) go out as events through the
 * inherited fire.
 */
package com.vmware.loginsight.inventory.source;

import com.vmware.loginsight.inventory.event.InventorySourceConnectEvent;
import com.vmware.loginsight.inventory.event.InventorySourceDisconnectEvent;
import com.vmware.loginsight.inventory.event.InventorySourceInvalidateEvent;
import com.vmware.loginsight.inventory.event.InventorySourceUpdateEvent;
import com.vmware.loginsight.inventory.event.InventoryUpdateEventSender;
import com.vmware.loginsight.inventory.item.InventoryClient;
import com.vmware.loginsight.inventory.item.InventorySourceItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InventorySource extends InventoryUpdateEventSender implements Serializable {


	private static final long serialVersionUID = 8953833540155653439L;

	private String id;
	private String indexName;
	private String label;
	/**
	 * Keyed by item id; transient, so it is rebuilt empty by readObject.
	 */
	transient private volatile Map<String, InventorySourceItem> itemMap;


	public InventorySource(String id, String indexName, String label) {
		this.itemMap = new ConcurrentHashMap<>();
		this.id = id;
		this.indexName = indexName;
		this.label = label;
	}

	/**
	 * Unlike setLabel and setIndexName, changing the id fires no update event.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	protected void sendUpdate() {
		fire(new InventorySourceUpdateEvent(this));
	}

	public void setLabel(String label) {
		if (!this.label.equals(label)) {
			this.label = label;
			updated();
		}
	}

	public String getLabel() {
		return label;
	}

	public void setIndexName(String indexName) {
		if (!this.indexName.equals(indexName)) {
			this.indexName = indexName;
			updated();
		}
	}

	public String getIndexName() {
		return indexName;
	}

	@Override
	public String toString() {
		return String.format("%s [id: %s, index: %s, label: %s]",
				getClass().getSimpleName(), id, indexName, label);
	}

	public void invalidate() {
		// The map is cleared before the event fires, so listeners already see an empty source.
		this.itemMap.clear();
		fire(new InventorySourceInvalidateEvent(this));
	}

	public void connect() {
		fire(new InventorySourceConnectEvent(this));
	}

	public void disconnect() {
		fire(new InventorySourceDisconnectEvent(this));
	}

	public void query(InventorySourceQuery query) {
		final InventoryClient client = query.getClient();
		final String clientId = client.getId();
		// The lookup uses the client's id as the item key, so a client only receives the item
		// whose id equals its own; on a miss, nothing happens.
		final InventorySourceItem item = this.itemMap.get(clientId);
		if (item != null)
			client.addItem(item);
	}

	public InventorySourceItem onItemLoad(InventorySourceItem item) {
		// Returns the stored instance, not the argument: the first load stores a copy bound to
		// this source, and later loads with the same id merge into it through update.
		if (!itemMap.containsKey(item.getId())) {
			itemMap.put(item.getId(), new InventorySourceItem(this, item));
		} else {
			itemMap.get(item.getId()).update(item);
		}
		return itemMap.get(item.getId());
	}

	public void onItemRemove(InventorySourceItem item) {
		// Removing an id that is not present does nothing.
		if (itemMap.containsKey(item.getId())) {
			itemMap.remove(item.getId());
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.itemMap = new ConcurrentHashMap<>();
	}
}
