/*
 * Builds the query string behind the log-based event list, count and chart views. Builder setters
 * record filters, a text search, a category tree, a time range and flags; build turns each into a
 * condition fragment. It then picks static field-existence conditions by event type and the
 * selected value, grouping and ordering by query type, and substitutes everything into
 * queryTemplate. timeRange and build share valuesMap, and build also overwrites queryTemplate.
 * queryType has to be set before countByField, which rejects LIST, the default.
 */
package com.vmware.loginsight.api.providers.vsphere.vcevents;

import com.vmware.loginsight.api.providers.vsphere.vcevents.models.KeyValuePair;
import com.vmware.loginsight.commons.enums.SortOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.text.StrSubstitutor;

public class LogsAsEventsQuery {
    /**
     * The %s slot receives the group-by clause or nothing; every ${...} placeholder is filled from
     * valuesMap in build, and StrSubstitutor leaves any placeholder without a value as it is.
     */
    private String queryTemplate = "SELECT ${itemValue} FROM timestamp >= ${startTime} AND timestamp <= ${endTime} AND (${staticConditions} ${fieldFiltersFragment} ${textSearchFragment} ${treeSearchFragment}) as item0 %s ORDER BY ${orderBy} ${sortOrder} ${staticOrderBy}";
    private static final String filterStart = " (";
    private static final String filterANDStart = " AND (";
    private static final String filterEnd = ") ";
    private static final String OP_AND = " AND ";
    private static final String OP_OR = " OR ";
    /**
     * Produces an exact match such as vc_event_cat_0:"net".
     */
    private static final String filterExactMatchExpr = "%s:\"%s\"";
    /**
     * Produces a substring regex match such as vc_vm_name=~".*web.*".
     */
    private static final String filterRegexMatchExpr = "%s=~\".*%s.*\"";
    private final String groupByTemplate = "GROUP BY item0.${countByField}";
    /**
     * Every query requires both chain and operation id fields; the %s slot adds extra FIELD_EXISTS
     * conditions chosen by event type.
     */
    private String staticConditionsTemplate = "FIELD_EXISTS(vc_event_chain_id) AND FIELD_EXISTS(vmw_vr_ops_id)  %s ";

    private String FIELD_EXISTS_TEMPLATE = " AND FIELD_EXISTS(%s)";
    /**
     * Filled by timeRange and then by build, so the time range must be set before build for the
     * timestamp placeholders to resolve.
     */
    private Map<String, String> valuesMap = new HashMap<>();
    private List<KeyValuePair<String>> searchByFields = new ArrayList<>();
    private List<Map<String, String>> searchByTree = new ArrayList<>();
    private String searchText = "";
    private String sortByField = "";
    private String countByField = "";
    private boolean categorizedEventsOnly = false;
    private SortOrder sortOrder = SortOrder.DESC;
    private EventType eventType = EventType.GeneralEvents;
    private QueryType queryType = QueryType.LIST;

    public enum EventType {
        GeneralEvents,
        VMotionEvents
    }

    public enum QueryType {
        LIST,
        COUNT_BY_FIELD,
        CHART
    }

    public static LogsAsEventsQuery builder() {
        return new LogsAsEventsQuery();
    }

    public LogsAsEventsQuery eventType(EventType type) {
        this.eventType = type;
        return this;
    }

    public LogsAsEventsQuery queryType(QueryType type) {
        this.queryType = type;
        return this;
    }

    /**
     * Timestamps are stored as decimal strings and are copied into the query unchanged.
     */
    public LogsAsEventsQuery timeRange(long startTs, long endTs) {
        valuesMap.put("startTime", String.valueOf(startTs));
        valuesMap.put("endTime", String.valueOf(endTs));
        return this;
    }

    /**
     * A null list keeps the current filters, which start out empty.
     */
    public LogsAsEventsQuery filters(List<KeyValuePair<String>> filters) {
        if (filters != null) {
            this.searchByFields = filters;
        }
        return this;
    }

    public LogsAsEventsQuery tree(List<Map<String, String>> tree) {
        if (this.searchByTree != null) {
            this.searchByTree = tree;
        }
        return this;
    }

    /**
     * A null text is ignored; the empty default makes build leave out the text condition.
     */
    public LogsAsEventsQuery textSearch(String searchText) {
        if (searchText != null)
            this.searchText = searchText;
        return this;
    }

    public LogsAsEventsQuery sortOrder(SortOrder order) {
        this.sortOrder = order;
        return this;
    }

    // Sorting by field is not implemented.
    public LogsAsEventsQuery sortByField(String field) {
        throw new RuntimeException("sortByField is not implemented");
    }

    /**
     * Example: builder().queryType(COUNT_BY_FIELD).countByField("vc_vm_name") works, but calling
     * countByField before queryType hits the LIST default and throws.
     */
    public LogsAsEventsQuery countByField(String field) {
        if (queryType == QueryType.LIST) {
            throw new RuntimeException("Invalid field set for LIST type query");
        }
        this.countByField = field;
        return this;
    }

    public LogsAsEventsQuery categorizedEventsOnly(boolean categorizedEventsOnly) {
        this.categorizedEventsOnly = categorizedEventsOnly;
        return this;
    }

    public String build() {
        valuesMap.put("fieldFiltersFragment", getSearchByFieldFragment());
        valuesMap.put("textSearchFragment", getSearchTextFragment());
        valuesMap.put("treeSearchFragment", getSearchByTreeFragment());
        // The enum's toString text is used directly as the sort direction keyword.
        valuesMap.put("sortOrder", sortOrder.toString());
        valuesMap.put("staticOrderBy", "");
        // Until the event type adds a condition, the static part holds only the two base
        // FIELD_EXISTS checks.
        String staticConditionsFragment = String.format(staticConditionsTemplate, "");
        switch (eventType) {
            case GeneralEvents:
                if (categorizedEventsOnly) {
                    staticConditionsFragment = String.format(staticConditionsTemplate, String.format(FIELD_EXISTS_TEMPLATE, "vc_event_cat_0"));
                }
                break;
            case VMotionEvents:
                // vMotion queries always restrict to records carrying a vMotion status, whatever
                // categorizedEventsOnly is set to.
                staticConditionsFragment = String.format(staticConditionsTemplate, String.format(FIELD_EXISTS_TEMPLATE, "vc_vmotion_status"));
                break;
        }

        switch (queryType) {
            case LIST:
                // Formatting with an empty string removes the %s slot, so no grouping is applied.
                queryTemplate = String.format(queryTemplate, "");
                valuesMap.put("itemValue", "item0");
                valuesMap.put("orderBy", "item0.timestamp");
                // Only LIST queries also require the appname field.
                staticConditionsFragment += String.format(FIELD_EXISTS_TEMPLATE, "appname");
                break;
            case COUNT_BY_FIELD:
                // The inserted group-by text holds ${countByField}, which is resolved together
                // with the other placeholders because countByField is put into valuesMap below.
                queryTemplate = String.format(queryTemplate, groupByTemplate);
                // Grouped counts exclude records that lack the counted field.
                staticConditionsFragment += String.format(FIELD_EXISTS_TEMPLATE, countByField);
                valuesMap.put("itemValue", "COUNT(item0)");
                valuesMap.put("orderBy", "COUNT(item0)");
                valuesMap.put("countByField", countByField);
                break;
            case CHART:
                queryTemplate = String.format(queryTemplate, "");
                valuesMap.put("itemValue", "item0");
                valuesMap.put("orderBy", "item0.timestamp");
                break;
        }

        // The static conditions are stored last, since both switches above may append to them.
        valuesMap.put("staticConditions", staticConditionsFragment);
        StrSubstitutor sub = new StrSubstitutor(valuesMap);
        return sub.replace(queryTemplate);
    }

    /**
     * Organizing tree fragment like e.g (vc_event_category:"cat1" AND vc_event_subcategory:"subcat1")
     */
    private String getSearchByTreeFragment() {
        // Example: [{a:x, b:y}, {a:z}] yields ' AND ( (a:"x" AND b:"y")  OR  (a:"z") ) '; entries
        // within one map are ANDed and maps are ORed.
        if (searchByTree == null || searchByTree.isEmpty()) {
            return "";
        }
        return filterANDStart +
                searchByTree.stream()
                        .map(m ->
                                filterStart +
                                        m.entrySet().stream()
                                                .map(e -> String.format(filterExactMatchExpr, escapeFieldName(e.getKey()), escapeFieldValue(e.getValue())))
                                                .collect(Collectors.joining(OP_AND))
                                + filterEnd
                        ).collect(Collectors.joining(OP_OR))
                + filterEnd;
    }

    /**
     * Organizing filter fragment; values of the same field are ORed, fields are ANDed,
     * and category values are matched against both category levels
     */
    private String getSearchByFieldFragment() {
        // Filters are grouped by key, so values of one field are ORed and separate fields are
        // ANDed: [status:a, status:b, host:h] yields ' (status:"a" OR status:"b") ' and '
        // (host:"h") ' joined by AND, with the field groups in the grouping map's iteration order.
        String fragmentWithoutCategoryField = searchByFields.stream()
                .filter((fieldKV) -> fieldKV.getKey() != null && !fieldKV.getKey().isEmpty())
                .filter((fieldKV) -> !fieldKV.getKey().equals("vc_event_category"))
                .collect(Collectors.groupingBy(KeyValuePair::getKey,
                        Collectors.mapping(
                                e -> String.format(filterExactMatchExpr, escapeFieldName(e.getKey()), escapeFieldValue(e.getValue())),
                                Collectors.joining(OP_OR))))
                .values().stream()
                .map(s -> filterStart + s + filterEnd)
                .collect(Collectors.joining(OP_AND));

        // Category filters are handled separately because one category value has to be matched
        // against two fields.
        List<KeyValuePair<String>> categoryFields = searchByFields.stream()
                .filter((fieldKV) -> fieldKV.getKey() != null && !fieldKV.getKey().isEmpty())
                .filter((fKV) -> fKV.getKey().equals("vc_event_category"))
                .collect(Collectors.toList());

        String fragmentWithCategoryField = formCategoryQueryFragment(categoryFields);

        if (fragmentWithoutCategoryField.isEmpty() && fragmentWithCategoryField.isEmpty()) {
            return "";
        } else if (fragmentWithoutCategoryField.isEmpty()) {
            // The category fragment already starts with " AND (", so it can be returned without
            // further wrapping.
            return fragmentWithCategoryField;
        } else {
            // The category fragment sits inside the outer parentheses, where its leading AND joins
            // it to the other field conditions.
            return filterANDStart + fragmentWithoutCategoryField + fragmentWithCategoryField + filterEnd;
        }
    }

    private String getSearchTextFragment() {
        if (searchText.isEmpty())
            return "";
        // The text is regex-escaped before being placed inside .*…*, so it is matched literally as
        // a substring.
        String sanitizedSearchText = LIVMotionDetailQuery.RegexUtil.escapeSpecialCharacters(searchText);
        // General events match the text against the description or the object name; vMotion events
        // match only the VM name.
        if (eventType == EventType.GeneralEvents) {
            String searchFragmentDesc =
                    String.format(filterRegexMatchExpr, "vc_event_desc", sanitizedSearchText);
            String searchFragmentObjName =
                    String.format(filterRegexMatchExpr, "vc_event_obj_name", sanitizedSearchText);
            return filterANDStart + searchFragmentDesc + OP_OR + searchFragmentObjName + filterEnd;
        } else {
            String searchFragmentObjName =
                    String.format(filterRegexMatchExpr, "vc_vm_name", sanitizedSearchText);
            return filterANDStart + searchFragmentObjName + filterEnd;
        }
    }

    /**
     * Example: one value "net" yields ' AND ( (vc_event_cat_0:"net" OR vc_event_cat_1:"net") )';
     * more values add further ORed groups inside the same outer parentheses.
     */
    private String formCategoryQueryFragment(List<KeyValuePair<String>> categoryFields) {
        String template = " AND (%s)";
        StringBuilder fragmentWithCategoryField = new StringBuilder();

        for (int i = 0; i < categoryFields.size(); i++) {
            String categoryValue = escapeFieldValue(categoryFields.get(i).getValue());
            String cat1Fragment = String.format(filterExactMatchExpr, "vc_event_cat_0", categoryValue);
            String cat2Fragment = String.format(filterExactMatchExpr, "vc_event_cat_1", categoryValue);
            if (i > 0)
                fragmentWithCategoryField.append(OP_OR);
            fragmentWithCategoryField.append(filterStart).append(cat1Fragment).append(OP_OR).append(cat2Fragment).append(filterEnd);
        }

        return fragmentWithCategoryField.toString().isEmpty() ? "" : String.format(template, fragmentWithCategoryField);
    }

    /**
     * Field names go through the regex escaper; a null name is returned as null.
     */
    private static String escapeFieldName(String name) {
        if (name == null) {
            return null;
        }
        return LIVMotionDetailQuery.RegexUtil.escapeSpecialCharacters(name);
    }

    private static String escapeFieldValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again: a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
