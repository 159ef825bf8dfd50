/*
 * A webhook notification that keeps an alert name plus one AlertMessage built from message text,
 * fields and a received time. Its JSON form is an object with "AlertName" and a "messages" array
 * holding that single alert, and getMessage returns this same JSON as a string. Loading reads back
 * only the first array element's text and timestamp.
 */
package com.vmware.loginsight.notifications;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.alerts.AlertMessage;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple extension of SimpleNotification for webhook notifications.
 */
public class SimpleWebhookNotification extends SimpleNotification
{

    private static final String ALERT_NAME_KEY = "AlertName";
    private static final String MESSAGES_KEY = "messages";

    private String name;
    private AlertMessage alert;

    public SimpleWebhookNotification(Notification.NotificationProvider provider)
    {
        super(provider);
    }

    public SimpleWebhookNotification(Notification notification)
    {
        // Only the inherited message field and timeout are copied here; name and alert stay unset.
        super(notification);
    }

    public SimpleWebhookNotification(String name, String description, long receivedAt,
                                     Notification.NotificationProvider provider)
    {
        this(name, description, new HashMap<>(), receivedAt, provider);
    }

    public SimpleWebhookNotification(String name, String message, Map<String, Object> fields, long receivedAt,
                                     Notification.NotificationProvider provider)
    {
        super(provider);
        this.name = name;
        this.alert = new AlertMessage(message, fields, receivedAt);
        // The result of getJSON is discarded.
        alert.getJSON();
    }

    @Override
    public String getMessage()
    {
        // For example, name "disk" yields text like {"AlertName":"disk","messages":[...]}. It is
        // rebuilt from saveFields on every call, not read from the inherited message field.
        ObjectNode node = saveFields();
        return node.toString();
    }

    @Override
    protected void loadFields(ObjectNode json)
    {
        ArrayNode messages = JsonUtils.getArray(json, MESSAGES_KEY);
        // If "messages" is missing or empty, alert keeps whatever value it already had, while name
        // is still overwritten below.
        if (null != messages && messages.size() != 0)
        {
            // Only the first message is restored
            JsonNode alertMessageNode = messages.get(0);
            // The restored alert gets an empty fields map, since only "text" and "timestamp" are
            // read back.
            alert = new AlertMessage(alertMessageNode.get("text").asText(),
                    new HashMap<String, Object>(),
                    alertMessageNode.get("timestamp").asLong());
        }

        this.name = JsonUtils.getString(json, ALERT_NAME_KEY);
    }

    @Override
    protected ObjectNode saveFields()
    {
        ObjectNode node = JsonUtils.newObject();
        node.put(ALERT_NAME_KEY, name);
        ArrayNode arr = JsonUtils.newArray();
        arr.add(AlertMessage.getAlertMessageJson(alert));
        node.put(MESSAGES_KEY, arr);
        return node;
    }
}
