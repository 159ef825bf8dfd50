/*
 * Stores shared dashboard links in the shared_dashboard_urls Cassandra table. Each row is keyed by
 * a random short name and holds the owner, dashboard name and id, content pack id, query
 * constraints, query time range and expiry. createSharedDashboardUrl generates the short name and
 * inserts only if it is unused, retrying on collision; updateSharedDashboardUrl overwrites a row
 * that must already exist. Lookup and deletion by owner scan the whole table and filter in memory.
 * Rows are read back by column position, so the order of ALL ties inserts and reads together.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.policies.Policies;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.TimedDowngradingConsistencyRetryPolicy;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.db.data.User;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class SharedDashboardUrlDAO extends CassandraClient {
    private static final CassandraDSL.Column SHORT_NAME = new CassandraDSL.Column("short_name");
    private static final CassandraDSL.Column OWNER_ID = new CassandraDSL.Column("owner_id", DataType.uuid());
    private static final CassandraDSL.Column DASHBOARD_NAME = new CassandraDSL.Column("dashboard_name");
    private static final CassandraDSL.Column CONTENTPACK_ID = new CassandraDSL.Column("contentpack_id");
    private static final CassandraDSL.Column DASHBOARD_ID = new CassandraDSL.Column("dashboard_id");
    private static final CassandraDSL.Column QUERY_CONSTRAINTS_JSON = new CassandraDSL.Column("query_constraints_json");
    private static final CassandraDSL.Column QUERY_START_TIME = new CassandraDSL.Column("query_start_time");
    private static final CassandraDSL.Column QUERY_END_TIME = new CassandraDSL.Column("query_end_time");
    private static final CassandraDSL.Column EXPIRY_DATE = new CassandraDSL.Column("expires");

    /**
     * The order matters: inserts bind values in this order, and instantiateSharedDashboardUrl
     * reads row columns by index 0 to 8 against it.
     */
    private static final CassandraDSL.Column ALL[] = {SHORT_NAME, OWNER_ID, DASHBOARD_NAME, CONTENTPACK_ID, DASHBOARD_ID, QUERY_CONSTRAINTS_JSON, QUERY_START_TIME, QUERY_END_TIME, EXPIRY_DATE};
    private static final CassandraDSL.Table SHARED_DASHBOARD_URL_TBL = new CassandraDSL.Table("shared_dashboard_urls", ALL);


    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int SIZE_ALPHABET = ALPHABET.length();
    /**
     * With 62 characters per position and 36 positions there are 62^36 possible names, which keeps
     * collisions in createSharedDashboardUrl rare.
     */
    private static final int SHORT_LEN = 36;


    public SharedDashboardUrlDAO() {
        super(
                null,
                ConsistencyLevel.QUORUM,
                ConsistencyLevel.QUORUM,
                ConsistencyLevel.QUORUM,
                Policies.defaultRetryPolicy(),
                new TimedDowngradingConsistencyRetryPolicy(),
                Policies.defaultRetryPolicy()
        );
    }

    public void deleteSharedDashboardUrl(String shortName) throws CassandraException {
        delete.from(SHARED_DASHBOARD_URL_TBL).where(SHORT_NAME.eq(shortName)).exec();
    }

    /**
     * Delete all of the shared dashboard urls owned by the given user.
     * @param user The user whose urls should all be deleted.
     * @throws CassandraException
     */
    public void deleteSharedDashboardUrls(User user) throws CassandraException {
        // Reads every matching row first and then deletes them one at a time; an exception partway
        // leaves the earlier deletions in place.
        List<SharedDashboardUrlDO> urlList = getSharedDashboardUrls(user.getUuid());
        for (SharedDashboardUrlDO url : urlList) {
            deleteSharedDashboardUrl(url.getShortName());
        }
    }

    public SharedDashboardUrlDO getSharedDashboardUrl(String shortName) throws CassandraException {
        // A short name that StringUtils.notEmpty rejects returns null without a query. Otherwise
        // only the first returned row is used, and a result with no rows also gives null.
        if(StringUtils.notEmpty(shortName)) {
            ResultSet results = select(ALL).from(SHARED_DASHBOARD_URL_TBL).where(SHORT_NAME.eq(shortName)).exec();
            Row row = results.one();
            if(row != null) {
                return instantiateSharedDashboardUrl(row);
            }
        }
        return null;
    }

    public List<SharedDashboardUrlDO> getSharedDashboardUrls(UUID ownerId) throws CassandraException {
        // Full table scan filtered in memory. Rows with a null owner never match, and a null
        // ownerId matches nothing.
        return getSharedDashboardUrls()
                .stream()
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

    public String createSharedDashboardUrl(SharedDashboardUrlDO item) throws CassandraException, Exception {
        int maxTry = 5;
        // Makes up to five attempts, each with a fresh name. item's short name is overwritten
        // every time, so after a failure it holds the last rejected name.
        for(int i = 0; i < maxTry; i++) {
            String shortName = generateShortName();
            item.setShortName(shortName);

            // ifNotExists makes the insert conditional. wasApplied is false when a row with this
            // short name already exists, and that row is left untouched.
            ResultSet result = insert.into(SHARED_DASHBOARD_URL_TBL,ALL)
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

            if(result.wasApplied()){
                return shortName;
            }else{
                // i is zero-based, so the first attempt is logged as #0.
                logger.warn("Attempt #"+i+". Generated dashboard sharing URL "+shortName+" is already used.");
            }
        }

        logger.error("Failed to find unused dashboard sharing URL. Tried " + maxTry +" times and detected collisions.");

        // When all five names collided, callers get null rather than an exception.
        return null;
    }

    public void updateSharedDashboardUrl(SharedDashboardUrlDO item) throws CassandraException {
        // Checked first so that an unknown short name throws instead of being created, since a
        // Cassandra insert creates a missing row as well as overwriting an existing one.
        if(getSharedDashboardUrl(item.getShortName()) == null){
            throw new CassandraException("Updating a none-existing shared dashboard URL.");
        }
        insert.into(SHARED_DASHBOARD_URL_TBL, SHORT_NAME, OWNER_ID, DASHBOARD_NAME, CONTENTPACK_ID, DASHBOARD_ID, QUERY_CONSTRAINTS_JSON, QUERY_START_TIME, QUERY_END_TIME, EXPIRY_DATE)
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

    private SharedDashboardUrlDO instantiateSharedDashboardUrl(Row row) throws CassandraException {
        if(row != null) {
            String shortName = row.getString(0);
            UUID owner_id = row.getUUID(1);
            String dashboardName = row.getString(2);
            String contentpackId = row.getString(3);
            String dashboardId = row.getString(4);
            String queryConstraintsJson = row.getString(5);
            // Row.getLong returns 0 for a null cell, so missing query times and expiry come back
            // as 0 rather than null.
            Long queryStartTime = row.getLong(6);
            Long queryEndTime = row.getLong(7);
            Long expires = row.getLong(8);

            // The constructor's argument order differs from the column order: the owner id is
            // passed last.
            return new SharedDashboardUrlDO(shortName, dashboardName, contentpackId, dashboardId, queryConstraintsJson, queryStartTime, queryEndTime, expires, owner_id);
        }
        return null;
    }

    private String generateShortName() {
        // Each of the 36 characters is picked independently and uniformly from ALPHABET using a
        // new SecureRandom.
        String shortName = "";
        SecureRandom random = new SecureRandom();
        for(int i = 0; i < SHORT_LEN; i++) {
            shortName += ALPHABET.charAt(random.nextInt(SIZE_ALPHABET));
        }
        return shortName;
    }

}
