/*
 * Pairs a header with an ordered list of dashboards, stored in JSON under header and views.
 * fromJson passes the views array to Dashboard.viewsFromJson, and toJson writes it back with
 * Dashboard.viewListToJson and sets the header through ContentPackUtil.putSafeJson. The two list
 * helpers read and write the dashboardSections array that DashboardGroup keeps as its content.
 * Equality compares header and dashboards.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class DashboardGroupSection
{
    private String            header;
    private List<Dashboard>   dashboards;

    public DashboardGroupSection()
    {
        dashboards = new ArrayList<>();
    }

    /**
     * The list is stored as given, not copied.
     */
    public DashboardGroupSection(String header, List<Dashboard> dashboards)
    {
        this.header = header;
        this.dashboards = dashboards;
    }

    public static DashboardGroupSection fromJsonString(String jsonString) throws JsonParsingException
    {
        ObjectNode obj = JsonUtils.parseToObjectWithException(jsonString);
        return fromJson(obj);
    }

    public static DashboardGroupSection fromJson(ObjectNode json)
    {
        DashboardGroupSection section = new DashboardGroupSection();

        String header = JsonUtils.getString(json, "header");
        section.setHeader(header);

        // A missing views array yields an empty list, since viewsFromJson turns null into one.
        ArrayNode rows = JsonUtils.getArray(json, "views");
        section.setDashboards(Dashboard.viewsFromJson(rows));

        return section;
    }

    public String toJsonString(boolean includeId)
    {
        return toJson(includeId).toString();
    }

    public ObjectNode toJson(boolean includeId)
    {
        ObjectNode obj = JsonUtils.newObject();
        obj.set("views", Dashboard.viewListToJson(this.getDashboards(), includeId));
        ContentPackUtil.putSafeJson(obj, "header", this.getHeader());
        return obj;
    }

    /**
     * A null array gives an empty list; every element must be an object or the cast throws
     * ClassCastException, and order is kept.
     */
    protected static List<DashboardGroupSection> sectionListFromJson(ArrayNode json)
    {
        List<DashboardGroupSection> sections = new ArrayList<DashboardGroupSection>();
        if (json != null)
        {
            for (Object q : json)
            {
                ObjectNode itemObj = (ObjectNode) q;
                DashboardGroupSection section = DashboardGroupSection.fromJson(itemObj);
                sections.add(section);
            }
        }
        return sections;
    }

    protected static ArrayNode sectionListToJson(List<DashboardGroupSection> sections, boolean includeId)
    {
        // Returns null for a null list, unlike Dashboard.viewListToJson, which gives an empty
        // array.
        if (sections == null)
        {
            return null;
        }
        ArrayNode arr = JsonUtils.newArray();
        for (DashboardGroupSection section : sections)
        {
            arr.add(section.toJson(includeId));
        }
        return arr;
    }

    public void setHeader(String header)
    {
        this.header = header;
    }

    public String getHeader()
    {
        return header;
    }

    public void setDashboards(List<Dashboard> dashboards)
    {
        this.dashboards = dashboards;
    }

    public List<Dashboard> getDashboards()
    {
        return dashboards;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof DashboardGroupSection)) 
        {
            return false;
        }

        if (obj == this) 
        {
            return true;
        }

        DashboardGroupSection another = (DashboardGroupSection) obj;

        // Compares dashboards through the list's equals, so order and each Dashboard's equals both
        // count.
        return new EqualsBuilder().
                append(this.getHeader(), another.getHeader()).
                append(this.getDashboards(), another.getDashboards()).
                isEquals();
    }
}
