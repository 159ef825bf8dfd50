/*
 * Persists shareable dashboard links in shared_dashboard_urls, keyed by a generated short name,
 * and maps rows to SharedDashboardUrlDO. Creation picks a random UUID as the short name and
 * inserts only if that name is absent. Updates first confirm that the row exists, then rewrite
 * every column. Per-owner reads and deletes scan the whole table and filter by owner in memory, so
 * their cost grows with the total number of shared links.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.type.DataTypes;
import com.vmware.loginsight.CassandraDriverProfiles;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.db.data.User;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class SharedDashboardUrlDAO extends CassandraClient {
    private static final CassandraDSL.Column SHORT_NAME = new CassandraDSL.Column("short_name");
    private static final CassandraDSL.Column OWNER_ID = new CassandraDSL.Column("owner_id", DataTypes.UUID);
    private static final CassandraDSL.Column DASHBOARD_NAME = new CassandraDSL.Column("dashboard_name");
    private static final CassandraDSL.Column CONTENTPACK_ID = new CassandraDSL.Column("contentpack_id");
    private static final CassandraDSL.Column DASHBOARD_ID = new CassandraDSL.Column("dashboard_id");
    private static final CassandraDSL.Column QUERY_CONSTRAINTS_JSON = new CassandraDSL.Column("query_constraints_json");
    private static final CassandraDSL.Column QUERY_START_TIME = new CassandraDSL.Column("query_start_time");
    private static final CassandraDSL.Column QUERY_END_TIME = new CassandraDSL.Column("query_end_time");
    private static final CassandraDSL.Column EXPIRY_DATE = new CassandraDSL.Column("expires");

    /**
     * The order must match instantiateSharedDashboardUrl, which reads columns 0 to 8 by index, and
     * the order of values in createSharedDashboardUrl.
     */
    private static final CassandraDSL.Column[] ALL = new CassandraDSL.Column[] {
            SHORT_NAME, OWNER_ID, DASHBOARD_NAME, CONTENTPACK_ID, DASHBOARD_ID, QUERY_CONSTRAINTS_JSON, QUERY_START_TIME, QUERY_END_TIME, EXPIRY_DATE};
    private static final CassandraDSL.Table SHARED_DASHBOARD_URL_TBL = new CassandraDSL.Table("shared_dashboard_urls", ALL);

    public SharedDashboardUrlDAO() {
        // Only the read profile is set; everything else comes from the builder's defaults.
        super(CassandraClient.builder().setReadProfile(CassandraDriverProfiles.TIMED_DOWNGRADING));
    }

    public void deleteSharedDashboardUrl(String shortName) throws CassandraException {
        delete.from(SHARED_DASHBOARD_URL_TBL).where(SHORT_NAME.eq(shortName)).exec();
    }

    public void deleteSharedDashboardUrls(User user) throws CassandraException {
        // Gets the owner's links through a full scan, then issues one delete per short name. A
        // failure partway through leaves the earlier deletes applied.
        List<SharedDashboardUrlDO> urlList = getSharedDashboardUrls(user.getUuid());
        for (SharedDashboardUrlDO url : urlList) {
            deleteSharedDashboardUrl(url.getShortName());
        }
    }

    public SharedDashboardUrlDO getSharedDashboardUrl(String shortName) throws CassandraException {
        // A name that StringUtils.notEmpty rejects returns null without touching the table.
        if (StringUtils.notEmpty(shortName)) {
            ResultSet results = select(ALL).from(SHARED_DASHBOARD_URL_TBL).where(SHORT_NAME.eq(shortName)).exec();
            Row row = results.one();
            if (row != null) {
                return instantiateSharedDashboardUrl(row);
            }
        }
        return null;
    }

    public List<SharedDashboardUrlDO> getSharedDashboardUrls(UUID ownerId) throws CassandraException {
        return getSharedDashboardUrls().stream()
                .filter(sharedDashboardUrl -> sharedDashboardUrl.getOwnerId() != null && sharedDashboardUrl.getOwnerId().equals(ownerId))
                .collect(Collectors.toList());
    }

    public List<SharedDashboardUrlDO> getSharedDashboardUrls() throws CassandraException {
        List<SharedDashboardUrlDO> sharedDashboardUrls = new ArrayList<>();
        ResultSet resultSet = select(ALL).from(SHARED_DASHBOARD_URL_TBL).exec();
        for (Row row : resultSet) {
            sharedDashboardUrls.add(instantiateSharedDashboardUrl(row));
        }
        return sharedDashboardUrls;
    }

    public String createSharedDashboardUrl(SharedDashboardUrlDO item) throws CassandraException {
        // The short name is a random UUID string. It is stored on the item before the insert, so
        // the caller's object carries it as well.
        String shortName = UUID.randomUUID().toString();
        item.setShortName(shortName);
        // ifNotExists makes the insert conditional on the short name being absent; the values
        // follow the order of ALL.
        ResultSet result = insert.into(SHARED_DASHBOARD_URL_TBL, ALL)
                .values(
                        shortName,
                        item.getOwnerId(),
                        item.getDashboardName(),
                        item.getContentpackId(),
                        item.getDashboardId(),
                        item.getQueryConstraintsJson(),
                        item.getQueryStartTimeMillis(),
                        item.getQueryEndTimeMillis(),
                        item.getExpires())
                .ifNotExists()
                .exec();
        // A rejected insert is only logged; the generated name is still returned.
        if (!result.wasApplied()) {
            logger.error("Failed to insert dashboard sharing URL. " + result.getExecutionInfos());
        }

        return shortName;
    }

    public void updateSharedDashboardUrl(SharedDashboardUrlDO item) throws CassandraException {
        // Existence is checked with a separate read. getSharedDashboardUrl returns null for an
        // empty short name, so such items are rejected here too.
        if (getSharedDashboardUrl(item.getShortName()) == null) {
            throw new CassandraException("Updating a none-existing shared dashboard URL.");
        }

        // Without ifNotExists, this insert overwrites the existing row with every field from item,
        // including owner and expiry.
        insert.into(
                SHARED_DASHBOARD_URL_TBL,
                SHORT_NAME,
                OWNER_ID,
                DASHBOARD_NAME,
                CONTENTPACK_ID,
                DASHBOARD_ID,
                QUERY_CONSTRAINTS_JSON,
                QUERY_START_TIME,
                QUERY_END_TIME,
                EXPIRY_DATE)
                .values(
                        item.getShortName(),
                        item.getOwnerId(),
                        item.getDashboardName(),
                        item.getContentpackId(),
                        item.getDashboardId(),
                        item.getQueryConstraintsJson(),
                        item.getQueryStartTimeMillis(),
                        item.getQueryEndTimeMillis(),
                        item.getExpires())
                .exec();

    }

    private SharedDashboardUrlDO instantiateSharedDashboardUrl(Row row) {
        // A null row maps to null.
        if (row != null) {
            String shortName = row.getString(0);
            UUID owner_id = row.getUuid(1);
            String dashboardName = row.getString(2);
            String contentpackId = row.getString(3);
            String dashboardId = row.getString(4);
            String queryConstraintsJson = row.getString(5);
            // getLong returns a primitive, so a NULL time arrives as 0 boxed into Long, never as
            // null.
            Long queryStartTime = row.getLong(6);
            Long queryEndTime = row.getLong(7);
            Long expires = row.getLong(8);
            return new SharedDashboardUrlDO(
                    shortName,
                    dashboardName,
                    contentpackId,
                    dashboardId,
                    queryConstraintsJson,
                    queryStartTime,
                    queryEndTime,
                    expires,
                    owner_id
            );
        }
        return null;
    }
}
