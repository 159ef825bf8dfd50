/*
 * Holds one recorded firing of an alert as a mutable bean: its UUID, trigger timestamp, result
 * URL, messages as a Jackson ArrayNode and an acknowledged flag. Messages arrive either as JSON
 * text to be parsed or as a ready-made node.
 */
package com.vmware.loginsight.alerts;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.UUID;

public class AlertHistoryRecord {
    private UUID alertId;

    private long triggerTimestamp;

    private String resultUrl;

    private ArrayNode messages;

    // Tells if the alert is acknowledged
    private boolean acknowledged;

    public UUID getAlertId() {
        return alertId;
    }

    public void setAlertId(UUID alertId) {
        this.alertId = alertId;
    }

    public long getTriggerTimestamp() {
        return triggerTimestamp;
    }

    public void setTriggerTimestamp(long triggerTimestamp) {
        this.triggerTimestamp = triggerTimestamp;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public void setResultUrl(String resultUrl) {
        this.resultUrl = resultUrl;
    }

    public ArrayNode getMessages() {
        return messages;
    }

    /**
     * Parses the JSON text through JsonUtils.parseToArray and keeps only the parsed array, not the
     * original string.
     */
    public void setMessages(String messages) {
        this.messages = JsonUtils.parseToArray(messages);
    }

    /**
     * Keeps the caller's node by reference, so later edits to that node show through getMessages.
     */
    public void setMessage(ArrayNode messages) {
        this.messages = messages;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }
}
