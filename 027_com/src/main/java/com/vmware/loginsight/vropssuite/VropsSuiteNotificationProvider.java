/*
 * Sends an alert message to VMware Aria Operations as an event on a resource given by its ID, at a
 * chosen severity. It persists the ID and severity as JSON fields. sendNotification returns
 * success without sending when VropsConfig is disabled. Otherwise it creates an adapter per call,
 * times the event call into a histogram and counts success. Failure is detected only by catching
 * VropsSuiteApiException; any other exception leaves the method uncaught.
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

public class VropsSuiteNotificationProvider extends Notification.NotificationProvider {

	private static Logger logger = CustomLogger.getLogger(VropsSuiteNotificationProvider.class);
	public static final String RESOURCE_ID_KEY = "resourceId";
	public static final String SEVERITY_KEY = "severity";
	protected static final String OPS_PRODUCT_NAME = "VMware Aria Operations";

	private String resourceId;
	private String severity;

	public VropsSuiteNotificationProvider()
	{
	}
	
	/**
	 * With only a resource ID the severity is fixed at "INFORMATION".
	 */
	public VropsSuiteNotificationProvider(String resourceId)
	{
		this.resourceId = resourceId;
		this.severity = "INFORMATION";  // default to INFO
	}

	public VropsSuiteNotificationProvider(String resourceId, String severity)
	{
		this.resourceId = resourceId;
		this.severity = severity;
	}


	@Override
	protected NotificationResponse sendNotification(Notification notification) throws Exception {
		logger.info("sending notification to VMware Aria Operations");
		NotificationResponse notificationResponse = new NotificationResponse(true);
		VropsConfig cfg = getConfiguration(VropsConfig.class);
		if (!cfg.getEnabled()) {
			logger.warn("VMware Aria Operations integration is not enabled, cannot send alerts to VMware Aria Operations");
			return notificationResponse;
		}
		try {
			logger.trace(String.format("creating VMware Aria Operations suite api request object %s %s %s",
					resourceId, severity, notification.getMessage()));

			// A new adapter is built from the current config on every send rather than kept
			// between calls.
			VropsAdapter vropsAdapter = VropsAdapter.factory(cfg, null, null, null, null);
			long ts = System.currentTimeMillis();
			// The call's return value is ignored, so reaching the next lines is what marks the
			// send as successful.
			vropsAdapter.addNotificationEvent(resourceId, notification.getMessage(), severity, notification.isTestNotification(), notification.getAutoClearNotificationTimeoutSeconds());
			AlertStats.vropsNotificationOpHistogram.update(System.currentTimeMillis() - ts);
			AlertStats.successfulVropsNotificationsConter.inc(); // All errors from vrops should throw VropsSuiteApiException.
		} catch (VropsSuiteApiException e) {
			notificationResponse.setSuccess(false);
			AlertStats.failedVropsNotificationsConter.inc();
			notificationResponse.setErrorMessage(e.getMessage());
			logger.error("Could not send VMware Aria Operations event notification", e);
		}
		return notificationResponse;
	}

	@Override
	protected ObjectNode saveFields() {
		ObjectNode fields = JsonUtils.newObject();
		fields.put(RESOURCE_ID_KEY, resourceId);
		fields.put(SEVERITY_KEY, severity);
		return fields;
	}

	@Override
	protected void loadFields(ObjectNode fields) {
		resourceId = JsonUtils.getString(fields, RESOURCE_ID_KEY);
		severity = JsonUtils.getString(fields, SEVERITY_KEY);
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getSeverity() {
		return severity;
	}

}
