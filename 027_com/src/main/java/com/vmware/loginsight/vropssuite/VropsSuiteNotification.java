/*
 * Notification whose text is built from an alert name and an optional reason, with a URL kept
 * alongside. The Alert-based constructors fill any missing url or reason with an empty string.
 * saveFields and loadFields persist all three values under fixed keys.
 */
package com.vmware.loginsight.vropssuite;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.notifications.Notification;

public class VropsSuiteNotification extends Notification {

	private static String ALERT_NAME_KEY = "alertName";
	private static String URL_KEY = "url";
	private static String REASON_KEY = "reason";

	private String alertName;
	private String url;
	private String reason;

	/**
	 * Leaves all three fields unset; they are expected to be filled by loadFields.
	 */
	public VropsSuiteNotification(NotificationProvider notificationProvider) {
		super(notificationProvider);
	}

	public VropsSuiteNotification(NotificationProvider notificationProvider, Alert alert) {
		super(notificationProvider);
		this.alertName = alert.getName();
		// Empty strings rather than null keep the reason.isEmpty() test in getMessage from
		// throwing.
		this.url = "";
		this.reason = "";
	}

	public VropsSuiteNotification(NotificationProvider notificationProvider, Alert alert, String url) {
		super(notificationProvider);
		this.alertName = alert.getName();
		this.url = url;
		this.reason = "";
	}

	public VropsSuiteNotification(NotificationProvider notificationProvider, Alert alert, String url, String reason) {
		super(notificationProvider);
		this.alertName = alert.getName();
		this.url = url;
		this.reason = reason;
	}

	@Override
	public String getMessage() {
		// For alert "Disk full" with reason "" the result is "VMware Aria Operations for Logs:
		// Disk full"; with reason "90% used" it becomes "...: Disk full, 90% used". The url is
		// never part of the message.
		String result = "VMware Aria Operations for Logs: " + alertName;
		if (!reason.isEmpty()) {
			result += ", " + reason;
		}
		return result;
	}

	@Override
	protected ObjectNode saveFields() {
		ObjectNode json = JsonUtils.newObject();
		json.put(ALERT_NAME_KEY, alertName);
		json.put(URL_KEY, url);
		json.put(REASON_KEY, reason);
		return json;
	}

	@Override
	protected void loadFields(ObjectNode json) {
		alertName = JsonUtils.getString(json, ALERT_NAME_KEY);
		url = JsonUtils.getString(json, URL_KEY);
		reason = JsonUtils.getString(json, REASON_KEY);
	}

}
