/*
 * Sends an alert notification as an event through a VropsAdapter, and saves and loads its two
 * settings, resource kind and criticality, as JSON fields. sendNotification reads VropsConfig and
 * returns success without sending when the integration is disabled. Otherwise it builds a
 * VropsResource from resourceKind and posts the message with criticality, the test flag and the
 * auto-clear timeout. It times that call into a histogram and counts the outcome. saveFields and
 * loadFields round-trip the two fields under the same keys.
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

	/**
	 * Used as keys by both saveFields and loadFields, so changing one breaks reading JSON saved
	 * under the old key.
	 */
	public static final String RESOURCE_KIND_KEY = "ResourceKind";
    public static final String CRITICALITY_KEY = "Criticality";
    
    private static Logger logger = CustomLogger.getLogger(VropsNotificationProvider.class);

    
    private String resourceKind; 
    private String criticality;

    /**
     * Leaves resourceKind and criticality null until loadFields fills them from saved JSON.
     */
    public VropsNotificationProvider() {
    }

    public VropsNotificationProvider(String resourceKind, String criticality) {
        this.resourceKind = resourceKind; 
        this.criticality = criticality;
    }

    @Override
    protected NotificationResponse sendNotification(Notification notification) throws Exception {
        logger.info("Attempt to send vRealize Operations event notification");
        // The response starts out successful, so every path that does not reach the failure branch
        // reports success.
        NotificationResponse response = new NotificationResponse(true);

        VropsConfig vropsConfig = getConfiguration(VropsConfig.class);
        
        // Give up if the vROps adapter is not enabled
        if(!vropsConfig.getEnabled()) {
            logger.warn("vRealize Operations integration is not enabled, cannot send alerts to vRealize Operations.");
            // Reports success although nothing was sent; no counter or histogram is updated on
            // this path.
            return response;
        }
        
        VropsResource resc = new VropsResource(resourceKind);
        VropsAdapter vropsAdapter = getVropsAdapter(vropsConfig);
        // Only the addNotificationEvent call is timed. If it throws, the exception propagates and
        // neither the histogram nor any counter is updated.
        long now = System.currentTimeMillis();
        NotificationEventResponse notificationEventResponse = vropsAdapter.addNotificationEvent(resc, notification.getMessage(), criticality,
                notification.isTestNotification(),notification.getAutoClearNotificationTimeoutSeconds());
        AlertStats.vropsNotificationOpHistogram.update(System.currentTimeMillis()-now);
        // Both checks must pass: a response flagged successful but carrying code 404 still counts
        // as a failure, and 404 is copied into the error code.
        if (notificationEventResponse.isSuccess() && notificationEventResponse.getResponseCode() < 400) {
            AlertStats.successfulVropsNotificationsConter.inc();
        } else {
            AlertStats.failedNotificationsConter.inc();
            response.setSuccess(false);
            response.setErrorMessage("Could not send vRealize Operations event notification");
            response.setErrorCode(notificationEventResponse.getResponseCode());
            logger.error("Could not send vRealize Operations event notification");
        }
        return response;
    }

    /**
     * Protected so a subclass can supply its own adapter; only the config is passed, with null for
     * the other four arguments.
     */
    protected VropsAdapter getVropsAdapter(VropsConfig vropsConfig) {
        return VropsAdapter.factory(vropsConfig, null, null, null, null);
    }

    @Override
    protected ObjectNode saveFields() {
        ObjectNode json = JsonUtils.newObject();
        json.put(RESOURCE_KIND_KEY, resourceKind);
        json.put(CRITICALITY_KEY, criticality);
        return json;
    }

    @Override
    protected void loadFields(ObjectNode json) {
        // Reads back exactly the two keys written by saveFields, overwriting whatever the
        // constructor set.
        resourceKind = JsonUtils.getString(json, RESOURCE_KIND_KEY);
        criticality = JsonUtils.getString(json, CRITICALITY_KEY);
    }

    public String getResourceKind() {
        return resourceKind;
    }

    public String getCriticality() {
        return criticality;
    }

}
