/*
 * Builds the body of a webhook alert for a scheduled query. getDefaultJson assembles a JSON object
 * from the alert state inherited from ScheduledQueryAlertNotification. getMessage either returns
 * that object as text or, when the webhook has a payload template, fills the template's
 * placeholders from the object's top-level fields. saveFields and loadFields round-trip the same
 * object plus the raw template, so a reloaded notification can rebuild its message. When short
 * URLs are enabled in the alerts config, link fields are replaced with short links from
 * shortUrlDAO.
 */
package com.vmware.loginsight.scheduled;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.alerts.AlertMessage;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.Webhook;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.Notification;
import com.vmware.loginsight.web.config.UIConfigManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.logging.log4j.Logger;

public class ScheduledQueryWebhookNotification extends ScheduledQueryAlertNotification{
    private static final Logger logger = CustomLogger.getLogger(ScheduledQueryWebhookNotification.class);
    private static final String COUNT = "Count";
    private static final String WEBHOOK_PAYLOAD_KEY = "WebhookPayload";
    private static final String TRIGGERED_AT = "TriggeredAt";
    private static final String SOURCE_INFO = "SourceInfo";

    private String webhookPayload;
    private String endDestination;

    public ScheduledQueryWebhookNotification(Notification.NotificationProvider provider) {
        super(provider);
    }

    /**
     * The webhook is dereferenced here, so it must be non-null; its payload may be null, which
     * makes getMessage fall back to the default JSON.
     */
    public ScheduledQueryWebhookNotification(Notification.NotificationProvider provider, Alert alert,
                                             ScheduledQuerySearch.ProcessResult processResult,
                                             String url, String editUrl, AlertsConfig alertsConfig, Webhook webhook) {
        super(provider, alert, processResult, url, editUrl, alertsConfig);
        this.webhookPayload = webhook.getPayload();
        this.endDestination = webhook.getDestinationApp();
    }

    /**
     * Placeholders are resolved in two passes over the same fields: ${Key} takes the value's JSON
     * text (text without its quotes) and ${KeyString} takes a value escaped for use inside a JSON
     * string literal.
     */
    private String populateFields(String payload){
        Map<String, String> fields = new HashMap<>();
        Map<String, String> escapedFields = new HashMap<>();
        ObjectNode node = this.getDefaultJson();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            Map.Entry<String,JsonNode> entry = it.next();
            JsonNode value = entry.getValue();
            // Text nodes are rendered as JSON with their surrounding quotes removed. Other nodes
            // keep their JSON text, so NumHits 5 gives "5" and messages gives the whole array
            // text.
            String value_str = value.isTextual() ? value.toString()
                    .substring(1, value.toString().length() - 1) : value.toString();
            fields.put(entry.getKey(), value_str);
            // Text nodes are escaped already. For other nodes, backslashes are doubled before
            // quotes are escaped, so the backslash added for a quote is not doubled again; a"b\c
            // becomes a\"b\\c.
            escapedFields.put(entry.getKey(), value.isTextual() ? value_str
                    : value_str.replace("\\", "\\\\").replace("\"", "\\\""));
        }
        // In this pass ${AlertNameString} names a key that is not in the map, so StrSubstitutor
        // leaves it untouched for the second pass.
        StrSubstitutor strSubstitutor = new StrSubstitutor(fields, "${", "}");
        payload = strSubstitutor.replace(payload);
        // With the suffix "String}", ${AlertNameString} resolves the key AlertName. Example:
        // {"n":"${AlertNameString}"} receives the escaped alert name.
        strSubstitutor = new StrSubstitutor(escapedFields, "${", "String}");
        payload = strSubstitutor.replace(payload);
        return payload;
    }

    public String getMessage(){
        if(webhookPayload == null){
            return this.getDefaultJson().toString();
        }else{
            return populateFields(this.webhookPayload);
        }
    }

    private ObjectNode getDefaultJson(){
        ObjectNode node = JsonUtils.newObject();
        node.put("AlertName", this.alertName);
        node.put("AlertType", this.alertType.name());
        node.put("SearchPeriod", searchPeriod);
        node.put("HitOperator", hitOperator.name());
        ArrayNode arr = JsonUtils.newArray();
        this.alertMessages.forEach(message -> {
            ObjectNode alertMessageJson = AlertMessage.getAlertMessageJson(message);
            // Count is added only when positive, so messages with a zero count carry no Count
            // field.
            if(message.getCount() > 0){
                alertMessageJson.put(COUNT, message.getCount());
            }
            arr.add(alertMessageJson);
        });
        node.put("messages", arr);
        node.put("HasMoreResults", hasMoreResults);
        // Shortening is attempted only for non-empty URLs; otherwise the value is stored as is,
        // null included.
        if (alertsConfig.getUseShortUrls() && StringUtils.notEmpty(url)) {
            node.put("Url", getShortUrl(url));
        } else {
            node.put("Url", url);
        }
        if (alertsConfig.getUseShortUrls() && StringUtils.notEmpty(editUrl)) {
            node.put("EditUrl", getShortUrl(editUrl));
        } else {
            node.put("EditUrl", editUrl);
        }
        node.put("Info", info);
        node.put("Recommendation", recommendation);
        node.put("NumHits", numHits);
        // Uses the JVM default time zone, at minute precision, and is recomputed on every call, so
        // each message and each save gets its own timestamp.
        node.put(TRIGGERED_AT,
                new SimpleDateFormat("yyyy-MM-dd HH:mm").format(System.currentTimeMillis()));
        try {
            // On MalformedURLException the SourceInfo key is simply absent from the object.
            node.put(SOURCE_INFO, NetUtils.getUrlForCurrentHost(UIConfigManager.getLogUiConfig(), true, true));
        } catch (MalformedURLException e) {
            //Source info will not be added
        }
        return node;
    }

    @Override
    protected ObjectNode saveFields() {
        try{
            // The saved form is the full default object with the raw template stored alongside it
            // under WebhookPayload, unfilled.
            ObjectNode json = this.getDefaultJson();
            if(this.webhookPayload != null) {
                json.put(WEBHOOK_PAYLOAD_KEY, webhookPayload);
            }
            return json;
        }catch (Exception ex){
            logger.error("Webhook notification payload could not be parsed to JSON: " + ex.getMessage());
            // Any failure while building the object is logged, and null is returned instead of the
            // saved JSON.
            return null;
        }
    }

    @Override
    protected void loadFields(ObjectNode json) {
        // The alert messages are rebuilt from the saved array; if the array is absent, the list is
        // left empty rather than null.
        ArrayNode messageData = JsonUtils.getArray(json, "messages");
        this.alertMessages = new ArrayList<>();
        if(null != messageData) {
            for (JsonNode msgNode : messageData) {
                this.alertMessages.add(AlertMessage.getAlertMessageFromJson(msgNode));
            }
        }
        // Restores the template so that getMessage fills placeholders again after loading; if the
        // key is absent, the default JSON is used.
        this.webhookPayload = JsonUtils.getString(json, WEBHOOK_PAYLOAD_KEY);
        super.loadFields(json);
    }

    private String getShortUrl(String url){
        String shortUrl = null;
        String path = "";
        try {
            URI uri = new URI(url);
            String uriServer = uri.getScheme() + "://" + uri.getAuthority();
            path = url.substring(uriServer.length());
            String shortPath = shortUrlDAO.shortenUrl(path, SHORT_URL_TTL_SECS);
            shortUrl = uriServer + "/s/" + shortPath;
        } catch (Exception e) {
            logger.warn("Error getting short URL for webhook notification. URL="+path, e);
            // On any failure, including a URL that cannot be parsed, the original URL is used
            // unchanged.
            shortUrl = url;
        }
        return shortUrl;
    }
}
