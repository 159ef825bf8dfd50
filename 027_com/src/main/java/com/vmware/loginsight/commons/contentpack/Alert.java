/*
 * Models a log alert definition: its query settings, notification channels, vROps and webhook
 * targets, run statistics and state. It converts alerts to and from Jackson JSON for content packs
 * and the UI. fromJson builds a disabled alert from pack JSON, toJson writes the portable subset
 * back, and toUiJsonObject adds runtime fields. A placeholder of the form ${field} in the name or
 * info is handled in a fixed order: setAlertTitleField and setAlertDescriptionField locate it with
 * parseExtractedField, the two set setters supply the values, and checkForFieldReplacement
 * rewrites the text. equals and hashCode compare a fixed field list, and queryPropertieshashCode
 * hashes only the query-defining fields.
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
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.logging.log4j.Logger;

/**
 * Item for content pack alerts
 */
public class Alert {

  /**
   * Holds one placeholder: fieldName is the text between "${" and "}", and configField is the full
   * "${fieldName}" token that checkForFieldReplacement searches for. It is a non-static inner
   * class, so each instance is tied to an enclosing Alert.
   */
  public class FieldData {
    public String fieldName = new String();
    public String configField = new String();
  }

  private UUID id;
  private boolean enabled;
  private boolean emailEnabled;
  private boolean vcopsEnabled;
  private AlertType alertType;
  private String name;
  private String configName;
  private String chartQuery;
  private String messageQuery;
  /**
   * Threshold that hitOperator compares against; it is a float, so it is written to JSON as a
   * float and hashed through Float.floatToIntBits.
   */
  private float hitCount;
  private HitOperator hitOperator = HitOperator.GREATER_THAN;
  /**
   * These defaults stay only on alerts built with the no-arg constructor; fromJson always
   * overwrites both with the JSON values.
   */
  private long searchPeriod = 300000L;
  private long searchInterval = 300000L;
  /**
   * The setter passes this through StringUtils.safeString, while fromJson sets it to the empty
   * string.
   */
  private String emails;
  private String info;
  private String recommendation;
  private String vcopsResourceName;
  private String vcopsResourceKindKey;
  /**
   * Default criticality until setVcopsCriticality is called; copyAlertNotificationAndMetaData also
   * carries it over.
   */
  private String vcopsCriticality = "none";
  private long lastRanAt;
  private long nextRunAt;
  private long runCount;
  private long lastRunTime;
  private long totalRunTime;
  private long lastHitTimestamp;
  private User owner;
  private String vropsAdapterKindKey;
  private String vropsResourceKindKey;
  private String vropsCombiner;
  private List<VropsPropertyMap> vropsPropertyMaps;
  private boolean webhookEnabled;
  private String webhookURLs;
  private AlertState alertState;
  private boolean autoClearAlertAfterTimeout;
  private int autoClearAlertsTimeoutMinutes;
  private String contentPackNamespace;
  /**
   * Starts as an empty list so that toUiJsonObject and equals can iterate it before any webhook is
   * set; setWebhookIds stores whatever list it is given, including null.
   */
  private List<UUID> webhookIds = new ArrayList<UUID>();
  /**
   * Both FieldData defaults hold empty strings, which checkForFieldReplacement treats the same as
   * "no placeholder" and skips.
   */
  private FieldData alertTitleField = new FieldData();
  private FieldData alertDescriptionField = new FieldData();
  /**
   * Filled only through the setters below, which ignore null; until then these stay null and no
   * replacement happens.
   */
  private Set<Object> alertDescriptionFieldValues;
  private Set<Object> alertTitleFieldValues;

  public List<UUID> getWebhookIds() {
    return webhookIds;
  }

  public void setWebhookIds(List<UUID> webhookIds) {
    this.webhookIds = webhookIds;
  }

  private static final Logger logger = CustomLogger.getLogger(Alert.class);

  /**
   * A null argument leaves the previous set in place instead of clearing it.
   */
  public void setAlertDescriptionFieldValues(Set<Object> values) {
    if (values == null) {
      return;
    }
    this.alertDescriptionFieldValues = values;
  }

  public Set<Object> getAlertTitleFieldValues() {
    return this.alertTitleFieldValues;
  }

  /* checks for field replacement, if alert title or description fields are defined in the configuration */
  public void checkForFieldReplacement() {
    // The title rewrite runs only when a placeholder name was found and at least one value exists.
    // With fieldName "host", configField "${host}", name "Load on ${host}" and values {a, b, c},
    // the name becomes Load on "host a and 2 more". Which value is shown first follows the set's
    // iteration order.
    if (this.alertTitleField.fieldName == null || this.alertTitleField.fieldName.isEmpty() ||
            this.alertTitleFieldValues == null || this.alertTitleFieldValues.isEmpty()) {
    } else {
      String replaceStr = "\"" + this.alertTitleField.fieldName + " ";
      if (this.alertTitleFieldValues.size() == 1) {
        replaceStr = replaceStr.concat(String.valueOf(alertTitleFieldValues.stream().findFirst().get()));
        replaceStr = replaceStr.concat("\"");
      } else {
        int additionalValuesCount = this.alertTitleFieldValues.size() - 1;
        replaceStr = replaceStr.concat(String.valueOf(alertTitleFieldValues.stream().findFirst().get()));
        replaceStr = replaceStr.concat(" and " + additionalValuesCount + " more\"");
      }
      logger.info("Replace alert title definition with corresponding field values");
      // The unreplaced template is kept in configName before name is overwritten, so getConfigName
      // still returns the text containing the placeholder.
      this.configName = this.name;
      // String.replace substitutes every occurrence of the token, not only the first.
      this.name = this.name.replace(this.alertTitleField.configField, replaceStr);
    }
    // The description rewrite lists every value on its own line between blank lines. With
    // fieldName "host", info "Errors on ${host}" and values {x, y}, info becomes "Errors on "
    // followed by "\n\nhost\nx\ny\n\n".
    if (this.alertDescriptionField.fieldName == null || this.alertDescriptionField.fieldName.isEmpty() ||
            this.alertDescriptionFieldValues == null || this.alertDescriptionFieldValues.isEmpty()) {
    } else {
      String replaceStr = "\n\n" + this.alertDescriptionField.fieldName + "\n";
      for (Object value : this.alertDescriptionFieldValues) {
        replaceStr = replaceStr.concat(String.valueOf(value));
        replaceStr = replaceStr.concat("\n");
      }
      replaceStr = replaceStr.concat("\n");
      logger.debug("Replace alert description definition with corresponding field values");
      this.info = this.info.replace(this.alertDescriptionField.configField, replaceStr);
    }
  }

  /**
   * Like the description setter, a null argument is ignored and the current set is kept.
   */
  public void setAlertTitleFieldValues(Set<Object> values) {
    if (values == null) {
      return;
    }
    this.alertTitleFieldValues = values;
  }

  public Alert() {
  }

  /**
   * Copies every field by reference assignment, so the copy shares the original's lists, sets,
   * FieldData objects and owner. Mutating, for example, getWebhookIds() on one is seen through the
   * other.
   */
  public Alert(Alert a) {
    this.id = a.id;
    this.enabled = a.enabled;
    this.emailEnabled = a.emailEnabled;
    this.vcopsEnabled = a.vcopsEnabled;
    this.alertType = a.alertType;
    this.name = a.name;
    this.configName = a.configName;
    this.chartQuery = a.chartQuery;
    this.messageQuery = a.messageQuery;
    this.hitCount = a.hitCount;
    this.hitOperator = a.hitOperator;
    this.searchPeriod = a.searchPeriod;
    this.searchInterval = a.searchInterval;
    this.emails = a.emails;
    this.info = a.info;
    this.recommendation = a.recommendation;
    this.vcopsResourceName = a.vcopsResourceName;
    this.vcopsResourceKindKey = a.vcopsResourceKindKey;
    this.vcopsCriticality = a.vcopsCriticality;
    this.lastRanAt = a.lastRanAt;
    this.nextRunAt = a.nextRunAt;
    this.lastHitTimestamp = a.lastHitTimestamp;
    this.owner = a.owner;
    this.runCount = a.runCount;
    this.lastRunTime = a.lastRunTime;
    this.totalRunTime = a.totalRunTime;
    this.vropsAdapterKindKey = a.vropsAdapterKindKey;
    this.vropsResourceKindKey = a.vropsResourceKindKey;
    this.vropsCombiner = a.vropsCombiner;
    this.vropsPropertyMaps = a.vropsPropertyMaps;
    this.webhookEnabled = a.webhookEnabled;
    this.webhookURLs = a.webhookURLs;
    this.alertState = a.alertState;
    this.autoClearAlertAfterTimeout = a.autoClearAlertAfterTimeout;
    this.autoClearAlertsTimeoutMinutes = a.autoClearAlertsTimeoutMinutes;
    this.contentPackNamespace = a.contentPackNamespace;
    this.webhookIds = a.webhookIds;
    this.alertTitleField = a.alertTitleField;
    this.alertDescriptionField = a.alertDescriptionField;
    this.alertDescriptionFieldValues = a.alertDescriptionFieldValues;
    this.alertTitleFieldValues = a.alertTitleFieldValues;
  }

  /**
   * Moves identity, name, notification settings, vROps and webhook targets, run statistics, state,
   * owner and placeholder data from existing onto newAlert. The query definition is left as
   * newAlert had it: alertType, both queries, hitCount, hitOperator, searchPeriod, searchInterval,
   * info and recommendation are not touched. Like the copy constructor, collections and objects
   * are shared by reference.
   */
  public static void copyAlertNotificationAndMetaData(Alert newAlert, Alert existing) {
    newAlert.id = existing.id;
    newAlert.enabled = existing.enabled;
    newAlert.emailEnabled = existing.emailEnabled;
    newAlert.vcopsEnabled = existing.vcopsEnabled;
    newAlert.name = existing.name;
    newAlert.configName = existing.configName;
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
    newAlert.webhookIds = existing.webhookIds;
    newAlert.alertState = existing.alertState;
    newAlert.autoClearAlertAfterTimeout = existing.autoClearAlertAfterTimeout;
    newAlert.autoClearAlertsTimeoutMinutes = existing.autoClearAlertsTimeoutMinutes;
    newAlert.contentPackNamespace = existing.contentPackNamespace;
    newAlert.alertTitleField = existing.alertTitleField;
    newAlert.alertDescriptionField = existing.alertDescriptionField;
    newAlert.alertDescriptionFieldValues = existing.alertDescriptionFieldValues;
    newAlert.alertTitleFieldValues = existing.alertTitleFieldValues;
  }

  /**
   * Parsing failures surface as JsonParsingException; everything else is delegated to fromJson.
   */
  public static Alert fromJsonString(String jsonString, User nullableUser) throws JsonParsingException {
    ObjectNode json = JsonUtils.parseToObjectWithException(jsonString);
    return fromJson(json, nullableUser);
  }

  /**
   * Reads the content-pack form written by toJson, including the "vropsPropertyMapCombiner" and
   * "vropsPropertyMap" keys. alertType and hitOperator go through valueOf, so their strings must
   * match a constant name exactly.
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
    // The property-map array is optional; when present, the setter sorts the parsed list before
    // storing it.
    ArrayNode propMapsJson = JsonUtils.getArray(alertObj, "vropsPropertyMap");
    if (propMapsJson != null) {
      alert.setVropsPropertyMaps(VropsPropertyMap.fromJsonList(propMapsJson));
    }
    // An id that is not a UUID string is read as an integer and placed in the low 64 bits of a
    // UUID with zero high bits. For example, "42" becomes 00000000-0000-0000-0000-00000000002a. An
    // id that is neither a UUID nor an int makes Integer.parseInt throw NumberFormatException,
    // which is not caught here.
    String id = ContentPackUtil.getIdFromJson(alertObj);
    if (id != null) {
      try {
        alert.setId(UUID.fromString(id));
      } catch (IllegalArgumentException e) {
        //if the id is an Integer workaround to create unique UUIDs from integers content pack ids
        alert.setId(new UUID(0, Integer.parseInt(id)));
      }
    }
    //since this is usually coming from content packs, disable it all
    alert.setEmails("");
    // Every notification channel is cleared and disabled and the alert itself is disabled, so an
    // imported alert fires nothing until it is switched on. The owner may be null, as
    // alertListFromJson passes.
    alert.setWebhookURLs("");
    alert.setWebhookIds(new ArrayList<>());
    alert.setEnabled(false);
    alert.setEmailEnabled(false);
    alert.setVcopsEnabled(false);
    alert.setWebhookEnabled(false);
    alert.setOwner(nullableUser);
    return alert;
  }

  public String toJsonString(boolean includeId) {
    return toJson(includeId).toString();
  }

  /**
   * Writes the portable fields only. Run statistics, emails and enable flags are left out.
   * getAlertType() and getHitOperator() are dereferenced, so both must be set.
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
    // vROps keys are written only when non-empty, so an alert without vROps settings produces JSON
    // without those keys.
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
      alertObj.set("vropsPropertyMap", VropsPropertyMap.toJsonList(getVropsPropertyMaps()));
    }
    // itemId is written only when the caller asks for it and an id exists. ownerId is nested
    // inside that branch, so it never appears without itemId.
    if (includeId && getId() != null) {
      alertObj.put("itemId", getId().toString());
      if (getOwner() != null) {
        alertObj.put("ownerId", getOwner().getUuid().toString());
      }
    }
    return alertObj;
  }

  /**
   * A null array yields an empty list rather than null. Each element is cast to ObjectNode, so a
   * non-object entry throws ClassCastException. Every alert is created without an owner.
   */
  public static List<Alert> alertListFromJson(ArrayNode json) {
    List<Alert> alerts = new ArrayList<>();
    if (json != null) {
      ObjectNode itemObj;
      Alert alert;
      for (JsonNode item : json) {
        itemObj = (ObjectNode) item;
        alert = Alert.fromJson(itemObj, null);
        alerts.add(alert);
      }
    }
    return alerts;
  }

  /**
   * Unlike alertListFromJson, a null input returns null here, not an empty array.
   */
  public static ArrayNode alertListToJson(List<Alert> alerts, boolean includeId) {
    if (alerts == null) {
      return null;
    }
    ArrayNode arr = JsonUtils.newArray();
    for (Alert alert : alerts) {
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
    return emailEnabled;
  }

  public void setEmailEnabled(boolean emailEnabled) {
    this.emailEnabled = emailEnabled;
  }

  public boolean getVcopsEnabled() {
    return vcopsEnabled;
  }

  public void setVcopsEnabled(boolean vcopsEnabled) {
    this.vcopsEnabled = vcopsEnabled;
  }

  /**
   * True when the vcops flag is set, or when StringUtils.empty reports a non-empty vcops resource
   * kind key, even if the flag is off.
   */
  public boolean isVropsEnabled() {
    return vcopsEnabled || !StringUtils.empty(getVcopsResourceKindKey());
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

  /**
   * Set only by checkForFieldReplacement (just before the name is rewritten) or copied from
   * another alert; otherwise null.
   */
  public String getConfigName() {
    return this.configName;
  }

  public String getChartQuery() {
    return this.chartQuery;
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
   * Integer division of total by count, with 0 when nothing has run. Totals 1000 over 3 runs give
   * 333.
   */
  public long getAverageRunTime() {
    if (runCount == 0) {
      return 0;
    }
    return totalRunTime / runCount;
  }

  public String getVropsAdapterKindKey() {
    return vropsAdapterKindKey;
  }

  public void setVropsAdapterKindKey(String vropsAdapterKindKey) {
    this.vropsAdapterKindKey = vropsAdapterKindKey;
  }

  public String getVropsResourceKindKey() {
    return vropsResourceKindKey;
  }

  public void setVropsResourceKindKey(String vropsResourceKindKey) {
    this.vropsResourceKindKey = vropsResourceKindKey;
  }

  public String getVropsCombiner() {
    return vropsCombiner;
  }

  public void setVropsCombiner(String vropsCombiner) {
    this.vropsCombiner = vropsCombiner;
  }

  public List<VropsPropertyMap> getVropsPropertyMaps() {
    return vropsPropertyMaps;
  }

  /**
   * Sorts the caller's list in place by each map's JSON string, ignoring case. Equal sets of maps
   * then compare equal in equals and hashCode whatever order they arrived in. An unmodifiable list
   * makes Collections.sort throw UnsupportedOperationException.
   */
  public void setVropsPropertyMaps(List<VropsPropertyMap> vropsPropertyMaps) {
    if (vropsPropertyMaps != null) {
      Collections.sort(vropsPropertyMaps, new Comparator<VropsPropertyMap>() {
        @Override
        public int compare(VropsPropertyMap p1, VropsPropertyMap p2) {   //order is important to make uniqueness comparison simple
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
   * The only setter for alertState. alertState is excluded from equals, hashCode and both JSON
   * forms.
   */
  public void setState(AlertState state) {
    this.alertState = state;
  }

  public boolean isAutoClearAlertAfterTimeout() {
    return autoClearAlertAfterTimeout;
  }

  public void setAutoClearAlertAfterTimeout(boolean autoClearAlertAfterTimeout) {
    this.autoClearAlertAfterTimeout = autoClearAlertAfterTimeout;
  }

  public int getAutoClearAlertsTimeoutMinutes() {
    return autoClearAlertsTimeoutMinutes;
  }

  public void setAutoClearAlertsTimeoutMinutes(int autoClearAlertsTimeoutMinutes) {
    this.autoClearAlertsTimeoutMinutes = autoClearAlertsTimeoutMinutes;
  }

  public String getContentPackNamespace() {
    return contentPackNamespace;
  }

  public void setContentPackNamespace(String contentPackNamespace) {
    this.contentPackNamespace = contentPackNamespace;
  }

  public FieldData getAlertTitleField() {
    return this.alertTitleField;
  }

  /**
   * Rebuilds the title FieldData from the current name, so it must run before
   * checkForFieldReplacement rewrites the name. For "Disk ${hostname} full" the result is
   * fieldName "hostname" and configField "${hostname}". If no placeholder is found, or
   * parseExtractedField throws, fieldName is null and configField becomes the literal "${null}",
   * and replacement is later skipped because fieldName is null.
   */
  public void setAlertTitleField() {
    this.alertTitleField = new FieldData();
    try {
      this.alertTitleField.fieldName = parseExtractedField(this.name);
    } catch (Exception e) {
      logger.error("Error for alert title : " + e.getMessage());
      this.alertTitleField.fieldName = null;
    }
    this.alertTitleField.configField = "${" + this.alertTitleField.fieldName + "}";
  }

  public FieldData getAlertDescriptionField() {
    return this.alertDescriptionField;
  }

  /**
   * Same as setAlertTitleField but reads info. A new FieldData is created, so alerts copied
   * earlier keep the old instance they share.
   */
  public void setAlertDescriptionField() {
    this.alertDescriptionField = new FieldData();
    try {
      this.alertDescriptionField.fieldName = parseExtractedField(this.info);
    } catch (Exception e) {
      logger.error("Error for alert definition : " + e.getMessage());
      this.alertDescriptionField.fieldName = null;
    }
    this.alertDescriptionField.configField = "${" + this.alertDescriptionField.fieldName + "}";
  }

  /* returns the alert uuid if it exists, otherwise one derived from name and namespace, or a random one */
  public UUID generateUUIDIfNotExists() {
    if (this.id != null) {
      return this.id;
    }
    if (this.getContentPackNamespace() != null) {
      return UUID.nameUUIDFromBytes((this.getName() + this.getContentPackNamespace()).getBytes());
    } else {
      return UUID.randomUUID();
    }
  }

  /* fetches the field name in config that is embedded within '${' and '}' */
  public String parseExtractedField(String data) throws Exception {
    if (data == null) {
      return null;
    }
    int pos = 0;
    String extractedField = null;
    do {
      pos = data.indexOf('$', pos);
      if (pos == -1) {
        return extractedField;
      }
      pos += 1;
      // A trailing '$' or "${" at the very end of the text ends the scan and returns what was
      // found so far.
      if (pos == data.length()) {
        return extractedField;
      }
      if (data.charAt(pos) == '{') {
        pos += 1;
        if (pos == data.length()) {
          return extractedField;
        }
        int endPos = data.indexOf('}', pos);
        if (endPos == -1) {
          return null;
        }
        if (extractedField != null) {
          throw new Exception("Error in alert configuration: More than one field exists in alert configuration");
        }
        extractedField = data.substring(pos, endPos);
        // The search resumes at the closing brace, so the next indexOf('$') looks only past this
        // placeholder. Every exit from the loop happens through the returns inside it.
        pos = endPos;
      }
    } while (pos != -1);
    return extractedField;
  }

  /**
   * Covers the fields listed below. configName, alertState, the title and description FieldData
   * and their value sets are not compared, so alerts differing only in those are equal.
   */
  @Override
  public boolean equals(Object obj) {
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
            .append(getWebhookIds(), another.getWebhookIds())
            .append(isAutoClearAlertAfterTimeout(), another.isAutoClearAlertAfterTimeout())
            .append(getAutoClearAlertsTimeoutMinutes(), another.getAutoClearAlertsTimeoutMinutes())
            .append(getContentPackNamespace(), another.getContentPackNamespace())
            .isEquals();
  }

  @Override
  public int hashCode() {
    // HashCodeBuilder requires both seeds to be odd. The appended fields match equals one for one,
    // which keeps equal alerts on equal hash codes.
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
            .append(getWebhookIds())
            .append(isAutoClearAlertAfterTimeout())
            .append(getAutoClearAlertsTimeoutMinutes())
            .append(getContentPackNamespace())
            .toHashCode();
  }

  /**
   * Hashes only the fields that define what is queried and when: type, both queries, threshold,
   * operator, interval and period. Alerts differing only in name or notifications get the same
   * value. Each long is folded into an int by XOR-ing its high and low 32 bits.
   */
  public int queryPropertieshashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((alertType == null) ? 0 : alertType.hashCode());
    result = prime * result + ((chartQuery == null) ? 0 : chartQuery.hashCode());
    result = prime * result + Float.floatToIntBits(hitCount);
    result = prime * result + ((hitOperator == null) ? 0 : hitOperator.hashCode());
    result = prime * result + ((messageQuery == null) ? 0 : messageQuery.hashCode());
    result = prime * result + (int) (searchInterval ^ (searchInterval >>> 32));
    result = prime * result + (int) (searchPeriod ^ (searchPeriod >>> 32));
    return result;
  }

  /**
   * Builds the UI view, including emails, run statistics and the computed averageRunTime, none of
   * which toJson writes. A null id becomes JSON null. alertType, hitOperator and the webhookIds
   * list must be non-null, or this throws NullPointerException.
   */
  public ObjectNode toUiJsonObject() {
    ObjectNode obj = JsonUtils.newObject();
    ArrayNode webhookIDsArray = JsonUtils.newArray();
    for (UUID webhookId : getWebhookIds()) {
      webhookIDsArray.add(webhookId.toString());
    }

    obj.put("name", this.getName());
    obj.put("id", this.getId() == null ? null : this.getId().toString());
    obj.put("enabled", this.getEnabled());
    obj.put("emailEnabled", this.getEmailEnabled());
    obj.put("vcopsEnabled", this.getVcopsEnabled());
    obj.put("alertType", this.getAlertType().toString());
    obj.put("chartQuery", this.getChartQuery());
    obj.put("messageQuery", this.getMessageQuery());
    obj.put("hitCount", this.getHitCount());
    obj.put("hitOperator", this.getHitOperator().toString());
    obj.put("searchPeriod", this.getSearchPeriod());
    obj.put("searchInterval", this.getSearchInterval());
    obj.put("emails", this.getEmails());
    obj.put("info", this.getInfo());
    obj.put("recommendation", this.getRecommendation());
    obj.put("vcopsResourceName", this.getVcopsResourceName());
    obj.put("vcopsResourceKindKey", this.getVcopsResourceKindKey());
    obj.put("vcopsCriticality", this.getVcopsCriticality());
    obj.put("runCount", this.getRunCount());
    obj.put("lastRunTime", this.getLastRunTime());
    obj.put("totalRunTime", this.getTotalRunTime());
    obj.put("averageRunTime", this.getAverageRunTime());
    obj.put("lastRanAt", this.getLastRanAt());
    obj.put("webhookEnabled", this.getWebhookEnabled());
    // The key is written with a capital W, unlike the other keys; readers of this object must use
    // that spelling.
    obj.put("WebhookURLs", this.getWebhookURLs());
    obj.set("webhookIds", webhookIDsArray);
    obj.put( "autoClearAlertAfterTimeout", this.isAutoClearAlertAfterTimeout() );
    obj.put( "autoClearAlertsTimeoutMinutes", this.getAutoClearAlertsTimeoutMinutes() );
    obj.put("contentPackNamespace", this.getContentPackNamespace());
    return obj;
  }

  @Override
  public String toString() {
    return "Alert [id=" + id + ", enabled=" + enabled + ", emailEnabled=" + emailEnabled + ", vcopsEnabled="
            + vcopsEnabled + ", alertType=" + alertType + ", name=" + name + ", chartQuery="
            + chartQuery + ", messageQuery=" + messageQuery + ", hitCount=" + hitCount + ", hitOperator="
            + hitOperator + ", searchPeriod=" + searchPeriod + ", searchInterval=" + searchInterval
            + ", emails=" + emails + ", info=" + info + ", recommendation=" + recommendation + ", vcopsResourceName="
            + vcopsResourceName + ", vcopsResourceKindKey=" + vcopsResourceKindKey + ", vcopsCriticality="
            + vcopsCriticality + ", lastRanAt=" + lastRanAt + ", nextRunAt=" + nextRunAt + ", runCount=" + runCount + ", lastRunTime="
            + lastRunTime + ", totalRunTime=" + totalRunTime + ", lastHitTimestamp=" + lastHitTimestamp
            + ", owner=" + owner + ", vropsAdapterKindKey=" + vropsAdapterKindKey + ", vropsResourceKindKey="
            + vropsResourceKindKey + ", vropsCombiner=" + vropsCombiner + ", vropsPropertyMaps=" + vropsPropertyMaps
            + ", webhookEnabled=" + webhookEnabled + ", webhookIDs=" + webhookIds + ", autoClearAlertAfterTimeout=" + autoClearAlertAfterTimeout
            + ", autoClearAlertsTimeoutMinutes=" + autoClearAlertsTimeoutMinutes
            + ", contentPackNamespace=" + contentPackNamespace + "]";
  }
}
