/*
 * Holds a user's ordered sections of dashboards and stores them as one JSON string. setContent
 * reads text holding a dashboardSections array into sections, and getContent writes them back with
 * ids included; a parse failure is logged and leaves the earlier sections in place. Lookups
 * flatten every section into one ordered list through getDashboards and search it by id, by UUID
 * or by legacy position. The list and copy constructors and getSections hand over the same
 * sections list rather than a copy, while excludeDefaultDashboard builds new section objects.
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
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.logging.log4j.Logger;

public class DashboardGroup
{
    private static Logger logger = CustomLogger.getLogger(DashboardGroup.class);
    private List<DashboardGroupSection> sections;
    private User owner;

    public DashboardGroup()
    {
        sections = new ArrayList<DashboardGroupSection>();
    }

    /**
     * owner is set before setContent so that a parse error can name it in the log.
     */
    public DashboardGroup(String content, User owner)
    {
        sections = new ArrayList<DashboardGroupSection>();
        this.owner = owner;
        setContent(content);
    }
    /**
     * 
     * @param sections the sections of the DashboardGroup; the list is used as is, not copied
     */
    public DashboardGroup(List<DashboardGroupSection> sections, User owner)
    {
        this.sections = sections;
        this.owner = owner;
    }
    /**
     * Shallow: the new group shares the same sections list and owner.
     */
    public DashboardGroup(DashboardGroup group)
    {
        this(group.getSections(), group.getOwner());
    }

    /**
     * A new list on each call, so adding to it leaves the sections alone, though it holds the same
     * Dashboard objects.
     */
    public List<Dashboard> getDashboards()
    {
        List<Dashboard> dashboards = new ArrayList<>();

        for (DashboardGroupSection dgs : getSections())
        {
            dashboards.addAll(dgs.getDashboards());
        }
        return dashboards;
    }

    public String getContent()
    {
        ObjectNode obj = JsonUtils.newObject();
        // Ids are included so that stored content keeps the itemId values that getDashboard
        // matches against.
        obj.set("dashboardSections",DashboardGroupSection.sectionListToJson(sections, true));
        return obj.toString();
    }

    public void setContent(String content)
    {
        try
        {
            ObjectNode obj = JsonUtils.parseToObjectWithException(content);
            ArrayNode arr = JsonUtils.getArray(obj, "dashboardSections");
            setSections(DashboardGroupSection.sectionListFromJson(arr));
        }
        catch (JsonParsingException e)
        {
            // On failure the sections stay as they were, which is empty for the String
            // constructor.
            logger.error("Unable to parse dashboard group of user: " + owner);
        }
    }

    /**
     * Returns the first match in section order; dashboards without an id have id 0, so an argument
     * of 0 returns the first of those.
     */
    public Dashboard getDashboard(int dashboardId) throws Exception
    {
        for (Dashboard db : getDashboards())
        {
            if (db.getId() == dashboardId)
            {
                return db;
            }
        }
        throw new Exception("Dashboard does not exist");
    }
    
    public Dashboard getDashboardByUuid(UUID uuid)
    {
        for (Dashboard db : getDashboards())
        {
            if (db.getUuid().equals(uuid))
            {
                return db;
            }

        }
        return null;
    }

    /**
     * Tries an exact id first and otherwise falls back to position, returning null when neither
     * applies. With three dashboards all at id 0, legacy id 2 matches no id, passes 3 >= 2, and
     * returns dashboards.get(1); legacy id 0 matches the first dashboard by id.
     */
    public Dashboard getDashboardByLegacyId(int dashboardLegacyId)
    {
        Dashboard dashboard = null;
        try
        {
            dashboard = getDashboard(dashboardLegacyId);
        }
        catch (Exception e)
        {
            List<Dashboard> dashboards = getDashboards();
            // Keeps the 1-based position inside the list: 1 through size.
            if (dashboardLegacyId > 0 && dashboards.size() >= dashboardLegacyId)
            {
                // Dashboards without ids: treat the legacy id as a 1-based position
                if (dashboards.get(0).getId() == 0)
                {
                    dashboard = dashboards.get(dashboardLegacyId - 1);
                }
            }
        }
        return dashboard;
    }

    public List<DashboardGroupSection> getSections() {
        return getSections(false);
    }

    /**
     * With false the live list is returned, so changes to it change the group.
     */
    public List<DashboardGroupSection> getSections(boolean excludeDefaultDashboard) {
        if (excludeDefaultDashboard) {
            return excludeDefaultDashboard();
        }
        return sections;
    }

    /**
     * Only the first dashboard, across all sections, that matches the default is removed; later
     * matches stay, and a section left empty is still kept with its header. Any exception,
     * including one from fetching the default, makes it return the unfiltered live list.
     */
    public List<DashboardGroupSection> excludeDefaultDashboard() {
        List<DashboardGroupSection> dashboardGroupSection = null;
        try {
            Dashboard defaultDashboard = ContentPackUtil.getDefaultDashboard();
            boolean defaulDashboardExludeded = false;
            dashboardGroupSection = new ArrayList<DashboardGroupSection>();
            for (DashboardGroupSection groupSection : sections) {
                List<Dashboard> dashboards = new ArrayList<Dashboard>();
                for (Dashboard dashboard : groupSection.getDashboards()) {
                    if (!defaulDashboardExludeded && ContentPackUtil.isDefaultDashboard(dashboard, defaultDashboard)) {
                        defaulDashboardExludeded = true;
                        continue;
                    }
                    dashboards.add(dashboard);
                }
                dashboardGroupSection.add(new DashboardGroupSection(groupSection.getHeader(),dashboards));
            }
        } catch (Exception e) {
            logger.error("Failed to create default dashboard", e);
            dashboardGroupSection = sections;
        }
        return dashboardGroupSection;
    }

    public void setSections(List<DashboardGroupSection> sections)
    {
        this.sections = sections;
    }

    public User getOwner()
    {
        return owner;
    }

    public void setOwner(User owner)
    {
        this.owner = owner;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof DashboardGroup)) 
        {
            return false;
        }

        if (obj == this) 
        {
            return true;
        }

        DashboardGroup another = (DashboardGroup) obj;

        return new EqualsBuilder().
                append(this.getSections(), another.getSections()).
                append(this.getOwner(), another.getOwner()).
                isEquals();
    }

    @Override
      public int hashCode() {
        // Uses the same two fields as equals, so equal groups hash alike.
        return new HashCodeBuilder(11, 31)
            .append(getSections())
            .append(getOwner())
            .toHashCode();
      }
}
