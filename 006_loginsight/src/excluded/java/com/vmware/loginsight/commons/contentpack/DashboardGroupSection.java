/*
 * Represents a headed section of dashboards and converts it to and from JSON, where the dashboards
 * sit under the key views and the title under header. fromJson and toJson delegate the dashboards
 * to Dashboard.viewsFromJson and Dashboard.viewListToJson. DashboardGroup uses the two list
 * helpers to handle its whole section array.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class DashboardGroupSection {
    private String header;
    private List<Dashboard> dashboards;

    /**
     * Starts with a null header and an empty dashboard list.
     */
    public DashboardGroupSection() {
        this.dashboards = new ArrayList<Dashboard>();
    }

    /**
     * Keeps the given list itself, not a copy.
     */
    public DashboardGroupSection(String header, List<Dashboard> dashboards) {
        this.header = header;
        this.dashboards = dashboards;
    }

    public static DashboardGroupSection fromJsonString(String jsonString) throws JsonParsingException {
        ObjectNode obj = JsonUtils.parseToObjectWithException(jsonString);

        return fromJson(obj);
    }

    public static DashboardGroupSection fromJson(ObjectNode json) {
        DashboardGroupSection section = new DashboardGroupSection();

        String header = JsonUtils.getString(json, "header");
        section.setHeader(header);

        // If getArray yields null, viewsFromJson returns an empty list, so a section without views
        // has no dashboards.
        ArrayNode rows = JsonUtils.getArray(json, "views");
        section.setDashboards(Dashboard.viewsFromJson(rows));

        return section;
    }

    public String toJsonString(boolean includeId) {
        return toJson(includeId).toString();
    }

    public ObjectNode toJson(boolean includeId) {
        ObjectNode obj = JsonUtils.newObject();

        // includeId is passed to every dashboard, and through them to their constraints and
        // widgets.
        obj.put("views", Dashboard.viewListToJson(getDashboards(), includeId));
        ContentPackUtil.putSafeJson(obj, "header", getHeader());
        return obj;
    }

    /**
     * A null array gives an empty list; each element must be a JSON object or the cast throws
     * ClassCastException.
     */
    protected static List<DashboardGroupSection> sectionListFromJson(ArrayNode json) {
        List<DashboardGroupSection> sections = new ArrayList<DashboardGroupSection>();

        if (json != null) {

            for (Object q : json) {
                ObjectNode itemObj = (ObjectNode) q;
                DashboardGroupSection section = DashboardGroupSection.fromJson(itemObj);
                sections.add(section);
            }
        }

        return sections;
    }

    /**
     * Unlike sectionListFromJson, which turns null into an empty list, a null list here returns
     * null instead of an empty array.
     */
    protected static ArrayNode sectionListToJson(List<DashboardGroupSection> sections, boolean includeId) {
        if (sections == null) {
            return null;
        }
        ArrayNode arr = JsonUtils.newArray();

        for (DashboardGroupSection section : sections) {
            arr.add(section.toJson(includeId));
        }

        return arr;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }

    public void setDashboards(List<Dashboard> dashboards) {
        this.dashboards = dashboards;
    }

    public List<Dashboard> getDashboards() {
        return dashboards;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof DashboardGroupSection)) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        DashboardGroupSection another = (DashboardGroupSection) obj;
        // Dashboards are compared as a list, so the same dashboards in a different order make two
        // sections unequal.
        return new EqualsBuilder().
                append(getHeader(), another.getHeader()).
                append(getDashboards(), another.getDashboards()).
                isEquals();
    }
}
