/*
 * Holds one inventory item's descriptive strings and binds the item to the source that owns it.
 * Each setter compares the new value with the stored one and calls the inherited updated() only
 * when it differs. update copies all mutable fields from another item in one step. sendUpdate
 * sends update events through the owning source's fire, so source listeners hear about item
 * changes.
 */
package com.vmware.loginsight.inventory.item;

import com.vmware.loginsight.inventory.event.InventorySourceItemUpdateEvent;
import com.vmware.loginsight.inventory.event.InventoryUpdateEventSender;
import com.vmware.loginsight.inventory.source.InventorySource;

import java.io.Serializable;

public class InventorySourceItem extends InventoryUpdateEventSender implements Serializable {

	private static final long serialVersionUID = 607432448800901633L;

	private final InventorySource source;
	private final String id;
	private String remoteId;
	private String label;
	private String detailUrl;
	private String alertUrl;
	private String alertHttpMethod;

	private transient boolean batchUpdate = false;
	private transient boolean sendBatchUpdate = false;


	public InventorySourceItem(InventorySource source, String id) {
		this.source = source;
		this.id = id;
		// Empty-string defaults give the setters' equals checks a non-null value to compare
		// against.
		this.remoteId = "";
		this.label = "";
		this.detailUrl = "";
		this.alertUrl = "";
		this.alertHttpMethod = "";
	}

	public InventorySourceItem(InventorySource source, String id, String remoteId, String label, String detailUrl, String alertUrl, String alertHttpMethod) {
		this.source = source;
		this.id = id;
		this.remoteId = remoteId;
		this.label = label;
		this.detailUrl = detailUrl;
		this.alertUrl = alertUrl;
		this.alertHttpMethod = alertHttpMethod;
	}

	/**
	 * Copies the id and every descriptive field but binds the copy to the given source;
	 * InventorySource.onItemLoad uses this to create the instance it keeps.
	 */
	public InventorySourceItem(InventorySource source, InventorySourceItem copyItem) {
		this.source = source;
		this.id = copyItem.getId();
		this.remoteId = copyItem.getRemoteId();
		this.label = copyItem.getLabel();
		this.detailUrl = copyItem.getDetailUrl();
		this.alertUrl = copyItem.getAlertUrl();
		this.alertHttpMethod = copyItem.getAlertHttpMethod();
	}

	public void update(InventorySourceItem copyItem) {
		// toString also contains the source and the id, so a copy that differs only in its source
		// still counts as changed and fires an update even though no copied field changes; the id
		// itself is never copied.
		if (!copyItem.toString().equals(this.toString())) {
			this.remoteId = copyItem.getRemoteId();
			this.label = copyItem.getLabel();
			this.detailUrl = copyItem.getDetailUrl();
			this.alertUrl = copyItem.getAlertUrl();
			this.alertHttpMethod = copyItem.getAlertHttpMethod();
			updated();
		}
	}

	@Override
	protected void sendUpdate() {
		// Update events go out through the owning source, not through the item alone.
		source.fire(new InventorySourceItemUpdateEvent(this));
	}

	public InventorySource getSource() {
		return source;
	}

	public String getId() {
		return id;
	}

	public String getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(String remoteId) {
		// Setting the current value again is a no-op and fires no event; the same rule applies to
		// every setter below.
		if (!this.remoteId.equals(remoteId)) {
			this.remoteId = remoteId;
			updated();
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		if (!this.label.equals(label)) {
			this.label = label;
			updated();
		}
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		if (!this.detailUrl.equals(detailUrl)) {
			this.detailUrl = detailUrl;
			updated();
		}
	}

	public String getAlertUrl() {
		return alertUrl;
	}

	public void setAlertUrl(String alertUrl) {
		if (!this.alertUrl.equals(alertUrl)) {
			this.alertUrl = alertUrl;
			updated();
		}
	}

	public String getAlertHttpMethod() {
		return alertHttpMethod;
	}

	public void setAlertHttpMethod(String alertHttpMethod) {
		if (!this.alertHttpMethod.equals(alertHttpMethod)) {
			this.alertHttpMethod = alertHttpMethod;
			updated();
		}
	}

	@Override
	public String toString() {
		return String.format("%s [source : %s, id : %s, remoteId : %s, label : %s, detailUrl : %s, alertUrl : %s, alertHttpMethod : %s]",
				getClass().getSimpleName(), source == null ? null : source.toString(), id, remoteId, label, detailUrl, alertUrl, alertHttpMethod);
	}

}
