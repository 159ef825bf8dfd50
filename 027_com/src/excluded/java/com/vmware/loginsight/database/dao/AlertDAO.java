/*
 * Persists alert definitions in Cassandra and spreads each alert over several tables: the main
 * alert table, a bucketed schedule table, a counter table of run totals, a state table with
 * compressed serialized state, a table of property maps, and a copy of the alert per linked
 * webhook. saveAlert, updateAlert and deleteAlertByUserID write to all of these tables together.
 * Every read starts from a main or webhook row, and instantiateAlert then joins the other tables
 * and the webhook links into one Alert. A static cache from alert id to owner id is filled on
 * every save and load so that getAlert(UUID) can skip scanning users. The scheduler takes work
 * from getNextDueAlert and reports runs through updateAlertRunHistory, while fired events go to a
 * fire-history table with a TTL.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.data.ByteUtils;
import com.datastax.oss.driver.api.core.type.DataTypes;
import com.vmware.loginsight.alerts.AlertHistoryRecord;
import com.vmware.loginsight.alerts.AlertState;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.CompressionUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.AlertType;
import com.vmware.loginsight.commons.contentpack.HitOperator;
import com.vmware.loginsight.commons.contentpack.VropsPropertyMap;
import com.vmware.loginsight.commons.contentpack.Webhook;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.EventAlert;
import com.vmware.loginsight.notifications.IAlertHistoryDao;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.Logger;

/**
 * Owner resolution (getOwnerUuid) and SHARED_USER_UUID come from UserContentDAO. Every per-alert
 * table here is keyed by owner id plus alert id, so both ids are needed to reach any row.
 */
public class AlertDAO extends UserContentDAO<AlertDO> implements IAlertHistoryDao {

    /**
     * Bucket count passed, together with the bucket column and the owner id, to the schedule table
     * definition; how rows map to buckets is decided inside CassandraDSL.Table.
     */
    private static final int BUCKET_COUNT = 20;

    /**
     * Only the bucket, owner and webhook id columns carry an explicit driver type here; every
     * other column is built with the name alone.
     */
    private static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataTypes.INT);
    private static final CassandraDSL.Column OWNER_ID = new CassandraDSL.Column("owner_id", DataTypes.UUID);
    private static final CassandraDSL.Column ALERT_ID = new CassandraDSL.Column("alert_id");
    private static final CassandraDSL.Column NAME = new CassandraDSL.Column("name");
    private static final CassandraDSL.Column ENABLED = new CassandraDSL.Column("enabled");
    private static final CassandraDSL.Column EMAIL_ENABLED = new CassandraDSL.Column("email_enabled");
    private static final CassandraDSL.Column VROPS_ENABLED = new CassandraDSL.Column("vcops_enabled");
    private static final CassandraDSL.Column ALERT_TYPE = new CassandraDSL.Column("alert_type");
    private static final CassandraDSL.Column CHART_QUERY = new CassandraDSL.Column("chart_query");
    private static final CassandraDSL.Column MESSAGE_QUERY = new CassandraDSL.Column("message_query");
    private static final CassandraDSL.Column HIT_COUNT = new CassandraDSL.Column("hit_count");
    private static final CassandraDSL.Column HIT_OPERATOR = new CassandraDSL.Column("hit_operator");
    private static final CassandraDSL.Column SEARCH_PERIOD = new CassandraDSL.Column("search_period");
    private static final CassandraDSL.Column SEARCH_INTERVAL = new CassandraDSL.Column("search_interval");
    private static final CassandraDSL.Column EMAILS = new CassandraDSL.Column("emails");
    private static final CassandraDSL.Column INFO = new CassandraDSL.Column("info");
    private static final CassandraDSL.Column VROPS_RESOURCE_NAME = new CassandraDSL.Column("vcops_resource_name");
    private static final CassandraDSL.Column VROPS_RESOURCE_KIND_KEY = new CassandraDSL.Column("vcops_resource_kind_key");
    private static final CassandraDSL.Column VROPS_CRITICALITY = new CassandraDSL.Column("vcops_criticality");
    private static final CassandraDSL.Column LAST_RAN_AT = new CassandraDSL.Column("last_ran_at");
    private static final CassandraDSL.Column LAST_HIT_TIMESTAMP = new CassandraDSL.Column("last_hit_timestamp");
    private static final CassandraDSL.Column LAST_RUN_TIME = new CassandraDSL.Column("last_run_time");
    private static final CassandraDSL.Column NEXT_RUN_AT = new CassandraDSL.Column("next_run_at");
    private static final CassandraDSL.Column VROPS_ADAPTER_KIND = new CassandraDSL.Column("vropsAdapterKind");
    private static final CassandraDSL.Column VROPS_RESOURCE_KIND = new CassandraDSL.Column("vropsResourceKind");
    private static final CassandraDSL.Column VROPS_COMBINER = new CassandraDSL.Column("vropsCombiner");
    private static final CassandraDSL.Column WEBHOOK_ENABLED = new CassandraDSL.Column("webhook_enabled");
    private static final CassandraDSL.Column WEBHOOK_URLS = new CassandraDSL.Column("webhook_urls");
    private static final CassandraDSL.Column ALERT_STATE = new CassandraDSL.Column("alert_state");
    private static final CassandraDSL.Column STATE_SCHEMA_VERSION = new CassandraDSL.Column("state_schema_version");
    private static final CassandraDSL.Column AUTO_CLEAR_ALERT_AFTER_TIMEOUT = new CassandraDSL.Column("auto_clear_alert_after_timeout");
    private static final CassandraDSL.Column RECOMMENDATION = new CassandraDSL.Column("recommendation");
    private static final CassandraDSL.Column CONTENT_PACK_NAMESPACE = new CassandraDSL.Column("content_pack_namespace");
    private static final CassandraDSL.Column AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES = new CassandraDSL.Column("auto_clear_alerts_timeout_minutes");
    private static final CassandraDSL.Column WEBHOOK_ID = new CassandraDSL.Column("webhook_id", DataTypes.UUID);

    /**
     * Column order matters: createAlertWithData reads result rows by position, so owner id must
     * stay at 0, alert id at 1 and AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES at 30, and the value list in
     * saveAlert must follow the same order.
     */
    private static final CassandraDSL.Column[] ALL = new CassandraDSL.Column[] { 
            OWNER_ID, ALERT_ID, NAME, ENABLED, EMAIL_ENABLED,
            VROPS_ENABLED, ALERT_TYPE, CHART_QUERY, MESSAGE_QUERY, HIT_COUNT,
            HIT_OPERATOR, SEARCH_PERIOD, SEARCH_INTERVAL, EMAILS, INFO,
            VROPS_RESOURCE_NAME, VROPS_RESOURCE_KIND_KEY, VROPS_CRITICALITY,
            LAST_RAN_AT, LAST_HIT_TIMESTAMP, LAST_RUN_TIME, NEXT_RUN_AT,
            VROPS_ADAPTER_KIND, VROPS_RESOURCE_KIND, VROPS_COMBINER, WEBHOOK_ENABLED, 
            WEBHOOK_URLS, AUTO_CLEAR_ALERT_AFTER_TIMEOUT, RECOMMENDATION, CONTENT_PACK_NAMESPACE, AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES
    };
    
    /**
     * Same columns as ALL with WEBHOOK_ID in front, matching the value order of addAlertToWebhook.
     * Reads from this table select ALL instead, which leaves out the webhook id so row positions
     * line up with createAlertWithData.
     */
    private static CassandraDSL.Column[] ALERTS_BY_WEBHOOK_ALL = new CassandraDSL.Column[] {
            WEBHOOK_ID, OWNER_ID, ALERT_ID, NAME, ENABLED, EMAIL_ENABLED,
            VROPS_ENABLED, ALERT_TYPE, CHART_QUERY, MESSAGE_QUERY, HIT_COUNT,
            HIT_OPERATOR, SEARCH_PERIOD, SEARCH_INTERVAL, EMAILS, INFO,
            VROPS_RESOURCE_NAME, VROPS_RESOURCE_KIND_KEY, VROPS_CRITICALITY,
            LAST_RAN_AT, LAST_HIT_TIMESTAMP, LAST_RUN_TIME, NEXT_RUN_AT,
            VROPS_ADAPTER_KIND, VROPS_RESOURCE_KIND, VROPS_COMBINER, WEBHOOK_ENABLED, 
            WEBHOOK_URLS, AUTO_CLEAR_ALERT_AFTER_TIMEOUT, RECOMMENDATION, CONTENT_PACK_NAMESPACE, AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES
    };

    private static final CassandraDSL.Table ALERT_TBL = new CassandraDSL.Table("alerts", ALL);
    /**
     * Holds one full copy of an alert's columns for each webhook link, keyed additionally by
     * webhook id.
     */
    private static final CassandraDSL.Table ALERT_BY_WEBHOOK_TBL = new CassandraDSL.Table("alerts_by_webhook", ALERTS_BY_WEBHOOK_ALL);

    private static final CassandraDSL.Column[] SCHED_ALL = new CassandraDSL.Column[] {
            OWNER_ID, ALERT_ID, ENABLED, LAST_RAN_AT, LAST_HIT_TIMESTAMP,
            LAST_RUN_TIME, NEXT_RUN_AT, SEARCH_INTERVAL
    };
    /**
     * The schedule table gets SCHED_ALL without its first element, because OWNER_ID is passed
     * separately next to the bucket; the subarray is ALERT_ID through SEARCH_INTERVAL, seven
     * columns. Inserts and the migration still use all eight SCHED_ALL columns by position 0 to 7.
     */
    private static final CassandraDSL.Table ALERT_SCHED_TBL = new CassandraDSL.Table("alert_schedules_v2", BUCKET, BUCKET_COUNT, OWNER_ID, (CassandraDSL.Column[]) ArrayUtils.subarray(SCHED_ALL, 1, SCHED_ALL.length));

    private static final CassandraDSL.Column TOTAL_RUN_TIME = new CassandraDSL.Column("total_run_time");
    private static final CassandraDSL.Column TOTAL_RUN_COUNT = new CassandraDSL.Column("total_run_count");
    /**
     * Counter table: its two columns only ever change through increment and decrement, so deletes
     * against it are issued by their own exec and not added to the statement lists.
     */
    private static final CassandraDSL.Table ALERT_HISTORY_TBL = new CassandraDSL.Table("alert_histories", new CassandraDSL.Column[] {
            OWNER_ID, ALERT_ID, TOTAL_RUN_TIME, TOTAL_RUN_COUNT
    });


    private static final CassandraDSL.Column TRIGGERED_AT = new CassandraDSL.Column("triggered_at");
    private static final CassandraDSL.Column RESULTS_URL = new CassandraDSL.Column("results_url");
    private static final CassandraDSL.Column MESSAGES = new CassandraDSL.Column("messages");
    private static final CassandraDSL.Column ACKNOWLEDGED = new CassandraDSL.Column("acknowledged");
    /**
     * Fire-history rows are keyed by alert id, bound as a String in every query below, and by the
     * trigger timestamp.
     */
    private static final CassandraDSL.Column[] FIRE_HISTORY_ALL = new CassandraDSL.Column[] { ALERT_ID, TRIGGERED_AT, RESULTS_URL, MESSAGES, ACKNOWLEDGED };
    /**
     * @deprecated replaced by ALERT_FIRE_HISTORY_TBL_V2
     */
    private static final CassandraDSL.Table ALERT_FIRE_HISTORY_TBL = new CassandraDSL.Table("alert_fire_history", new CassandraDSL.Column[] {
            ALERT_ID, TRIGGERED_AT, RESULTS_URL, MESSAGES, ACKNOWLEDGED
    });
    /**
     * Every fire-history insert, read, update and delete in this class targets this table.
     */
    private static final CassandraDSL.Table ALERT_FIRE_HISTORY_TBL_V2 = new CassandraDSL.Table("alert_fire_history_v2", new CassandraDSL.Column[] {
            ALERT_ID, TRIGGERED_AT, RESULTS_URL, MESSAGES, ACKNOWLEDGED
    });

    private static final CassandraDSL.Column VROPS_FIELD_NAME = new CassandraDSL.Column("fieldName");
    private static final CassandraDSL.Column VROPS_PROP_NAME = new CassandraDSL.Column("propertyName");
    private static final CassandraDSL.Column VROPS_COMPARATOR = new CassandraDSL.Column("comparator");
    /**
     * Stores a single row per alert that holds three parallel lists; index i of each list together
     * forms one VropsPropertyMap.
     */
    private static final CassandraDSL.Table ALERT_VROPS_PROP_MAP_TBL = new CassandraDSL.Table("alert_vrops_prop_map", new CassandraDSL.Column[] {
            OWNER_ID, ALERT_ID, VROPS_FIELD_NAME, VROPS_PROP_NAME, VROPS_COMPARATOR
    });
    
    /**
     * State is kept as a hex string of compressed serialized bytes, next to a schema version;
     * setAlertState decodes only version 1.
     */
    private static final CassandraDSL.Table ALERT_STATE_TBL = new CassandraDSL.Table("alert_state", new CassandraDSL.Column[] {
            OWNER_ID, ALERT_ID, ALERT_STATE, STATE_SCHEMA_VERSION
    });

    private static final Logger logger = CustomLogger.getLogger(AlertDAO.class);


    /**
     * Static, so every AlertDAO instance shares it. saveAlert and instantiateAlert put entries,
     * deleteAlertByUserID removes one, and deleteAlerts removes one owner's entries in
     * place.
     */
    private static Map<UUID, UUID> alertIdToOwnerIdCache = new ConcurrentHashMap<>();

    /**
     * Maps the id of an alert whose owner lookup gave null to the raw owner UUID in its row;
     * filled in instantiateAlert and read through getOrphanedAlertOwnerId.
     */
    private static Map<UUID, UUID> orphanedAlerts = new ConcurrentHashMap<>();

    /**
     *  timeout after hit-counting `alerts (event-types)` alert will clear automatically in minutes
     */
	private static final int DEFAULT_AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES = 15;
	
	/**
	 * Read only by setAlertState to choose the event-type retention; when null, the fallback of 90
	 * days applies.
	 */
	private AlertsConfig alertsConfig = null;
	
	/**
	 * When true, the auto-clear timeout column is neither read in setAlertAutoClearTimeout nor
	 * written in addAlertUpdateFields.
	 */
	private boolean isStartupMigration = false;

	
	/**
	 * Public alias of the inherited shared owner id, used as the owner of system alerts.
	 */
	public static final UUID SYSTEM_USER_UUID = SHARED_USER_UUID;
	

    /**
     * No config and no migration flag, so the state upgrade uses the 90-day fallback and timeouts
     * are read and written as normal.
     */
    public AlertDAO() {
    	
    }
    
    /**
     * Used during startup migration, when the auto-clear timeout column must be left untouched.
     */
    public AlertDAO(boolean isStartupMigration) {
    	this.isStartupMigration = isStartupMigration;
    }
   
    
    /**
     * Supplies the retention setting used when setAlertState upgrades an event-type alert's state.
     */
    public AlertDAO(AlertsConfig alertsConfig) {
    	this.alertsConfig = alertsConfig;
    }
    
    /**
     * Resolves the user to an owner id and returns null when no row exists.
     */
    public Alert getAlert(User user, UUID id) throws CassandraException {
        return getAlert(getOwnerUuid(user), id);
    }

    /**
     * On a cache hit this is a single keyed lookup. Otherwise it loads every user from RBACUserDAO
     * and runs one query per user until a row matches, so the cost grows with the user count.
     * instantiateAlert caches the pair that was found, so the next call for the same id takes the
     * fast path. It returns null once all users are tried without a match.
     */
    public Alert getAlert(UUID alertId) throws CassandraException {
        if (null != alertIdToOwnerIdCache.get(alertId)) {
            return getAlert(alertIdToOwnerIdCache.get(alertId), alertId);
        } else {
            RBACUserDAO userDao = new RBACUserDAO();
            for (RBACUser user : userDao.getAllUsers(true)) {
                Row row = select(ALL).from(ALERT_TBL).where(OWNER_ID.eq(user.getId())).and(ALERT_ID.eq(alertId)).one();
                if (null != row) {
                    return instantiateAlert(row);
                }
            }
            return null;
        }
    }
    
    /**
     * instantiateAlert turns a missing row into null, so an unknown id returns null and does not
     * throw.
     */
    public Alert getAlert(UUID ownerId, UUID alertId) throws CassandraException {
        Row row = select(ALL).from(ALERT_TBL).where(OWNER_ID.eq(ownerId)).and(ALERT_ID.eq(alertId)).one();
        return instantiateAlert(row);
    }

    public List<Alert> getAllEnabledAlerts() throws CassandraException {
        List<Alert> alerts = new ArrayList<>();
        // Filters on the enabled flag of the main table; the scheduler looks at the schedule
        // table's own enabled column instead, and updateAlert keeps the two in step.
        ResultSet resultSet = select(ALL).from(ALERT_TBL).where(ENABLED.eq(true)).exec();
        for (Row row : resultSet) {
            alerts.add(instantiateAlert(row));
        }
        return alerts;
    }
    
    /**
     * Loads every alert and filters in memory. Alerts with an empty namespace never match, so an
     * empty or null argument always gives an empty list.
     */
    public List<Alert> getAlertsByContenpackNamespace(String cpnamespace) throws CassandraException{
    	 return getAllAlerts().stream().filter(alert->
    	 			!StringUtils.empty(alert.getContentPackNamespace()) && alert.getContentPackNamespace().equals(cpnamespace)
    	   ).collect(Collectors.toList());
     }


    /**
     * Each row costs several extra queries inside instantiateAlert, so this reads every related
     * table for every alert.
     */
    public List<Alert> getAllAlerts() throws CassandraException {
        List<Alert> alerts = new ArrayList<>();
        ResultSet resultSet = select(ALL).from(ALERT_TBL).exec();
        for (Row row : resultSet) {
            alerts.add(instantiateAlert(row));
        }
        return alerts;
    }

    /**
     * Restricted to one owner's partition through getOwnerUuid.
     */
    public List<Alert> getAllAlerts(User user) throws CassandraException {
        List<Alert> alerts = new ArrayList<>();
        ResultSet resultSet = select(ALL).from(ALERT_TBL).where(OWNER_ID.eq(getOwnerUuid(user))).exec();
        for (Row row : resultSet) {
            alerts.add(instantiateAlert(row));
        }
        return alerts;
    }

    /**
     * Loads all alerts and then keeps those whose isVropsEnabled is true.
     */
    public List<Alert> getAllVropsAlerts() throws CassandraException {
        List<Alert> allVropsAlerts = new ArrayList<>();
        List<Alert> allAlerts = getAllAlerts();
        for (Alert alert : allAlerts) {
            if (alert.isVropsEnabled()) {
                allVropsAlerts.add(alert);
            }
        }
        return allVropsAlerts;
    }
    
    /**
     * Counts distinct webhook ids over every link row. A failing query is logged and the ids
     * collected up to that point are counted, so the result can be 0 or partial and never throws.
     */
    public int getUsedWebhooksCount() {
    	Set<UUID> uniqueWebIds = new HashSet<>();
    	 try {
    		 ResultSet resultSet = select(WEBHOOK_ID).from(ALERT_BY_WEBHOOK_TBL).exec();
    		 for (Row row : resultSet) {
    			 uniqueWebIds.add(row.getUuid(0));
    		 }
    	 } catch (CassandraException e) {
    		 logger.error("Failed select Webhook_ID form AlertByWebhookTBL");
    	 }
    	 return uniqueWebIds.size();
    }
    
    /**
     * An alert linked to several webhooks has one row per link and can therefore appear more than
     * once in the result.
     */
    public List<Alert> getAllWebhookAlerts() throws CassandraException {
        List<Alert> alerts = new ArrayList<>();
        ResultSet resultSet = select(ALL).from(ALERT_BY_WEBHOOK_TBL).where(WEBHOOK_ENABLED.eq(true)).exec();
        for (Row row : resultSet) {
        	alerts.add(instantiateAlert(row));
        }
        return alerts;
    }

    /*
     * Find the alert that is due to be run soonest. First, gather all enabled alerts. Sort the
     * alerts by next run time. If two alerts have the same next run time, the one with the
     * larger search interval goes first. After sorting, the first alert that still exists is
     * returned; schedule entries of alerts that no longer exist are deleted on the way.
     */
    public Alert getNextDueAlert() throws CassandraException {
        List<AlertSchedule> enabledAlerts = new ArrayList<>();
        // Result positions: 0 owner, 1 alert id, 2 next run time, 3 search interval, 4 enabled;
        // disabled entries are dropped right away.
        ResultSet resultSet = select(OWNER_ID, ALERT_ID, NEXT_RUN_AT, SEARCH_INTERVAL, ENABLED).from(ALERT_SCHED_TBL).exec();
        for (Row row : resultSet) {
            if (row.getBool(4)) {
                enabledAlerts.add(new AlertSchedule(row.getUuid(0), row.getUuid(1), row.getLong(2), row.getLong(3)));
            }
        }
        // null when there are no enabled schedule rows at all.
        if (enabledAlerts.isEmpty()) {
            return null;
        }
        // Example: A at next run 1000 with interval 60000, B at 1000 with 300000, C at 900 with
        // 60000 gives C, B, A. C is due earliest, and of the tied pair the larger interval goes
        // first because compare returns -1 for it.
        Collections.sort(enabledAlerts, new Comparator<AlertSchedule>() {
            @Override
            public int compare(AlertSchedule alertSchedule1, AlertSchedule alertSchedule2) {
                // compare two AlertSchedules by next run, and if they are equal, by search
                // interval.
                if (alertSchedule1.nextRunAt > alertSchedule2.nextRunAt) {
                    return 1;
                }
                if (alertSchedule1.nextRunAt < alertSchedule2.nextRunAt) {
                    return -1;
                }
                if (alertSchedule1.searchInterval > alertSchedule2.searchInterval) {
                    return -1;
                }
                if (alertSchedule1.searchInterval < alertSchedule2.searchInterval) {
                    return 1;
                }
                return 0;
            }
        });
        // A missing alert row has its schedule entry deleted and the loop moves on, so one call
        // can clean up several orphans; it returns null if every candidate was orphaned.
        for (int i = 0; i < enabledAlerts.size(); i++) {
            AlertSchedule nextSchedule = enabledAlerts.get(i);
            Row alertRow =
                    select(ALL).from(ALERT_TBL).where(OWNER_ID.eq(nextSchedule.ownerId)).and(ALERT_ID.eq(nextSchedule.alertId)).one();
            if (alertRow != null) {
                return instantiateAlert(alertRow);
            } else {
                // this next run alert is orphaned, delete its scheduling entry
                delete.from(ALERT_SCHED_TBL).where(OWNER_ID.eq(nextSchedule.ownerId)).and(ALERT_ID.eq(nextSchedule.alertId)).exec();
            }
        }
        return null;
    }

    /**
     * Deletes under the owner id resolved from the user.
     */
    public void deleteAlert(User user, UUID id) throws CassandraException {
        deleteAlertByUserID(getOwnerUuid(user), id);
    }
    
    /**
     * Always uses the shared owner id, so this removes only system-owned alerts.
     */
    public void deleteAlert(UUID id) throws CassandraException {
        deleteAlertByUserID(SHARED_USER_UUID, id);
    }
    
    /**
     * Deletes an Alert filtered by userID and id.
     * @param userId 
     * @param id alertID
     * @throws CassandraException
     */
    public void deleteAlertByUserID(UUID userId, UUID id) throws CassandraException {
        // Statements for the main, schedule, property-map and state tables are collected and sent
        // with one execute call.
        List<BoundStatement> deleteStatements = new ArrayList<>();
        deleteStatements.add(delete.from(ALERT_TBL).where(OWNER_ID.eq(userId)).and(ALERT_ID.eq(id)).bind());
        deleteStatements.add(delete.from(ALERT_SCHED_TBL).where(OWNER_ID.eq(userId)).and(ALERT_ID.eq(id)).bind());
        deleteStatements.add(delete.from(ALERT_VROPS_PROP_MAP_TBL).where(OWNER_ID.eq(userId)).and(ALERT_ID.eq(id)).bind());
        deleteStatements.add(delete.from(ALERT_STATE_TBL).where(OWNER_ID.eq(userId)).and(ALERT_ID.eq(id)).bind());
        /*
         * there could be any number of alert to webhook mappings that need to be removed as well
         */
        WebhookDAO webhookDAO = new WebhookDAO();
        // The linked webhook ids have to be read before any delete runs, because they form the IN
        // list that finds this alert's rows in the per-webhook table.
        List<UUID> webhookIds = webhookDAO.getWebhooksByAlertId(id).stream().map(Webhook::getId).collect(Collectors.toList());
        deleteStatements.add(delete.from(ALERT_BY_WEBHOOK_TBL).where(ALERT_ID.eq(id)).and(OWNER_ID.eq(userId)).and(WEBHOOK_ID.in(webhookIds)).bind());
        execute(deleteStatements);
        // The counter table is cleared in its own statement after the others.
        delete.from(ALERT_HISTORY_TBL).where(OWNER_ID.eq(userId)).and(ALERT_ID.eq(id)).exec();
        // The cache entry is removed only after the deletes succeed; if a delete throws, the stale
        // mapping remains.
        alertIdToOwnerIdCache.remove(id);
        logger.info("Deleted alert id '" + id + "', user: " + userId);
    }

    /**
     * Removes every alert row of one owner from the main, schedule, property-map and state tables,
     * the per-webhook copies, and then the counters.
     */
    public void deleteAlerts(User user) throws CassandraException {
        List<BoundStatement> deleteStatements = new ArrayList<>();
        WebhookDAO webhookDAO = new WebhookDAO();
        for (Row row : select(ALERT_ID).from(ALERT_TBL).where(OWNER_ID.eq(getOwnerUuid(user))).exec()) {
            UUID alertId = row.getUuid(0);
            List<UUID> webhookIds = webhookDAO.getWebhooksByAlertId(alertId).stream().map(Webhook::getId).collect(Collectors.toList());
            deleteStatements.add(delete.from(ALERT_BY_WEBHOOK_TBL).where(ALERT_ID.eq(alertId)).and(OWNER_ID.eq(getOwnerUuid(user))).and(WEBHOOK_ID.in(webhookIds)).bind());
        }
        deleteStatements.add(delete.from(ALERT_TBL).where(OWNER_ID.eq(getOwnerUuid(user))).bind());
        deleteStatements.add(delete.from(ALERT_SCHED_TBL).where(OWNER_ID.eq(getOwnerUuid(user))).bind());
        deleteStatements.add(delete.from(ALERT_VROPS_PROP_MAP_TBL).where(OWNER_ID.eq(getOwnerUuid(user))).bind());
        deleteStatements.add(delete.from(ALERT_STATE_TBL).where(OWNER_ID.eq(getOwnerUuid(user))).bind());
        execute(deleteStatements);
        delete.from(ALERT_HISTORY_TBL).where(OWNER_ID.eq(getOwnerUuid(user))).exec();

        // Removes this owner's entries in place, so concurrent puts are kept.
        UUID deletedOwnerId = getOwnerUuid(user);
        alertIdToOwnerIdCache.values().removeIf(ownerId -> ownerId.equals(deletedOwnerId));

        logger.info("Deleted all user alerts for user: " + getOwnerUuid(user));
    }

    /**
     * Splits the maps into three parallel lists, index i in each coming from the i-th map. A null
     * or empty input writes three empty lists, which setVropsPropertyMaps reads back as null. The
     * update writes the row even if none existed, as Cassandra updates do.
     */
    private void saveAlertVropsPropertyMaps(User user, UUID id, List<VropsPropertyMap> propertyMaps) throws CassandraException {
        ArrayList<String> fieldNames = new ArrayList<>();
        ArrayList<String> propertyNames = new ArrayList<>();
        ArrayList<String> comparators = new ArrayList<>();
        if (propertyMaps != null && propertyMaps.size() > 0) {
            for (VropsPropertyMap map : propertyMaps) {
                fieldNames.add(map.getFieldName());
                propertyNames.add(map.getPropertyName());
                comparators.add(map.getComparator());
            }
        }

        update(ALERT_VROPS_PROP_MAP_TBL).set(VROPS_FIELD_NAME.eq(fieldNames)).set(VROPS_PROP_NAME.eq(propertyNames))
                .set(VROPS_COMPARATOR.eq(comparators)).where(OWNER_ID.eq(getOwnerUuid(user))).and(ALERT_ID.eq(id)).exec();
    }
    
    /**
     * Loads the alert through getAlert(UUID), which uses the cache or the user scan, and writes a
     * copy of all its current columns under the webhook id. The value order must match
     * ALERTS_BY_WEBHOOK_ALL. The copy reflects the alert only as it is at this moment.
     */
    public void addAlertToWebhook(UUID alertId, UUID webhookId) throws CassandraException {
    	Alert alert = getAlert(alertId);
        insert.into(ALERT_BY_WEBHOOK_TBL, ALERTS_BY_WEBHOOK_ALL)
            .values(webhookId, getOwnerUuid(alert.getOwner()), alert.getId(), alert.getName(), alert.getEnabled(),
                alert.getEmailEnabled(), alert.getVcopsEnabled(), alert.getAlertType().getValue(), alert
                    .getChartQuery(), alert.getMessageQuery(), alert.getHitCount(), alert.getHitOperator().getValue(),
                alert.getSearchPeriod(), alert.getSearchInterval(), alert.getEmails(), alert.getInfo(),
                alert.getVcopsResourceName(), alert.getVcopsResourceKindKey(), alert.getVcopsCriticality(),
                alert.getLastRanAt(), alert.getLastHitTimestamp(), alert.getLastRunTime(), alert
                    .getNextRunAt(), alert.getVropsAdapterKindKey(), alert.getVropsResourceKindKey(), alert
                    .getVropsCombiner(), alert.getWebhookEnabled(), alert.getWebhookURLs(), alert
                    .isAutoClearAlertAfterTimeout(), alert.getRecommendation(), alert.getContentPackNamespace(), alert.getAutoClearAlertsTimeoutMinutes()).exec();
    }
    
    /**
     * Each row goes through instantiateAlert, so schedule, counters, state and property maps come
     * from their own tables and not from the copied columns of the link row.
     */
    public List<Alert> getAlertsByWebhookId(UUID webhookId) throws CassandraException {
    	ResultSet resultSet = select(ALL).from(ALERT_BY_WEBHOOK_TBL).where(WEBHOOK_ID.eq(webhookId)).exec();
    	List<Alert> results = new ArrayList<>();
    	for (Row row : resultSet) {
            Alert al = instantiateAlert(row);
            results.add(al);
        }
    	return results;
    }

    /**
     * An existing id is kept; a new one is generated only when absent.
     */
    public UUID saveAlert(Alert item) throws CassandraException {
        item.setId(item.generateUUIDIfNotExists());

        // Validation runs before any write, so an alert with neither a chart nor a message query
        // leaves no rows behind.
        if (StringUtils.empty(item.getChartQuery()) && StringUtils.empty(item.getMessageQuery())) {
            throw new CassandraException("Saved alert must have a valid query");
        }
        /*
         * insert all default values
         */
        long currentTime = System.currentTimeMillis();
        // A new alert counts as having run now and is due one interval later, with the interval
        // added directly to the millisecond clock. Example: now 1,000,000 and interval 300,000
        // gives next run 1,300,000.
        long lastRanAt = currentTime;
        long lastHitTimestamp = 0;
        long lastRunTime = 0;
        long nextRunAt = currentTime + item.getSearchInterval();
        // A zero or negative timeout is replaced by 15 before the insert, so a stored value is
        // always positive. Unlike the update path, this also applies in startup-migration mode.
        int minutes = item.getAutoClearAlertsTimeoutMinutes();
        if(minutes <= 0) {
        	item.setAutoClearAlertsTimeoutMinutes(DEFAULT_AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES);
        }
        /*
         * insert into the primary table
         */
        insert.into(ALERT_TBL, ALL)
            .values(getOwnerUuid(item.getOwner()), item.getId(), item.getName(), item.getEnabled(),
                item.getEmailEnabled(), item.getVcopsEnabled(), item.getAlertType().getValue(), item.getChartQuery(),
                item.getMessageQuery(), item.getHitCount(), item.getHitOperator().getValue(),
                item.getSearchPeriod(), item.getSearchInterval(), item.getEmails(), item.getInfo(),
                item.getVcopsResourceName(), item.getVcopsResourceKindKey(), item.getVcopsCriticality(), lastRanAt,
                lastHitTimestamp, lastRunTime, nextRunAt, item.getVropsAdapterKindKey(),
                item.getVropsResourceKindKey(), item.getVropsCombiner(), item.getWebhookEnabled(),
                item.getWebhookURLs(), item.isAutoClearAlertAfterTimeout(), item.getRecommendation(), item.getContentPackNamespace(), item.getAutoClearAlertsTimeoutMinutes()).exec();
        /*
         * insert into the sched table
         */
        insert.into(ALERT_SCHED_TBL, SCHED_ALL)
            .values(getOwnerUuid(item.getOwner()), item.getId(), item.getEnabled(), lastRanAt, lastHitTimestamp,
                lastRunTime, nextRunAt, item.getSearchInterval()).exec();
        // WebhookDAO keeps its own alert-to-webhook links, and those links are what
        // instantiateAlert later reads back as webhook ids.
        WebhookDAO webhookDAO = new WebhookDAO();
        /*
         * insert webhooks 
         */
        webhookDAO.addWebhooksToAlert(item.getWebhookIds(), item.getId());
        /*
         * optionally create and save the vrops property maps
         */
        saveAlertVropsPropertyMaps(item.getOwner(), item.getId(), item.getVropsPropertyMaps());

        // Records a new update time for the alert table, which newAlertSince compares against.
        markUpdate();
        logger.debug("Created new alert : " + item);
        // Caches the owner so getAlert(UUID) can find the new alert without a user scan.
        alertIdToOwnerIdCache.put(item.getId(), getOwnerUuid(item.getOwner()));

        return item.getId();
    }

    /**
     * Copies the alert's scheduling fields and this run time into the schedule table, then adds to
     * the counters. Example: count 4 and total 2000 with runTime 150 become 5 and 2150. The alert
     * state is written last.
     */
    public void updateAlertRunHistory(Alert alert, long runTime) throws CassandraException {
        update(ALERT_SCHED_TBL).set(LAST_RAN_AT.eq(alert.getLastRanAt())).set(LAST_HIT_TIMESTAMP.eq(alert.getLastHitTimestamp()))
                .set(LAST_RUN_TIME.eq(runTime)).set(NEXT_RUN_AT.eq(alert.getNextRunAt())).where(OWNER_ID.eq(getOwnerUuid(alert.getOwner())))
                .and(ALERT_ID.eq(alert.getId())).exec();
        update(ALERT_HISTORY_TBL).set(TOTAL_RUN_COUNT.increment(1L)).set(TOTAL_RUN_TIME.increment(runTime))
                .where(OWNER_ID.eq(getOwnerUuid(alert.getOwner()))).and(ALERT_ID.eq(alert.getId())).exec();

        updateAlertState(alert);
    }

	/**
	 * Serializes, compresses and hex-encodes the state and stores it with schema version 1. A null
	 * state leaves any stored state untouched. An IOException is only logged, so
	 * updateAlertRunHistory still completes.
	 */
	private void updateAlertState(Alert alert) throws CassandraException {
		try {
            if (null != alert.getAlertState()) {
                update(ALERT_STATE_TBL).set(ALERT_STATE.eq(ByteUtils.toHexString(CompressionUtils.compress(AlertState.serialize(alert.getAlertState()))))).set(STATE_SCHEMA_VERSION.eq(1)).where(OWNER_ID.eq(getOwnerUuid(alert.getOwner())))
                .and(ALERT_ID.eq(alert.getId())).exec();
            }
        } catch (IOException e) {
            logger.error("Error storing alert state in DB", e);
        }
	}

    /**
     * Counters cannot be set directly, so the values loaded into the alert are subtracted.
     * Example: count 5 and total 2150 minus 5 and 2150 gives 0 and 0, while any runs added after
     * the alert was loaded stay in the totals.
     */
    public void resetAlertRunHistory(Alert alert) throws CassandraException {
        update(ALERT_HISTORY_TBL).set(TOTAL_RUN_COUNT.decrement(alert.getRunCount()))
                .set(TOTAL_RUN_TIME.decrement(alert.getTotalRunTime())).where(OWNER_ID.eq(getOwnerUuid(alert.getOwner())))
                .and(ALERT_ID.eq(alert.getId())).exec();
    }

    /**
     * Days become seconds for the TTL, for example 30 days is 2,592,000 seconds; new records
     * always start unacknowledged.
     */
    public void createAlertFireHistoryRecord(EventAlert event, int ttlDays) throws CassandraException {
        int ttl = (int) TimeUnit.DAYS.toSeconds(ttlDays);

        insert.into(ALERT_FIRE_HISTORY_TBL_V2, FIRE_HISTORY_ALL)
            .values(event.getAlertId(), event.getTriggerTimestamp(), event.getResultUrl(), event.getMessages(), false)
            .usingTtl(ttl)
            .exec();
    }

    /**
     * Returns at most limit records whose trigger time is strictly before fromTimestamp; the alert
     * id is bound as a String to match the table key.
     */
    public List<AlertHistoryRecord> getAlertHistoryRecords(UUID alertId, int limit, long fromTimestamp) throws CassandraException {
        List<AlertHistoryRecord> records = new ArrayList<>();

        ResultSet resultSet = select(FIRE_HISTORY_ALL)
            .from(ALERT_FIRE_HISTORY_TBL_V2)
            .where(ALERT_ID.eq(String.valueOf(alertId)))
            .and(TRIGGERED_AT.lt(fromTimestamp))
            .limit(limit)
            .exec();

        resultSet.forEach(row -> {
          AlertHistoryRecord record = new AlertHistoryRecord();
          
          record.setAlertId(alertId);
          // Columns are read by name, so the order in FIRE_HISTORY_ALL does not matter here.
          record.setTriggerTimestamp(row.getLong(TRIGGERED_AT.getName()));
          record.setResultUrl(row.getString(RESULTS_URL.getName()));
          record.setMessages(row.getString(MESSAGES.getName()));
          record.setAcknowledged(row.getBool(ACKNOWLEDGED.getName()));

          records.add(record);
        });

        return records;
    }

    /**
     * Matches exactly one record by trigger timestamp; a timestamp that differs by one millisecond
     * deletes nothing.
     */
    public void deleteAlertHistoryRecord(UUID alertId, long timestamp) throws CassandraException {
      delete.from(ALERT_FIRE_HISTORY_TBL_V2)
          .where(ALERT_ID.eq(String.valueOf(alertId)))
          .and(TRIGGERED_AT.eq(timestamp))
          .exec();
    }

    /**
     * Returns null when no record has this exact timestamp.
     */
    public AlertHistoryRecord getAlertHistoryRecord(UUID alertId, long timestamp) throws CassandraException {
      Row row = select(FIRE_HISTORY_ALL)
          .from(ALERT_FIRE_HISTORY_TBL_V2)
          .where(ALERT_ID.eq(String.valueOf(alertId)))
          .and(TRIGGERED_AT.eq(timestamp))
          .one();

      if (null == row) {
        return null;
      }

      AlertHistoryRecord record = new AlertHistoryRecord();
      record.setAlertId(alertId);
      record.setTriggerTimestamp(row.getLong(TRIGGERED_AT.getName()));
      record.setResultUrl(row.getString(RESULTS_URL.getName()));
      record.setMessages(row.getString(MESSAGES.getName()));
      record.setAcknowledged(row.getBool(ACKNOWLEDGED.getName()));

      return record;
    }

    /**
     * Writes only the acknowledged flag and leaves every other column as it is.
     */
    public void updateAlertHistoryRecord(AlertHistoryRecord record) throws CassandraException {
      update(ALERT_FIRE_HISTORY_TBL_V2)
          .set(ACKNOWLEDGED.eq(record.isAcknowledged()))
          .where(ALERT_ID.eq(String.valueOf(record.getAlertId())))
          .and(TRIGGERED_AT.eq(record.getTriggerTimestamp()))
          .exec();
    }

    /**
     * Sets every editable column of the main table. Scheduling columns are left out because they
     * are kept in the schedule table, and so is the content pack namespace. An empty query is not
     * written, so the stored query stays. Outside startup migration the timeout is normalized to
     * at least 15 minutes, on newAlert itself as well, and written.
     */
    private CassandraDSL.Update addAlertUpdateFields(CassandraDSL.Update update, Alert newAlert) throws CassandraException {

        CassandraDSL.Update upd = update.set(NAME.eq(newAlert.getName())).set(ENABLED.eq(newAlert.getEnabled()))
                .set(EMAIL_ENABLED.eq(newAlert.getEmailEnabled())).set(VROPS_ENABLED.eq(newAlert.getVcopsEnabled()))
                .set(ALERT_TYPE.eq(newAlert.getAlertType().getValue())).set(HIT_COUNT.eq(newAlert.getHitCount()))
                .set(HIT_OPERATOR.eq(newAlert.getHitOperator().getValue())).set(SEARCH_PERIOD.eq(newAlert.getSearchPeriod()))
                .set(SEARCH_INTERVAL.eq(newAlert.getSearchInterval())).set(EMAILS.eq(newAlert.getEmails()))
                .set(INFO.eq(newAlert.getInfo())).set(VROPS_RESOURCE_NAME.eq(newAlert.getVcopsResourceName()))
                .set(VROPS_RESOURCE_KIND_KEY.eq(newAlert.getVcopsResourceKindKey()))
                .set(VROPS_CRITICALITY.eq(newAlert.getVcopsCriticality()))
                .set(VROPS_ADAPTER_KIND.eq(newAlert.getVropsAdapterKindKey()))
                .set(VROPS_RESOURCE_KIND.eq(newAlert.getVropsResourceKindKey()))
                .set(VROPS_COMBINER.eq(newAlert.getVropsCombiner()))
                .set(WEBHOOK_ENABLED.eq(newAlert.getWebhookEnabled()))
                .set(WEBHOOK_URLS.eq(newAlert.getWebhookURLs()))
                .set(AUTO_CLEAR_ALERT_AFTER_TIMEOUT.eq(newAlert.isAutoClearAlertAfterTimeout()))
                .set(RECOMMENDATION.eq(newAlert.getRecommendation()));
        if (StringUtils.notEmpty(newAlert.getChartQuery())) {
            upd.set(CHART_QUERY.eq(newAlert.getChartQuery()));
        }
        if (StringUtils.notEmpty(newAlert.getMessageQuery())) {
            upd.set(MESSAGE_QUERY.eq(newAlert.getMessageQuery()));
        }
        if(!isStartupMigration) {
        	int minutes = newAlert.getAutoClearAlertsTimeoutMinutes();
            if(minutes <= 0) {
            	newAlert.setAutoClearAlertsTimeoutMinutes(DEFAULT_AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES);
            }
        	upd.set(AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES.eq(newAlert.getAutoClearAlertsTimeoutMinutes()));
        }
        return upd;

    }

    public void updateAlert(Alert newAlert, Alert oldAlert) throws CassandraException {
        // Blank queries in the new alert fall back to the old ones, matching what
        // addAlertUpdateFields leaves stored, and the check happens before any write.
        String chartQuery = StringUtils.notEmpty(newAlert.getChartQuery()) ? newAlert.getChartQuery() : oldAlert.getChartQuery();
        String messageQuery = StringUtils.notEmpty(newAlert.getMessageQuery()) ? newAlert.getMessageQuery() : oldAlert.getMessageQuery();
        if (StringUtils.empty(chartQuery) && StringUtils.empty(messageQuery)) {
            throw new CassandraException("Updated alert must have a valid query");
        }

        // Scheduling values carry over from the old alert, so a normal edit does not move the
        // alert's next run.
        long lastRanAt = oldAlert.getLastRanAt();
        long lastHitTimestamp = oldAlert.getLastHitTimestamp();
        long nextRunAt = oldAlert.getNextRunAt();
        // Only a false-to-true change of enabled resets the schedule. Example: re-enabled at
        // 2,000,000 with interval 60,000 gives last ran 2,000,000 and next run 2,060,000, instead
        // of a due time left over from before it was disabled.
        boolean nowEnabledByUI = !oldAlert.getEnabled() && newAlert.getEnabled(); // a respective checkbox change event 
        if(nowEnabledByUI) {
        	// if user manually reacts on a checkbox change event
        	// we estimate the ui-saved-time as new last-runat time
        	long currentTime = System.currentTimeMillis();
        	lastRanAt = currentTime;
        	nextRunAt = currentTime + newAlert.getSearchInterval();
        }

        // The update is only built here; the where clause is added next.
        CassandraDSL.Update alertUpdate = addAlertUpdateFields(update(ALERT_TBL), newAlert);

        /*
         * update the primary table
         */
        alertUpdate.where(OWNER_ID.eq(getOwnerUuid(newAlert.getOwner()))).and(ALERT_ID.eq(newAlert.getId())).exec();
        
        /*
         * delete current webhook list and update with new ones 
         */
        WebhookDAO webhookDAO = new WebhookDAO();
        // Old link ids are read before removeAlertWebhooks runs; read afterwards, the list would
        // be empty and the per-webhook rows could not be found for the IN delete.
        List<UUID> webhookIds = webhookDAO.getWebhooksByAlertId(newAlert.getId()).stream().map(Webhook::getId).collect(Collectors.toList());
        delete.from(ALERT_BY_WEBHOOK_TBL).where(ALERT_ID.eq(newAlert.getId())).and(OWNER_ID.eq(getOwnerUuid(newAlert.getOwner()))).and(WEBHOOK_ID.in(webhookIds)).exec();
        webhookDAO.removeAlertWebhooks(newAlert.getId());
        webhookDAO.addWebhooksToAlert(newAlert.getWebhookIds(), newAlert.getId());
        
        
        // The enabled flag written here is the one getNextDueAlert filters on, and the search
        // interval is its tie-breaker.
        update(ALERT_SCHED_TBL).set(ENABLED.eq(newAlert.getEnabled())).set(LAST_RAN_AT.eq(lastRanAt))
                .set(LAST_HIT_TIMESTAMP.eq(lastHitTimestamp))
                .set(NEXT_RUN_AT.eq(nextRunAt)).set(SEARCH_INTERVAL.eq(newAlert.getSearchInterval()))
                .where(OWNER_ID.eq(getOwnerUuid(newAlert.getOwner()))).and(ALERT_ID.eq(newAlert.getId())).exec();

        /*
         * optionally create and save the vrops property maps
         */
        saveAlertVropsPropertyMaps(newAlert.getOwner(), newAlert.getId(), newAlert.getVropsPropertyMaps());
        // Updated alerts also bump the table's last-update time.
        markUpdate();
        logger.debug("Updated alert: " + oldAlert + ", to: " + newAlert);
    }

    /**
     * null for ids that instantiateAlert has never seen with a missing owner since the class was
     * loaded.
     */
    public UUID getOrphanedAlertOwnerId(UUID id) {
        return orphanedAlerts.get(id);
    }

    /**
     * The order matters: the base row is loaded first, and the schedule, counter, state and
     * property-map tables then overwrite or add fields, so schedule-table values win over the
     * copies in the main row. Each call issues several queries, plus one to WebhookDAO.
     */
    private Alert instantiateAlert(Row alertRow) throws CassandraException {
        if (alertRow == null) {
            return null;
        }
        /*
         * Instantiate the alert
         */
        Alert alert = createAlertWithData(alertRow);
        /*
         * set defaults
         */
        setAlertAutoClearTimeout(alert, alertRow);
        /*
         * Set the alert sched data
         */
        setAlertScheduleData(alert);
        /*
         * Set the alert counter data
         */
        setAlertCounterData(alert);
        /*
         * Set alert state
         */
        setAlertState(alert);
        /*
         * Set the vrops prop map data
         */
        setVropsPropertyMaps(alert);

        // Every loaded alert refreshes the owner cache, which keeps getAlert(UUID) on the fast
        // path after any listing.
        alertIdToOwnerIdCache.put(alert.getId(), getOwnerUuid(alert.getOwner()));
        // When the owner lookup gives no user, the raw owner id from column 0 is kept so callers
        // can still address the alert's rows.
        if (null == alert.getOwner()) {
            orphanedAlerts.put(alert.getId(), alertRow.getUuid(0));
        }
        /*
         * Set alerts webhooks if they exist 
         */
        WebhookDAO webhookDAO = new WebhookDAO();
        // Webhook ids come from WebhookDAO's links and not from the per-webhook alert table.
        List<Webhook> webhooksByAlertId = webhookDAO.getWebhooksByAlertId(alert.getId());
        List<UUID> webhookIds = new ArrayList<>();
        for(Webhook webhook : webhooksByAlertId) {
        	webhookIds.add(webhook.getId());
        }
        alert.setWebhookIds(webhookIds);
        
        return alert;
    }

	/**
	 * The owner is resolved by looking up column 0 in RBACUserDAO; positions 1 to 29 follow ALL,
	 * and column 30 is handled by setAlertAutoClearTimeout.
	 */
	private Alert createAlertWithData(Row alertRow) throws CassandraException {
		UUID userId = alertRow.getUuid(0);
        User user = User.fromRBACUser(new RBACUserDAO().getUser(userId));

        Alert alert = new Alert();
        alert.setOwner(user);
        alert.setId(alertRow.getUuid(1));
        alert.setName(alertRow.getString(2));
        alert.setEnabled(alertRow.getBool(3));
        alert.setEmailEnabled(alertRow.getBool(4));
        alert.setVcopsEnabled(alertRow.getBool(5));
        alert.setAlertType(AlertType.fromValue(alertRow.getInt(6)));
        alert.setChartQuery(alertRow.getString(7));
        alert.setMessageQuery(alertRow.getString(8));
        alert.setHitCount(alertRow.getFloat(9));
        alert.setHitOperator(HitOperator.fromValue(alertRow.getInt(10)));
        alert.setSearchPeriod(alertRow.getLong(11));
        alert.setSearchInterval(alertRow.getLong(12));
        alert.setEmails(alertRow.getString(13));
        alert.setInfo(alertRow.getString(14));
        alert.setVcopsResourceName(alertRow.getString(15));
        alert.setVcopsResourceKindKey(alertRow.getString(16));
        alert.setVcopsCriticality(alertRow.getString(17));
        alert.setLastRanAt(alertRow.getLong(18));
        alert.setLastHitTimestamp(alertRow.getLong(19));
        alert.setLastRunTime(alertRow.getLong(20));
        alert.setNextRunAt(alertRow.getLong(21));
        alert.setVropsAdapterKindKey(alertRow.getString(22));
        alert.setVropsResourceKindKey(alertRow.getString(23));
        alert.setVropsCombiner(alertRow.getString(24));
        alert.setWebhookEnabled(alertRow.getBool(25));
        alert.setWebhookURLs(alertRow.getString(26));
        alert.setAutoClearAlertAfterTimeout(alertRow.getBool(27));
        alert.setRecommendation(alertRow.getString(28));
        alert.setContentPackNamespace(alertRow.getString(29));
        
        // The title and description are derived only after all columns have been set.
        alert.setAlertTitleField();
        alert.setAlertDescriptionField();
		return alert;
	}

	/**
	 * In startup migration the timeout is left at the Alert default. Otherwise a stored value of 0
	 * or less, as in rows without the column, becomes 15.
	 */
	private void setAlertAutoClearTimeout(Alert alert, Row alertRow) {
		
		if(isStartupMigration) {
			return;
		}
		int minutes = alertRow.getInt(30);
		if (minutes <= 0) {
			minutes = DEFAULT_AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES;
		}
		alert.setAutoClearAlertsTimeoutMinutes(minutes);
	}

	/**
	 * When there is no schedule row, the values read from the main row stay in place.
	 */
	private void setAlertScheduleData(Alert alert) throws CassandraException {
		Row schedRow =
                select(LAST_RAN_AT, LAST_HIT_TIMESTAMP, LAST_RUN_TIME, NEXT_RUN_AT).from(ALERT_SCHED_TBL).where(OWNER_ID.eq(getOwnerUuid(alert.getOwner())))
                        .and(ALERT_ID.eq(alert.getId())).one();
        if (schedRow == null) {
            return;
        }
        alert.setLastRanAt(schedRow.getLong(0));
        alert.setLastHitTimestamp(schedRow.getLong(1));
        alert.setLastRunTime(schedRow.getLong(2));
        alert.setNextRunAt(schedRow.getLong(3));
	}

	/**
	 * When there is no counter row, total run time and run count stay at the Alert defaults.
	 */
	private void setAlertCounterData(Alert alert) throws CassandraException {
		Row counterRow =
                select(TOTAL_RUN_TIME, TOTAL_RUN_COUNT).from(ALERT_HISTORY_TBL).where(OWNER_ID.eq(getOwnerUuid(alert.getOwner())))
                        .and(ALERT_ID.eq(alert.getId())).one();
        if (counterRow == null) {
            return;
        }
        alert.setTotalRunTime(counterRow.getLong(0));
        alert.setRunCount(counterRow.getLong(1));
	}

	/**
	 * Decoding reverses updateAlertState: hex to bytes, decompress, deserialize. Any other schema
	 * version is only logged and the alert keeps no state.
	 */
	private void setAlertState(Alert alert) throws CassandraException {
		Row stateRow = select(ALERT_STATE, STATE_SCHEMA_VERSION).from(ALERT_STATE_TBL).where(OWNER_ID.eq(getOwnerUuid(alert.getOwner())))
        .and(ALERT_ID.eq(alert.getId())).one();
        if (stateRow == null) {
            return;
        }
		
        int stateSerializedVersion = stateRow.getInt(1);
        if(stateSerializedVersion != 1) {
        	logger.warn("Alert state loaded from Cassandra had a different serialization ID as the current AlertState Object");
        } else {
        	try {
				alert.setState(AlertState.deserialize(CompressionUtils.decompress(ByteUtils.fromHexString(stateRow.getString(0)).array())));
				// states upgraded from the old format are stored again
				if(alert.getAlertType() == AlertType.NEW_EVENT_TYPE && alert.getAlertState().isSchemaUpgraded()) {
					logger.info("Alert state upgraded from the old format");
					updateAlertState(alert);
					int eventTypesRetentionDays = 90;
					if(null != alertsConfig) {
						// align the search period with the configured event types retention
						eventTypesRetentionDays = alertsConfig.getMaxEventTypesRetentionDays();
					}
					alert.setSearchPeriod(TimeUnit.DAYS.toMillis(eventTypesRetentionDays));
					update(ALERT_TBL).set(SEARCH_PERIOD.eq(alert.getSearchPeriod())).where(OWNER_ID.eq(getOwnerUuid(alert.getOwner()))).and(ALERT_ID.eq(alert.getId())).exec();
				}
			} catch (Exception e) {
				logger.error("Error deserializing or upgrading alert state", e);
			}
        	
        }
	}

	/**
	 * Combines the three lists index by index into VropsPropertyMap objects. The result stays null
	 * when no row exists or all lists are empty, so callers see null and never an empty list.
	 */
	private void setVropsPropertyMaps(Alert alert) throws CassandraException {
		ResultSet resultSet =
                select(VROPS_FIELD_NAME, VROPS_PROP_NAME, VROPS_COMPARATOR).from(ALERT_VROPS_PROP_MAP_TBL)
                        .where(OWNER_ID.eq(getOwnerUuid(alert.getOwner()))).and(ALERT_ID.eq(alert.getId())).exec();

        ArrayList<VropsPropertyMap> propertyMaps = null;
        for (Row row : resultSet) {
            List<String> fieldNames = row.getList(0, String.class);
            List<String> propertyNames = row.getList(1, String.class);
            List<String> comparators = row.getList(2, String.class);

            // The lengths of the three lists are expected to match, as saveAlertVropsPropertyMaps
            // writes them.
            for (int i = 0; i < fieldNames.size(); i++) {
                if (propertyMaps == null) {
                    propertyMaps = new ArrayList<VropsPropertyMap>();
                }
                propertyMaps.add(new VropsPropertyMap(fieldNames.get(i), propertyNames.get(i), comparators.get(i)));
            }
        }
        alert.setVropsPropertyMaps(propertyMaps);
	}

    /**
     * Two passes: schedule rows are first copied into the main table, and then the main table,
     * already updated, is copied back into the schedule table. For alerts in both, the schedule
     * values win; main-table alerts without a schedule row get one.
     */
    public void migrateAlertSchedules() throws CassandraException {
        /*
         * first migrate from sched to alert
         */
        List<BoundStatement> updateAlerts = new ArrayList<BoundStatement>();
        ResultSet schedResult = select(SCHED_ALL).from(ALERT_SCHED_TBL).exec();
        for (Row schedRow : schedResult) {
            updateAlerts.add(update(ALERT_TBL).set(ENABLED.eq(schedRow.getBool(2))).set(LAST_RAN_AT.eq(schedRow.getLong(3)))
                    .set(LAST_HIT_TIMESTAMP.eq(schedRow.getLong(4))).set(LAST_RUN_TIME.eq(schedRow.getLong(5)))
                    .set(NEXT_RUN_AT.eq(schedRow.getLong(6))).set(SEARCH_INTERVAL.eq(schedRow.getLong(7)))
                    .where(OWNER_ID.eq(schedRow.getUuid(0))).and(ALERT_ID.eq(schedRow.getUuid(1))).bind());
        }
        // The first batch must finish before the second read, or the second pass would copy back
        // the old main-table values.
        execute(updateAlerts);
        /*
         * second migrate from alert to sched
         */
        List<BoundStatement> updateAlertScheds = new ArrayList<BoundStatement>();
        // Selecting SCHED_ALL from the main table gives the same positions 0 to 7 as the schedule
        // rows in the first pass.
        ResultSet alertResult = select(SCHED_ALL).from(ALERT_TBL).exec();
        for (Row alertRow : alertResult) {
            updateAlertScheds.add(update(ALERT_SCHED_TBL).set(ENABLED.eq(alertRow.getBool(2))).set(LAST_RAN_AT.eq(alertRow.getLong(3)))
                    .set(LAST_HIT_TIMESTAMP.eq(alertRow.getLong(4))).set(LAST_RUN_TIME.eq(alertRow.getLong(5)))
                    .set(NEXT_RUN_AT.eq(alertRow.getLong(6))).set(SEARCH_INTERVAL.eq(alertRow.getLong(7)))
                    .where(OWNER_ID.eq(alertRow.getUuid(0))).and(ALERT_ID.eq(alertRow.getUuid(1))).bind());
        }
        execute(updateAlertScheds);
    }

    @Override
    protected void markUpdate() {
        // Stores the update time under the main table's name, the same key newAlertSince reads.
        new LastUpdateDAO().markUpdate(ALERT_TBL.getName());
    }

    public boolean newAlertSince(long timestamp) {
        long lastUpdate = new LastUpdateDAO().getLastUpdateTimestamp(ALERT_TBL.getName());
        // Inclusive comparison: a last update of 5000 and a timestamp of 5000 count as new.
        return (lastUpdate >= timestamp);
    }

    // POJO to hold data used for scheduling in one fetch
    private class AlertSchedule {
        /**
         * Holds only what the sort and the follow-up lookup in getNextDueAlert need, filled from
         * one scan of the schedule table.
         */
        final UUID ownerId;
        final UUID alertId;
        final long nextRunAt;
        final long searchInterval;

        public AlertSchedule(UUID ownerId, UUID alertId, long nextRunAt, long searchInterval) {
            this.ownerId = ownerId;
            this.alertId = alertId;
            this.nextRunAt = nextRunAt;
            this.searchInterval = searchInterval;
        }
    }
}
