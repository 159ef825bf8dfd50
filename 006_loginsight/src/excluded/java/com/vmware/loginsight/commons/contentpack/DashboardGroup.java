/*
 * Holds a user's ordered dashboard sections and converts them to and from one JSON string under
 * the key dashboardSections. setContent parses that string into sections through
 * DashboardGroupSection, and getContent writes them back with ids included. getDashboards flattens
 * all sections into one list, which getDashboard searches by id.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class DashboardGroup {
    private static Logger logger = CustomLogger.getLogger(DashboardGroup.class);

    private List<DashboardGroupSection> sections;
    private User owner;

    public DashboardGroup() {
        sections = new ArrayList<DashboardGroupSection>();
    }

    /**
     * owner is assigned before setContent so that a parse error can be logged with it; if parsing
     * fails, the group keeps its empty section list.
     */
    public DashboardGroup(String content, User owner) {
        sections = new ArrayList<DashboardGroupSection>();
        this.owner = owner;
        setContent(content);
    }

    public DashboardGroup(List<DashboardGroupSection> sections, User owner) {
        this.sections = sections;
        this.owner = owner;
    }

    /**
     * Shares the other group's section list and owner instead of copying them, so changes made to
     * the sections through either group appear in both.
     */
    public DashboardGroup(DashboardGroup group) {
        this(group.getSections(), group.getOwner());
    }

    /**
     * Returns a new list in section order, but it holds the same Dashboard objects that the
     * sections hold.
     */
    public List<Dashboard> getDashboards() {
        List<Dashboard> dashboards = new ArrayList<Dashboard>();
        for (DashboardGroupSection dgs : getSections()) {
            dashboards.addAll(dgs.getDashboards());
        }
        return dashboards;
    }

    public String getContent() {
        ObjectNode obj = JsonUtils.newObject();
        // Ids are always included, so itemId values survive a getContent and setContent round
        // trip.
        obj.put("dashboardSections", DashboardGroupSection.sectionListToJson(sections, true));
        return obj.toString();
    }

    /**
     * Invalid JSON is logged and swallowed, which leaves the current sections unchanged. If
     * getArray yields null, the group gets an empty section list.
     */
    public void setContent(String content) {
        try {
            ObjectNode obj = JsonUtils.parseToObjectWithException(content);
            ArrayNode arr = JsonUtils.getArray(obj, "dashboardSections");
            setSections(DashboardGroupSection.sectionListFromJson(arr));
        } catch (JsonParsingException e){
            logger.error("Unable to parse dashboard group of user: " + owner);
        }
    }

    /**
     * Returns the first dashboard with that id across all sections, or throws a plain Exception;
     * dashboards without an id have id 0.
     */
    public Dashboard getDashboard(int dashboardId) throws Exception {
        for (Dashboard db : getDashboards()) {
            if (db.getId() == dashboardId) {
                return db;
            }
        }

        throw new Exception("Dashboard does not exist");
    }

    public List<DashboardGroupSection> getSections() {
        return sections;
    }

    public void setSections(List<DashboardGroupSection> sections) {
        this.sections = sections;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof DashboardGroup)) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        DashboardGroup another = (DashboardGroup) obj;
        return new EqualsBuilder().
                append(getSections(), another.getSections()).
                append(getOwner(), another.getOwner()).
                isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder needs an odd seed and an odd multiplier, such as 11 and 31. It hashes
        // the same two fields that equals compares, so equal groups hash alike.
        return new HashCodeBuilder(11, 31).append(getSections()).append(getOwner()).toHashCode();
    }
}
