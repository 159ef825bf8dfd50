/*
 * Adds extra text in front of another notification's message, and stores both through the
 * saveFields/loadFields JSON hooks of the Notification base. The two-argument constructor copies
 * the inner notification's provider and retry settings. The provider-only constructor leaves the
 * inner notification unset until loadFields rebuilds it from its nested JSON, using the provider's
 * configuration.
 */
package com.vmware.loginsight.notifications;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

public class WrappedNotification extends Notification{
    private static Logger logger = CustomLogger.getLogger(WrappedNotification.class);
    private static final String INNER_NOTIFICATION_KEY = "InnerNotification";
    private static final String ADDITIONAL_MESSAGE_KEY = "AdditionalMessage";

    private Notification innerNotification;
    private String additionalMessage;

    /**
     * Leaves innerNotification null, so getMessage and saveFields work only after loadFields has
     * run.
     */
    public WrappedNotification(NotificationProvider provider) {
        super(provider);
    }

    public WrappedNotification(Notification notification, String additionalMessage) {
        super(notification.provider);
        this.innerNotification = notification;
        this.additionalMessage = additionalMessage;
        // The wrapper takes the same retry count and interval as the notification it wraps.
        this.retryAttempts  = innerNotification.retryAttempts;
        this.retryIntervalMS = innerNotification.retryIntervalMS;
        this.provider = innerNotification.provider;
    }

    public Notification getInnerNotification(){
        return innerNotification;
    }

    @Override
    public String getMessage(){
        // With additional message "Disk full" and inner message "Alert", the result is "Disk
        // full", a blank line, then "Alert".
        return String.format("%s\n\n%s", additionalMessage, innerNotification.getMessage());
    }

    @Override
    protected ObjectNode saveFields() {
        ObjectNode n = JsonUtils.newObject();
        n.put(ADDITIONAL_MESSAGE_KEY, additionalMessage);
        // The inner notification is nested as its own full JSON, which loadFields passes back to
        // Notification.fromJSON.
        n.put(INNER_NOTIFICATION_KEY, innerNotification.toJSON());
        return n;
    }

    @Override
    protected void loadFields(ObjectNode json) {
        additionalMessage = JsonUtils.getString(json, ADDITIONAL_MESSAGE_KEY);
        try {
            // provider must already be set here. On failure the error is logged and the load
            // fails.
            innerNotification = Notification.fromJSON(JsonUtils.getObject(json, INNER_NOTIFICATION_KEY), provider.configuration);
        } catch (Exception e){
            logger.error("Error loading inner notification", e);
            throw new IllegalStateException("Error loading inner notification", e);
        }
    }
}
