/*
 * Sends a notification to vRealize Operations as an event on one resource, using the severity held
 * by the provider. The resource id and severity are the provider's state: a constructor sets them,
 * or loadFields restores them from JSON, and saveFields writes them back under the public key
 * constants. sendNotification reads the VropsConfig and builds an adapter from it. It then posts
 * the notification's message, test flag and auto-clear timeout, and records timing along with
 * success or failure counters.
 */
package com.vmware.loginsight.vropssuite;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.alerts.AlertStats;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.vrops.VropsAdapter;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.Notification;
import com.vmware.loginsight.notifications.NotificationResponse;

import org.apache.logging.log4j.Logger;

/**
 * Pushes the alert to the vRealize Operations event broker
 */
public class VropsSuiteNotificationProvider extends Notification.NotificationProvider {
	public static final String RESOURCE_ID_KEY = "resourceId";
	public static final String SEVERITY_KEY = "severity";
	
	private static Logger logger = CustomLogger.getLogger(VropsSuiteNotificationProvider.class);

	private String resourceId;
	private String severity;
	
	/**
	 * Leaves resourceId and severity unset until loadFields restores them.
	 */
	public VropsSuiteNotificationProvider() {}
	
	public VropsSuiteNotificationProvider(String resourceId) {
		this.resourceId = resourceId;
		// Severity defaults to INFORMATION when only a resource id is given.
		this.severity = "INFORMATION";
	}
	
	public VropsSuiteNotificationProvider(String resourceId, String severity) {
		this.resourceId = resourceId;
		this.severity = severity;
	}
	
	@Override
	protected NotificationResponse sendNotification(Notification notification) throws Exception {
		logger.info("sending notification to vRealize Operations");
		// The response starts as a success, so the early return when the integration is disabled
		// reports success even though nothing is sent.
		NotificationResponse response = new NotificationResponse(true);
		VropsConfig vropsConfig = (VropsConfig) getConfiguration(VropsConfig.class);
		if(!vropsConfig.getEnabled()) {
			logger.warn("vRealize Operations integration is not enabled, cannot send alerts to vRealize Operations.");
			return response;
		}
		try {
			logger.trace(String.format("creating vRealize Operations suite api request object %s %s %s",resourceId,severity,notification.getMessage()));
			VropsAdapter adapter = VropsAdapter.factory(vropsConfig, null, null, null, null);
			long startTime = System.currentTimeMillis();
			adapter.addNotificationEvent(resourceId, notification.getMessage(), severity, notification.isTestNotification(), notification.getAutoClearNotificationTimeoutSeconds());
			// Only the adapter call is timed; the histogram and success counter are updated only
			// when that call returns without throwing.
			AlertStats.vropsNotificationOpHistogram.update(System.currentTimeMillis() - startTime);
			AlertStats.successfulVropsNotificationsConter.inc();
		} catch (VropsSuiteApiException e) {
			response.setSuccess(false);
			AlertStats.failedVropsNotificationsConter.inc();
			response.setErrorMessage(e.getMessage());
			logger.error("Could not send vRealize Operations event notification", e);
		}
		return response;
	}

	@Override
	protected ObjectNode saveFields() {
		ObjectNode node = JsonUtils.newObject();
		node.put(RESOURCE_ID_KEY, resourceId);
		node.put(SEVERITY_KEY, severity);
		return node;
	}

	@Override
	protected void loadFields(ObjectNode json) {
		resourceId = JsonUtils.getString(json, RESOURCE_ID_KEY);
		severity = JsonUtils.getString(json, SEVERITY_KEY);
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getSeverity() {
		return severity;
	}

}
