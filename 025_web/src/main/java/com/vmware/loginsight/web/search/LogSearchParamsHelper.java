/*
 * Holds the parameters of one log search and turns them into query text or JSON. A helper is
 * filled either through its setters or from stored JSON by fromPersistentQueryJson, which rebuilds
 * constraints, group-by fields and function groups and turns extracted fields that have not been
 * saved into orphaned fields. toJsonObject writes it back in two forms: a persistent form that
 * embeds extracted field definitions, and an interactive form that lists the orphaned fields
 * instead. The toMessageQuery, toGroupByQuery, toSummaryQuery and toCompareQuery methods each find
 * the extracted fields, add an event_type supplemental constraint for auto fields, build PIQL with
 * PiqlQueryBuilder and pair it with the persistent JSON in a Query. The time range comes either
 * from the stored millis or from convertDateFilterPresetToMillis, which asks the log search master
 * service for the range of imported data.
 */
package com.vmware.loginsight.web.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterGetTimeRangeRequest;
import com.vmware.loginsight.analytics.OrderDirection;
import com.vmware.loginsight.commons.EnumUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ConstraintFieldType;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.contentpack.ConstraintToggleType;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.CompareQueryOrderBy;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.commons.web.FacetingField;
import com.vmware.loginsight.commons.web.FacetingFieldSet;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.enums.MessageViewType;
import com.vmware.loginsight.web.piql.DateFilterPreset;
import com.vmware.loginsight.web.piql.PiqlFunction;
import com.vmware.loginsight.web.piql.PiqlFunctionGroup;
import com.vmware.loginsight.web.piql.PiqlFunctionGroupList;
import com.vmware.loginsight.web.piql.PiqlQueryBuilder;
import com.vmware.loginsight.web.piql.TimeWindowGrouping;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;

public class LogSearchParamsHelper {

   /**
    * JSON key names shared by the reader (fromPersistentQueryJson) and the writer (toJsonObject);
    * changing one changes the stored format in both directions.
    */
   public static final String JSON_QUERY = "query";
   public static final String JSON_START_TIME = "startTimeMillis";
   public static final String JSON_END_TIME = "endTimeMillis";
   public static final String JSON_PIQL_FUNC_GROUPS = "piqlFunctionGroups";
   public static final String JSON_DATE_PRESET = "dateFilterPreset";
   public static final String JSON_GROUP_BY_TIME = "shouldGroupByTime";
   public static final String JSON_EVENT_SORT_ORDER = "eventSortOrder";
   public static final String JSON_SUMMARY_SORT_ORDER = "summarySortOrder";
   public static final String JSON_COMPARE_QUERY_ORDER_BY = "compareQueryOrderBy";
   public static final String JSON_COMPARE_QUERY_SORT_ORDER = "compareQuerySortOrder";
   public static final String JSON_COMPARE_QUERY_OPTIONS = "compareQueryOptions";
   public static final String JSON_MESSAGE_VIEW_TYPE = "messageViewType";
   public static final String JSON_CONSTRAINT_TOGGLE = "constraintToggle";
   public static final String JSON_FIELD_CONSTRAINTS = "fieldConstraints";
   public static final String JSON_SUPPLEMENTAL_CONSTRAINTS = "supplementalConstraints";
   public static final String JSON_EXTRACTED_FIELDS = "extractedFields";
   public static final String JSON_GROUP_BY_FIELDS = "groupByFields";
   public static final String JSON_INCLUDE_ALL_CONTENTPACK_FIELDS = "includeAllContentPackFields";
   public static final String JSON_CONTENTPACKS_TO_INCLUDE_FIELDS = "contentPacksToIncludeFields";

   /**
    * Legacy single-function key. toJsonObject still writes it from the first function. The reader
    * uses it only when piqlFunctionGroups is absent.
    */
   @Deprecated
   public static final String JSON_PIQL_FUNC = "piqlFunction";

   /**
    * Legacy key for the field of the single legacy function. It is read only together with
    * JSON_PIQL_FUNC.
    */
   @Deprecated
   public static final String JSON_PIQL_FUNC_FIELD = "piqlFunctionField";

   /**
    * Open-ended defaults for the range. Because the start default is negative,
    * endTimeIsBeforeStartTime never reports an error while either default is still in place.
    */
   public static final long START_TIME_DEFAULT = Long.MIN_VALUE;
   public static final long END_TIME_DEFAULT = Long.MAX_VALUE;
   public static final DateFilterPreset DATE_FILTER_PRESET_DEFAULT = DateFilterPreset.LAST_5_MINUTES;

   /**
    * Also used as the replacement when stored JSON asks to order compare queries by SCORE.
    */
   private static final CompareQueryOrderBy DEFAULT_COMPARE_QUERY_ORDER_BY = CompareQueryOrderBy.TREND;

   /**
    * Special grouping window used to indicate a scalar value query. It is a big number that approaches but is
    * still smaller than 2^63.
    */
   public static final long SCALAR_VALUE_TIME_GROUPING = 9223372036828800000L;

   /**
    * Two minutes, which is 120000 ms and fits in an int, used as the timeout of the getTimeRange
    * call.
    */
   private static final int RPC_TIMEOUT_MILLIS = (int) TimeUnit.MINUTES.toMillis(2);


   private String query;
   /**
    * Interactive default. Every helper read from stored JSON gets CUSTOM instead, because its
    * range is then given by the stored millis.
    */
   private DateFilterPreset dateFilterPreset = DATE_FILTER_PRESET_DEFAULT;
   private long startTimeMillis = START_TIME_DEFAULT;
   private long endTimeMillis = END_TIME_DEFAULT;
   /**
    * Request parameter names. They hold the same strings as the matching JSON_ keys.
    */
   public static final String DATE_FILTER_PRESET_PARAM = "dateFilterPreset";
   public static final String START_MILLIS_PARAM = "startTimeMillis";
   public static final String END_MILLIS_PARAM = "endTimeMillis";
   /**
    * Extracted fields from stored JSON that the owner had not saved. getAllUnsavedExtractedFields
    * and the interactive JSON both read them.
    */
   private List<ExtractedField> orphanedFields;
   private List<Constraint> fieldConstraints;
   private List<Constraint> supplementalConstraints;
   private List<GroupByField> groupByFields;
   /**
    * Together with an empty or null groupByFields, false here makes isScalarValue true.
    */
   private boolean shouldGroupByTime = true;
   /**
    * Defaults to a single count-of-events function. Several methods dereference it without a null
    * check, so it must stay non-null.
    */
   private PiqlFunctionGroupList piqlFunctionGroups = PiqlFunctionGroupList.countOfEvents();
   /**
    * May be null. getTimeWindowGrouping then falls back to a window computed from the time range.
    */
   private TimeWindowGroupingToggleSelection timeWindowGroupingToggleSelection;

   private boolean includeAllContentPackFields = true;
   /**
    * Starts as an empty list, but the setter and the JSON reader may replace it. toJsonObject
    * checks it for null.
    */
   private List<ContentPackFieldFilter> contentPacksToIncludeFields = new ArrayList<ContentPackFieldFilter>();

   private OrderDirection eventSortOrder = OrderDirection.DESC;
   private OrderDirection summarySortOrder = OrderDirection.DESC;
   private OrderDirection compareQuerySortOrder = OrderDirection.DESC;
   private CompareQueryOrderBy compareQueryOrderBy = DEFAULT_COMPARE_QUERY_ORDER_BY;

   private MessageViewType messageViewType = MessageViewType.EVENTS;
   private ConstraintToggleType constraintToggle = ConstraintToggleType.ALL;

   private String compareQueryOptions;

   /**
    * Client clock in epoch millis. Zero or a negative value makes convertDateFilterPresetToMillis
    * use the server clock.
    */
   private long clientNowMillis;

   /**
    * Set by the setter or generated on first use by validCancelToken.
    */
   private String cancelToken;

   private String routingToken;

   private boolean isIncremental;

   public static final String REQUEST_TOKEN_PARAM = "cancelToken";
   public static final String ROUTING_TOKEN_PARAM = "routingToken";
   public static final String IS_INCREMENTAL_PARAM = "isIncremental";

   public LogSearchParamsHelper() {}

   public String getQuery() {
      return query;
   }

   public void setQuery(String query) {
      this.query = query;
   }

   public DateFilterPreset getDateFilterPreset() {
      return dateFilterPreset;
   }

   public void setDateFilterPreset(DateFilterPreset dateFilterPreset) {
      this.dateFilterPreset = dateFilterPreset;
   }

   public long getStartTimeMillis() {
      return startTimeMillis;
   }

   public void setStartTimeMillis(long startTimeMillis) {
      this.startTimeMillis = startTimeMillis;
   }

   public long getEndTimeMillis() {
      return endTimeMillis;
   }

   public void setEndTimeMillis(long endTimeMillis) {
      this.endTimeMillis = endTimeMillis;
   }

   public boolean getIsIncremental() {
      return isIncremental;
   }

   public void setIsIncremental(boolean isIncremental) {
      this.isIncremental = isIncremental;
   }

   public TimeWindowGroupingToggleSelection getTimeWindowGroupingToggleSelection() {
      return timeWindowGroupingToggleSelection;
   }

   public void setTimeWindowGroupingToggleSelection(TimeWindowGroupingToggleSelection timeWindowGroupingToggleSelection) {
      this.timeWindowGroupingToggleSelection = timeWindowGroupingToggleSelection;
   }

   public String getCancelToken() {
      return cancelToken;
   }

   /**
    * Generates a token when none is set, or when the one set is empty, and stores it, so repeated
    * calls return the same token until setCancelToken replaces it.
    */
   public String validCancelToken() {
      if (StringUtils.empty(cancelToken)) {
         setCancelToken(LogSearchMasterTokenGenerator.next());
      }

      return getCancelToken();
   }
   public void setCancelToken(String cancelToken) {
      this.cancelToken = cancelToken;
   }

   public String getRoutingToken() {
      return routingToken;
   }

   public void setRoutingToken(String routingToken) {
      this.routingToken = routingToken;
   }

   public long getClientNowMillis() {
      return clientNowMillis;
   }

   public void setClientNowMillis(long clientNowMillis) {
      this.clientNowMillis = clientNowMillis;
   }

   public OrderDirection getEventSortOrder() {
      return eventSortOrder;
   }

   public void setEventSortOrder(OrderDirection eventSortOrder) {
      this.eventSortOrder = eventSortOrder;
   }

   public OrderDirection getSummarySortOrder() {
      return summarySortOrder;
   }

   public void setSummarySortOrder(OrderDirection summarySortOrder) {
      this.summarySortOrder = summarySortOrder;
   }

   public OrderDirection getCompareQuerySortOrder() {
      return compareQuerySortOrder;
   }

   public void setCompareQuerySortOrder(OrderDirection compareQuerySortOrder) {
      this.compareQuerySortOrder = compareQuerySortOrder;
   }

   public CompareQueryOrderBy getCompareQueryOrderBy() {
      return compareQueryOrderBy;
   }

   public void setCompareQueryOrderBy(CompareQueryOrderBy compareQueryOrderBy) {
      this.compareQueryOrderBy = compareQueryOrderBy;
   }

   public String getCompareQueryOptions() {
      return compareQueryOptions;
   }

   public void setCompareQueryOptions(String compareQueryOptions) {
      this.compareQueryOptions = compareQueryOptions;
   }

   public MessageViewType getMessageViewType() {
      return messageViewType;
   }

   public void setMessageViewType(MessageViewType messageViewType) {
      this.messageViewType = messageViewType;
   }

   public ConstraintToggleType getConstraintToggle() {
      return constraintToggle;
   }

   public void setConstraintToggle(ConstraintToggleType constraintToggle) {
      this.constraintToggle = constraintToggle;
   }

   public List<ContentPackFieldFilter> getContentPacksToIncludeFields() {
      return contentPacksToIncludeFields;
   }

   public void setContentPacksToIncludeFields(List<ContentPackFieldFilter> contentPacksToIncludeFields) {
      this.contentPacksToIncludeFields = contentPacksToIncludeFields;
   }

   public boolean getIncludeAllContentPackFields() {
      return this.includeAllContentPackFields;
   }

   public void setIncludeAllContentPackFields(boolean includeAllContentPackFields) {
      this.includeAllContentPackFields = includeAllContentPackFields;
   }

   /**
    * A search is scalar when it groups neither by time nor by any field, so the whole range
    * collapses into one value. toGroupByQuery then uses SCALAR_VALUE_TIME_GROUPING as the window.
    */
   public boolean isScalarValue() {
      return !getShouldGroupByTime() && (this.getGroupByFields() == null || this.getGroupByFields().isEmpty());
   }

   /**
    * Replaces startTimeMillis and endTimeMillis with a concrete range based on the preset. It
    * throws when the master reports no time range, meaning no data has been imported.
    */
   public void convertDateFilterPresetToMillis() throws Exception {
      LogSearchMaster.Iface client = (LogSearchMaster.Iface) ThriftStubsRegistry.getClientStub(
            ServiceName.LOGSEARCH_MASTER_SERVICE, "getTimeRange", RPC_TIMEOUT_MILLIS);
      TimeRange range = client.getTimeRange(new MasterGetTimeRangeRequest());
      if (range == null) {
         throw new Exception("No imported data");
      }

      // Prefers the client's clock so that relative presets line up with what the user sees. The
      // server clock is used only when no positive client time was set.
      long now = getClientNowMillis() > 0 ? getClientNowMillis() : System.currentTimeMillis();
      // ALL_TIME covers all imported data, and extends the end to now when the newest data is
      // older than now.
      if (DateFilterPreset.ALL_TIME.equals(getDateFilterPreset())) {
         endTimeMillis = Math.max(range.getTo(), now);
         startTimeMillis = range.getFrom();
      } else {
         endTimeMillis = now;
         // The window ends at now but counts back from the newest data when that is earlier.
         // Example: to = 1000000, now = 1200000, interval = 300000 gives start = 1000000 - 300000
         // + 1 = 700001 and end = 1200000. The +1 keeps the window exactly one interval long,
         // counted inclusively.
         startTimeMillis = Math.min(range.getTo(), endTimeMillis)- dateFilterPreset.getIntervalInMillis() + 1;
      }
   }

   public List<GroupByField> getGroupByFields() {
      return groupByFields;
   }

   public void setGroupByFields(List<GroupByField> groupByFields) {
      this.groupByFields = groupByFields;
   }

   public boolean getShouldGroupByTime() {
      return shouldGroupByTime;
   }

   public void setShouldGroupByTime(boolean shouldGroupByTime) {
      this.shouldGroupByTime = shouldGroupByTime;
   }

   public List<Constraint> getFieldConstraints() {
      return fieldConstraints;
   }

   public void setFieldConstraints(List<Constraint> fieldConstraints) {
      this.fieldConstraints = fieldConstraints;
   }

   public List<Constraint> getSupplementalConstraints() {
      return supplementalConstraints;
   }

   public void setSupplementalConstraints(List<Constraint> supplementalConstraints) {
      this.supplementalConstraints = supplementalConstraints;
   }

   public List<ExtractedField> getOrphanedFields() {
      return orphanedFields;
   }

   public void setOrphanedFields(List<ExtractedField> orphanedFields) {
      this.orphanedFields = orphanedFields;
   }

   /**
    * Returns a new list on every call, so callers may change it freely. It is empty when no
    * orphaned fields are set.
    */
   public List<ExtractedField> getAllUnsavedExtractedFields() {
      List<ExtractedField> fields = new ArrayList<ExtractedField>();
      if (orphanedFields != null) {
         fields.addAll(orphanedFields);
      }
      return fields;
   }

   /**
    * Filters getFacetingFields, which includes unsaved fields, down to those whose getIsExtracted
    * is true.
    */
   public Set<FacetingField> getExtractedFacetingFields() {
      Set<FacetingField> efs = new HashSet<>();
      Set<FacetingField> fields = getFacetingFields();
      for (FacetingField ff : fields) {
         if (ff.getIsExtracted()) {
            efs.add(ff);
         }
      }
      return efs;
   }

   public PiqlFunctionGroupList getPiqlFunctionGroups() {
      return piqlFunctionGroups;
   }

   public void setPiqlFunctionGroups(PiqlFunctionGroupList piqlFunctionGroups) {
      this.piqlFunctionGroups = piqlFunctionGroups;
   }

   /**
    * Returns the same object as getPiqlFunctionGroups, typed as a list, so changes through it
    * change the helper's groups.
    */
   public List<PiqlFunctionGroup> getFuncGroups() {
      return this.piqlFunctionGroups;
   }

   /**
    * Looks only at the first group: true when that group has two or more functions. An empty list
    * gives false.
    */
   public boolean isMultiFunction() {
      if (getPiqlFunctionGroups().size() < 1) {
         return false;
      } else {
         return getPiqlFunctionGroups().get(0).getPiqlFunctions().size() > 1;
      }
   }

   public boolean hasGroupByFields() {
      return groupByFields != null && !groupByFields.isEmpty();
   }

   /**
    * True for a null list, an empty list, or a list of exactly one field.
    */
   public boolean hasOneOrLessGroupByFields() {
      return groupByFields == null || groupByFields.size() <= 1;
   }

   /**
    * The result list is new, but its Constraint objects are the helper's own, so changing them
    * changes the helper.
    */
   public List<Constraint> getAllConstraints() {
      List<Constraint> constraints = new ArrayList<Constraint>();
      if (getFieldConstraints() != null) {
         constraints.addAll(getFieldConstraints());
      }
      if (getSupplementalConstraints() != null) {
         constraints.addAll(getSupplementalConstraints());
      }
      return constraints;
   }

   /**
    * Groups the field constraints through ConstraintUtil. These grouped lists are what the PIQL
    * builders receive.
    */
   public List<List<Constraint>> getConsolidatedFieldConstraints() {
      return ConstraintUtil.getConsolidatedConstraints(this.getFieldConstraints());
   }

   public List<List<Constraint>> getConsolidatedSupplementalConstraints() {
      return ConstraintUtil.getConsolidatedConstraints(this.getSupplementalConstraints());
   }

   /**
    * Compares only when both ends are positive, so the MIN/MAX defaults and unset values never
    * count as inverted. Example: start 200 and end 100 gives true, while start 200 and end MAX
    * gives false.
    */
   public boolean endTimeIsBeforeStartTime() {
      return startTimeMillis > 0 && endTimeMillis > 0 && startTimeMillis > endTimeMillis;
   }

   /**
    * Parses with a new ObjectMapper on each call. Malformed JSON fails here with the mapper's
    * exception before any helper exists.
    */
   public static LogSearchParamsHelper fromPersistentQueryJsonString(String json, User extractedFieldOwner)
         throws Exception {
      JsonNode obj = new ObjectMapper().readTree(json);
      return fromPersistentQueryJson(obj, extractedFieldOwner);
   }

   public static LogSearchParamsHelper fromPersistentQueryJson(JsonNode jsonObj, User extractedFieldOwner)
         throws Exception {
      return fromPersistentQueryJson(jsonObj, extractedFieldOwner, false);
   }

   /**
    * Skips extracted fields completely, so no owner is needed and orphanedFields stays null.
    */
   public static LogSearchParamsHelper fromPersistentQueryJsonStringIgnoringOrphanedFields(String json)
         throws Exception {
      JsonNode obj = new ObjectMapper().readTree(json);
      return fromPersistentQueryJson(obj, null, true);
   }

   /**
    * Reads every key that is present and keeps the field default for any key that is absent. Enum
    * values are parsed with the current default passed in as the fallback.
    */
   private static LogSearchParamsHelper fromPersistentQueryJson(JsonNode jsonObj, User nullableExtractedFieldOwner,
                                                                boolean ignoreOrphanedFields) throws Exception {
      LogSearchParamsHelper helper = new LogSearchParamsHelper();
      helper.setQuery(JsonUtils.getString(jsonObj, JSON_QUERY));
      if (jsonObj.has(JSON_START_TIME)) {
         helper.setStartTimeMillis(jsonObj.get(JSON_START_TIME).longValue());
      }
      if (jsonObj.has(JSON_END_TIME)) {
         helper.setEndTimeMillis(jsonObj.get(JSON_END_TIME).longValue());
      }
      // Stored searches always keep explicit millis, so the preset is forced to CUSTOM whatever
      // the JSON holds.
      helper.setDateFilterPreset(DateFilterPreset.CUSTOM);
      // The group list wins over the legacy single-function keys. If the legacy function cannot be
      // parsed, the count-of-events default remains.
      if (jsonObj.has(JSON_PIQL_FUNC_GROUPS)) {
         helper.setPiqlFunctionGroups(PiqlFunctionGroupList.fromJson(JsonUtils.getArray(jsonObj, JSON_PIQL_FUNC_GROUPS)));
      } else if (jsonObj.has(JSON_PIQL_FUNC)) {
         //Backwards compatibility
         PiqlFunction func = PiqlFunction.fromJson(JsonUtils.getObject(jsonObj, JSON_PIQL_FUNC), null);
         if (func != null) {
            String funcField = null;
            if (jsonObj.has(JSON_PIQL_FUNC_FIELD)) {
               funcField = jsonObj.get(JSON_PIQL_FUNC_FIELD).textValue();
            }
            helper.setPiqlFunctionGroups(new PiqlFunctionGroupList(func, funcField));
         }
      }
      if (jsonObj.has(JSON_GROUP_BY_TIME)) {
         helper.setShouldGroupByTime(jsonObj.get(JSON_GROUP_BY_TIME).booleanValue());
      }
      if (jsonObj.has(JSON_INCLUDE_ALL_CONTENTPACK_FIELDS)) {
         helper.setIncludeAllContentPackFields(jsonObj.get(JSON_INCLUDE_ALL_CONTENTPACK_FIELDS).booleanValue());
      }
      if (jsonObj.has(JSON_EVENT_SORT_ORDER)) {
         helper.setEventSortOrder(EnumUtils.enumFromStr(OrderDirection.class, jsonObj.get(JSON_EVENT_SORT_ORDER).textValue(), helper.getEventSortOrder()));
      }
      if (jsonObj.has(JSON_SUMMARY_SORT_ORDER)) {
         helper.setSummarySortOrder(EnumUtils.enumFromStr(OrderDirection.class, jsonObj.get(JSON_SUMMARY_SORT_ORDER).textValue(), helper.getSummarySortOrder()));
      }
      // A stored SCORE ordering is turned into the default TREND. Every other parsed value is kept
      // as it is.
      if (jsonObj.has(JSON_COMPARE_QUERY_ORDER_BY)) {
         CompareQueryOrderBy compareQueryOrderBy = EnumUtils.enumFromStr(CompareQueryOrderBy.class, jsonObj.get(JSON_COMPARE_QUERY_ORDER_BY).textValue(), helper.getCompareQueryOrderBy());
         if (compareQueryOrderBy == CompareQueryOrderBy.SCORE) {
            compareQueryOrderBy = DEFAULT_COMPARE_QUERY_ORDER_BY;
         }
         helper.setCompareQueryOrderBy(compareQueryOrderBy);
      }
      if (jsonObj.has(JSON_COMPARE_QUERY_SORT_ORDER)) {
         helper.setCompareQuerySortOrder(EnumUtils.enumFromStr(OrderDirection.class, jsonObj.get(JSON_COMPARE_QUERY_SORT_ORDER).textValue(), helper.getCompareQuerySortOrder()));
      }
      if (jsonObj.has(JSON_COMPARE_QUERY_OPTIONS)) {
         helper.setCompareQueryOptions(JsonUtils.getString(jsonObj, JSON_COMPARE_QUERY_OPTIONS));
      }
      if (jsonObj.has(JSON_MESSAGE_VIEW_TYPE)) {
         helper.setMessageViewType(EnumUtils.enumFromStr(MessageViewType.class, jsonObj.get(JSON_MESSAGE_VIEW_TYPE).textValue(), helper.getMessageViewType()));
      }
      if (jsonObj.has(JSON_CONSTRAINT_TOGGLE)) {
         helper.setConstraintToggle(EnumUtils.enumFromStr(ConstraintToggleType.class,
                 jsonObj.get(JSON_CONSTRAINT_TOGGLE).textValue(), helper.getConstraintToggle()));
      }
      // Unlike the keys above, both constraint lists are set unconditionally from whatever the
      // JSON arrays parse to.
      helper.setFieldConstraints(Constraint.constraintListFromJson(JsonUtils.getArray(jsonObj, JSON_FIELD_CONSTRAINTS)));
      helper.setSupplementalConstraints(Constraint.constraintListFromJson(JsonUtils.getArray(jsonObj,
              JSON_SUPPLEMENTAL_CONSTRAINTS)));
      // Runs import handling over the combined list. That list is new, but its elements are the
      // helper's own constraints, so any change made to them stays on the helper.
      ConstraintUtil.processConstraintPluginsForImport(helper.getAllConstraints());
      helper.setGroupByFields(GroupByField.fieldListFromJson(JsonUtils.getArray(jsonObj, JSON_GROUP_BY_FIELDS)));
      helper.setContentPacksToIncludeFields(ContentPackFieldFilter.fieldFilterListFromJson(JsonUtils.getArray(jsonObj, JSON_CONTENTPACKS_TO_INCLUDE_FIELDS)));
      // Extracted-field handling runs last, after constraints and group-by fields are set, because
      // the helper itself is passed to makeOrphans.
      if (!ignoreOrphanedFields) {
         JsonNode extractedFieldArr = jsonObj.get(JSON_EXTRACTED_FIELDS);
         if (extractedFieldArr != null) {
            List<ExtractedField> extractedFields = ExtractedField.fieldListFromJson(extractedFieldArr);
            helper.setOrphanedFieldsFromExtractedFields(extractedFields, nullableExtractedFieldOwner);
         }
      }
      return helper;
   }

   /**
    * Drops the fields the owner has already saved, passes the rest to makeOrphans together with
    * this helper, and keeps those unsaved fields as orphanedFields.
    */
   private void setOrphanedFieldsFromExtractedFields(List<ExtractedField> extractedFields, User extractedFieldOwner)
         throws Exception {
      List<ExtractedField> unsavedFields = ExtractedFieldUtil.removeSavedExtractedFields(extractedFieldOwner,
              extractedFields);
      ExtractedFieldUtil.makeOrphans(this, unsavedFields);
      setOrphanedFields(unsavedFields);
   }

   /**
    * The json returned does not reference the database in any way. All regex field constraints are materialized.
    */
   public String toPersistentQueryJsonString(User extractedFieldOwner) {
      return toPersistentQueryJsonObject(extractedFieldOwner).toString();
   }

   public String toPersistentQueryJsonString(List<ExtractedField> extractedFields) {
      return toPersistentQueryJsonObject(extractedFields).toString();
   }

   /**
    * Looks up the regex field constraints the query uses for this owner and embeds those
    * definitions, so the stored JSON can be read back later.
    */
   public ObjectNode toPersistentQueryJsonObject(User extractedFieldOwner) {
      if (extractedFieldOwner == null) {
         throw new IllegalArgumentException("Owner required to load extracted fields");
      }
      List<ExtractedField> extractedFields = ExtractedFieldUtil.getRegexFieldConstraintsForQuery(this,
            extractedFieldOwner);
      return toPersistentQueryJsonObject(extractedFields);
   }

   /**
    * A null list is rejected because toJsonObject treats null as a request for the interactive
    * form. Pass an empty list for a persistent form that has no fields.
    */
   public ObjectNode toPersistentQueryJsonObject(List<ExtractedField> extractedFieldDefinitions) {
      if (extractedFieldDefinitions == null) {
         throw new IllegalArgumentException("Extracted field definitions are required");
      }
      return toJsonObject(extractedFieldDefinitions);
   }

   /**
    * Interactive form: constraints use the interactive encoding, and orphaned fields go under the
    * orphanedFields key instead of extractedFields.
    */
   public ObjectNode toInteractiveAnalyticsJsonObject() {
      return toJsonObject(null);
   }

   /**
    * Writes every setting, and writes empty arrays in place of null lists. The persistent and
    * interactive forms differ only in how constraints are encoded and in which field list is
    * written.
    */
   private ObjectNode toJsonObject(List<ExtractedField> nullableExtractedFieldDefinitions) {
      boolean persistent = nullableExtractedFieldDefinitions != null;
      ObjectNode jsonObj = JsonUtils.newObject();
      jsonObj.put(JSON_QUERY, StringUtils.safeString(getQuery()));
      jsonObj.put(JSON_START_TIME, getStartTimeMillis());
      jsonObj.put(JSON_END_TIME, getEndTimeMillis());
      jsonObj.put(JSON_PIQL_FUNC_GROUPS, getPiqlFunctionGroups().toJson());
      jsonObj.put(JSON_DATE_PRESET, getDateFilterPreset().name());
      jsonObj.put(JSON_GROUP_BY_TIME, getShouldGroupByTime());
      jsonObj.put(JSON_INCLUDE_ALL_CONTENTPACK_FIELDS, getIncludeAllContentPackFields());
      jsonObj.put(JSON_EVENT_SORT_ORDER, getEventSortOrder().name());
      jsonObj.put(JSON_SUMMARY_SORT_ORDER, getSummarySortOrder().name());
      jsonObj.put(JSON_COMPARE_QUERY_ORDER_BY, getCompareQueryOrderBy().name());
      jsonObj.put(JSON_COMPARE_QUERY_SORT_ORDER, getCompareQuerySortOrder().name());
      jsonObj.put(JSON_COMPARE_QUERY_OPTIONS, getCompareQueryOptions());
      jsonObj.put(JSON_MESSAGE_VIEW_TYPE, getMessageViewType().name());
      jsonObj.put(JSON_CONSTRAINT_TOGGLE, getConstraintToggle().name());

      // Writes the legacy single-function keys from the first function alongside
      // piqlFunctionGroups. The reader falls back to them only when that group key is missing.
      jsonObj.put(JSON_PIQL_FUNC, getPiqlFunctionGroups().getFirstFunction().toJson());
      jsonObj.put(JSON_PIQL_FUNC_FIELD, getPiqlFunctionGroups().getFirstFunctionFieldName());

      // The persistent encoding is chosen whenever field definitions were supplied. The same flags
      // are used for both constraint lists.
      ArrayNode constraintsArr = persistent ? Constraint.constraintListToPersistentJson(getFieldConstraints(),
            false, true) :
            Constraint.constraintListToInteractiveAnalyticsJson(getFieldConstraints());
      ArrayNode supplementalConstraintsArr = persistent ? Constraint.constraintListToPersistentJson
            (getSupplementalConstraints(), false, true) :
            Constraint.constraintListToInteractiveAnalyticsJson(getSupplementalConstraints());
      // The encoders may return null, for example for a null list, so an empty array keeps the key
      // present.
      jsonObj.put(JSON_FIELD_CONSTRAINTS, constraintsArr == null ? JsonUtils.newArray() : constraintsArr);
      jsonObj.put(JSON_SUPPLEMENTAL_CONSTRAINTS, supplementalConstraintsArr == null ? JsonUtils.newArray() : supplementalConstraintsArr);

      ArrayNode groupByFieldsArr = JsonUtils.newArray();
      if (getGroupByFields() != null) {
         for(GroupByField field : getGroupByFields()) {
            groupByFieldsArr.add(field.toJson());
         }
      }
      jsonObj.put(JSON_GROUP_BY_FIELDS, groupByFieldsArr);

      ArrayNode contentpackFilterFieldsArr = JsonUtils.newArray();
      if (getContentPacksToIncludeFields() != null) {
         for(ContentPackFieldFilter cpFieldFilter : getContentPacksToIncludeFields()) {
            contentpackFilterFieldsArr.add(cpFieldFilter.toJson());
         }
      }
      jsonObj.put(JSON_CONTENTPACKS_TO_INCLUDE_FIELDS, contentpackFilterFieldsArr);

      // Only the persistent form embeds definitions under extractedFields, which
      // fromPersistentQueryJson reads back. The interactive orphanedFields key is not read by the
      // reader.
      if (persistent) {
         ArrayNode extractedFieldsArr = ExtractedField.fieldListToPersistentJson(nullableExtractedFieldDefinitions,
               false, false);
         jsonObj.put(JSON_EXTRACTED_FIELDS, extractedFieldsArr == null ? JsonUtils.newArray() : extractedFieldsArr);
      } else {
         ArrayNode orphanedFieldsArr = ExtractedField.fieldListToInteractiveAnalyticsJson(getOrphanedFields());
         jsonObj.put("orphanedFields", orphanedFieldsArr == null ? JsonUtils.newArray() : orphanedFieldsArr);
      }

      return jsonObj;
   }

   /**
    * Uses a new PiqlQueryBuilder; the overload below accepts a caller's builder instead.
    */
   public Query toMessageQuery(User nullableUser) {
      return toMessageQuery(nullableUser, null);
   }

   public Query toMessageQuery(User nullableUser, PiqlQueryBuilder nullableBuilder) {
      // Finds every field definition the search refers to. Only the subset the message query uses
      // goes into the PIQL and the event_type constraint.
      List<ExtractedField> allExtractedFields = ExtractedFieldUtil.getRegexFieldConstraintsForQuery(this, nullableUser);
      List<ExtractedField> messageQueryExtractedFields = ExtractedFieldUtil
            .getFieldsUsedInMessageQuery(this, allExtractedFields);

      if (nullableBuilder == null) {
         nullableBuilder = new PiqlQueryBuilder();
      }

      List<List<Constraint>> querySupplementalConstraints =
              constructEventTypeSupplementalConstraints(getSupplementalConstraints(), messageQueryExtractedFields);

      String piql = nullableBuilder.constructMessageQuery(
              getQuery(),
              this.getStartTimeMillis(),
              this.getEndTimeMillis(),
              this.getConstraintToggle(),
              this.getConsolidatedFieldConstraints(),
              querySupplementalConstraints,
              messageQueryExtractedFields,
              this.getEventSortOrder());

      // The JSON embeds all the definitions found, not just the subset used in the PIQL.
      ObjectNode queryObj = toPersistentQueryJsonObject(allExtractedFields);
      return new Query(piql, queryObj);
   }

   public Query toGroupByQuery(User nullableUser, OrderDirection nullableOrderDirection, int limit) {
      return toGroupByQuery(nullableUser, nullableOrderDirection, limit, null);
   }

   /**
    * The grouping window is chosen in order: the explicit override, then the scalar window when
    * isScalarValue holds, then the time-window grouping, and otherwise null. The field list is
    * used for both the PIQL and the JSON.
    */
   public Query toGroupByQuery(User nullableUser, OrderDirection nullableOrderDirection, int limit,
                               Long nullableGroupingWindowOverride) {
      // A null window is what reaches the builder when time grouping is off and the search is not
      // scalar, which happens when it groups by fields only.
      Long groupingWindowMillis = null;
      if (nullableGroupingWindowOverride != null) {
         groupingWindowMillis = nullableGroupingWindowOverride;
      } else if (this.isScalarValue()) {
         groupingWindowMillis = SCALAR_VALUE_TIME_GROUPING;
      } else if (this.getTimeWindowGrouping() != null) {
         groupingWindowMillis = this.getTimeWindowGrouping().getNumMillis();
      }
      List<ExtractedField> extractedFields = ExtractedFieldUtil.getRegexFieldConstraintsForQuery(this, nullableUser);
      List<List<Constraint>> querySupplementalConstraints =
              constructEventTypeSupplementalConstraints(getSupplementalConstraints(), extractedFields);
      String piql = new PiqlQueryBuilder().constructGroupByQuery(
              this.getQuery(),
              this.getPiqlFunctionGroups(),
              this.getStartTimeMillis(),
              this.getEndTimeMillis(),
              this.getConstraintToggle(),
              this.getConsolidatedFieldConstraints(),
              querySupplementalConstraints,
              extractedFields,
              this.getGroupByFields(),
              groupingWindowMillis,
              nullableOrderDirection,
              limit);

      ObjectNode queryObj = toPersistentQueryJsonObject(extractedFields);
      return new Query(piql, queryObj);
   }

   /**
    * Builds the summary PIQL from the helper's own range and summarySortOrder. resultFrom is
    * handed through to the builder.
    */
   public Query toSummaryQuery(User nullableUser, int resultFrom) {
      List<ExtractedField> allExtractedFields = ExtractedFieldUtil.getRegexFieldConstraintsForQuery(this, nullableUser);

      List<ExtractedField> messageQueryExtractedFields = ExtractedFieldUtil.getFieldsUsedInMessageQuery(this, allExtractedFields);
      List<List<Constraint>> querySupplementalConstraints = constructEventTypeSupplementalConstraints(
              getSupplementalConstraints(), messageQueryExtractedFields);

      String piql = new PiqlQueryBuilder().constructSummaryQuery(
              this.getQuery(),
              this.getStartTimeMillis(),
              this.getEndTimeMillis(),
              null, null,
              this.getConstraintToggle(),
              this.getConsolidatedFieldConstraints(),
              querySupplementalConstraints,
              messageQueryExtractedFields,
              this.getSummarySortOrder(),
              resultFrom);
      ObjectNode queryObj = toPersistentQueryJsonObject(allExtractedFields);
      return new Query(piql, queryObj);
   }

   /**
    * The PIQL uses the startMillis and endMillis arguments, but the returned JSON records the
    * helper's own start and end.
    */
   public Query toCompareQuery(User nullableUser, long startMillis, long endMillis) {
      List<ExtractedField> allExtractedFields = ExtractedFieldUtil.getRegexFieldConstraintsForQuery(this, nullableUser);

      List<ExtractedField> messageQueryExtractedFields = ExtractedFieldUtil.getFieldsUsedInMessageQuery(this, allExtractedFields);
      List<List<Constraint>> querySupplementalConstraints = constructEventTypeSupplementalConstraints(
              getSupplementalConstraints(), messageQueryExtractedFields);
      String piql = new PiqlQueryBuilder().constructCompareQueryClause(
              this.getQuery(), startMillis, endMillis, this.getConstraintToggle(),
              this.getConsolidatedFieldConstraints(), querySupplementalConstraints, messageQueryExtractedFields);
      ObjectNode queryObj= toPersistentQueryJsonObject(allExtractedFields);
      return new Query(piql, queryObj);
   }

   /**
    * Same as collectAllFieldsAsFacetingFields(true): unsaved extracted fields are included.
    */
   public Set<FacetingField> getFacetingFields() {
      return collectAllFieldsAsFacetingFields(true);
   }

   /**
    * Gathers fields from both constraint lists, skipping null lists and null constraints. Each
    * field becomes a FacetingField with its internal name and type.
    */
   public Set<FacetingField> collectConstraintFieldsAsFacetingFields() {
      Collection<List<Constraint>> constraintLists = new ArrayList<List<Constraint>>();
      FacetingFieldSet fields = new FacetingFieldSet();
      constraintLists.add(getFieldConstraints());
      constraintLists.add(getSupplementalConstraints());
      for (List<Constraint> constraintList : constraintLists) {
         if (constraintList != null) {
            for (Constraint c : constraintList) {
               // Message-text constraints and index meta fields are left out, as is any constraint
               // that is not valid.
               if (c != null && c.isValidConstraint()
                     && c.getFieldType() != ConstraintFieldType.MESSAGE_TEXT
                     && !ConstraintUtil.isIndexMetaField(c)) {
                  FacetingField ff = new FacetingField(c.getInternalName(), c.getFieldType());
                  fields.add(ff);
               }
            }
         }
      }
      return fields;
   }

   /**
    * Starts from the constraint fields, optionally adds unsaved extracted fields, then adds
    * group-by fields and the fields the functions use.
    */
   public Set<FacetingField> collectAllFieldsAsFacetingFields(boolean includeUnsavedFields) {
      Set<FacetingField> fields = collectConstraintFieldsAsFacetingFields();
      if (includeUnsavedFields) {
         for (ExtractedField field : getAllUnsavedExtractedFields()) {
            FacetingField ff = FacetingField.fromExtractedField(field);
            fields.add(ff);
         }
      }
      if (getGroupByFields() != null) {
         for (GroupByField gbField : getGroupByFields()) {
            FacetingField ff = new FacetingField(gbField.getInternalName());
            // Group-by fields keep no type when they group by each value. Any other numeric
            // grouping marks the field as NUMBER.
            if (gbField.getNumericGroupByType() != NumericGroupByType.EACH_VALUE) {
               ff.setFieldType(ConstraintFieldType.NUMBER);
            }
            fields.add(ff);
         }
      }
      fields.addAll(getPiqlFunctionGroups().collectFacetingFields());

      return fields;
   }

   /**
    * Renames in place, across both constraint lists, the group-by fields and the functions.
    * oldInternalName must not be null because equals is called on it.
    */
   public void replaceFieldName(String oldInternalName, String newInternalName) {
      // Constraints
      Collection<List<Constraint>> constraintLists = new ArrayList<List<Constraint>>();
      constraintLists.add(getFieldConstraints());
      constraintLists.add(getSupplementalConstraints());
      for (List<Constraint> constraintList : constraintLists) {
         if (constraintList != null) {
            for (Constraint c : constraintList) {
               // Only exact matches on the internal name are renamed. Null constraints are
               // skipped.
               if (c != null && oldInternalName.equals(c.getInternalName())) {
                  c.setInternalName(newInternalName);
               }
            }
         }
      }
      // Group-by fields
      if (getGroupByFields() != null) {
         for (GroupByField gbField : getGroupByFields()) {
            if (oldInternalName.equals(gbField.getInternalName())) {
               gbField.setInternalName(newInternalName);
            }
         }
      }
      // Piql functions
      getPiqlFunctionGroups().replaceFieldName(oldInternalName, newInternalName);
   }

   /**
    * Derives the grouping from the current start and end millis, so it changes whenever the range
    * changes.
    */
   public TimeWindowGrouping calculateGroupingWindow() {
      return TimeWindowGrouping.calculateGroupingWindow(this.getStartTimeMillis(), this.getEndTimeMillis());
   }

   /**
    * Returns null when time grouping is off. Otherwise it uses the user's selection only while
    * that selection is still valid for the current range, and falls back to the computed window.
    */
   public TimeWindowGrouping getTimeWindowGrouping() {
      if (!getShouldGroupByTime()) {
         return null;
      }
      if (!selectedTimeWindowGroupingIsValid()){
         return calculateGroupingWindow();
      }
      return timeWindowGroupingToggleSelection.getSelectedTimeWindowGrouping();
   }

   /**
    * Valid only when a selection and its list of choices both exist and every stored choice is
    * still among the toggles for the current range.
    */
   public boolean selectedTimeWindowGroupingIsValid() {
      if (this.timeWindowGroupingToggleSelection == null) {
         return false;
      }

      TimeWindowGrouping selectedGrouping = this.timeWindowGroupingToggleSelection.getSelectedTimeWindowGrouping();
      List<TimeWindowGrouping> toggles = this.timeWindowGroupingToggleSelection.getTimeWindowGroupingChoices();
      if (selectedGrouping == null || toggles == null) {
         return false;
      }

      // The toggles allowed for the window computed from the current start and end.
      List<TimeWindowGrouping> curToggles = calculateGroupingWindow().togglesForGrouping();

      // subtract keeps what is in toggles but not in curToggles. Example: stored choices [A, B]
      // against current [A, B, C] leave nothing, so the selection is valid, while [A, D] leaves
      // [D], so it is not. The selected grouping itself is not checked separately.
      return CollectionUtils.subtract(toggles, curToggles).isEmpty();
   }

   /**
    * Adds one event_type constraint covering the event types of all auto fields in use. The list
    * passed in is copied, not changed, so the added constraint does not stay on the helper. fields
    * must not be null.
    */
   protected List<List<Constraint>> constructEventTypeSupplementalConstraints(List<Constraint> supplementalConstraints,
                                                                              List<ExtractedField> fields) {
      // Collects the distinct event types of auto fields. A HashSet removes duplicates, and auto
      // fields whose event type is empty are skipped.
      Set<String> eventTypesInUse = new HashSet<>();
      for (ExtractedField field : fields) {
         if (field.getIsAutoField()) {
            final String eventType = ExtractedFieldUtil.findAutoFieldEventType(field);
            if (StringUtils.notEmpty(eventType)) {
               eventTypesInUse.add(eventType);
            }
         }
      }
      // When no auto field has an event type, the input list goes to consolidation unchanged and
      // no constraint is added.
      if (!eventTypesInUse.isEmpty()) {
         Constraint eventTypeConstraint = new Constraint();
         eventTypeConstraint.setInternalName("event_type");
         eventTypeConstraint.setOperator(ConstraintOperator.IS);
         // All types go into one IS constraint as a pretty comma-separated list. Since they come
         // from a HashSet, their order in the value is not fixed.
         eventTypeConstraint.setValue(StringUtils.joinCsvPretty(eventTypesInUse));
         if (supplementalConstraints == null) {
            supplementalConstraints = new ArrayList<>();
         } else {
            supplementalConstraints = new ArrayList<>(supplementalConstraints);
         }
         supplementalConstraints.add(eventTypeConstraint);
      }
      // Returns grouped lists in the same shape as getConsolidatedSupplementalConstraints, so the
      // builders can take either.
      return ConstraintUtil.getConsolidatedConstraints(supplementalConstraints);
   }

   /**
    * Restores the three chart settings to their field defaults: no group-by fields, time grouping
    * on, and count of events.
    */
   public void revertToDefaultChart() {
      setGroupByFields(null);
      setShouldGroupByTime(true);
      setPiqlFunctionGroups(PiqlFunctionGroupList.countOfEvents());
   }

   /**
    * Time grouping is switched off only when group-by fields exist. Switching it off without them
    * would make isScalarValue true.
    */
   public void removeTimeFromFieldGroups() {
      if (getGroupByFields() != null && getGroupByFields().size() > 0) {
         setShouldGroupByTime(false);
      }
   }

   /**
    * Returns false for every instance, whatever the helper's state.
    */
   public boolean hasAccurateTotalHits() {
      return false;
   }
}
