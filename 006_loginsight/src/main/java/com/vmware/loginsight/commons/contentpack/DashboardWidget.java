/*
 * Models one dashboard widget and converts it to and from JSON. fromJson reads the fields shared
 * by every widget, resolves widgetType (falling back to chart), and then reads only the keys that
 * type uses; toJson mirrors that switch when writing. A single field, nullableChartQuery, holds
 * the main query for every type, although table widgets store it under the JSON key tableQuery.
 * isQueryList and getAllQueries let callers collect query strings, whether they sit on the widget
 * itself or in a list of BookmarkedQuery entries.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class DashboardWidget {
    private String name;
    private String info;
    /**
     * Read from and written to the JSON key gridWidth.
     */
    private String width;
    /**
     * Main query for every widget type; it is null when the JSON has none, and LIST widgets never
     * read it.
     */
    private String nullableChartQuery;
    private String nullableMessageQuery;
    private WidgetType widgetType;
    private String chartType;
    /**
     * Kept as a JSON string rather than an object; fromJson fills it only for chart widgets.
     */
    private String chartOptions;
    /**
     * Set only for LIST widgets; it is null for other types and when listType matches no known
     * value.
     */
    private ListType nullableListType;

    /**
     * Zero stands for no id, in which case toJson writes no itemId.
     */
    private int id;
    private boolean hideInteractiveLink;
    /**
     * Bookmarked queries of a LIST widget; null for every other type read by fromJson.
     */
    private List<BookmarkedQuery> nullableQueryList;
    /**
     * Columns of a FIELD_TABLE widget; null for other types read by fromJson.
     */
    private List<FieldTableColumn> nullableFieldTableColumnList;

    /**
     * Each constant carries the exact string used as widgetType in JSON.
     */
    public enum WidgetType {
        LIST("list"),
        CHART("chart"),
        FIELD_TABLE("fieldTable"),
        SUMMARY("summary"),
        COMPARE("compare"),
        TABLE("table");

        private String widgetType;
        WidgetType(String widgetType) {
            this.widgetType = widgetType;
        }

        public String toString() {
            return widgetType;
        }

        /**
         * Matches the JSON string exactly and case-sensitively; unknown strings and null give null
         * rather than an exception.
         */
        public static WidgetType fromString(String type) {
            for (WidgetType w : WidgetType.values()) {
                if (w.toString().equals(type)) {
                    return w;
                }
            }
            return null;
        }
    }

    public enum ListType {
        QUERY("query");

        private String listType;
        ListType(String listType) {
            this.listType = listType;
        }

        public String toString() {
            return listType;
        }

        /**
         * Same lookup as WidgetType.fromString: an exact match, or null.
         */
        public static ListType fromString(String type) {
            for (ListType w : ListType.values()) {
                if (w.toString().equals(type)) {
                    return w;
                }
            }
            return null;
        }
    }

    public DashboardWidget() {
    }

    /**
     * The query argument becomes the chart query; the message query and the field-table columns
     * stay null here and need their setters.
     */
    public DashboardWidget(String name, String info, String width, String query, WidgetType widgetType,
                           ListType listType, String chartType, String chartOptions, int id,
                           boolean hideInteractiveLink, List<BookmarkedQuery> nullableQueryList) {
        this.name = name;
        this.info = info;
        this.width = width;
        this.nullableChartQuery = query;
        this.widgetType = widgetType;
        this.chartType = chartType;
        this.chartOptions = chartOptions;
        this.nullableListType = listType;
        this.id = id;
        this.hideInteractiveLink = hideInteractiveLink;
        this.nullableQueryList = nullableQueryList;
    }

    public static DashboardWidget fromJsonString(String dashboardString) throws JsonParsingException {
        ObjectNode obj = JsonUtils.parseToObjectWithException(dashboardString);

        return fromJson(obj);
    }

    public static DashboardWidget fromJson(ObjectNode json) {
        DashboardWidget widget = new DashboardWidget();

        String name = JsonUtils.getString(json, "name");
        widget.setName(name);

        String info = JsonUtils.getString(json, "info");
        widget.setInfo(info);

        String width = JsonUtils.getString(json, "gridWidth");
        widget.setWidth(width);

        String widgetString = JsonUtils.getString(json, "widgetType");
        WidgetType widgetType = WidgetType.fromString(widgetString);

        // Missing or unknown widgetType defaults to a chart
        if (widgetType == null) {
            widgetType = WidgetType.CHART;
        }
        widget.setWidgetType(widgetType);

        // Each case reads only the keys its type uses, so keys belonging to other types are
        // ignored. Example: a widget with widgetType "table" that carries both tableQuery and
        // chartQuery takes only tableQuery.
        switch (widgetType) {
            case CHART:
                String chartQuery = JsonUtils.getString(json, "chartQuery");
                widget.setNullableChartQuery(chartQuery);

                String chartMessageQuery = JsonUtils.getString(json, "messageQuery");
                widget.setNullableMessageQuery(chartMessageQuery);

                widget.setChartType(JsonUtils.getString(json, "chartType"));
                // Only chart widgets read chartType and chartOptions back, although toJson writes
                // both for every type; for other types they stay null after fromJson.
                widget.setChartOptions(parseChartOptions(json));

                break;
            case TABLE:
                String tableQuery = JsonUtils.getString(json, "tableQuery");
                widget.setNullableChartQuery(tableQuery);

                String tableMessageQuery = JsonUtils.getString(json, "messageQuery") ;
                widget.setNullableMessageQuery(tableMessageQuery);

                break;
            case FIELD_TABLE:
                widget.setNullableChartQuery(JsonUtils.getString(json, "chartQuery"));
                widget.setNullableMessageQuery(JsonUtils.getString(json, "messageQuery"));

                ArrayNode colList = JsonUtils.getArray(json, "columns");
                widget.setNullableFieldTableColumnList(
                        FieldTableColumn.columnListFromJson(colList));
                break;
            case SUMMARY:
            case COMPARE:
                widget.setNullableChartQuery(JsonUtils.getString(json, "chartQuery"));
                widget.setNullableMessageQuery(JsonUtils.getString(json, "messageQuery"));
                break;
            case LIST:
                String listString = JsonUtils.getString(json, "listType");

                // A listType string that matches no ListType leaves the list type null, which
                // makes isQueryList false.
                if (listString != null) {
                    widget.setNullableListType(ListType.fromString(listString));
                } else { // ListType.QUERY is the only list type atm
                    widget.setNullableListType(ListType.QUERY);
                }

                ArrayNode queryList = JsonUtils.getArray(json, "listData");
                widget.setNullableQueryList(
                        BookmarkedQuery.queryListFromJson(queryList));
                break;
            default:
                break;
        }

        Boolean hideInteractiveLink = JsonUtils.getBool(json, "hideInteractiveLink");
        widget.setHideInteractiveLink(hideInteractiveLink);

        // A non-numeric id makes Integer.parseInt throw NumberFormatException; without an id the
        // widget keeps id 0.
        String id = ContentPackUtil.getIdFromJson(json);
        if (id != null) {
            widget.setId(Integer.parseInt(id));
        }

        return widget;
    }

    public String toJsonString(boolean includeId) {
        return toJson(includeId).toString();
    }

    public ObjectNode toJson(boolean includeId) {
        ObjectNode obj = JsonUtils.newObject();

        obj.put("name", getName());
        ContentPackUtil.putSafeJson(obj, "info", getInfo());
        ContentPackUtil.putSafeJson(obj, "gridWidth", getWidth());

        obj.put("chartType", getChartType());
        obj.put("chartOptions", getChartOptions());
        // The widget type must be set before toJson is called; fromJson always sets it, falling
        // back to CHART.
        obj.put("widgetType", getWidgetType().toString());

        // Mirrors the read switch, except that summary and compare widgets are written exactly
        // like charts, and table widgets write their chart-query field back under tableQuery.
        switch (widgetType) {
            case CHART:
            case SUMMARY:
            case COMPARE:
                obj.put("chartQuery", getNullableChartQuery());
                obj.put("messageQuery", getNullableMessageQuery());
                break;
            case TABLE:
                obj.put("tableQuery", getNullableChartQuery());
                obj.put("messageQuery", getNullableMessageQuery());
                break;
            case FIELD_TABLE:
                obj.put("chartQuery", getNullableChartQuery());
                obj.put("messageQuery", getNullableMessageQuery());
                obj.put("columns", FieldTableColumn.columnListToJson(getNullableFieldTableColumnList(), includeId));
                break;
            case LIST:
                if (getNullableListType() != null) {
                    obj.put("listType", getNullableListType().toString());
                }
                // includeId is passed down so that bookmarked queries get the same id handling as
                // the widget.
                obj.put("listData", BookmarkedQuery.queryListToJson(nullableQueryList, includeId));
                break;
            default:
                break;
        }

        // Written only when true, so a false flag produces no key at all.
        if (hideInteractiveLink) {
            obj.put("hideInteractiveLink", true);
        }

        if (includeId && getId() != 0) {
            obj.put("itemId", getId());
        }

        return obj;
    }

    /**
     * Takes a generic JsonNode; null gives an empty list, and each element must be an object node
     * or the cast throws ClassCastException.
     */
    public static List<DashboardWidget> widgetListFromJson(JsonNode json) {
        List<DashboardWidget> widgets = new ArrayList<DashboardWidget>();

        if (json != null) {
            for (JsonNode q : json) {
                ObjectNode itemObj = (ObjectNode) q;
                DashboardWidget widget = DashboardWidget.fromJson(itemObj);
                widgets.add(widget);
            }

        }

        return widgets;
    }

    /**
     * A null list gives an empty array.
     */
    public static ArrayNode widgetListToJson(List<DashboardWidget> widgets, boolean includeId) {
        ArrayNode arr = JsonUtils.newArray();

        if (widgets != null) {
            for (DashboardWidget widget : widgets) {
                arr.add(widget.toJson(includeId));
            }
        }

        return arr;
    }

    /**
     * True only for a LIST widget whose list type is QUERY and whose query list is present;
     * getAllQueries relies on the non-null check before iterating.
     */
    public boolean isQueryList() {
        return WidgetType.LIST.equals(getWidgetType())
                        && ListType.QUERY.equals(getNullableListType())
                        && getNullableQueryList() != null;

    }

    /**
     * Example: JSON without chartOptions yields the string {"doublegroupbymultiseries":false}; any
     * other value is returned as JsonUtils.getString gives it.
     */
    public static String parseChartOptions(ObjectNode json) {
        // Ensure chart options are non-null
        String opts = JsonUtils.getString(json, "chartOptions");
        if (opts == null) {
            ObjectNode optsObj = JsonUtils.newObject();
            optsObj.put("doublegroupbymultiseries", false);
            opts = optsObj.toString();
        }
        return opts;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getNullableChartQuery() {
        return nullableChartQuery;
    }

    public void setNullableChartQuery(String query) {
        this.nullableChartQuery = query;
    }

    public String getNullableMessageQuery() {
        return this.nullableMessageQuery;
    }

    public void setNullableMessageQuery(String query) {
        this.nullableMessageQuery = query;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public String getChartOptions() {
        return chartOptions;
    }

    public void setChartOptions(String chartOptions) {
        this.chartOptions = chartOptions;
    }

    public WidgetType getWidgetType() {
        return widgetType;
    }

    public void setWidgetType(WidgetType widgetType) {
        this.widgetType = widgetType;
    }

    public ListType getNullableListType() {
        return nullableListType;
    }

    public void setNullableListType(ListType listType) {
        this.nullableListType = listType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean getHideInteractiveLink() {
        return hideInteractiveLink;
    }

    public void setHideInteractiveLink(boolean hideInteractiveLink) {
        this.hideInteractiveLink = hideInteractiveLink;
    }

    public List<BookmarkedQuery> getNullableQueryList() {
        return nullableQueryList;
    }

    public void setNullableQueryList(List<BookmarkedQuery> nullableQueryList) {
        this.nullableQueryList = nullableQueryList;
    }

    public List<FieldTableColumn> getNullableFieldTableColumnList() {
        return nullableFieldTableColumnList;
    }

    public void setNullableFieldTableColumnList(List<FieldTableColumn> nullableFieldTableColumnList) {
        this.nullableFieldTableColumnList = nullableFieldTableColumnList;
    }

    /**
     * For a query list, takes each bookmarked query's chart query and then its message query, in
     * list order; otherwise takes the widget's own chart query and then its message query. Values
     * that fail StringUtils.notEmpty are skipped. Example: bookmarks (q1, q2) and (q3, q4) give
     * [q1, q2, q3, q4]. A LIST widget that is not a query list falls to the second branch and uses
     * its own two queries.
     */
    public List<String> getAllQueries() {
        List<String> queryStrings = new ArrayList<String>();

        if (isQueryList()) {
            for (BookmarkedQuery query : getNullableQueryList()) {

                if (StringUtils.notEmpty(query.getChartQuery())) {
                    queryStrings.add(query.getChartQuery());
                }

                if (StringUtils.notEmpty(query.getMessageQuery())) {
                    queryStrings.add(query.getMessageQuery());
                }
            }
        } else {
            if (StringUtils.notEmpty(getNullableChartQuery())) {
                queryStrings.add(getNullableChartQuery());
            }

            if (StringUtils.notEmpty(getNullableMessageQuery())) {
                queryStrings.add(getNullableMessageQuery());
            }
        }

        return queryStrings;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof DashboardWidget)) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        DashboardWidget another = (DashboardWidget) obj;
        // Compares every field, including id and both nullable lists, so two widgets that differ
        // only in id are unequal; lists are compared in order.
        return new EqualsBuilder().
                append(getName(), another.getName()).
                append(getInfo(), another.getInfo()).
                append(getWidth(), another.getWidth()).
                append(getId(), another.getId()).
                append(getWidgetType(), another.getWidgetType()).
                append(getChartType(), another.getChartType()).
                append(getChartOptions(), another.getChartOptions()).
                append(getNullableChartQuery(), another.getNullableChartQuery()).
                append(getNullableMessageQuery(), another.getNullableMessageQuery()).
                append(getNullableListType(), another.getNullableListType()).
                append(getHideInteractiveLink(), another.getHideInteractiveLink()).
                append(getNullableQueryList(), another.getNullableQueryList()).
                append(getNullableFieldTableColumnList(), another.getNullableFieldTableColumnList()).
                isEquals();
    }
}
