/*
 * Sends an alert message as an event to VMware Aria Operations for a configured resource kind and
 * criticality, and stores those two settings as JSON fields. sendNotification first reads
 * VropsConfig and stops early if the integration is disabled. Otherwise it builds a VropsResource
 * from resourceKind, gets an adapter from getVropsAdapter and times the event call into a
 * histogram. It then bumps a success or failure counter from the returned response. saveFields and
 * loadFields round-trip the same two keys, so an instance made with the no-arg constructor gets
 * its state only from loadFields.
 */
package com.vmware.loginsight.notifications;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.alerts.AlertStats;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.vrops.NotificationEventResponse;
import com.vmware.loginsight.commons.vrops.VropsAdapter;
import com.vmware.loginsight.commons.vrops.VropsResource;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

public class VropsNotificationProvider extends Notification.NotificationProvider {

	private static Logger logger = CustomLogger.getLogger(VropsNotificationProvider.class);

	public static final String RESOURCE_KIND_KEY = "ResourceKind";
	public static final String CRITICALITY_KEY = "Criticality";

	private String resourceKind;
	private String criticality;

	public VropsNotificationProvider() {

	}

	public VropsNotificationProvider(String resourceKind, String criticality) {
		this.resourceKind = resourceKind;
		this.criticality = criticality;
	}

	@Override
	protected NotificationResponse sendNotification(Notification notification) throws Exception {
		logger.info("Attempt to send VMware Aria Operations event notification");
		// The response starts as successful, so the disabled-integration return and the normal
		// path both report success unless a failure is found below.
		NotificationResponse notificationResponse = new NotificationResponse(true);

		VropsConfig vropsConfig = getConfiguration(VropsConfig.class);
		if (!vropsConfig.getEnabled()) {
			logger.warn("VMware Aria Operations integration is not enabled, cannot send alerts to VMware Aria Operations.");
			return notificationResponse;
		}

		// The resource is identified only by its kind string; criticality is passed separately on
		// the event call.
		VropsResource ops = new VropsResource(resourceKind);

		VropsAdapter vropsAdapter = getVropsAdapter(vropsConfig);
		// The timing covers only the addNotificationEvent call, not config lookup or adapter
		// creation.
		long ts = System.currentTimeMillis();
		NotificationEventResponse response = vropsAdapter.addNotificationEvent(ops, notification.getMessage(), criticality, notification.isTestNotification(), notification.getAutoClearNotificationTimeoutSeconds());
		AlertStats.vropsNotificationOpHistogram.update(System.currentTimeMillis() - ts);
		// Failure needs only one signal: a response flagged successful but carrying code 404 still
		// counts as failed, and the code is copied into the result. Exceptions thrown by the
		// adapter are not caught here and leave the method.
		if (!response.isSuccess() || response.getResponseCode() >= 400) {
			AlertStats.failedNotificationsConter.inc();
			notificationResponse.setSuccess(false);
			notificationResponse.setErrorMessage("Could not send VMware Aria Operations event notification");
			notificationResponse.setErrorCode(response.getResponseCode());

			logger.error("Could not send VMware Aria Operations event notification");
		} else {
			AlertStats.successfulVropsNotificationsConter.inc();
		}

		return notificationResponse;
	}

	/**
	 * Protected and non-final, so a subclass can supply a different adapter for the same config.
	 */
	protected VropsAdapter getVropsAdapter(VropsConfig vropsConfig) {
		return VropsAdapter.factory(vropsConfig, null, null, null, null);
	}

	@Override
	protected ObjectNode saveFields() {
		ObjectNode fields = JsonUtils.newObject();
		fields.put(RESOURCE_KIND_KEY, resourceKind);
		fields.put(CRITICALITY_KEY, criticality);
		return fields;
	}

	@Override
	protected void loadFields(ObjectNode fields) {
		// The keys must match those written by saveFields, or the loaded fields stay unset.
		resourceKind = JsonUtils.getString(fields, RESOURCE_KIND_KEY);
		criticality = JsonUtils.getString(fields, CRITICALITY_KEY);
	}

	public String getResourceKind() {
		return resourceKind;
	}

	public String getCriticality() {
		return criticality;
	}

}
