/*
 * Maps a dashboard between its JSON form and a Java object made of a name, a list of constraints,
 * rows of widgets and a numeric id. fromJson reads each part and hands constraints and widgets on
 * to Constraint and DashboardWidget, and toJson writes the same keys back. The includeId flag
 * decides whether itemId is written at this level, and it is passed down to constraints and
 * widgets. The static list helpers let DashboardGroupSection convert whole lists of dashboards the
 * same way.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * This class serves as a mirror for the dashboard fields used in LI Views (E.g. $name$, $constraints$, $rows$, etc.) It
 * can be used to convert from JSON (LI Views) to a pojo (E.g. for DB) and vice versa.
 */

public class Dashboard {
    private String name;
    /**
     * Each inner list is one row of widgets in display order; it starts empty so toJson can
     * iterate rows on a freshly built dashboard.
     */
    private List<List<DashboardWidget>> rows = new ArrayList<List<DashboardWidget>>();
    private List<Constraint> constraints = new ArrayList<Constraint>();
    /**
     * Zero stands for no id: fromJson leaves it at 0 when the JSON carries none, and toJson then
     * writes no itemId.
     */
    private int id;

    public static Dashboard fromJsonString(String jsonString) throws JsonParsingException {
        ObjectNode obj = JsonUtils.parseToObjectWithException(jsonString);

        return fromJson(obj);
    }

    public static Dashboard fromJson(ObjectNode json)  {
        Dashboard view = new Dashboard();

        String name = JsonUtils.getString(json, "name");
        view.setName(name);

        ArrayNode constraints = JsonUtils.getArray(json, "constraints");
        view.setConstraints(Constraint.constraintListFromJson(constraints));

        ArrayNode rows = JsonUtils.getArray(json, "rows");
        view.setRows(rowsFromJson(rows));

        // A non-numeric id makes Integer.parseInt throw NumberFormatException.
        String id = ContentPackUtil.getIdFromJson(json);
        if (id != null) {
            view.setId(Integer.parseInt(id));
        }

        return view;
    }

    public String toJsonString(boolean includeId) {
        return toJson(includeId).toString();
    }

    public ObjectNode toJson(boolean includeId) {
        ObjectNode obj = JsonUtils.newObject();

        obj.put("name", getName());
        obj.put("constraints", Constraint.constraintListToPersistentJson(getConstraints(), includeId));
        obj.put("rows", rowsToJson(getRows(), includeId));
        // itemId is left out both when ids are excluded and when the id is 0, so {"name":"x"} read
        // with fromJson and written with toJson(true) still has no itemId.
        if (includeId && getId() != 0) {
            obj.put("itemId", getId());
        }

        return obj;
    }

    /**
     * Builds one widget list per row, and a null array gives no rows. Example:
     * [{"widgets":[w1,w2]},{}] yields two rows of sizes 2 and 0, because a row without a widgets
     * array becomes an empty row.
     */
    public static List<List<DashboardWidget>> rowsFromJson(ArrayNode json) {
        List<List<DashboardWidget>> rows = new ArrayList<List<DashboardWidget>>();

        if (json != null) {
            for (Object r : json) {
                ArrayList<DashboardWidget> widgets = new ArrayList<DashboardWidget>();
                // Each row must be a JSON object; any other element throws ClassCastException on
                // this cast.
                ObjectNode rowObj = (ObjectNode) r;

                ArrayNode ws = JsonUtils.getArray(rowObj, "widgets");
                if (ws == null) {
                    ws = JsonUtils.newArray();
                }
                for (Object w : ws) {
                    ObjectNode widgetObj = (ObjectNode) w;
                    widgets.add(DashboardWidget.fromJson(widgetObj));
                }

                rows.add(widgets);
            }
        }

        return rows;
    }

    /**
     * Writes each row as an object whose only key is widgets; rows must not be null, since it is
     * iterated directly.
     */
    public static ArrayNode rowsToJson(List<List<DashboardWidget>> rows, boolean includeId) {
        ArrayNode jsonRows = JsonUtils.newArray();

        for (List<DashboardWidget> row : rows) {
            ObjectNode jsonRow = JsonUtils.newObject();
            jsonRow.put("widgets", DashboardWidget.widgetListToJson(row, includeId));
            jsonRows.add(jsonRow);
        }

        return jsonRows;
    }

    /**
     * A null array gives an empty list; each element must be a JSON object.
     */
    public static List<Dashboard> viewsFromJson(ArrayNode json) {
        List<Dashboard> views = new ArrayList<Dashboard>();

        if (json != null) {
            for (Object v : json) {
                ObjectNode viewObj = (ObjectNode) v;
                Dashboard view = fromJson(viewObj);
                views.add(view);
            }
        }

        return views;
    }

    /**
     * Includes ids by default.
     */
    public static ArrayNode viewListToJson(List<Dashboard> views) {
        return viewListToJson(views, true);
    }

    public static ArrayNode viewListToJson(List<Dashboard> views, boolean includeId) {
        ArrayNode arr = JsonUtils.newArray();

        if (views != null) {
            for (Dashboard view : views) {
                arr.add(view.toJson(includeId));
            }
        }

        return arr;
    }

    /**
     * Scans rows top to bottom and each row in list order, returning the first widget whose id
     * matches. Widgets without an id have id 0, so asking for 0 can return one of them. Throws a
     * plain Exception when nothing matches.
     */
    public DashboardWidget getWidgetInDashboard(int widgetId) throws Exception {
        for (List<DashboardWidget> row : getRows()) {
            for (DashboardWidget widget : row) {
                if (widgetId == widget.getId()) {
                    return widget;
                }
            }
        }
        throw new Exception("Widget does not exist");
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setRows(List<List<DashboardWidget>> rows) {
        this.rows = rows;
    }

    public List<List<DashboardWidget>> getRows() {
        return rows;
    }

    public void setConstraints(List<Constraint> constraints) {
        this.constraints = constraints;
    }

    public List<Constraint> getConstraints() {
        return constraints;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof Dashboard)) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        Dashboard another = (Dashboard) obj;
        // Rows and constraints are compared as lists, so element order matters and each element is
        // compared with its own equals.
        return new EqualsBuilder().
                append(getName(), another.getName()).
                append(getConstraints(), another.getConstraints()).
                append(getRows(), another.getRows()).
                append(getId(), another.getId()).
                isEquals();
    }
}
