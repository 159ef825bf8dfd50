/*
 * Builds a serializable API view of a stored SharedDashboardUrlDO, adding display names the DO
 * itself does not hold. The constructor copies the stored fields, then looks up the owner's user
 * name through RBACUserDAO. It then looks up the content pack and dashboard names through
 * UserContentBuilder, using the copied contentpackId, ownerId and dashboardId. Every lookup
 * failure becomes an empty string instead of an exception, so building a response does not fail
 * when the owner, pack or dashboard is missing.
 */
package com.vmware.loginsight.api.providers.sharedDashboard;

import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.Dashboard;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.database.dao.SharedDashboardUrlDO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.web.contentpack.UserContentBuilder;

import java.io.Serializable;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

public class SharedDashboardUrlResponse implements Serializable {

    private static final long serialVersionUID = 1396206787545061387L;

    /**
     * Log entries from this class appear under the SharedDashboardUrlProvider logger.
     */
    private static final Logger logger = CustomLogger.getLogger(SharedDashboardUrlProvider.class);
    private String shortName;
    /**
     * Holds the DO's dashboardName, meaning the name stored with the share; dashboardName below is
     * the current name found in the content pack.
     */
    private String sharedName;
    private String contentpackId;
    private String contentpackName;
    private String dashboardId;
    private String dashboardName;

    private String queryConstraintsJson;

    private Long queryStartTimeMillis;
    private Long queryEndTimeMillis;

    /**
     * Never null after construction from a DO, since null becomes 0; it can be null only through
     * the default constructor or the setter.
     */
    private Long expires;

    private UUID ownerId;
    /**
     * The looked-up user name, or "" when the lookup throws.
     */
    private String owner;

    public SharedDashboardUrlResponse() {
    }

    /**
     * Each call performs the user and content-pack lookups, so creating many responses repeats
     * them.
     */
    public SharedDashboardUrlResponse(final SharedDashboardUrlDO item) {
        this.shortName = item.getShortName();
        this.sharedName = item.getDashboardName();
        this.dashboardId = item.getDashboardId();
        this.contentpackId = item.getContentpackId();
        this.queryConstraintsJson = item.getQueryConstraintsJson();
        this.queryStartTimeMillis = item.getQueryStartTimeMillis();
        this.queryEndTimeMillis = item.getQueryEndTimeMillis();
        this.expires = item.getExpires() != null ? item.getExpires() : 0L;
        this.ownerId = item.getOwnerId();

        RBACUser rbacUser = null;
        // Any exception is caught, including a NullPointerException from getUserName() if getUser
        // returns null, and owner becomes "".
        try {
            rbacUser = new RBACUserDAO().getUser(item.getOwnerId());
            this.owner = rbacUser.getUserName();
        } catch (Exception e) {
            this.owner = "";
        }

        // Must run after contentpackId, ownerId and dashboardId are assigned, because it reads
        // them.
        setDashboardAndContentpackNames();
    }

    /**
     * Resets both names to "" first, so each one stays empty unless its lookup succeeds.
     */
    private void setDashboardAndContentpackNames() {
        dashboardName = "";
        contentpackName = "";

        ContentPack cp = null;
        // A failure here is swallowed without logging, and cp stays null, so both names remain "".
        try {
            cp = UserContentBuilder.getContentPackById(contentpackId, ownerId);
        } catch (Exception e) {
        }

        if (cp != null) {
            contentpackName = cp.getName();
            Dashboard dashboard = null;
            try {
                // The UUID form is tried first; a non-UUID id makes UUID.fromString throw, and
                // that is caught silently.
                dashboard = cp.getDashboardGroup().getDashboardByUuid(UUID.fromString(dashboardId));
            } catch (Exception e) {
            }

            // Falls back to a numeric legacy id, such as "42"; a non-numeric id or a failed lookup
            // is logged as a warning.
            if (dashboard == null) {
                try {
                    int dashboardLegacyId = Integer.parseInt(dashboardId);
                    dashboard = cp.getDashboardGroup().getDashboardByLegacyId(dashboardLegacyId);
                } catch (Exception ex) {
                    logger.warn("Cannot find dashboard by ID in shared dashboard URL. " + ex.getMessage());
                }
            }

            if (dashboard != null) {
                dashboardName = dashboard.getName();
            }
        }
    }


    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getSharedName() {
        return sharedName;
    }

    public void setSharedName(String sharedName) {
        this.sharedName = sharedName;
    }



    public Long getExpires() {
        return expires;
    }

    public void setExpires(Long expires) {
        this.expires = expires;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(UUID ownerId) {
        this.ownerId = ownerId;
    }

    public String getContentpackId() {
        return contentpackId;
    }

    public void setContentpackId(String contentpackId) {
        this.contentpackId = contentpackId;
    }

    public String getDashboardId() {
        return dashboardId;
    }

    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
    }

    public String getQueryConstraintsJson() {
        return queryConstraintsJson;
    }

    public void setQueryConstraintsJson(String queryConstraintsJson) {
        this.queryConstraintsJson = queryConstraintsJson;
    }

    public Long getQueryStartTimeMillis() {
        return queryStartTimeMillis;
    }

    public void setQueryStartTimeMillis(Long queryStartTimeMillis) {
        this.queryStartTimeMillis = queryStartTimeMillis;
    }

    public Long getQueryEndTimeMillis() {
        return queryEndTimeMillis;
    }

    public void setQueryEndTimeMillis(Long queryEndTimeMillis) {
        this.queryEndTimeMillis = queryEndTimeMillis;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getContentpackName() {
        return contentpackName;
    }

    public void setContentpackName(String contentpackName) {
        this.contentpackName = contentpackName;
    }

    public String getDashboardName() {
        return dashboardName;
    }

    public void setDashboardName(String dashboardName) {
        this.dashboardName = dashboardName;
    }

}
