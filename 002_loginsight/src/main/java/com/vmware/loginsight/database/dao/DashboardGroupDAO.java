/*
 * Keeps one dashboard group per owner as a content string in the dashboard_groups table, keyed by
 * the UUID that getOwnerUuid derives from a User. Readers rebuild a DashboardGroup and look up its
 * owner through RBACUserDAO. Writers insert, update, or only queue an update statement for the
 * caller to run. Each update path first reads the group through getDashboardGroup to check that it
 * exists.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.contentpack.Dashboard;
import com.vmware.loginsight.commons.contentpack.DashboardGroup;
import com.vmware.loginsight.commons.db.data.User;

import java.util.List;
import java.util.UUID;

public class DashboardGroupDAO extends UserContentDAO<DashboardGroupDO> {

    private static final CassandraDSL.Column OWNER_ID = new CassandraDSL.Column("owner_id");
    private static final CassandraDSL.Column CONTENT = new CassandraDSL.Column("content");
    private static final CassandraDSL.Table DASHBOARD_TBL = new CassandraDSL.Table(
            "dashboard_groups",
            OWNER_ID,
            CONTENT
    );

    /**
     * Sets each dashboard's namespace to "shared" when the owner lookup gives a null user, and to
     * "user" otherwise. The owner is fetched with getUser, unlike the NoUserStatus variant.
     */
    public DashboardGroup getDashboardGroup(User user) throws CassandraException {
        Row row = select(OWNER_ID, CONTENT)
                .from(DASHBOARD_TBL)
                .where(OWNER_ID.eq(getOwnerUuid(user)))
                .one();
        if (row != null) {
            User dbUser = User.fromRBACUser(new RBACUserDAO().getUser(row.getUUID(0)));
            String content = row.getString(1);
            DashboardGroup dashboardGroup = new DashboardGroup();
            dashboardGroup.setOwner(dbUser);
            dashboardGroup.setContent(content);

            // Set the content-pack namespace in each dashboard inside the dashboard group
            for (Dashboard dashboard : dashboardGroup.getDashboards()) {
                dashboard.setContentPackNamespace(((null == dbUser) ? "shared" : "user"));
            }

            return dashboardGroup;
        }
        return null;
    }

    /**
     * Same row read as getDashboardGroup, but the owner comes from getUserNoStatus and the
     * dashboards' namespaces are left unset.
     */
    public DashboardGroup getDashboardGroupNoUserStatus(User user) throws CassandraException {
        Row row = select(OWNER_ID, CONTENT)
                .from(DASHBOARD_TBL)
                .where(OWNER_ID.eq(getOwnerUuid(user)))
                .one();
        if (row != null) {
            User dbUser = User.fromRBACUser(new RBACUserDAO().getUserNoStatus(row.getUUID(0)));
            String content = row.getString(1);
            DashboardGroup dashboardGroup = new DashboardGroup();
            dashboardGroup.setOwner(dbUser);
            dashboardGroup.setContent(content);
            return dashboardGroup;
        }
        return null;
    }

    public void deleteDashboardGroup(User nullableUser) throws CassandraException {
        delete
                .from(DASHBOARD_TBL)
                .where(OWNER_ID.eq(getOwnerUuid(nullableUser)))
                .exec();
    }

    /**
     * Returns the owner key it wrote under; in CQL an INSERT on an existing key overwrites that
     * row's content.
     */
    public UUID saveDashboardGroup(DashboardGroup group) throws CassandraException {
        UUID ownerId = getOwnerUuid(group.getOwner());
        insert.into(DASHBOARD_TBL, OWNER_ID, CONTENT)
                .values(ownerId, group.getContent())
                .exec();
        return ownerId;
    }

    /**
     * Inserts when no group exists yet. The update then runs in both cases, so after an insert the
     * same content is written a second time.
     */
    public void addOrUpdateDashboardGroup(DashboardGroup group) throws CassandraException {
        if (getDashboardGroup(group.getOwner()) == null) {
            UUID ownerId = getOwnerUuid(group.getOwner());
            insert.into(DASHBOARD_TBL, OWNER_ID, CONTENT)
                    .values(ownerId, group.getContent())
                    .exec();
        }
        update(DASHBOARD_TBL)
                .set(CONTENT.eq(group.getContent()))
                .where(OWNER_ID.eq(getOwnerUuid(group.getOwner())))
                .exec();
    }

    /**
     * Throws when no group exists, so this path never creates a row; the existence check and the
     * update are separate requests.
     */
    public void updateDashboardGroup(DashboardGroup group) throws CassandraException {
        if (getDashboardGroup(group.getOwner()) == null) {
            throw new CassandraException("Updating a non-existing dashboard group.");
        }
        update(DASHBOARD_TBL)
                .set(CONTENT.eq(group.getContent()))
                .where(OWNER_ID.eq(getOwnerUuid(group.getOwner())))
                .exec();
    }

    /**
     * Executes nothing itself: after the same existence check, it appends a bound CQL update, with
     * content first and owner UUID second to match the placeholders.
     */
    public void getUpdateDashboardGroupStatement (DashboardGroup group,
                                                    List<Statement> statements) throws CassandraException {
        if (getDashboardGroup(group.getOwner()) == null) {
            throw new CassandraException("Updating a non-existing dashboard group.");
        }
        statements
                .add(bindStatement(
                    "update dashboard_groups set content = ? where owner_id = ?",
                        group.getContent(),
                        getOwnerUuid(group.getOwner())));

    }
}
