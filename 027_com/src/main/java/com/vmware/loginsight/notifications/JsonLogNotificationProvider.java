/*
 * Writes a notification as one JSON line to the logger named by the persisted loggerName and
 * reports success without any delivery check. getSimpleJson removes the provider, class, retry and
 * attempt-history keys from Notification.toJSON, leaving the timestamp, data and auto-clear
 * fields.
 */
package com.vmware.loginsight.notifications;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.lib.CustomLogger;

public class JsonLogNotificationProvider extends Notification.NotificationProvider {

    public static final String LOGGER_NAME_KEY = "TargetLogger";

    protected String loggerName;

    /**
     * Needed by NotificationProvider.fromJSON, which then sets loggerName through loadFields.
     */
    public JsonLogNotificationProvider() {
        super();
    }

    public JsonLogNotificationProvider(String loggerName) {
        this.loggerName = loggerName;
    }

    @Override
    @SuppressWarnings("unused")
    protected NotificationResponse sendNotification(Notification notification) throws Exception {
        String notificationString = getSimpleJson(notification).toString();
        CustomLogger.getLogger(loggerName).info(notificationString);

        // Always reports success unless building the JSON or logging throws.
        return new NotificationResponse(true);
    }

    @Override
    protected ObjectNode saveFields() {
        ObjectNode n = JsonUtils.newObject();
        n.put(LOGGER_NAME_KEY, this.loggerName);
        return n;
    }

    @Override
    protected void loadFields(ObjectNode json) {
        this.loggerName = JsonUtils.getString(json, LOGGER_NAME_KEY);
    }

    /**
     * Get simplified notification JSON - restricts extra fields
     */
    public static ObjectNode getSimpleJson(Notification notification) {
        // toJSON builds a new top-level object on each call, so removing keys does not change the
        // notification.
        ObjectNode json = notification.toJSON();
        json.remove(Notification.NOTIFICATION_PROVIDER_KEY);
        json.remove(Notification.NOTIFICATION_CLASS_KEY);
        json.remove(Notification.NOTIFICATION_RETRY_ATTEMPTS_KEY);
        json.remove(Notification.NOTIFICATION_RETRY_INTERVAL_MS_KEY);
        json.remove(Notification.NOTIFICATION_PREVIOUS_ATTEMPTS_KEY);
        return json;
    }
}
