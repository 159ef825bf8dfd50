/*
 * Stores content packs as JSON text keyed by namespace in a bucketed Cassandra table, and keeps
 * one modification timestamp for that table in a second table so readers can cheaply tell whether
 * anything changed. A save or delete first writes the pack row, then bumps that table timestamp,
 * then brings the pack's alerts in line through AlertDAO. A save updates stored alerts that share
 * a name with the new ones and deletes the rest. A delete first removes the scheduled reports tied
 * to the pack's dashboards, and afterwards all of its alerts. refreshContentPackCache reads the
 * table timestamp, then the per-namespace timestamps, and rebuilds a ContentPackCache by diffing
 * old against new times, loading only new or newer packs.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ContentPackCache;
import com.vmware.loginsight.commons.contentpack.Dashboard;
import com.vmware.loginsight.commons.contentpack.DashboardGroup;
import com.vmware.loginsight.commons.contentpack.DashboardGroupSection;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.Logger;

public class ContentPackDAO extends CassandraClient {
    /**
     * Bucket count given to the content pack table definition together with the int BUCKET column.
     */
    private static final int BUCKET_COUNT = 20;
    private static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataType.cint());
    private static final CassandraDSL.Column NAME_SPACE = new CassandraDSL.Column("namespace", DataType.text());
    private static final CassandraDSL.Column CONTENT = new CassandraDSL.Column("content");
    private static final CassandraDSL.Column LAST_MODIFIED_TIME = new CassandraDSL.Column("last_modified_time");
    private static final CassandraDSL.Column TABLE_NAME = new CassandraDSL.Column("table_name");
    /**
     * Shares the column name last_modified_time with LAST_MODIFIED_TIME but is used only with
     * MODIFICATION_CHECK_TBL, where it is read and written by table name.
     */
    private static final CassandraDSL.Column TABLE_MODIFIED_TIME = new CassandraDSL.Column("last_modified_time");
    private static final CassandraDSL.Table CONTENT_PACKS_TBL = new CassandraDSL.Table(
            "content_packs_v2",
            BUCKET,
            BUCKET_COUNT,
            NAME_SPACE,
            CONTENT,
            LAST_MODIFIED_TIME
    );

    /**
     * Holds a timestamp per table name; this class only uses the entry named by
     * CONTENT_PACKS_TBL.toString(), which refreshContentPackCache compares with the cache before
     * doing any wider read.
     */
    private static final CassandraDSL.Table MODIFICATION_CHECK_TBL = new CassandraDSL.Table(
            "table_modification_times",
            TABLE_NAME,
            TABLE_MODIFIED_TIME
    );

    /**
     * Delegates with isStartupMigration false, so the alert work uses an AlertDAO built with
     * false.
     */
    public void saveOrUpdateContentPack(String namespace, String contentJson) throws CassandraException {
        saveOrUpdateContentPack(namespace, contentJson, false);
    }

    public void saveOrUpdateContentPack(String namespace, String contentJson, boolean isStartupMigration) throws
            CassandraException {
        logger.info("Saving content pack: " + namespace);
        // The same millisecond value is stored on the pack row and as the table timestamp, so the
        // two agree for this save.
        Long lastModifiedTime = System.currentTimeMillis();
        insert.into(CONTENT_PACKS_TBL, NAME_SPACE, CONTENT, LAST_MODIFIED_TIME)
                .values(namespace, contentJson, lastModifiedTime)
                .exec();
        // Bumped after the insert, so a reader that sees the new table time will also find the new
        // row.
        updateTimeModifiedTime(lastModifiedTime);

        // Update the stored alerts that belong to the content pack
        ContentPack cp = getContentPack(namespace);
        // The migration flag only reaches the AlertDAO constructor; the pack write above does not
        // depend on it.
        AlertDAO alertsDao = getAlertDao(isStartupMigration);
        List<Alert> existingCPAlerts = alertsDao.getAlertsByContenpackNamespace(namespace);
        // Stored alerts are grouped by name because more than one stored alert can share a name;
        // every alert in a group is handled the same way below.
        Map<String, List<Alert>> existingCPAlertsByAlertName = new HashMap<>();
        existingCPAlerts.forEach(alert -> {
            if (null == existingCPAlertsByAlertName.get(alert.getName())) {
                existingCPAlertsByAlertName.put(alert.getName(), new ArrayList<>());
            }
            existingCPAlertsByAlertName.get(alert.getName()).add(alert);
        });

        // cp was re-read from the row just written, so these alerts come from the parsed
        // contentJson, and each is stamped with this namespace before being compared.
        cp.getAlerts().forEach(alert -> {
            alert.setContentPackNamespace(namespace);
            // Find the alert in the DB (if exists) and if it does, update it
            if (null != existingCPAlertsByAlertName.get(alert.getName())) {
                // Every stored alert with the matching name gets the new definition:
                // copyAlertNotificationAndMetaData is called with the new alert first and the
                // stored one second, then updateAlert. A failure is logged and the loop goes on,
                // so one bad alert does not stop the others or fail the save.
                existingCPAlertsByAlertName.get(alert.getName()).forEach(existingAlert -> {
                    logger.info("Updating content pack alert '" + alert.getName() + "'");
                    Alert.copyAlertNotificationAndMetaData(alert, existingAlert);
                    try {
                        alertsDao.updateAlert(alert, existingAlert);
                    } catch (Exception e) {
                        logger.error("Failed to update content pack alert '" + alert.getName() + "'", e);
                    }
                });
                // Removing the name marks those stored alerts as matched, so the names left
                // afterwards are alerts the new version no longer has. Example: stored A and B,
                // new pack has A and C, so A is updated, B is deleted below, and C is neither
                // updated nor deleted here.
                existingCPAlertsByAlertName.remove(alert.getName());
            }
        });
        // Clean up - delete remaining alerts from DB that are not contained in the new CP content
        existingCPAlertsByAlertName.values().forEach(alerts -> alerts.stream().forEach(alert -> {
            // Each deletion is tried on its own; errors are logged, not thrown, so the method
            // still returns normally.
            try {
                logger.info("Deleting content pack alert '" + alert.getName() + "' since it is " +
                        "no longer included in the new content pack version");
                alertsDao.deleteAlert(alert.getOwner(), alert.getId());
            } catch (Exception e) {
                logger.error("Failed to delete content pack alert '" + alert.getName() + "'", e);
            }
        }));
    }

    /**
     * Reads every row and parses it with the same helper as the single lookup. The extra
     * LAST_MODIFIED_TIME column is selected, but only columns 0 and 1 are used.
     */
    public Map<String, ContentPack> getAllContentPacks() throws CassandraException {
        ResultSet resultSet = select(NAME_SPACE, CONTENT, LAST_MODIFIED_TIME)
                .from(CONTENT_PACKS_TBL)
                .exec();
        return instantiateContentPacks(resultSet);
    }

    // Get specific ContentPack by namespace

    public ContentPack getContentPack(String namespace) throws CassandraException {
        // A null row is turned into a null result below instead of an exception.
        Row row = select(NAME_SPACE, CONTENT)
                .from(CONTENT_PACKS_TBL)
                .where(NAME_SPACE.eq(namespace))
                .one();
        Map.Entry<String, ContentPack> cpPair = instantiateContentPack(row);
        return cpPair == null ? null : cpPair.getValue();
    }

    // Get list of ContentPacks from list of namespaces

    public Map<String, ContentPack> getContentPacks(List<String> namespaceList) throws CassandraException {
        // A single IN query over the given namespaces; a namespace with no row is simply absent
        // from the returned map.
        ResultSet resultSet = select(NAME_SPACE, CONTENT)
                .from(CONTENT_PACKS_TBL)
                .where(NAME_SPACE.in(namespaceList))
                .exec();
        return instantiateContentPacks(resultSet);
    }

    /**
     * Maps namespace to last write time for every row; index 0 and 1 follow the select order
     * NAME_SPACE, LAST_MODIFIED_TIME.
     */
    public Map<String, Long> getModifiedTimeMap() throws CassandraException {
        Map<String, Long> modifiedTimeMap = new HashMap<>();
        ResultSet resultSet = select(NAME_SPACE, LAST_MODIFIED_TIME)
                .from(CONTENT_PACKS_TBL)
                .exec();
        for (Row row : resultSet) {
            if (row != null) {
                modifiedTimeMap.put(row.getString(0), row.getLong(1));
            }
        }
        return modifiedTimeMap;
    }

    /**
     * Gives 0 when the tracking row is missing. Example: no row yields 0, a cache at 0 compares 0
     * >= 0, and the refresh returns false without reading packs.
     */
    public long getTableModifiedTime() throws CassandraException {
        Row row = select(TABLE_MODIFIED_TIME)
                .from(MODIFICATION_CHECK_TBL)
                .where(TABLE_NAME.eq(CONTENT_PACKS_TBL.toString()))
                .one();
        return row == null ? 0 : row.getLong(0);
    }

    /**
     * In CQL an UPDATE on a missing key creates the row, so the first save or delete also creates
     * this table's tracking entry.
     */
    public void updateTimeModifiedTime(long currentTime) throws CassandraException {
        update(MODIFICATION_CHECK_TBL)
                .set(TABLE_MODIFIED_TIME.eq(currentTime))
                .where(TABLE_NAME.eq(CONTENT_PACKS_TBL.toString()))
                .exec();
    }

    // Refresh the ContentPackCache from the database when the content packs table has changed;
    // returns true if the cache was updated
    public boolean refreshContentPackCache(ContentPackCache cache) throws CassandraException {
        // First and cheapest read: one row from the tracking table, run through invokeAndTime with
        // CASSANDRA_EXCEPTION_TRANSFORMER, as the second read is.
        long tableLastModifiedTime = invokeAndTime("ContentPackCache refresh preliminary check",
                CASSANDRA_EXCEPTION_TRANSFORMER,
                new Callable<Long>() {
                    @Override
                    public Long call() throws Exception {
                        return getTableModifiedTime();
                    }
                });
        // Example: cache at 1000 and table at 1000 stops here with no more reads; table at 1500
        // goes on to the per-pack check.
        if (cache.getTableModifiedTime() >= tableLastModifiedTime) {
            // Table has not been modified, cache is up-to-date
            return false;
        }
        logger.info("Content packs table has been modified, refreshing ContentPackCache");
        Map<String, Long> newModifiedTimeMap = invokeAndTime("get content pack modified time map",
                CASSANDRA_EXCEPTION_TRANSFORMER,
                new Callable<Map<String, Long>>() {
                    @Override
                    public Map<String, Long> call() throws Exception {
                        return getModifiedTimeMap();
                    }
                });
        // Even with a newer table time, identical per-namespace times mean there is nothing to
        // reload. The cache keeps its old table time in that case, so later calls repeat both
        // reads until a per-pack time changes.
        if (newModifiedTimeMap.equals(cache.getModifiedTimeMap())) {
            return false;
        }
        // Work on a copy, so the cache's own map is left alone until updateCache; packs that did
        // not change carry over without being reloaded.
        Map<String, ContentPack> newContentPackMap = new HashMap<>(cache.getContentPackMap());
        // Remove deleted ContentPacks
        List<String> deletedList = findDeletedCPList(newModifiedTimeMap, cache.getModifiedTimeMap());
        // Each namespace that vanished is dropped from the new map, and its icon is removed
        // through the pack object still held by the old cache.
        for (String namespace : deletedList) {
            newContentPackMap.remove(namespace);
            ContentPack deletedPack = cache.getContentPackMap().get(namespace);
            if (deletedPack != null) {
                deletedPack.deleteContentPackIcon();
            }
        }
        // Update with Recently Modified ContentPacks and new versions of ContentPacks
        List<String> updatedList = findUpdatedCPList(newModifiedTimeMap, cache.getModifiedTimeMap());
        // Only new or newer namespaces are loaded, in one IN query. Each loaded pack writes its
        // icon file before it replaces the old entry; null packs are skipped, so the old entry, if
        // any, stays.
        if (!updatedList.isEmpty()) {
            Map<String, ContentPack> packsToUpdate = getContentPacks(updatedList);
            for (Map.Entry<String, ContentPack> entry : packsToUpdate.entrySet()) {
                if (entry.getValue() != null) {
                    entry.getValue().writeIconFile();
                    newContentPackMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
        logger.info("Updating ContentPackCache: \n  Removed content packs:" + deletedList + "  \n  Added content " +
                "packs:" + updatedList);
        // The namespace map starts from initializeNamespaceMap and gains namespace to display name
        // for each pack whose name is not null.
        Map<String, String> newNamespaceMap = ContentPackCache.initializeNamespaceMap();
        for (Map.Entry<String, ContentPack> entry : newContentPackMap.entrySet()) {
            if (entry.getValue().getName() != null) {
                newNamespaceMap.put(entry.getKey(), entry.getValue().getName());
            }
        }
        // Stores the table time read at the start, so the next call's first check compares against
        // it.
        cache.updateCache(newContentPackMap, newModifiedTimeMap, newNamespaceMap, tableLastModifiedTime);
        return true;
    }

    // Delete specific namespace. Always returns true.

    public boolean deleteContentPack(String namespace) throws CassandraException {
        logger.info("Deleting content pack: " + namespace);
        // The pack is read before its row is deleted, because its dashboards are needed to find
        // the scheduled reports.
        ContentPack contentPack = getContentPack(namespace);
        if (contentPack != null) {

            // Delete all the scheduled reports associated with this content pack
            List<Statement> statements = new ArrayList<>();
            // Each processReportsWithDashboardId call with DELETE is given the shared statements
            // list, which execute then runs after the loop.
            ScheduledReportDAO scheduledReportDAO = new ScheduledReportDAO();

            // Iterate over the dashboards of the first section and delete the associated scheduled reports
            DashboardGroup dashboardGroup = contentPack.getDashboardGroup();
            if(dashboardGroup != null) {
                List<DashboardGroupSection> dashboardGroupSections = dashboardGroup.getSections();
                if (dashboardGroupSections != null && !dashboardGroupSections.isEmpty()) {
                    List<Dashboard> dashboards = dashboardGroupSections.get(0).getDashboards();
                    for (Dashboard db : dashboards) {
                        scheduledReportDAO.processReportsWithDashboardId(
                                ScheduledReportDAO.Action.DELETE,
                                db.getUuid(),
                                null,
                                statements
                        );
                    }
                }
            }
            // When the pack has no dashboard group or no sections, the list is empty here.
            execute(statements);
        }
        // The row delete and the timestamp bump run even when no pack was found, so caches recheck
        // after any delete call.
        delete
                .from(CONTENT_PACKS_TBL)
                .where(NAME_SPACE.eq(namespace))
                .exec();
        updateTimeModifiedTime(System.currentTimeMillis());

        // Delete any alerts inside the content pack
        AlertDAO alertDao = getAlertDao();
        // Alerts are deleted after the pack row is gone. Each failure is logged and skipped, so
        // the method still returns true.
        List<Alert> existingCPAlerts = alertDao.getAlertsByContenpackNamespace(namespace);
        existingCPAlerts.forEach(alert -> {
            try {
                logger.info("Deleting content pack alert '" + alert.getName() + "'");
                alertDao.deleteAlert(alert.getOwner(), alert.getId());
            } catch (Exception e) {
                logger.error("Failed to delete content pack alert '" + alert.getName() + "'", e);
            }
        });

        return true;
    }

    //  Private helper functions

    private Map.Entry<String, ContentPack> instantiateContentPack(Row row) throws CassandraException {
        // A missing row gives null, which both callers check for.
        if (row == null) {
            return null;
        }
        // Column 0 is the namespace and column 1 the JSON, because every caller selects NAME_SPACE
        // then CONTENT first.
        String namespace = row.getString(0);
        String contentJson = row.getString(1);
        ContentPack contentPack = ContentPack.fromJsonString(contentJson);
        return new AbstractMap.SimpleEntry<>(namespace, contentPack);
    }

    private Map<String, ContentPack> instantiateContentPacks(ResultSet resultSet) throws CassandraException {
        Map<String, ContentPack> contentPackMap = new HashMap<>();
        for (Row row : resultSet) {
            Map.Entry<String, ContentPack> packPair = instantiateContentPack(row);
            if (packPair != null) {
                contentPackMap.put(packPair.getKey(), packPair.getValue());
            }
        }
        return contentPackMap;
    }

    /**
     * Lists namespaces missing from the old map or with a strictly larger time. Example: old
     * {a:10, b:20}, new {a:10, b:25, c:5} gives b and c, in the new map's iteration order; equal
     * or older times are left out.
     */
    protected List<String> findUpdatedCPList(Map<String, Long> newModifiedMap, Map<String, Long> oldModifiedMap) {
        List<String> newContentPacks = new ArrayList<>();
        for (Map.Entry<String, Long> entry : newModifiedMap.entrySet()) {
            Long newTimestamp = entry.getValue();
            String nameSpace = entry.getKey();
            if (!oldModifiedMap.containsKey(nameSpace)) {
                newContentPacks.add(nameSpace);
            } else {
                if (newTimestamp > oldModifiedMap.get(nameSpace)) {
                    newContentPacks.add(nameSpace);
                }
            }
        }
        return newContentPacks;
    }

    /**
     * Lists old namespaces absent from the new map. Example: old {a, b}, new {a} gives b; entries
     * only in the new map are ignored here.
     */
    protected List<String> findDeletedCPList(Map<String, Long> newModifiedMap, Map<String, Long> oldModifiedMap) {
        List<String> deletedContentPacks = new ArrayList<>();
        for (String nameSpace : oldModifiedMap.keySet()) {
            if (!newModifiedMap.containsKey(nameSpace)) {
                deletedContentPacks.add(nameSpace);
            }
        }
        return deletedContentPacks;
    }

    private static Logger logger = CustomLogger.getLogger(ContentPackDAO.class);

    protected AlertDAO getAlertDao() {
        return getAlertDao(false);
    }

    /**
     * Builds a new AlertDAO on every call; being protected, it can be overridden to supply a
     * different AlertDAO.
     */
    protected AlertDAO getAlertDao(boolean isStartupMigration) {
        return new AlertDAO(isStartupMigration);
    }
}
