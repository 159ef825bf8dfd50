/*
 * Carries a Log Insight alert as a notification for vRealize Operations: it keeps the alert's name
 * plus an optional URL and reason, builds the text sent as the event message, and writes those
 * three values to and from a JSON object under fixed keys so a stored notification can be rebuilt.
 */
package com.vmware.loginsight.vropssuite;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.notifications.Notification;

/**
 * The notification representation of a vROPS alert
 */
public class VropsSuiteNotification extends Notification {
	// fields from alert
	private static String ALERT_NAME_KEY = "alertName";
	
	// vropssuite specific fields
	private static String URL_KEY = "url";
	private static String REASON_KEY = "reason";

	private String alertName;
	
	// vropssuite specific fields
	private String url;
	private String reason;
	
	/**
	 * Leaves all three fields unset until loadFields fills them from JSON.
	 */
	public VropsSuiteNotification(NotificationProvider provider) {
		super(provider);
	}

	public VropsSuiteNotification(NotificationProvider provider, Alert alert) {
		super(provider);
		this.alertName = alert.getName();
		
		// A missing url or reason becomes an empty string, not null, which getMessage relies on
		// when it checks the reason.
		this.url = "";
		this.reason = "";
	}
	
	public VropsSuiteNotification(NotificationProvider provider, Alert alert, String url) {
		super(provider);
		this.alertName = alert.getName();
		
		this.url = url;
		this.reason = "";
	}
	
	public VropsSuiteNotification(NotificationProvider provider, Alert alert, String url, String reason) {
		super(provider);
		this.alertName = alert.getName();
		
		this.url = url;
		this.reason = reason;
	}
	
	@Override
	public String getMessage() {
		// Example: alert name Disk full with reason over 90% gives Log Insight: Disk full, over
		// 90%; an empty reason leaves off the comma part.
		String message = "Log Insight: " + alertName;
		if(!reason.isEmpty()) {
			message += ", " + reason;
		}
		return message;
	}

	@Override
	protected ObjectNode saveFields() {
		ObjectNode node = JsonUtils.newObject();
		node.put(ALERT_NAME_KEY, alertName);
		
		node.put(URL_KEY, url);
		node.put(REASON_KEY, reason);
		
		return node;
	}

	@Override
	protected void loadFields(ObjectNode json) {
		alertName = JsonUtils.getString(json, ALERT_NAME_KEY);
		
		url = JsonUtils.getString(json, URL_KEY);
		reason = JsonUtils.getString(json, REASON_KEY);
	}
}
