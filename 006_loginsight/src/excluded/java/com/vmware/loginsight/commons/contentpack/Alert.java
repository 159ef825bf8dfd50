/*
 * Holds one alert definition and converts it to and from the Jackson JSON form used by content
 * packs, to a flatter JSON object for a UI, and to a string. The fields fall into query settings
 * (type, chart and message queries, hit threshold and operator, search period and interval),
 * notification settings (email, vcops, vrops and webhook targets with their enable flags) and run
 * bookkeeping (timestamps, run counts and times, state, owner). fromJson builds an alert from
 * query and vrops keys only and switches every enable flag off. copyAlertNotificationAndMetaData
 * can then carry identity, notification and bookkeeping fields from a stored alert onto such a
 * freshly parsed one. equals, hashCode and toString cover every field except alertState, while
 * queryPropertieshashCode hashes only the query settings.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.alerts.AlertState;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Mutable bean with no validation in its setters beyond the string handling in a few of them;
 * callers are expected to set alertType before calling toJson or toUiJsonObject.
 */
public class Alert {
    private UUID id;
    private boolean enabled;
    private boolean emailEnabled;
    private boolean vcopsEnabled;
    /**
     * Has no default, so a bare new Alert() leaves it null until set.
     */
    private AlertType alertType;
    private String name;
    private String chartQuery;
    private String messageQuery;
    /**
     * Threshold compared against hits using hitOperator; a float, and exactly 0.0f has special
     * meaning in shouldRaiseAlertOnEveryHit.
     */
    private float hitCount;
    /**
     * Defaults to GREATER_THAN, so an alert built without an operator still serialises; fromJson
     * always overwrites it from the JSON.
     */
    private HitOperator hitOperator = HitOperator.GREATER_THAN;
    /**
     * 5 × 60 × 1000 = 300000, five minutes counted in milliseconds; searchInterval below has the
     * same default.
     */
    private long searchPeriod = 5L * 60L * 1000L;
    private long searchInterval = 5L * 60L * 1000L;
    private String emails;
    private String info;
    private String recommendation;
    private String vcopsResourceName;
    private String vcopsResourceKindKey;
    /**
     * Starts as "none" rather than null; fromJson leaves this default untouched.
     */
    private String vcopsCriticality = "none";
    private long lastRanAt;
    private long nextRunAt;
    /**
     * runCount and totalRunTime together feed getAverageRunTime.
     */
    private long runCount;
    private long lastRunTime;
    private long totalRunTime;
    private long lastHitTimestamp;
    private User owner;
    private String vropsAdapterKindKey;
    private String vropsResourceKindKey;
    private String vropsCombiner;
    /**
     * Kept sorted by setVropsPropertyMaps whenever it is set through the setter.
     */
    private List<VropsPropertyMap> vropsPropertyMaps;
    private boolean webhookEnabled;
    private String webhookURLs;
    /**
     * Left out of equals, hashCode, toString and both JSON forms, so two alerts differing only in
     * state compare equal.
     */
    private AlertState alertState;
    private boolean autoClearAlertAfterTimeout;
    private String contentPackNamespace;

    public Alert() {
    }

    /**
     * Shallow copy of every field, alertState included: owner, vropsPropertyMaps and other
     * references are shared with the source, so changing that list through one alert is seen by
     * the other. Fields are assigned directly, bypassing the setters' safeString calls and
     * sorting.
     */
    public Alert(Alert other) {
        this.id = other.id;
        this.enabled = other.enabled;
        this.emailEnabled = other.emailEnabled;
        this.vcopsEnabled = other.vcopsEnabled;
        this.alertType = other.alertType;
        this.name = other.name;
        this.chartQuery = other.chartQuery;
        this.messageQuery = other.messageQuery;
        this.hitCount = other.hitCount;
        this.hitOperator = other.hitOperator;
        this.searchPeriod = other.searchPeriod;
        this.searchInterval = other.searchInterval;
        this.emails = other.emails;
        this.info = other.info;
        this.recommendation = other.recommendation;
        this.vcopsResourceName = other.vcopsResourceName;
        this.vcopsResourceKindKey = other.vcopsResourceKindKey;
        this.vcopsCriticality = other.vcopsCriticality;
        this.lastRanAt = other.lastRanAt;
        this.nextRunAt = other.nextRunAt;
        this.lastHitTimestamp = other.lastHitTimestamp;
        this.owner = other.owner;
        this.runCount = other.runCount;
        this.lastRunTime = other.lastRunTime;
        this.totalRunTime = other.totalRunTime;
        this.vropsAdapterKindKey = other.vropsAdapterKindKey;
        this.vropsResourceKindKey = other.vropsResourceKindKey;
        this.vropsCombiner = other.vropsCombiner;
        this.vropsPropertyMaps = other.vropsPropertyMaps;
        this.webhookEnabled = other.webhookEnabled;
        this.webhookURLs = other.webhookURLs;
        this.alertState = other.alertState;
        this.autoClearAlertAfterTimeout = other.autoClearAlertAfterTimeout;
        this.contentPackNamespace = other.contentPackNamespace;
    }

    /**
     * Copies everything except the query-defining fields (alertType, chartQuery, messageQuery,
     * hitCount, hitOperator, searchPeriod, searchInterval) and info and recommendation, so
     * newAlert keeps its parsed query but takes the existing alert's id, name, enable flags,
     * targets, run statistics, owner and namespace. References such as the property map list
     * become shared.
     */
    public static void copyAlertNotificationAndMetaData(Alert newAlert, Alert existing) {
        newAlert.id = existing.id;
        newAlert.enabled = existing.enabled;
        newAlert.emailEnabled = existing.emailEnabled;
        newAlert.vcopsEnabled = existing.vcopsEnabled;
        newAlert.name = existing.name;
        newAlert.emails = existing.emails;
        newAlert.vcopsResourceName = existing.vcopsResourceName;
        newAlert.vcopsResourceKindKey = existing.vcopsResourceKindKey;
        newAlert.vcopsCriticality = existing.vcopsCriticality;
        newAlert.lastRanAt = existing.lastRanAt;
        newAlert.nextRunAt = existing.nextRunAt;
        newAlert.lastHitTimestamp = existing.lastHitTimestamp;
        newAlert.owner = existing.owner;
        newAlert.runCount = existing.runCount;
        newAlert.lastRunTime = existing.lastRunTime;
        newAlert.totalRunTime = existing.totalRunTime;
        newAlert.vropsAdapterKindKey = existing.vropsAdapterKindKey;
        newAlert.vropsResourceKindKey = existing.vropsResourceKindKey;
        newAlert.vropsCombiner = existing.vropsCombiner;
        newAlert.vropsPropertyMaps = existing.vropsPropertyMaps;
        newAlert.webhookEnabled = existing.webhookEnabled;
        newAlert.webhookURLs = existing.webhookURLs;
        newAlert.alertState = existing.alertState;
        newAlert.autoClearAlertAfterTimeout = existing.autoClearAlertAfterTimeout;
        newAlert.contentPackNamespace = existing.contentPackNamespace;
    }

    /**
     * Parses the text to an object node first; a parse failure surfaces as JsonParsingException
     * before fromJson runs.
     */
    public static Alert fromJsonString(String jsonString, User nullableUser) throws JsonParsingException {
        ObjectNode json = JsonUtils.parseToObjectWithException(jsonString);
        return Alert.fromJson(json, nullableUser);
    }

    /**
     * Reads the content-pack keys; the combiner comes from "vropsPropertyMapCombiner" and the list
     * from the singular "vropsPropertyMap", matching the keys toJson writes. Enum.valueOf throws
     * if alertType or hitOperator is null or not an exact constant name, so such input fails the
     * whole parse.
     */
    public static Alert fromJson(ObjectNode alertObj, User nullableUser) {
        Alert alert = new Alert();
        alert.setName(JsonUtils.getString(alertObj, "name"));
        alert.setAlertType(AlertType.valueOf(JsonUtils.getString(alertObj, "alertType")));
        alert.setChartQuery(JsonUtils.getString(alertObj, "chartQuery"));
        alert.setMessageQuery(JsonUtils.getString(alertObj, "messageQuery"));
        alert.setHitCount(JsonUtils.getFloat(alertObj, "hitCount"));
        alert.setHitOperator(HitOperator.valueOf(JsonUtils.getString(alertObj, "hitOperator")));
        alert.setSearchPeriod(JsonUtils.getLong(alertObj, "searchPeriod"));
        alert.setSearchInterval(JsonUtils.getLong(alertObj, "searchInterval"));
        alert.setInfo(JsonUtils.getString(alertObj, "info"));
        alert.setRecommendation(JsonUtils.getString(alertObj, "recommendation"));
        alert.setVropsAdapterKindKey(JsonUtils.getString(alertObj, "vropsAdapterKindKey"));
        alert.setVropsResourceKindKey(JsonUtils.getString(alertObj, "vropsResourceKindKey"));
        alert.setVropsCombiner(JsonUtils.getString(alertObj, "vropsPropertyMapCombiner"));
        ArrayNode propMapsJson = JsonUtils.getArray(alertObj, "vropsPropertyMap");
        // Without this check a missing array would leave the field null, which toJson then treats
        // as absent and omits.
        if (propMapsJson != null) {
            alert.setVropsPropertyMaps(VropsPropertyMap.fromJsonList(propMapsJson));
        }

        // An id that is not a UUID is read as a decimal integer placed in the low 64 bits: "42"
        // becomes 00000000-0000-0000-0000-00000000002a, and "-1" sign-extends to all ones in the
        // low half. If it is neither form, the NumberFormatException from the catch block
        // propagates out of fromJson.
        String id = ContentPackUtil.getIdFromJson(alertObj);
        if (id != null) {
            try {
                alert.setId(UUID.fromString(id));
            } catch (IllegalArgumentException e) {
                alert.setId(new UUID(0, Integer.parseInt(id)));
            }
        }

        // Imported alerts start with no recipients and every switch off, whatever the JSON holds;
        // run statistics stay at zero and alertState stays null.
        alert.setEmails("");
        alert.setWebhookURLs("");
        alert.setEnabled(false);
        alert.setEmailEnabled(false);
        alert.setVcopsEnabled(false);
        alert.setWebhookEnabled(false);

        // May be null, as alertListFromJson passes; toJson then writes no ownerId.
        alert.setOwner(nullableUser);

        return alert;
    }

    /**
     * Serialises the same tree toJson builds, with the same includeId rule.
     */
    public String toJsonString(boolean includeId) {
        return toJson(includeId).toString();
    }

    /**
     * Writes the content-pack form only, with no enable flags, recipients or run statistics.
     * alertType and hitOperator must be non-null, as their toString calls throw
     * NullPointerException otherwise.
     */
    public ObjectNode toJson(boolean includeId) {
        ObjectNode alertObj = JsonUtils.newObject();
        alertObj.put("name", getName());
        ContentPackUtil.putSafeJson(alertObj, "info", getInfo());
        ContentPackUtil.putSafeJson(alertObj, "recommendation", getRecommendation());
        alertObj.put("alertType", getAlertType().toString());
        alertObj.put("chartQuery", getChartQuery());
        alertObj.put("messageQuery", getMessageQuery());
        alertObj.put("hitCount", getHitCount());
        alertObj.put("hitOperator", getHitOperator().toString());
        alertObj.put("searchPeriod", getSearchPeriod());
        alertObj.put("searchInterval", getSearchInterval());

        // Empty or missing vrops keys are left out instead of written as empty strings.
        if (StringUtils.notEmpty(getVropsAdapterKindKey())) {
            alertObj.put("vropsAdapterKindKey", getVropsAdapterKindKey());
        }
        if (StringUtils.notEmpty(getVropsResourceKindKey())) {
            alertObj.put("vropsResourceKindKey", getVropsResourceKindKey());
        }
        if (StringUtils.notEmpty(getVropsCombiner())) {
            alertObj.put("vropsPropertyMapCombiner", getVropsCombiner());
        }
        if (getVropsPropertyMaps() != null) {
            alertObj.put("vropsPropertyMap", VropsPropertyMap.toJsonList(getVropsPropertyMaps()));
        }

        // The id and the owner's uuid are written only together: ownerId appears only when
        // includeId is true, id is set and an owner exists.
        if (includeId && getId() != null) {
            alertObj.put("itemId", getId().toString());

            if (getOwner() != null) {
                alertObj.put("ownerId", getOwner().getUuid().toString());
            }
        }
        return alertObj;
    }




    /**
     * && binds tighter than ||, so this reads (RATE_BASED and GREATER_THAN and hitCount == 0) or
     * NEW_EVENT_TYPE. A rate alert with "greater than 0" or any new-event-type alert returns true;
     * "greater than 0.5" returns false.
     */
    public boolean shouldRaiseAlertOnEveryHit() {
        boolean raiseAlertOnEveryHit = false;
        if (getAlertType() == AlertType.RATE_BASED && getHitOperator() == HitOperator.GREATER_THAN
                && getHitCount() == 0.0f || getAlertType() == AlertType.NEW_EVENT_TYPE) {
            raiseAlertOnEveryHit = true;
        }
        return raiseAlertOnEveryHit;
    }

    /**
     * A null array yields an empty list, not null. Each element is cast to ObjectNode, so a
     * non-object element throws ClassCastException; every parsed alert gets a null owner.
     */
    public static List<Alert> alertListFromJson(ArrayNode json) {
        List<Alert> alerts = new ArrayList<>();
        if(json != null) {
            for (JsonNode itemObj : json) {
                Alert alert = Alert.fromJson((ObjectNode) itemObj, null);
                alerts.add(alert);
            }
        }
        return alerts;
    }

    /**
     * Unlike alertListFromJson, null input maps to null output rather than an empty array.
     */
    public static ArrayNode alertListToJson(List<Alert> alerts, boolean includeId) {
        if(alerts == null) {
            return null;
        }
        ArrayNode arr = JsonUtils.newArray();
        for(Alert alert : alerts) {
            arr.add(alert.toJson(includeId));
        }
        return arr;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEmailEnabled() {
        return this.emailEnabled;
    }

    public void setEmailEnabled(boolean emailEnabled) {
        this.emailEnabled = emailEnabled;
    }

    public boolean getVcopsEnabled() {
        return this.vcopsEnabled;
    }

    public void setVcopsEnabled(boolean vcopsEnabled) {
        this.vcopsEnabled = vcopsEnabled;
    }

    public AlertType getAlertType() {
        return alertType;
    }

    public void setAlertType(AlertType alertType) {
        this.alertType = alertType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChartQuery() {
        return chartQuery;
    }

    public void setChartQuery(String chartQuery) {
        this.chartQuery = chartQuery;
    }

    public String getMessageQuery() {
        return messageQuery;
    }

    public void setMessageQuery(String messageQuery) {
        this.messageQuery = messageQuery;
    }

    public float getHitCount() {
        return hitCount;
    }

    public void setHitCount(float hitCount) {
        this.hitCount = hitCount;
    }

    public HitOperator getHitOperator() {
        return hitOperator;
    }

    public void setHitOperator(HitOperator hitOperator) {
        this.hitOperator = hitOperator;
    }

    public long getSearchPeriod() {
        return searchPeriod;
    }

    public void setSearchPeriod(long searchPeriod) {
        this.searchPeriod = searchPeriod;
    }

    public long getSearchInterval() {
        return searchInterval;
    }

    public void setSearchInterval(long searchInterval) {
        this.searchInterval = searchInterval;
    }

    public String getEmails() {
        return emails;
    }

    /**
     * Goes through StringUtils.safeString, as do the three vcops string setters below;
     * setWebhookURLs and the other string setters store their argument as given.
     */
    public void setEmails(String emails) {
        this.emails = StringUtils.safeString(emails);
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getRecommendation() {
        return recommendation;
    }

    public void setRecommendation(String recommendation) {
        this.recommendation = recommendation;
    }

    public String getVcopsResourceName() {
        return vcopsResourceName;
    }

    public void setVcopsResourceName(String vcopsResourceName) {
        this.vcopsResourceName = StringUtils.safeString(vcopsResourceName);
    }

    public String getVcopsResourceKindKey() {
        return vcopsResourceKindKey;
    }

    public void setVcopsResourceKindKey(String vcopsResourceKindKey) {
        this.vcopsResourceKindKey = StringUtils.safeString(vcopsResourceKindKey);
    }

    public String getVcopsCriticality() {
        return vcopsCriticality;
    }

    public void setVcopsCriticality(String vcopsCriticality) {
        this.vcopsCriticality = StringUtils.safeString(vcopsCriticality);
    }

    public long getLastRanAt() {
        return lastRanAt;
    }

    public void setLastRanAt(long lastRanAt) {
        this.lastRanAt = lastRanAt;
    }

    public long getNextRunAt() {
        return nextRunAt;
    }

    public void setNextRunAt(long nextRunAt) {
        this.nextRunAt = nextRunAt;
    }

    public long getLastHitTimestamp() {
        return lastHitTimestamp;
    }

    public void setLastHitTimestamp(long lastHitTimestamp) {
        this.lastHitTimestamp = lastHitTimestamp;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public long getRunCount() {
        return runCount;
    }

    public void setRunCount(long runCount) {
        this.runCount = runCount;
    }

    public long getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public long getTotalRunTime() {
        return totalRunTime;
    }

    public void setTotalRunTime(long totalRunTime) {
        this.totalRunTime = totalRunTime;
    }

    /**
     * Integer division truncates: totalRunTime 1000 over runCount 3 gives 333. The zero check
     * avoids the ArithmeticException a division by zero count would throw.
     */
    public long getAverageRunTime() {
        if (runCount == 0) {
            return 0L;
        }
        return totalRunTime / runCount;
    }

    public String getVropsAdapterKindKey() {
        return this.vropsAdapterKindKey;
    }

    public void setVropsAdapterKindKey(String vropsAdapterKindKey) {
        this.vropsAdapterKindKey = vropsAdapterKindKey;
    }

    public String getVropsResourceKindKey() {
        return this.vropsResourceKindKey;
    }

    public void setVropsResourceKindKey(String vropsResourceKindKey) {
        this.vropsResourceKindKey = vropsResourceKindKey;
    }

    public String getVropsCombiner() {
        return this.vropsCombiner;
    }

    public void setVropsCombiner(String vropsCombiner) {
        this.vropsCombiner = vropsCombiner;
    }

    public List<VropsPropertyMap> getVropsPropertyMaps() {
        return this.vropsPropertyMaps;
    }

    /**
     * Sets the property maps, sorting the given list in place by the JSON form of each
     * property map, ignoring case.
     * @param vropsPropertyMaps the property maps, may be null
     */
    public void setVropsPropertyMaps(List<VropsPropertyMap> vropsPropertyMaps) {
        if (vropsPropertyMaps != null) {
            Collections.sort(vropsPropertyMaps, new Comparator<VropsPropertyMap>() {
                @Override
                public int compare(VropsPropertyMap p1, VropsPropertyMap p2) {
                    return p1.toJsonString().compareToIgnoreCase(p2.toJsonString());
                }
            });
        }
        this.vropsPropertyMaps = vropsPropertyMaps;
    }

    public boolean getWebhookEnabled() {
        return webhookEnabled;
    }

    public void setWebhookEnabled(boolean webhookEnabled) {
        this.webhookEnabled = webhookEnabled;
    }

    public String getWebhookURLs() {
        return webhookURLs;
    }

    public void setWebhookURLs(String webhookURLs) {
        this.webhookURLs = webhookURLs;
    }

    public AlertState getAlertState() {
        return alertState;
    }

    /**
     * Setter for alertState despite the shorter name; getAlertState is its getter.
     */
    public void setState(AlertState state) {
        this.alertState = state;
    }

    public boolean isAutoClearAlertAfterTimeout() {
        return this.autoClearAlertAfterTimeout;
    }

    public void setAutoClearAlertAfterTimeout(boolean value) {
        this.autoClearAlertAfterTimeout = value;
    }

    public String getContentPackNamespace() {
        return contentPackNamespace;
    }

    public void setContentPackNamespace(String contentPackNamespace) {
        this.contentPackNamespace = contentPackNamespace;
    }

    /**
     * alertState is deliberately absent from the comparison, matching hashCode, so the two stay
     * consistent.
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof already rejects null, so the identity check that follows only short-cuts the
        // field comparison.
        if (obj == null || !(obj instanceof Alert)) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        Alert another = (Alert) obj;
        return new EqualsBuilder()
                .append(getId(), another.getId())
                .append(getEnabled(), another.getEnabled())
                .append(getEmailEnabled(), another.getEmailEnabled())
                .append(getVcopsEnabled(), another.getVcopsEnabled())
                .append(getAlertType(), another.getAlertType())
                .append(getName(), another.getName())
                .append(getChartQuery(), another.getChartQuery())
                .append(getMessageQuery(), another.getMessageQuery())
                .append(getHitCount(), another.getHitCount())
                .append(getHitOperator(), another.getHitOperator())
                .append(getSearchPeriod(), another.getSearchPeriod())
                .append(getSearchInterval(), another.getSearchInterval())
                .append(getEmails(), another.getEmails())
                .append(getInfo(), another.getInfo())
                .append(getRecommendation(), another.getRecommendation())
                .append(getVcopsResourceName(), another.getVcopsResourceName())
                .append(getVcopsResourceKindKey(), another.getVcopsResourceKindKey())
                .append(getVcopsCriticality(), another.getVcopsCriticality())
                .append(getLastRanAt(), another.getLastRanAt())
                .append(getNextRunAt(), another.getNextRunAt())
                .append(getLastHitTimestamp(), another.getLastHitTimestamp())
                .append(getOwner(), another.getOwner())
                .append(getRunCount(), another.getRunCount())
                .append(getLastRunTime(), another.getLastRunTime())
                .append(getTotalRunTime(), another.getTotalRunTime())
                .append(getVropsAdapterKindKey(), another.getVropsAdapterKindKey())
                .append(getVropsResourceKindKey(), another.getVropsResourceKindKey())
                .append(getVropsCombiner(), another.getVropsCombiner())
                .append(getVropsPropertyMaps(), another.getVropsPropertyMaps())
                .append(getWebhookEnabled(), another.getWebhookEnabled())
                .append(getWebhookURLs(), another.getWebhookURLs())
                .append(isAutoClearAlertAfterTimeout(), another.isAutoClearAlertAfterTimeout())
                .append(getContentPackNamespace(), another.getContentPackNamespace())
                .isEquals();
    }

    /**
     * Uses the same 33 fields as equals in the same order, with seed 7 and multiplier 31, so equal
     * alerts always produce equal hashes.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(7, 31)
                .append(getId())
                .append(getEnabled())
                .append(getEmailEnabled())
                .append(getVcopsEnabled())
                .append(getAlertType())
                .append(getName())
                .append(getChartQuery())
                .append(getMessageQuery())
                .append(getHitCount())
                .append(getHitOperator())
                .append(getSearchPeriod())
                .append(getSearchInterval())
                .append(getEmails())
                .append(getInfo())
                .append(getRecommendation())
                .append(getVcopsResourceName())
                .append(getVcopsResourceKindKey())
                .append(getVcopsCriticality())
                .append(getLastRanAt())
                .append(getNextRunAt())
                .append(getLastHitTimestamp())
                .append(getOwner())
                .append(getRunCount())
                .append(getLastRunTime())
                .append(getTotalRunTime())
                .append(getVropsAdapterKindKey())
                .append(getVropsResourceKindKey())
                .append(getVropsCombiner())
                .append(getVropsPropertyMaps())
                .append(getWebhookEnabled())
                .append(getWebhookURLs())
                .append(isAutoClearAlertAfterTimeout())
                .append(getContentPackNamespace())
                .toHashCode();
    }

    /**
     * Hashes only the fields that define what is searched and when it fires, ignoring id, name,
     * notification targets and run statistics. Two alerts with identical queries, operator,
     * threshold, period and interval get the same value even if everything else differs. Enum hash
     * codes are identity based, so the result is comparable only within one JVM run.
     */
    public int queryPropertieshashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((alertType == null) ? 0 : alertType.hashCode());
        result = prime * result + ((chartQuery == null) ? 0 : chartQuery.hashCode());
        // Uses the float's bit pattern, so 0.0f and -0.0f hash differently.
        result = prime * result + Float.floatToIntBits(hitCount);
        result = prime * result + ((hitOperator == null) ? 0 : hitOperator.hashCode());
        result = prime * result + ((messageQuery == null) ? 0 : messageQuery.hashCode());
        // Folds the long into an int: for 300000 the high 32 bits are zero, so the term is just
        // 300000.
        result = prime * result + (int) (searchInterval ^ (searchInterval >>> 32));
        result = prime * result + (int) (searchPeriod ^ (searchPeriod >>> 32));
        return result;
    }


    /**
     * Flatter object than toJson, carrying enable flags, recipients, run statistics and
     * averageRunTime but not nextRunAt, lastHitTimestamp, owner, vrops keys or alertState.
     * alertType and hitOperator must be non-null here too.
     */
    public ObjectNode toUiJsonObject() {
        ObjectNode obj = JsonUtils.newObject();

        obj.put("name", getName());
        // A missing id is written as an explicit JSON null rather than omitted.
        obj.put("id", getId() == null ? null : getId().toString());
        obj.put("enabled", getEnabled());
        obj.put("emailEnabled", getEmailEnabled());
        obj.put("vcopsEnabled", getVcopsEnabled());
        obj.put("alertType", getAlertType().toString());
        obj.put("chartQuery", getChartQuery());
        obj.put("messageQuery", getMessageQuery());
        obj.put("hitCount", getHitCount());
        obj.put("hitOperator", getHitOperator().toString());
        obj.put("searchPeriod", getSearchPeriod());
        obj.put("searchInterval", getSearchInterval());
        obj.put("emails", getEmails());
        obj.put("info", getInfo());
        obj.put("recommendation", getRecommendation());
        obj.put("vcopsResourceName", getVcopsResourceName());
        obj.put("vcopsResourceKindKey", getVcopsResourceKindKey());
        obj.put("vcopsCriticality", getVcopsCriticality());
        obj.put("runCount", getRunCount());
        obj.put("lastRunTime", getLastRunTime());
        obj.put("totalRunTime", getTotalRunTime());
        obj.put("averageRunTime", getAverageRunTime());
        obj.put("lastRanAt", getLastRanAt());
        obj.put("webhookEnabled", getWebhookEnabled());
        obj.put("webhookURLs", getWebhookURLs());
        obj.put("autoClearAlertAfterTimeout", isAutoClearAlertAfterTimeout());
        obj.put("contentPackNamespace", getContentPackNamespace());
        return obj;
    }

    @Override
    public String toString() {
        // Lists every field except alertState; owner and the property map list appear through
        // their own toString.
        return "Alert [id=" + id + ", enabled=" + enabled + ", emailEnabled=" + emailEnabled + ", vcopsEnabled=" + vcopsEnabled
                + ", alertType=" + alertType + ", name=" + name + ", chartQuery=" + chartQuery + ", messageQuery="
                + messageQuery + ", hitCount=" + hitCount + ", hitOperator=" + hitOperator + ", searchPeriod=" + searchPeriod
                + ", searchInterval=" + searchInterval + ", emails=" + emails + ", info=" + info + ", recommendation="
                + recommendation + ", vcopsResourceName=" + vcopsResourceName + ", vcopsResourceKindKey=" + vcopsResourceKindKey
                + ", vcopsCriticality=" + vcopsCriticality + ", lastRanAt=" + lastRanAt + ", nextRunAt=" + nextRunAt
                + ", runCount=" + runCount + ", lastRunTime=" + lastRunTime + ", totalRunTime=" + totalRunTime
                + ", lastHitTimestamp=" + lastHitTimestamp + ", owner=" + owner + ", vropsAdapterKindKey="
                + vropsAdapterKindKey + ", vropsResourceKindKey=" + vropsResourceKindKey + ", vropsCombiner="
                + vropsCombiner + ", vropsPropertyMaps=" + vropsPropertyMaps + ", webhookEnabled=" + webhookEnabled
                + ", webhookURLs=" + webhookURLs + ", autoClearAlertAfterTimeout=" + autoClearAlertAfterTimeout
                + ", contentPackNamespace=" + contentPackNamespace + "]";
    }
}
