/*
 * Turns a content pack into its export form by editing it in place and then naming it. Every
 * bookmarked query, alert query and dashboard widget query is rewritten into persistent JSON query
 * form, with index meta constraints removed and event type definitions gathered into one map
 * shared by the whole pack. After that, extracted fields are moved into the export namespace,
 * EXISTS and NOT_EXISTS field filters lose their value, and alert ids are cleared. Queries are
 * converted before fields are renamespaced, so ContentPackFieldsHelper.updateFieldsInContentPack
 * works on queries that are already in JSON form.
 */
package com.vmware.loginsight.web.contentpack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.BookmarkedQuery;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ContentPackUtil;
import com.vmware.loginsight.commons.contentpack.Dashboard;
import com.vmware.loginsight.commons.contentpack.DashboardGroup;
import com.vmware.loginsight.commons.contentpack.DashboardWidget;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.spock.util.EventTypeUtil;
import com.vmware.loginsight.web.search.ConstraintUtil;
import com.vmware.loginsight.web.search.LogSearchParamsBuilder;
import com.vmware.loginsight.web.search.LogSearchParamsBuilderDeprecated;
import com.vmware.loginsight.web.search.LogSearchParamsHelper;
import com.vmware.loginsight.web.search.QueryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentPackExportHelper {

    /**
     * Parses the pack, adjusts it in place, and writes it back with
     * toContentPackJsonString(false); any parse or conversion failure is thrown to the caller.
     */
    public static String adjustContentPackJsonForExport(String contentPackJson, String contentPackName, String namespace) throws Exception {
        ContentPack cp = ContentPack.fromJsonString(contentPackJson);
        cp = adjustContentPackForExport(cp, contentPackName, namespace);
        return cp.toContentPackJsonString(false);
    }

    public static ContentPack adjustContentPackForExport(ContentPack contentPack, String contentPackName, String namespace) throws Exception {
        prepareQueriesForExport(contentPack);
        prepareExtractedFieldsForExport(contentPack);
        reEncodeDynamicFieldsInPiql(contentPack, namespace);
        removeAlertIdsForExport(contentPack);
        // Naming runs last, after the queries, fields and alerts have been adjusted.
        ContentPackUtil.nameContentPack(contentPack, contentPackName, namespace);
        return contentPack;
    }

    /**
     * Sets every alert id to null so that no alert id is written into the export.
     */
    private static void removeAlertIdsForExport(ContentPack contentPack) {
        contentPack.getAlerts().forEach(a -> a.setId(null));
    }

    private static void prepareExtractedFieldsForExport(ContentPack contentPack) {
        contentPack.getFields().forEach(extractedField -> {
            if(extractedField.getConstraints() != null) {
                // This substring test only skips constraints that cannot hold filters; the parsed
                // JSON is checked again in prepareExtractedField.
                if (extractedField.getConstraints().contains("filters")) {
                    prepareExtractedField(extractedField);
                }
            }
        });
    }

    /**
     * Removes "value" from filters whose operator is EXISTS or NOT_EXISTS, for example
     * {"filters":[{"operator":"EXISTS","value":"x"}]} becomes {"filters":[{"operator":"EXISTS"}]}.
     * The constraints are reserialized even when nothing was removed.
     */
    private static void prepareExtractedField(ExtractedField ef) {
        JsonNode jsonNode =  JsonUtils.parse(ef.getConstraints());
        if (!jsonNode.has("filters")) {
            return;
        }
        jsonNode.get("filters").forEach( (filter) -> {
            // The return leaves only the lambda, so a filter without an operator is kept unchanged
            // and the loop moves on to the next filter.
            if (!filter.has("operator")) {
                return;
            }
            String op = filter.get("operator").textValue();
            // The match is against the exact enum name. textValue gives null for a non-text
            // operator, and a null never matches here.
            if(ConstraintOperator.EXISTS.name().equals(op) || ConstraintOperator.NOT_EXISTS.name().equals(op)) {
                ((ObjectNode)filter).remove("value");
            }
        });
        ef.setConstraints(jsonNode.toString());
    }

    /**
     * Each field is copied before it is changed, so every pair holds its pre-export state and its
     * export state. The helper receives these pairs so it can update whatever refers to the old
     * field.
     */
    protected static void reEncodeDynamicFieldsInPiql(ContentPack cp, String namespace) {
        List<Pair<ExtractedField, ExtractedField>> fieldPairs = new ArrayList<>();
        if (cp.getFields() != null) {
            for (ExtractedField field : cp.getFields()) {
                ExtractedField oldField = new ExtractedField(field);
                field.setNamespace(namespace);
                if(field.getIsAutoField()){
                    // Auto fields are exported without an event type.
                    field.setEventType(null);
                }
                fieldPairs.add(new Pair<>(oldField, field));
            }
        }
        ContentPackFieldsHelper.updateFieldsInContentPack(cp, fieldPairs);
    }

    /*
    Converts the queries of dashboards, bookmarked queries and alerts of the content pack into their export form.
    */
    protected static void prepareQueriesForExport(ContentPack cp)  throws Exception {

        // A single map is shared by dashboards, bookmarked queries and alerts. An event type is
        // looked up only once per pack, and every query's plugin processing sees the definitions
        // gathered so far.
        Map<String, String> eventTypeToRegExpMap = new HashMap<>();
        prepareDashboardsForExport(cp.getDashboardGroup(), eventTypeToRegExpMap);
        if (cp.getQueries() != null) {
            for (BookmarkedQuery query : cp.getQueries()) {
                query.setChartQuery(prepareQueryForExport(query.getChartQuery(), eventTypeToRegExpMap));
                query.setMessageQuery(prepareQueryForExport(query.getMessageQuery(), eventTypeToRegExpMap));
            }
        }
        if (cp.getAlerts() != null) {
            for (Alert alert : cp.getAlerts()) {
                alert.setChartQuery(prepareQueryForExport(alert.getChartQuery(), eventTypeToRegExpMap));
                alert.setMessageQuery(prepareQueryForExport(alert.getMessageQuery(), eventTypeToRegExpMap));
            }
        }
    }

    // Converts the queries of all dashboard widgets into their export form.
    protected static void prepareDashboardsForExport(DashboardGroup dashboardGroup, Map<String, String> eventTypeToRegExpMap) throws Exception {
        if (dashboardGroup != null) {
            for (Dashboard dashboard : dashboardGroup.getDashboards()) {
                for (List<DashboardWidget> widgetList : dashboard.getRows()) {
                    // A widget holds either a list of bookmarked queries or one chart and message
                    // query pair, and each pair is converted the same way.
                    for (DashboardWidget widget : widgetList) {
                        if (widget.isQueryList()) {
                            for (BookmarkedQuery query : widget.getNullableQueryList()) {
                                query.setChartQuery(prepareQueryForExport(query.getChartQuery(), eventTypeToRegExpMap));
                                query.setMessageQuery(prepareQueryForExport(query.getMessageQuery(), eventTypeToRegExpMap));
                            }
                        } else {
                            widget.setNullableChartQuery(prepareQueryForExport(widget.getNullableChartQuery(), eventTypeToRegExpMap));
                            widget.setNullableMessageQuery(prepareQueryForExport(widget.getNullableMessageQuery(), eventTypeToRegExpMap));
                        }
                    }
                }
            }
        }
    }

    /**
     * Any query that is not JSON is treated as PIQL, so both branches return persistent JSON
     * unless the input is empty.
     */
    protected static String prepareQueryForExport(String query, Map<String, String> eventTypeToRegExpMap) throws Exception {
        if (QueryUtil.queryIsJson(query)) {
            return prepareJsonForExport(query, eventTypeToRegExpMap);
        } else {
            return preparePiqlForExport(query, eventTypeToRegExpMap);
        }
    }

    protected static String prepareJsonForExport(String json, Map<String, String> eventTypeToRegExpMap) throws Exception {
        // Meta constraints are removed before the regex map is updated, so they add no event type
        // entries and are skipped by plugin processing.
        LogSearchParamsHelper helper = LogSearchParamsHelper.fromPersistentQueryJsonStringIgnoringOrphanedFields(json);
        removeMetaConstraints(helper);
        updateRegexMap(helper, eventTypeToRegExpMap);
        ConstraintUtil.processConstraintPluginsForExport(helper.getAllConstraints(), eventTypeToRegExpMap);
        // The extracted fields come from the incoming JSON string, not from the edited helper.
        List<ExtractedField> efs = new LogSearchParamsBuilder().getExtractedFieldsFromQuery(json);
        return helper.toPersistentQueryJsonString(efs);
    }

    protected static String preparePiqlForExport(String piql, Map<String, String> eventTypeToRegExpMap) throws Exception {
        // An empty query is returned unchanged and is not converted to JSON.
        if (StringUtils.empty(piql)) {
            return piql;
        }
        LogSearchParamsHelper helper = LogSearchParamsBuilderDeprecated.constructFromPiql(piql, null, false);
        // The PIQL is first turned into persistent JSON together with its extracted fields, then
        // goes through the same JSON path as any other query.
        String json = helper.toPersistentQueryJsonString(LogSearchParamsBuilderDeprecated.getExtractedFields(piql));
        return prepareJsonForExport(json, eventTypeToRegExpMap);
    }

    /**
     * For each constraint on an event type field, every split value not yet in the map is looked
     * up. If values "a" and "b" arrive and "a" is already mapped, only "b" is looked up.
     */
    private static void updateRegexMap(LogSearchParamsHelper helper, Map<String, String> eventTypeToRegExpMap) {
        for (Constraint constraint : helper.getAllConstraints()) {
            if (LogStructUtility.isEventTypeField(constraint.getInternalName())){
                List<String> values = constraint.getSplitValues();
                for(String value : values) {
                    if (!eventTypeToRegExpMap.containsKey(value)) {
                        String pattern;
                        try {
                            pattern = EventTypeUtil.getTypeDefinition(value);
                        } catch(Exception e) {
                            // A failed lookup is stored as an empty pattern, so that event type is
                            // not looked up again for this pack.
                            pattern = "";
                        }
                        eventTypeToRegExpMap.put(value, pattern);
                    }
                }
            }
        }
    }

    /**
     * removeIf edits the returned lists in place, so this depends on both getters returning the
     * helper's own lists.
     */
    private static void removeMetaConstraints(LogSearchParamsHelper helper) {
        List<Constraint> supplementalConstraints = helper.getSupplementalConstraints();
        supplementalConstraints.removeIf(c -> ConstraintUtil.isIndexMetaField(c));
        List<Constraint> constraints = helper.getFieldConstraints();
        constraints.removeIf(c -> ConstraintUtil.isIndexMetaField(c));
    }
}
