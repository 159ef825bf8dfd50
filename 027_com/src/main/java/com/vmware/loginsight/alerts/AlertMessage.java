/*
 * Carries one alert result: the message text, two field maps from the alert query, a bucket count
 * and an optional event timestamp. It renders in two JSON shapes. getJSON nests the maps as
 * objects under "Message" and "Count". getAlertMessageJson and getCompleteAlertMessageJson write
 * "text", "timestamp" and name/content arrays, and getAlertMessageFromJson reads that second shape
 * back. equals and hashCode compare all five fields, so two instances built from the same data
 * match.
 */
package com.vmware.loginsight.alerts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents Alert message.
 */
public class AlertMessage {

    /**
     * Key names shared by both JSON shapes; getAlertMessageFromJson relies on the same constants
     * the array writer uses, so renaming one changes both sides.
     */
    private static final String STATIC_FIELDS = "staticFields";
    private static final String EXTRACTED_FIELDS = "extractedFields";
    private static final String CONTENT = "content";
    private static final String NAME = "name";
    private static final String TIMESTAMP = "timestamp";
    private static final String TEXT = "text";
    // Message string forming out of data after processing
    private String message;
    // Fields extracted from the group by in the Alert query
    private Map<String, Object> staticFields;
    // Fields extracted from the select in the Alert query
    private Map<String, Object> extractedFields;
    //Count at bucket level(Timeline aware)
    private double count;
    // Timestamp of event
    private Long timestamp;

    public AlertMessage() {
    }

    /**
     * Count-only form: message and timestamp stay null, so the JSON writers omit those keys.
     */
    public AlertMessage(Map<String, Object>
            staticFields, Map<String, Object> extractedFields, double
                                count) {
        this(null, staticFields, extractedFields, count, null);
    }

    /**
     * Event form: count is fixed at 0, which getJSON treats as absent because it only writes
     * positive counts.
     */
    public AlertMessage(String message, Map<String, Object>
            staticFields, Map<String, Object> extractedFields, Long timestamp) {
        this(message, staticFields, extractedFields, 0, timestamp);
    }

    /**
     * Single-map form used by webhook notifications: the fields are the static ones, with an
     * empty extracted map.
     */
    public AlertMessage(String message, Map<String, Object> fields, Long timestamp) {
        this(message, fields, new HashMap<String, Object>(), timestamp);
    }

    public AlertMessage(String message, Map<String, Object>
            staticFields, Map<String, Object> extractedFields, double
                                count, Long timestamp) {
        super();
        setMessage(message);
        setStaticFields(staticFields);
        setExtractedFields(extractedFields);
        setCount(count);
        setTimestamp(timestamp);
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getStaticFields() {
        return staticFields;
    }

    /**
     * Extracted fields win when they hold a non-null value; otherwise the static map is searched
     * with the key lowercased, so static keys are expected in lower case. Example:
     * getField("Host") checks extracted "Host", then static "host". Both maps must be non-null
     * when this is called.
     */
    public Object getField(String field) {
        if (getExtractedFields().get(field) != null) {
            return getExtractedFields().get(field);
        } else {
            return getStaticFields().get(field.toLowerCase());
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStaticFields(Map<String, Object>
                                        staticFields) {
        this.staticFields = staticFields;
    }

    public Map<String, Object> getExtractedFields() {
        return extractedFields;
    }

    public void setExtractedFields(Map<String, Object>
                                           extractedFields) {
        this.extractedFields = extractedFields;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public double getCount() {
        return count;
    }

    public void setCount(double count) {
        this.count = count;
    }

    public Long getTimeStamp() {
        return this.getTimestamp();
    }

    /**
     * A message is written under "Message" and a count under "Count" only when it is above zero,
     * so 0.0 and negative counts vanish. Each map is converted by Jackson into a nested object
     * whose keys are the map keys.
     */
    public ObjectNode getJSON() {
        ObjectNode json = JsonUtils.newObject();
        if (this.getMessage() != null) {
            json.put("Message", this.getMessage());
        }
        if (this.getCount() > 0) {
            json.put("Count", this.getCount());
        }
        json.set(STATIC_FIELDS, (JsonNode) new ObjectMapper().convertValue
                (this.getStaticFields(), ObjectNode.class));
        json.set(EXTRACTED_FIELDS, (JsonNode) new ObjectMapper()
                .convertValue(this.getExtractedFields(), ObjectNode.class));
        return json;
    }

    public static ObjectNode getCompleteAlertMessageJson(AlertMessage message) {
        return getAlertMessageJsonHelper(message, true);
    }

    public static ObjectNode getAlertMessageJson(AlertMessage message) {
        return getAlertMessageJsonHelper(message, false);
    }

    /**
     * Each map becomes an array of {name, content} objects with content stringified, so map values
     * must be non-null. A null map omits its key entirely, while an empty map yields an empty
     * array. Count is never written in this shape.
     */
    private static ObjectNode getAlertMessageJsonHelper(AlertMessage message, boolean constructFull) {
        ObjectNode json = JsonUtils.newObject();
        if (message.getMessage() != null) {
            json.put(TEXT, message.getMessage());
        }
        if (null != message.getTimeStamp()) {
            json.put(TIMESTAMP, message.getTimeStamp());
        }
        if (null != message.getStaticFields()) {
            ArrayNode fieldsArr = JsonUtils.newArray();
            for (Map.Entry<String, Object> entry : message.getStaticFields().entrySet()) {
                // Without constructFull, any key equal to event_type in any letter case is dropped
                // from both arrays.
                if (entry.getKey().equalsIgnoreCase("event_type") && !constructFull) {
                    continue;
                }
                ObjectNode fieldJson = JsonUtils.newObject();
                fieldJson.put(NAME, entry.getKey());
                fieldJson.put(CONTENT, entry.getValue().toString());
                fieldsArr.add(fieldJson);
            }
            json.set(STATIC_FIELDS, fieldsArr);
        }
        if (null != message.getExtractedFields()) {
            ArrayNode fieldsArr = JsonUtils.newArray();
            for (Map.Entry<String, Object> entry : message.getExtractedFields().entrySet()) {
                if (entry.getKey().equalsIgnoreCase("event_type") && !constructFull) {
                    continue;
                }
                ObjectNode fieldJson = JsonUtils.newObject();
                fieldJson.put(NAME, entry.getKey());
                fieldJson.put(CONTENT, entry.getValue().toString());
                fieldsArr.add(fieldJson);
            }
            json.set(EXTRACTED_FIELDS, fieldsArr);
        }
        return json;
    }

    /**
     * Inverse of the array shape: every content comes back as a String, so a round trip turns
     * numeric values into text, and the result then no longer equals the source object. Both maps
     * are always non-null afterwards, even when the arrays are absent or empty.
     */
    public static AlertMessage getAlertMessageFromJson(JsonNode json) {
        AlertMessage alertMessage = new AlertMessage();
        alertMessage.setMessage(JsonUtils.getString(json, TEXT));
        alertMessage.setTimestamp(JsonUtils.getLong(json, TIMESTAMP));
        Map<String, Object> staticFields = new HashMap<String, Object>();
        ArrayNode staticFieldsArr = JsonUtils.getArray(json, STATIC_FIELDS);
        if (!staticFieldsArr.isNull() && !staticFieldsArr.isEmpty()) {
            for (JsonNode field : staticFieldsArr) {
                // A repeated name in the array keeps only the last content, because HashMap.put
                // overwrites.
                staticFields.put(JsonUtils.getString(field, NAME), JsonUtils.getString(field, CONTENT));
            }
        }
        alertMessage.setStaticFields(staticFields);
        Map<String, Object> extractedFields = new HashMap<String, Object>();
        ArrayNode extractedFieldsArr = JsonUtils.getArray(json, EXTRACTED_FIELDS);
        if (!extractedFieldsArr.isNull() && !extractedFieldsArr.isEmpty()) {
            for (JsonNode field : extractedFieldsArr) {
                extractedFields.put(JsonUtils.getString(field, NAME), JsonUtils.getString(field, CONTENT));
            }
        }
        alertMessage.setExtractedFields(extractedFields);
        // TODO: Get count
        alertMessage.setCount(0);
        return alertMessage;
    }

    @Override
    public String toString() {
        return "AlertMessage [message=" + message
                + ", staticFields=" + staticFields + ", extractedFields="
                + extractedFields + ", count=" + count + ", timestamp="
                + timestamp + "]";
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination over every field that equals compares; the double
        // count is folded from its 64 bits into an int by XOR of its high and low halves.
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(count);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result
                + ((staticFields == null) ? 0 : staticFields.hashCode());
        result = prime * result
                + ((extractedFields == null) ? 0 : extractedFields.hashCode());
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        result = prime * result
                + ((timestamp == null) ? 0 : timestamp.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AlertMessage other = (AlertMessage) obj;
        // Bitwise comparison of the double, so NaN equals NaN and 0.0 differs from -0.0, matching
        // the bits hashed in hashCode.
        if (Double.doubleToLongBits(count) != Double.doubleToLongBits(other.count)) {
            return false;
        }
        if (staticFields == null) {
            if (other.staticFields != null) {
                return false;
            }
        } else if (!staticFields.equals(other.staticFields)) {
            return false;
        }
        if (extractedFields == null) {
            if (other.extractedFields != null) {
                return false;
            }
        } else if (!extractedFields.equals(other.extractedFields)) {
            return false;
        }
        if (message == null) {
            if (other.message != null) {
                return false;
            }
        } else if (!message.equals(other.message)) {
            return false;
        }
        if (timestamp == null) {
            if (other.timestamp != null) {
                return false;
            }
        } else if (!timestamp.equals(other.timestamp)) {
            return false;
        }
        return true;
    }
}
