/*
 * Models a dashboard as a name, a list of constraints and rows of widgets, and converts it to and
 * from Jackson JSON trees. fromJsonString parses text and hands the object to fromJson, which
 * fills a fresh instance through its setters; rowsFromJson and viewsFromJson walk arrays, and
 * toJson, rowsToJson and viewListToJson write the same shape back, passing includeId down to
 * constraints and widgets. The UUID written as itemUuid is computed on every call from the name
 * and the content pack namespace, so changing either changes it. Equality compares name,
 * constraints, rows and id, but not the namespace.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class Dashboard
{
    private String                            name;
    /**
     * Each inner list is one row of widgets, in display order.
     */
    private List<List<DashboardWidget>>       rows        = new ArrayList<List<DashboardWidget>>();
    private List<Constraint>                  constraints = new ArrayList<Constraint>();
    /**
     * Zero means no id was read or set; toJson then leaves itemId out.
     */
    private int                               id;
    /**
     * Never read from or written to JSON here; it only feeds the UUID.
     */
    private String                            contentPackNamespace;

    public static Dashboard fromJsonString(String jsonString) throws JsonParsingException
    {
        ObjectNode obj = JsonUtils.parseToObjectWithException(jsonString);
        return fromJson(obj);
    }

    public static Dashboard fromJson(ObjectNode json)
    {
        Dashboard view = new Dashboard();

        String name = JsonUtils.getString(json, "name");
        view.setName(name);

        ArrayNode constraints = JsonUtils.getArray(json, "constraints");
        view.setConstraints(Constraint.constraintListFromJson(constraints));

        ArrayNode rows = JsonUtils.getArray(json, "rows");
        view.setRows(Dashboard.rowsFromJson(rows));

        // The id comes back as text; when it is absent the id stays 0, and non-numeric text makes
        // Integer.parseInt throw NumberFormatException out of fromJson.
        String id = ContentPackUtil.getIdFromJson(json);
        if (id != null)
        {
            view.setId(Integer.parseInt(id));
        }

        return view;
    }

    public String toJsonString(boolean includeId)
    {
        return toJson(includeId).toString();
    }

    public ObjectNode toJson(boolean includeId)
    {
        ObjectNode obj = JsonUtils.newObject();
        obj.put("name", getName());
        obj.set("constraints", Constraint.constraintListToPersistentJson(getConstraints(), includeId));
        obj.set("rows", Dashboard.rowsToJson(getRows(), includeId));
        // A dashboard with id 0 is written without itemId even when ids are requested, so it reads
        // back with id 0 again.
        if (includeId && getId() != 0)
        {
            obj.put("itemId", getId());
        }
        // Written whether or not ids are included, so the UUID is always present in the output.
        obj.put("itemUuid", this.getUuid().toString());
        return obj;
    }

    /**
     * A null array gives an empty list, and each element must be an object or the cast throws
     * ClassCastException. A row without a widgets array becomes an empty row, so row positions are
     * kept: [{"widgets":[a,b]},{}] yields two rows of sizes 2 and 0.
     */
    public static List<List<DashboardWidget>> rowsFromJson(ArrayNode json)
    {
        List<List<DashboardWidget>> rows = new ArrayList<List<DashboardWidget>>();

        if (json != null)
        {
            for (Object r : json)
            {
                ArrayList<DashboardWidget> widgets = new ArrayList<DashboardWidget>();
                ObjectNode rowObj = (ObjectNode) r;

                ArrayNode ws = JsonUtils.getArray(rowObj, "widgets");
                if (ws == null)
                {
                    ws = JsonUtils.newArray();
                }
                for (Object w : ws)
                {
                    ObjectNode widgetObj = (ObjectNode) w;
                    widgets.add(DashboardWidget.fromJson(widgetObj));
                }

                rows.add(widgets);
            }
        }

        return rows;
    }

    /**
     * Inverse of rowsFromJson; rows must be non-null, and each row is wrapped as an object holding
     * its widgets array.
     */
    public static ArrayNode rowsToJson(List<List<DashboardWidget>> rows, boolean includeId)
    {
        ArrayNode jsonRows = JsonUtils.newArray();

        for (List<DashboardWidget> row : rows)
        {
            ObjectNode jsonRow = JsonUtils.newObject();
            jsonRow.set("widgets", DashboardWidget.widgetListToJson(row, includeId));
            jsonRows.add(jsonRow);
        }

        return jsonRows;
    }

    /**
     * A null array gives an empty list; dashboards keep the array's order.
     */
    public static List<Dashboard> viewsFromJson(ArrayNode json)
    {
        List<Dashboard> views = new ArrayList<Dashboard>();

        if (json != null)
        {
            for (Object v : json)
            {
                ObjectNode viewObj = (ObjectNode) v;
                Dashboard view = Dashboard.fromJson(viewObj);
                views.add(view);
            }
        }

        return views;
    }

    /**
     * Includes ids by default.
     */
    public static ArrayNode viewListToJson(List<Dashboard> views)
    {
        return viewListToJson(views, true);
    }

    /**
     * A null list gives an empty array rather than null.
     */
    public static ArrayNode viewListToJson(List<Dashboard> views, boolean includeId)
    {
        ArrayNode arr = JsonUtils.newArray();
        if (views != null)
        {
            for (Dashboard view : views)
            {
                arr.add(view.toJson(includeId));
            }
        }
        return arr;
    }

    /**
     * Scans rows in order, then widgets within a row, and returns the first widget whose id
     * matches; with no match it throws a plain Exception.
     */
    public DashboardWidget getWidgetInDashboard(int widgetId) throws Exception
    {
        for (List<DashboardWidget> row : getRows())
        {
            for (DashboardWidget widget : row)
            {
                if (widgetId == widget.getId())
                    return widget;
            }
        }
        throw new Exception("Widget does not exist");
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setRows(List<List<DashboardWidget>> rows)
    {
        this.rows = rows;
    }

    public List<List<DashboardWidget>> getRows()
    {
        return rows;
    }

    public void setConstraints(List<Constraint> constraints)
    {
        this.constraints = constraints;
    }

    public List<Constraint> getConstraints()
    {
        return constraints;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof Dashboard)) 
        {
            return false;
        }

        // The namespace is left out, so two equal dashboards can still produce different UUIDs.
        if (obj == this) 
        {
            return true;
        }

        Dashboard another = (Dashboard) obj;

        return new EqualsBuilder().
                append(this.getName(), another.getName()).
                append(this.getConstraints(), another.getConstraints()).
                append(this.getRows(), another.getRows()).
                append(this.getId(), another.getId()).
                isEquals();
    }

    public String getContentPackNamespace()
    {
        return contentPackNamespace;
    }

    public void setContentPackNamespace(String contentPackNamespace)
    {
        this.contentPackNamespace = contentPackNamespace;
    }
    
    /*
     * The UUID is derived from the given name followed by the content pack
     * namespace (empty when no namespace is set).
     */
    public UUID getUuidWithName(String name)
    {
        String namespace = getContentPackNamespace() == null ? "" : getContentPackNamespace();
        // nameUUIDFromBytes gives a name-based (version 3) UUID, so the same name and namespace
        // give the same UUID on every call and instance; getBytes uses the platform default
        // charset.
        return UUID.nameUUIDFromBytes((name + namespace).getBytes());
    }

    /**
     * A null name is concatenated as the text null, so every unnamed dashboard in one namespace
     * gets the same UUID.
     */
    public UUID getUuid()
    {
        return getUuidWithName(getName());
    }
}
