/*
 * Holds a snapshot's UUID, label and URL and converts it to and from a JSON object with the fields
 * "uuid", "label" and "url". fromJsonString parses text and hands the node to fromJson, while
 * toJsonString renders the node built by toJson.
 */
package com.vmware.loginsight.commons.snapshots;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.UUID;

public class Snapshot {
    private UUID uuid;
    private String label;
    private String url;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    public ObjectNode toJson() {
        ObjectNode node = JsonUtils.newObject();
        // A missing UUID is written as a JSON null rather than left out.
        node.put("uuid", uuid == null ? null : uuid.toString());
        node.put("label", label);
        node.put("url", url);
        return node;
    }

    public static Snapshot fromJsonString(String json) {
        return fromJson(JsonUtils.parse(json));
    }

    public static Snapshot fromJson(JsonNode obj) {
        Snapshot s = new Snapshot();
        String idStr = JsonUtils.getString(obj, "uuid");
        // The UUID is set only when the string passes the StringUtils.empty check and otherwise
        // stays null; UUID.fromString throws IllegalArgumentException on malformed text.
        if (!StringUtils.empty(idStr)) {
            s.setUuid(UUID.fromString(idStr));
        }
        s.setLabel(JsonUtils.getString(obj, "label"));
        s.setUrl(JsonUtils.getString(obj, "url"));
        return s;
    }
}
