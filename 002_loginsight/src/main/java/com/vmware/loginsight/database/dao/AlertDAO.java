/*
 * Stores alert definitions in Cassandra and keeps a set of side tables in step with the main
 * alerts table: alert_schedules_v2 for timing, alert_histories for run counters, alert_state for
 * serialized state, alert_vrops_prop_map for property maps, alerts_by_webhook for webhook links,
 * and alert_fire_history_v2 for expiring fire records. Writes go to the alerts table first and
 * then to the side tables. Every read funnels through instantiateAlert, which rebuilds one Alert
 * from an alerts row and then overlays schedule timing, counters, state, property maps and webhook
 * ids from the other tables. Two static maps shared by all instances record the owner of each
 * alert id and the raw owner id of alerts whose owner lookup failed.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.utils.Bytes;
import com.vmware.loginsight.alerts.AlertHistoryRecord;
import com.vmware.loginsight.alerts.AlertState;
import com.vmware.loginsight.cassandra.CassandraDSL.Column;
import com.vmware.loginsight.cassandra.CassandraDSL.Table;
import com.vmware.loginsight.cassandra.CassandraDSL.Update;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.CassandraUtil;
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
import com.vmware.loginsight.rbac.RBACException;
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

public class AlertDAO extends UserContentDAO<AlertDO> implements IAlertHistoryDao {

  /**
   * Passed with BUCKET to the Table constructor of ALERT_SCHED_TBL; no other code in this class
   * reads it.
   */
  private static final int BUCKET_COUNT = 20;
  private static final Column BUCKET = new Column("bucket", DataType.cint());
  private static final Column OWNER_ID = new Column("owner_id", DataType.uuid());
  private static final Column ALERT_ID = new Column("alert_id");
  private static final Column NAME = new Column("name");
  private static final Column ENABLED = new Column("enabled");
  private static final Column EMAIL_ENABLED = new Column("email_enabled");
  private static final Column VROPS_ENABLED = new Column("vcops_enabled");
  private static final Column ALERT_TYPE = new Column("alert_type");
  private static final Column CHART_QUERY = new Column("chart_query");
  private static final Column MESSAGE_QUERY = new Column("message_query");
  private static final Column HIT_COUNT = new Column("hit_count");
  private static final Column HIT_OPERATOR = new Column("hit_operator");
  private static final Column SEARCH_PERIOD = new Column("search_period");
  private static final Column SEARCH_INTERVAL = new Column("search_interval");
  private static final Column EMAILS = new Column("emails");
  private static final Column INFO = new Column("info");
  private static final Column VROPS_RESOURCE_NAME = new Column("vcops_resource_name");
  private static final Column VROPS_RESOURCE_KIND_KEY = new Column("vcops_resource_kind_key");
  private static final Column VROPS_CRITICALITY = new Column("vcops_criticality");
  private static final Column LAST_RAN_AT = new Column("last_ran_at");
  private static final Column LAST_HIT_TIMESTAMP = new Column("last_hit_timestamp");
  private static final Column LAST_RUN_TIME = new Column("last_run_time");
  private static final Column NEXT_RUN_AT = new Column("next_run_at");
  private static final Column VROPS_ADAPTER_KIND = new Column("vropsAdapterKind");
  private static final Column VROPS_RESOURCE_KIND = new Column("vropsResourceKind");
  private static final Column VROPS_COMBINER = new Column("vropsCombiner");
  private static final Column WEBHOOK_ENABLED = new Column("webhook_enabled");
  private static final Column WEBHOOK_URLS = new Column("webhook_urls");
  private static final Column ALERT_STATE = new Column("alert_state");
  private static final Column STATE_SCHEMA_VERSION = new Column("state_schema_version");
  private static final Column AUTO_CLEAR_ALERT_AFTER_TIMEOUT = new Column("auto_clear_alert_after_timeout");
  private static final Column RECOMMENDATION = new Column("recommendation");
  private static final Column CONTENT_PACK_NAMESPACE = new Column("content_pack_namespace");
  private static final Column AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES = new Column("auto_clear_alerts_timeout_minutes");
  private static final Column WEBHOOK_ID = new Column("webhook_id", DataType.uuid());

  /**
   * The order here matters: instantiateAlert reads row columns by position (0 is owner_id, 1 is
   * alert_id, 30 is auto_clear_alerts_timeout_minutes), and the value lists in saveAlert,
   * setAlertUsers and migrateAlertUser are written in this same order.
   */
  private static final Column[] ALL = {
    OWNER_ID,
    ALERT_ID,
    NAME,
    ENABLED,
    EMAIL_ENABLED,
    VROPS_ENABLED,
    ALERT_TYPE,
    CHART_QUERY,
    MESSAGE_QUERY,
    HIT_COUNT,
    HIT_OPERATOR,
    SEARCH_PERIOD,
    SEARCH_INTERVAL,
    EMAILS,
    INFO,
    VROPS_RESOURCE_NAME,
    VROPS_RESOURCE_KIND_KEY,
    VROPS_CRITICALITY,
    LAST_RAN_AT,
    LAST_HIT_TIMESTAMP,
    LAST_RUN_TIME,
    NEXT_RUN_AT,
    VROPS_ADAPTER_KIND,
    VROPS_RESOURCE_KIND,
    VROPS_COMBINER,
    WEBHOOK_ENABLED,
    WEBHOOK_URLS,
    AUTO_CLEAR_ALERT_AFTER_TIMEOUT,
    RECOMMENDATION,
    CONTENT_PACK_NAMESPACE,
    AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES
  };

  /**
   * Puts webhook_id in front of the ALL columns for inserts. addAlertToWebhook supplies its values
   * in that order. The reads from this table still select ALL, so instantiateAlert sees the same
   * positions as for the alerts table.
   */
  private static Column[] ALERTS_BY_WEBHOOK_ALL =
    ArrayUtils.addAll(new Column[] {WEBHOOK_ID}, ALL);

  /**
   * Removes only the last entry of ALL, so positions 0 to 29 are unchanged. getAllAlerts uses this
   * list when isStartupMigration is set, and instantiateAlert then skips position 30.
   */
  private static final Column[] ALL_WITHOUT_ALERTS_TIMEOUT_MINUTES =
    ArrayUtils.remove(ALL, ArrayUtils.indexOf(ALL, AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES));

  private static final Table ALERT_TBL = new Table("alerts", ALL);
  private static final Table ALERT_BY_WEBHOOK_TBL =
    new Table("alerts_by_webhook", ALERTS_BY_WEBHOOK_ALL);

  /**
   * Positions used by migrateAlertSchedules: 0 owner, 1 alert, 2 enabled, 3 last_ran_at, 4
   * last_hit_timestamp, 5 last_run_time, 6 next_run_at, 7 search_interval. The insert in saveAlert
   * follows the same order.
   */
  private static final Column[] SCHED_ALL = {
    OWNER_ID, ALERT_ID, ENABLED, LAST_RAN_AT, LAST_HIT_TIMESTAMP, LAST_RUN_TIME, NEXT_RUN_AT, SEARCH_INTERVAL
  };
  /**
   * OWNER_ID is passed on its own, so it is dropped from SCHED_ALL by taking the subarray that
   * starts at index 1.
   */
  private static final Table ALERT_SCHED_TBL =
    new Table("alert_schedules_v2", BUCKET, BUCKET_COUNT, OWNER_ID,
      ArrayUtils.subarray(SCHED_ALL, 1, SCHED_ALL.length));

  private static final Column TOTAL_RUN_TIME = new Column("total_run_time");
  private static final Column TOTAL_RUN_COUNT = new Column("total_run_count");
  /**
   * Both value columns change only through increment and decrement, in updateAlertRunHistory and
   * resetAlertRunHistory.
   */
  private static final Table ALERT_HISTORY_TBL =
    new Table("alert_histories", OWNER_ID, ALERT_ID, TOTAL_RUN_TIME, TOTAL_RUN_COUNT);

  private static final Column TRIGGERED_AT = new Column("triggered_at");
  private static final Column RESULTS_URL = new Column("results_url");
  private static final Column MESSAGES = new Column("messages");
  private static final Column ACKNOWLEDGED = new Column("acknowledged");

  /**
   * The insert and the selects on ALERT_FIRE_HISTORY_TBL_V2 all use this column order.
   */
  private static final Column[] FIRE_HISTORY_ALL = {
    ALERT_ID,
    TRIGGERED_AT,
    RESULTS_URL,
    MESSAGES,
    ACKNOWLEDGED
  };

  private static final Table ALERT_FIRE_HISTORY_TBL =
          new Table("alert_fire_history", ALERT_ID, TRIGGERED_AT, RESULTS_URL, MESSAGES, ACKNOWLEDGED);
  private static final Table ALERT_FIRE_HISTORY_TBL_V2 =
          new Table("alert_fire_history_v2", ALERT_ID, TRIGGERED_AT, RESULTS_URL, MESSAGES, ACKNOWLEDGED);

  private static final Column VROPS_FIELD_NAME = new Column("fieldName");
  private static final Column VROPS_PROP_NAME = new Column("propertyName");
  private static final Column VROPS_COMPARATOR = new Column("comparator");
  private static final Table ALERT_VROPS_PROP_MAP_TBL =
    new Table("alert_vrops_prop_map", OWNER_ID, ALERT_ID, VROPS_FIELD_NAME, VROPS_PROP_NAME, VROPS_COMPARATOR);

  /**
   * alert_state holds the state as a hex string of compressed serialized bytes.
   * STATE_SCHEMA_VERSION is written as 1, and instantiateAlert only decodes rows that carry 1.
   */
  private static final Table ALERT_STATE_TBL =
    new Table("alert_state", OWNER_ID, ALERT_ID, ALERT_STATE, STATE_SCHEMA_VERSION);

  private static final Logger logger = CustomLogger.getLogger(AlertDAO.class);
  /**
   * This map is static, so it is shared by all AlertDAO instances. deleteAlerts removes entries
   * from it in place.
   */
  private static Map<UUID, UUID> alertIdToOwnerIdCache = new ConcurrentHashMap<>();

  /**
   * Maps an alert id to the raw owner_id stored in its row. An entry is added only when
   * instantiateAlert could not resolve that id to a User. Shared by all instances, and nothing in
   * this class removes entries.
   */
  private static Map<UUID, UUID> orphanedAlerts = new ConcurrentHashMap<>();

  /**
   * Applied when the stored or supplied auto-clear timeout is zero or negative, in saveAlert,
   * addAlertUpdateFields and instantiateAlert.
   */
  private static final int DEFAULT_AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES = 15;

  /**
   * One enabled row of the schedule table, kept only while getNextDueAlert sorts candidates.
   */
  private class AlertSchedule {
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

  /**
   * Read only by the event-type state upgrade in instantiateAlert. When it is null, that upgrade
   * uses a 90-day retention.
   */
  private AlertsConfig alertsConfig = null;
  /**
   * When true, the auto_clear_alerts_timeout_minutes column is left out of getAllAlerts, is not
   * read at position 30 by instantiateAlert, and is not written by addAlertUpdateFields.
   */
  private boolean isStartupMigration = false;

  public static final UUID SYSTEM_USER_UUID = SHARED_USER_UUID;

  /**
   * Each constructor sets at most one of alertsConfig and isStartupMigration; the others keep
   * false and null.
   */
  public AlertDAO() {
  }
  
  public AlertDAO(boolean isStartupMigration) {
    this.isStartupMigration = isStartupMigration;
  }
  
  public AlertDAO(AlertsConfig alertsConfig) {
    this.alertsConfig = alertsConfig;
  }

  public Alert getAlert(User user, UUID id) throws CassandraException {
    return getAlert(getOwnerUuid(user), id);
  }

  /**
   * Uses the static owner cache when it holds this id. Otherwise it tries every user returned by
   * RBACUserDAO, one point query per user, and returns the first match or null. A match passes
   * through instantiateAlert, which fills the cache, so the next call for the same id takes the
   * fast path.
   */
  public Alert getAlert(UUID alertId) throws CassandraException {
    if (null != alertIdToOwnerIdCache.get(alertId)) {
      return getAlert(alertIdToOwnerIdCache.get(alertId), alertId);
    }
    RBACUserDAO userDao = new RBACUserDAO();
    for (RBACUser user : userDao.getAllUsers(true)) {
      Row row = select(ALL)
        .from(ALERT_TBL)
        .where(OWNER_ID.eq(user.getId())).and(ALERT_ID.eq(alertId))
        .one();
      
      if (null != row) {
        return instantiateAlert(row);
      }
    }
    return null;
  }

  /**
   * Returns null when no row matches, because instantiateAlert turns a null row into null.
   */
  public Alert getAlert(UUID ownerId, UUID alertId) throws CassandraException {
    Row row =  select(ALL)
      .from(ALERT_TBL)
      .where(OWNER_ID.eq(ownerId)).and(ALERT_ID.eq(alertId))
      .one();
    return instantiateAlert(row);
  }

  /**
   * Matches on enabled = true across all owners. Each row then costs the extra side-table reads
   * done by instantiateAlert.
   */
  public List<Alert> getAllEnabledAlerts() throws CassandraException {
    List<Alert> alerts = new ArrayList<>();
    ResultSet resultSet = select(ALL)
                                .from(ALERT_TBL)
                                .where(ENABLED.eq(true))
                                .exec();
    for (Row row : resultSet) {
      alerts.add(instantiateAlert(row));
    }
    return alerts;
  }

  /**
   * get alerts by content pack namespace
   * @param cpnamespace
   * @return
   * @throws CassandraException
   */
  public List<Alert> getAlertsByContenpackNamespace(String cpnamespace) throws CassandraException {
    // Loads every alert and keeps those whose namespace is non-empty and equal to the argument. A
    // null cpnamespace matches nothing, since equals(null) is false.
    return getAllAlerts().stream()
      .filter(alert -> (!StringUtils.empty(alert.getContentPackNamespace()) && alert.getContentPackNamespace().equals(cpnamespace)))
      .collect(Collectors.toList());
  }
  
  /**
   * Retrieves all alerts from the table
   **/
  public List<Alert> getAllAlerts() throws CassandraException {
    List<Alert> alerts = new ArrayList<>();
    // The column list follows isStartupMigration, and instantiateAlert uses the same flag to
    // decide whether to read position 30.
    ResultSet resultSet = select((isStartupMigration ? ALL_WITHOUT_ALERTS_TIMEOUT_MINUTES : ALL))
                                .from(ALERT_TBL)
                                .exec();
    for (Row row : resultSet) {
      alerts.add(instantiateAlert(row));
    }
    return alerts;
  }

  public List<Alert> getAllAlerts(User user) throws CassandraException {
    List<Alert> alerts = new ArrayList<>();
    ResultSet resultSet = select(ALL)
                                .from(ALERT_TBL)
                                .where(OWNER_ID.eq(getOwnerUuid(user)))
                                .exec();
    for (Row row : resultSet) {
      alerts.add(instantiateAlert(row));
    }
    return alerts;
  }

  /**
   * Retrieves all vROPS alerts from the table by looping over all alerts and keeping those with vROPS enabled.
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
   * Retrieves unique WebHooks_ID
   *
   * @return unique count of webhookIDs
   */
  public int getUsedWebhooksCount() {
    // One row exists per alert-and-webhook pair, so ids are collected in a set. Two alerts on
    // webhook W count W once.
    Set<UUID> uniqueWebIds = new HashSet<>();
    ResultSet resultSet;
    try {
      resultSet = select(WEBHOOK_ID).from(ALERT_BY_WEBHOOK_TBL).exec();
      for (Row row : resultSet) {
        uniqueWebIds.add(row.getUUID(0));
      }
    } catch (CassandraException e) {
      // The error is logged but not thrown, so the method returns however many ids were gathered
      // before the failure, which can be 0.
      logger.error("Failed select Webhook_ID form AlertByWebhookTBL");
    }
    return uniqueWebIds.size();
  }

  /**
   * Retrieves all alerts with webhook enabled from the table
   **/
  public List<Alert> getAllWebhookAlerts() throws CassandraException {
    // Adds one Alert per matching alerts_by_webhook row, with no deduplication by alert id.
    List<Alert> alerts = new ArrayList<>();
    ResultSet resultSet = select(ALL)
      .from(ALERT_BY_WEBHOOK_TBL)
      .where(WEBHOOK_ENABLED.eq(true))
      .exec();
    for (Row row : resultSet) {
      alerts.add(instantiateAlert(row));
    }
    return alerts;
  }

  /**
   * Returns the alert with the earliest next_run_at among enabled schedule rows, whether or not
   * that time has passed. Returns null when no enabled row exists, or when every candidate's alert
   * row is gone.
   */
  public Alert getNextDueAlert() throws CassandraException {
    List<AlertSchedule> enabledAlerts = new ArrayList<>();
    ResultSet resultSet = select(OWNER_ID, ALERT_ID, NEXT_RUN_AT, SEARCH_INTERVAL, ENABLED)
                                .from(ALERT_SCHED_TBL)
                                .exec();
    for (Row row : resultSet) {
      // Position 4 is ENABLED, following the select list above rather than SCHED_ALL.
      if (row.getBool(4)) {
        enabledAlerts.add(new AlertSchedule(row.getUUID(0), row.getUUID(1), row.getLong(2), row.getLong(3)));
      }
    }
    if (enabledAlerts.isEmpty()) {
      return null;
    }

    // Sorts by next_run_at ascending, and on a tie puts the longer search_interval first. For
    // example, A at 1000 with 60000 and B at 1000 with 300000 sort as B then A, while C at 900
    // comes before both.
    Collections.sort(enabledAlerts, new Comparator<AlertSchedule>() {
      @Override
      public int compare(AlertSchedule alertSchedule1, AlertSchedule alertSchedule2) {
        if (alertSchedule1.nextRunAt > alertSchedule2.nextRunAt) {
          return 1;
        } else if (alertSchedule1.nextRunAt < alertSchedule2.nextRunAt) {
          return -1;
        } else {
          if (alertSchedule1.searchInterval > alertSchedule2.searchInterval) {
            return -1;
          } else if (alertSchedule1.searchInterval < alertSchedule2.searchInterval) {
            return 1;
          }
          return 0;
        }
      }
    });

    // Walks the candidates in sorted order and returns the first one whose alerts row still
    // exists. Each missing one is removed from the schedule table before moving on, so it is not
    // picked again.
    for (int i = 0; i < enabledAlerts.size(); i++) {
      AlertSchedule nextSchedule = enabledAlerts.get(i);
      Row alertRow = select(ALL)
        .from(ALERT_TBL)
        .where(OWNER_ID.eq(nextSchedule.ownerId)).and(ALERT_ID.eq(nextSchedule.alertId))
        .one();
      if (alertRow != null) {
        return instantiateAlert(alertRow);
      }

      // The alert no longer exists: clean the dangling scheduled entry and try another one from the list.
      delete.from(ALERT_SCHED_TBL)
        .where(OWNER_ID.eq(nextSchedule.ownerId)).and(ALERT_ID.eq(nextSchedule.alertId)).exec();
    }
    return null;
  }

  public void deleteAlert(User user, UUID id) throws CassandraException {
    deleteAlertByUserID(getOwnerUuid(user), id);
  }

  public void deleteAlert(UUID id) throws CassandraException {
    deleteAlertByUserID(SHARED_USER_UUID, id);
  }

  /**
   * Removes the alert row and its schedule, property-map and state rows, plus its
   * alerts_by_webhook rows when webhooks_by_alert exists. These go through one execute call. The
   * counter row is deleted afterwards, and finally the cache entry is dropped. The owner id must
   * be the one stored on the rows, or nothing matches.
   */
  public void deleteAlertByUserID (UUID userId, UUID id) throws CassandraException {
    ArrayList<Statement> deleteStatements = new ArrayList<>();
    deleteStatements.add(
      delete.from(ALERT_TBL)
        .where(OWNER_ID.eq(userId)).and(ALERT_ID.eq(id))
        .bind());
    deleteStatements.add(
        delete.from(ALERT_SCHED_TBL)
          .where(OWNER_ID.eq(userId)).and(ALERT_ID.eq(id))
          .bind());
    deleteStatements.add(
      delete.from(ALERT_VROPS_PROP_MAP_TBL)
        .where(OWNER_ID.eq(userId)).and(ALERT_ID.eq(id))
        .bind());
    deleteStatements.add(
      delete.from(ALERT_STATE_TBL)
        .where(OWNER_ID.eq(userId)).and(ALERT_ID.eq(id))
        .bind());

    // The webhook delete statement is built now, while webhooks_by_alert still lists this alert's
    // webhooks, because deleteAlertByWebhookRows reads those ids when it runs.
    if (CassandraUtil.instance().tableExistsInKeyspace(getKeyspace(), "webhooks_by_alert")) {
      deleteStatements.add(deleteAlertByWebhookRows(new WebhookDAO(), userId, id));
    }
    execute(deleteStatements);

    // Delete the run history separately from the batch above.
    delete.from(ALERT_HISTORY_TBL)
      .where(OWNER_ID.eq(userId)).and(ALERT_ID.eq(id))
      .exec();
    // Removes only this id. An entry in orphanedAlerts for the same id is kept.
    alertIdToOwnerIdCache.remove(id);
    logger.info("Deleted alert id '" + id + "', user: " + userId);
  }

  /**
   * Deletes the alerts_by_webhook rows of one alert, found through the webhook ids that
   * webhooks_by_alert holds for it.
   */
  private Statement deleteAlertByWebhookRows(WebhookDAO webhookDAO, UUID ownerId, UUID alertId) throws CassandraException {
    // The ids come from webhooks_by_alert, so this must run before that table's rows for the alert
    // are removed. updateAlert keeps that order.
    List<UUID> webhookIds = webhookDAO.getWebhooksByAlertId(alertId).stream()
      .map(Webhook::getId)
      .collect(Collectors.toList());
    return delete.from(ALERT_BY_WEBHOOK_TBL)
      .where(ALERT_ID.eq(alertId))
      .and(OWNER_ID.eq(ownerId))
      .and(WEBHOOK_ID.in(webhookIds))
      .bind();
  }

  /**
   * Removes every alert and side-table row keyed by this user's owner id, in the same two stages
   * as deleteAlertByUserID. It then drops cache entries whose owner is this user.
   */
  public void deleteAlerts(User user) throws CassandraException {
    ArrayList<Statement> deleteStatements = new ArrayList<>();
    if (CassandraUtil.instance().tableExistsInKeyspace(getKeyspace(), "webhooks_by_alert")) {
      WebhookDAO webhookDAO = new WebhookDAO();
      // Alert ids are read from the alerts table before the batch below deletes those rows. Each
      // id yields one alerts_by_webhook delete statement.
      for (Row row : select(ALERT_ID).from(ALERT_TBL).where(OWNER_ID.eq(getOwnerUuid(user))).exec()) {
        deleteStatements.add(deleteAlertByWebhookRows(webhookDAO, getOwnerUuid(user), row.getUUID(0)));
      }
    }
    deleteStatements.add(
      delete.from(ALERT_TBL)
        .where(OWNER_ID.eq(getOwnerUuid(user)))
        .bind());
    deleteStatements.add(
        delete.from(ALERT_SCHED_TBL)
          .where(OWNER_ID.eq(getOwnerUuid(user)))
          .bind());
    deleteStatements.add(
      delete.from(ALERT_VROPS_PROP_MAP_TBL)
        .where(OWNER_ID.eq(getOwnerUuid(user)))
        .bind());
    deleteStatements.add(
      delete.from(ALERT_STATE_TBL)
        .where(OWNER_ID.eq(getOwnerUuid(user)))
        .bind());
    execute(deleteStatements);

    // Delete the run history separately from the batch above.
    delete.from(ALERT_HISTORY_TBL)
      .where(OWNER_ID.eq(getOwnerUuid(user)))
      .exec();

    // The map is edited in place, so concurrent puts are kept. Entries owned by this user are
    // dropped.
    UUID deletedOwnerId = getOwnerUuid(user);
    alertIdToOwnerIdCache.values().removeIf(ownerId -> ownerId.equals(deletedOwnerId));
    logger.info("Deleted all user alerts for user: " + getOwnerUuid(user));
  }

  /**
   * Stores the maps as three parallel lists in one row, so entry i of each list forms one
   * VropsPropertyMap. A null or empty list writes three empty lists, replacing any earlier maps
   * for the alert.
   */
  private void saveAlertVropsPropertyMaps(User user, UUID id, List<VropsPropertyMap> maps)
      throws CassandraException {
    ArrayList<String> fieldNames = new ArrayList<>();
    ArrayList<String> propertyNames = new ArrayList<>();
    ArrayList<String> comparators = new ArrayList<>();
    if (maps != null && maps.size() > 0) {
      for (VropsPropertyMap map : maps) {
        fieldNames.add(map.getFieldName());
        propertyNames.add(map.getPropertyName());
        comparators.add(map.getComparator());
      }
    }

    update(ALERT_VROPS_PROP_MAP_TBL)
      .set(VROPS_FIELD_NAME.eq(fieldNames))
      .set(VROPS_PROP_NAME.eq(propertyNames))
      .set(VROPS_COMPARATOR.eq(comparators))
      .where(OWNER_ID.eq(getOwnerUuid(user)))
      .and(ALERT_ID.eq(id))
      .exec();
  }

  /**
   * add record to the alerts_by_webhook table
   *
   * @param alertId   the alert id
   * @param webhookId the webhook id
   * @throws CassandraException on cassandra database error
   */
  public void addAlertToWebhook(UUID alertId, UUID webhookId) throws CassandraException {
    // Does nothing when the alerts_by_webhook table is absent from the keyspace. Otherwise it
    // copies the alert's current fields into a row keyed by webhookId.
    if (CassandraUtil.instance().tableExistsInKeyspace(getKeyspace(), AlertDAO.ALERT_BY_WEBHOOK_TBL.getName())) {
      // The lookup goes through the cache or the per-user scan in getAlert(UUID), so the owner
      // comes from the stored alert rather than from the caller.
      Alert alert = getAlert(alertId);
      insert.into(AlertDAO.ALERT_BY_WEBHOOK_TBL, AlertDAO.ALERTS_BY_WEBHOOK_ALL)
        .values(
          webhookId,
          getOwnerUuid(alert.getOwner()),
          alert.getId(),
          alert.getName(),
          alert.getEnabled(),
          alert.getEmailEnabled(),
          alert.getVcopsEnabled(),
          alert.getAlertType().getValue(),
          alert.getChartQuery(),
          alert.getMessageQuery(),
          alert.getHitCount(),
          alert.getHitOperator().getValue(),
          alert.getSearchPeriod(),
          alert.getSearchInterval(),
          alert.getEmails(),
          alert.getInfo(),
          alert.getVcopsResourceName(),
          alert.getVcopsResourceKindKey(),
          alert.getVcopsCriticality(),
          alert.getLastRanAt(),
          alert.getLastHitTimestamp(),
          alert.getLastRunTime(),
          alert.getNextRunAt(),
          alert.getVropsAdapterKindKey(),
          alert.getVropsResourceKindKey(),
          alert.getVropsCombiner(),
          alert.getWebhookEnabled(),
          alert.getWebhookURLs(),
          alert.isAutoClearAlertAfterTimeout(),
          alert.getRecommendation(),
          alert.getContentPackNamespace(),
          alert.getAutoClearAlertsTimeoutMinutes())
        .exec();
    }
  }

  /**
   * Get all Alerts for a given webhook
   *
   * @param webhookId ID of the webhook
   * @return List of Alert objects
   */
  public List<Alert> getAlertsByWebhookId(UUID webhookId) throws CassandraException {
    // The rows are read with the ALL column list, so instantiateAlert decodes them exactly as it
    // decodes alerts rows.
    ResultSet resultSet = select(ALL)
      .from(ALERT_BY_WEBHOOK_TBL)
      .where(WEBHOOK_ID.eq(webhookId))
      .exec();
    List<Alert> results = new ArrayList<>();
    for (Row row : resultSet) {
      Alert al = instantiateAlert(row);
      results.add(al);
    }
    return results;
  }

  /**
   * Writes a new or replacing alert. Timing is reset: last_ran_at becomes now, last hit and run
   * time become 0, and the next run is one search interval away. The method then writes the
   * schedule row, the webhook links, the property maps, the last-update mark and the cache entry.
   * It returns the id, generated if the item had none.
   */
  public UUID saveAlert(Alert item) throws CassandraException {
    // Make sure alert has an ID.
    item.setId(item.generateUUIDIfNotExists());
   
    // At least one of the chart and message queries must be non-empty. This check runs before any
    // write, so a rejected alert leaves no rows.
    if (StringUtils.empty(item.getChartQuery()) && StringUtils.empty(item.getMessageQuery())) {
      throw new CassandraException("Saved alert must have a valid query");
    }

    long currentTime = System.currentTimeMillis();
    long lastRanAt = currentTime;
    long lastHitTimestamp = 0;
    long lastRunTime = 0;
    // With now = 1,000,000 ms and a search interval of 300,000 ms, nextRunAt is 1,300,000, and the
    // same value goes to both the alerts table and the schedule table.
    long nextRunAt = currentTime + item.getSearchInterval();

    int minutes = item.getAutoClearAlertsTimeoutMinutes();
    // The item itself is changed, so the value inserted below, and later seen by the caller, is 15
    // rather than 0 or a negative.
    if (minutes <= 0) {
      item.setAutoClearAlertsTimeoutMinutes(DEFAULT_AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES);
    }

    // INSERT in ALERT_TBL
    insert.into(ALERT_TBL, ALL)
      .values(
        getOwnerUuid(item.getOwner()),
        item.getId(),
        item.getName(),
        item.getEnabled(),
        item.getEmailEnabled(),
        item.getVcopsEnabled(),
        item.getAlertType().getValue(),
        item.getChartQuery(),
        item.getMessageQuery(),
        item.getHitCount(),
        item.getHitOperator().getValue(),
        item.getSearchPeriod(),
        item.getSearchInterval(),
        item.getEmails(),
        item.getInfo(),
        item.getVcopsResourceName(),
        item.getVcopsResourceKindKey(),
        item.getVcopsCriticality(),
        lastRanAt,
        lastHitTimestamp,
        lastRunTime,
        nextRunAt,
        item.getVropsAdapterKindKey(),
        item.getVropsResourceKindKey(),
        item.getVropsCombiner(),
        item.getWebhookEnabled(),
        item.getWebhookURLs(),
        item.isAutoClearAlertAfterTimeout(),
        item.getRecommendation(),
        item.getContentPackNamespace(),
        item.getAutoClearAlertsTimeoutMinutes())
        .exec();
    // INSERT in ALERT_SCHED_TBL
    insert.into(ALERT_SCHED_TBL, SCHED_ALL)
      .values(
        getOwnerUuid(item.getOwner()),
        item.getId(),
        item.getEnabled(),
        lastRanAt,
        lastHitTimestamp,
        lastRunTime,
        nextRunAt,
        item.getSearchInterval())
        .exec();

    // INSERT in webhooks_by_alert
    if (CassandraUtil.instance().tableExistsInKeyspace(getKeyspace(), "webhooks_by_alert")) {
      // Links the item's webhook ids through WebhookDAO. No alerts_by_webhook rows are written
      // here.
      WebhookDAO webhookDAO = new WebhookDAO();
      webhookDAO.addWebhooksToAlert(item.getWebhookIds(), item.getId());
    }

    saveAlertVropsPropertyMaps(item.getOwner(), item.getId(), item.getVropsPropertyMaps());
    // Stamps the alerts table's last-update time, which newAlertSince compares against.
    markUpdate();
    logger.debug("Created new alert : " + item);
    // Records id to owner so later getAlert(UUID) calls skip the per-user scan.
    alertIdToOwnerIdCache.put(item.getId(), getOwnerUuid(item.getOwner()));
    return item.getId();
  }

  /**
   * Writes the alert's last run, last hit and next run times together with the given runTime to
   * the schedule row. It then adds one run and runTime to the counters and stores the alert state
   * when one is set. The alerts table row itself is not touched.
   */
  public void updateAlertRunHistory(Alert alert, long runTime) throws CassandraException {
    update(ALERT_SCHED_TBL)
      .set(LAST_RAN_AT.eq(alert.getLastRanAt()))
      .set(LAST_HIT_TIMESTAMP.eq(alert.getLastHitTimestamp()))
      .set(LAST_RUN_TIME.eq(runTime))
      .set(NEXT_RUN_AT.eq(alert.getNextRunAt()))
      .where(OWNER_ID.eq(getOwnerUuid(alert.getOwner())))
      .and(ALERT_ID.eq(alert.getId()))
      .exec();

    // With counters at 4 runs and 800 ms, a run of 200 ms leaves them at 5 and 1000.
    update(ALERT_HISTORY_TBL)
      .set(TOTAL_RUN_COUNT.increment(1L))
      .set(TOTAL_RUN_TIME.increment(runTime))
      .where(OWNER_ID.eq(getOwnerUuid(alert.getOwner())))
      .and(ALERT_ID.eq(alert.getId()))
      .exec();

    updateAlertState(alert);
  }

  /**
   * Skips the write when the alert has no state, leaving any stored state as it was. A
   * serialization or compression IOException is logged and not thrown, so the caller continues.
   */
  private void updateAlertState(Alert alert) throws CassandraException {
    try {
      if (null != alert.getAlertState()) {
        update(ALERT_STATE_TBL)
            .set(ALERT_STATE.eq(
                Bytes.toHexString(CompressionUtils.compress(AlertState.serialize(alert.getAlertState())))))
            .set(STATE_SCHEMA_VERSION.eq(1)).where(OWNER_ID.eq(getOwnerUuid(alert.getOwner())))
            .and(ALERT_ID.eq(alert.getId())).exec();
      }
    } catch (IOException e) {
      logger.error("Error storing alert state in DB", e);
    }
  }

  /**
   * Subtracts the run count and total run time that instantiateAlert loaded into the alert.
   * Counters at 5 and 1000 on load go back to 0 and 0, provided no run was added in between.
   */
  public void resetAlertRunHistory(Alert alert) throws CassandraException {
    update(ALERT_HISTORY_TBL)
      .set(TOTAL_RUN_COUNT.decrement(alert.getRunCount()))
      .set(TOTAL_RUN_TIME.decrement(alert.getTotalRunTime()))
      .where(OWNER_ID.eq(getOwnerUuid(alert.getOwner())))
      .and(ALERT_ID.eq(alert.getId()))
      .exec();
  }

  public void createAlertFireHistoryRecord(EventAlert event, int ttlDays) throws CassandraException {
    // Converts days to seconds for the TTL, so 30 days gives 2,592,000 seconds, after which the
    // record expires. New records always start unacknowledged.
    int ttl = (int) TimeUnit.DAYS.toSeconds(ttlDays);
    insert.into(ALERT_FIRE_HISTORY_TBL_V2, FIRE_HISTORY_ALL)
      .values(
        event.getAlertId(),
        event.getTriggerTimestamp(),
        event.getResultUrl(),
        event.getMessages(),
        false)
      .usingTtl(ttl)
      .exec();
  }

  /**
   * Returns at most limit records whose trigger time is strictly below fromTimestamp, so a record
   * exactly at fromTimestamp is left out. This lets a caller fetch the next set by passing a
   * returned timestamp.
   */
  public List<AlertHistoryRecord> getAlertHistoryRecords(UUID alertId, int limit, long fromTimestamp) throws CassandraException {
    List<AlertHistoryRecord> records = new ArrayList<>();
    // The alert id is matched in its string form, as it is in the other fire-history methods.
    ResultSet resultSet = select(FIRE_HISTORY_ALL)
                              .from(ALERT_FIRE_HISTORY_TBL_V2)
                              .where(ALERT_ID.eq(String.valueOf(alertId)))
                              .and(TRIGGERED_AT.lt(fromTimestamp))
                              .limit(limit)
                              .exec();
    resultSet.forEach(row -> {
      AlertHistoryRecord record = new AlertHistoryRecord();
      record.setAlertId(alertId);
      record.setTriggerTimestamp(row.getLong(TRIGGERED_AT.getName()));
      record.setResultUrl(row.getString(RESULTS_URL.getName()));
      record.setMessages(row.getString(MESSAGES.getName()));
      record.setAcknowledged(row.getBool(ACKNOWLEDGED.getName()));
      records.add(record);
    });
    return records;
  }

  /**
   * Removes one fire record, identified by alert id and exact trigger time.
   */
  public void deleteAlertHistoryRecord(UUID alertId, long timestamp) throws CassandraException {
    delete.from(ALERT_FIRE_HISTORY_TBL_V2)
      .where(ALERT_ID.eq(String.valueOf(alertId)))
      .and(TRIGGERED_AT.eq(timestamp))
      .exec();
  }

  /**
   * Returns null when no record exists at exactly this trigger time, for example after its TTL has
   * run out.
   */
  public AlertHistoryRecord getAlertHistoryRecord(UUID alertId, long timestamp) throws CassandraException {
    Row row = select(FIRE_HISTORY_ALL)
                .from(ALERT_FIRE_HISTORY_TBL_V2)
                .where(ALERT_ID.eq(String.valueOf(alertId)))
                .and(TRIGGERED_AT.eq(timestamp)).one();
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
   * Changes only the acknowledged flag of the record at this alert id and trigger time.
   */
  public void updateAlertHistoryRecord(AlertHistoryRecord record) throws CassandraException {
    update(ALERT_FIRE_HISTORY_TBL_V2)
      .set(ACKNOWLEDGED.eq(record.isAcknowledged()))
      .where(ALERT_ID.eq(String.valueOf(record.getAlertId())))
      .and(TRIGGERED_AT.eq(record.getTriggerTimestamp()))
      .exec();
  }

  /**
   * Adds to the update every editable alerts column except owner, id, content_pack_namespace and
   * the timing columns. The timing columns are handled on the schedule table by updateAlert.
   */
  private Update addAlertUpdateFields(Update update, Alert newAlert) throws CassandraException {
    Update upd = update.set(NAME.eq(newAlert.getName()))
       .set(ENABLED.eq(newAlert.getEnabled()))
       .set(EMAIL_ENABLED.eq(newAlert.getEmailEnabled()))
       .set(VROPS_ENABLED.eq(newAlert.getVcopsEnabled()))
       .set(ALERT_TYPE.eq(newAlert.getAlertType().getValue()))

       .set(HIT_COUNT.eq(newAlert.getHitCount()))
       .set(HIT_OPERATOR.eq(newAlert.getHitOperator().getValue()))
       .set(SEARCH_PERIOD.eq(newAlert.getSearchPeriod()))
       .set(SEARCH_INTERVAL.eq(newAlert.getSearchInterval()))
       .set(EMAILS.eq(newAlert.getEmails()))
       .set(INFO.eq(newAlert.getInfo()))
       .set(VROPS_RESOURCE_NAME.eq(newAlert.getVcopsResourceName()))
       .set(VROPS_RESOURCE_KIND_KEY.eq(newAlert.getVcopsResourceKindKey()))
       .set(VROPS_CRITICALITY.eq(newAlert.getVcopsCriticality()))
       .set(VROPS_ADAPTER_KIND.eq(newAlert.getVropsAdapterKindKey()))
       .set(VROPS_RESOURCE_KIND.eq(newAlert.getVropsResourceKindKey()))
       .set(VROPS_COMBINER.eq(newAlert.getVropsCombiner()))
       .set(WEBHOOK_ENABLED.eq(newAlert.getWebhookEnabled()))
       .set(WEBHOOK_URLS.eq(newAlert.getWebhookURLs()))
       .set(AUTO_CLEAR_ALERT_AFTER_TIMEOUT.eq(newAlert.isAutoClearAlertAfterTimeout()))
       .set(RECOMMENDATION.eq(newAlert.getRecommendation()));

    // An empty chart or message query is not written, so the stored query stays. This matches the
    // fallback that updateAlert checks before calling here.
    if (StringUtils.notEmpty(newAlert.getChartQuery())) {
      upd.set(CHART_QUERY.eq(newAlert.getChartQuery()));
    }
    if (StringUtils.notEmpty(newAlert.getMessageQuery())) {
      upd.set(MESSAGE_QUERY.eq(newAlert.getMessageQuery()));
    }

    // Outside startup migration, a non-positive timeout is replaced by 15 on newAlert itself
    // before it is written.
    if (!isStartupMigration) {
      int minutes = newAlert.getAutoClearAlertsTimeoutMinutes();
      if (minutes <= 0) {
        newAlert.setAutoClearAlertsTimeoutMinutes(DEFAULT_AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES);
      }
      upd.set(AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES.eq(newAlert.getAutoClearAlertsTimeoutMinutes()));
    }

    return upd;
  }

  /**
   * Rewrites the alerts row from newAlert, resets its webhook links, and writes the schedule row
   * and property maps. It then marks the update. The query check uses the old alert's query
   * wherever the new one is empty.
   */
  public void updateAlert(Alert newAlert, Alert oldAlert) throws CassandraException {
    String chartQuery = StringUtils.notEmpty(newAlert.getChartQuery()) ? newAlert.getChartQuery() : oldAlert.getChartQuery();
    String messageQuery = StringUtils.notEmpty(newAlert.getMessageQuery()) ? newAlert.getMessageQuery() : oldAlert.getMessageQuery();
    if (StringUtils.empty(chartQuery) && StringUtils.empty(messageQuery)) {
      throw new CassandraException("Updated alert must have a valid query");
    }

    long lastRanAt = oldAlert.getLastRanAt();
    long lastHitTimestamp = oldAlert.getLastHitTimestamp();
    long nextRunAt = oldAlert.getNextRunAt();
    // If the alert was enabled by the UI, set the last ran at time to now so that it is not run immediately
    // but one search interval from now.
    boolean nowEnabledByUI = !oldAlert.getEnabled() && newAlert.getEnabled();
    // For example, when the alert goes from disabled to enabled at now = 5,000,000 ms with a
    // 600,000 ms interval, nextRunAt becomes 5,600,000. In every other case the old alert's times
    // are kept.
    if (nowEnabledByUI) {
      long currentTime = System.currentTimeMillis();
      lastRanAt = currentTime;
      nextRunAt = currentTime + newAlert.getSearchInterval();
    }

    // UPDATE in ALERT_TBL
    Update alertUpdate = addAlertUpdateFields(update(ALERT_TBL), newAlert);
    // Rows are matched on newAlert's owner, so an alert saved under another owner id is not found
    // by this update.
    alertUpdate.where(OWNER_ID.eq(getOwnerUuid(newAlert.getOwner())))
      .and(ALERT_ID.eq(newAlert.getId()))
      .exec();

    // update alerts_by_webhook and webhooks_by_alert tables
    if (CassandraUtil.instance().tableExistsInKeyspace(getKeyspace(), "webhooks_by_alert")) {
      WebhookDAO webhookDAO = new WebhookDAO();
      // The old links are read first. They name the alerts_by_webhook rows to delete before
      // webhooks_by_alert is cleared and refilled from newAlert's webhook ids.
      List<UUID> webhookIds = webhookDAO.getWebhooksByAlertId(newAlert.getId()).stream()
        .map(Webhook::getId)
        .collect(Collectors.toList());

      delete.from(ALERT_BY_WEBHOOK_TBL)
        .where(ALERT_ID.eq(newAlert.getId()))
        .and(OWNER_ID.eq(getOwnerUuid(newAlert.getOwner())))
        .and(WEBHOOK_ID.in(webhookIds)).exec();
      webhookDAO.removeAlertWebhooks(newAlert.getId());
      webhookDAO.addWebhooksToAlert(newAlert.getWebhookIds(), newAlert.getId());
    }

    // UPDATE in ALERT_SCHED_TBL
    update(ALERT_SCHED_TBL)
      .set(ENABLED.eq(newAlert.getEnabled()))
      .set(LAST_RAN_AT.eq(lastRanAt))
      .set(LAST_HIT_TIMESTAMP.eq(lastHitTimestamp))
      .set(NEXT_RUN_AT.eq(nextRunAt))
      .set(SEARCH_INTERVAL.eq(newAlert.getSearchInterval()))
      .where(OWNER_ID.eq(getOwnerUuid(newAlert.getOwner())))
      .and(ALERT_ID.eq(newAlert.getId()))
      .exec();

    // Write vROPS properties information.
    saveAlertVropsPropertyMaps(newAlert.getOwner(), newAlert.getId(), newAlert.getVropsPropertyMaps());
    markUpdate();
    logger.debug("Updated alert: " + oldAlert + ", to: " + newAlert);
  }

  /**
   * Returns null unless instantiateAlert loaded this alert and could not resolve its owner to a
   * User.
   */
  public UUID getOrphanedAlertOwnerId(UUID id) {
    return orphanedAlerts.get(id);
  }

  /**
   * Returns null for a null row. Otherwise it builds the Alert from the row by position, as laid
   * out in ALL. It then overlays the schedule, counters, state, property maps and webhook ids from
   * their tables, records the owner in the cache, and notes an orphan when the owner is
   * unresolved.
   */
  private Alert instantiateAlert(Row alertRow) throws CassandraException {
    if (alertRow != null) {
      UUID userId =  alertRow.getUUID(0);
      // The owner comes from position 0. When it cannot be resolved, the null-owner check further
      // down records the raw id in orphanedAlerts.
      User user = User.fromRBACUser(new RBACUserDAO().getUser(userId));
      Alert alert = new Alert();
      alert.setOwner(user);
      alert.setId(alertRow.getUUID(1));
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
      alert.setAlertTitleField();
      alert.setAlertDescriptionField();

      // The DataStax driver's getInt returns 0 for a null column, so a missing or non-positive
      // timeout becomes 15.
      if (!isStartupMigration) {
        int minutes = alertRow.getInt(30);
        if (minutes <= 0) {
          minutes = DEFAULT_AUTO_CLEAR_ALERTS_TIMEOUT_MINUTES;
        }
        alert.setAutoClearAlertsTimeoutMinutes(minutes);
      }

      // Fetch schedule information. If it can't be found, the values read from ALERT_TBL are kept.
      Row schedRow = select(LAST_RAN_AT, LAST_HIT_TIMESTAMP, LAST_RUN_TIME, NEXT_RUN_AT)
                              .from(ALERT_SCHED_TBL)
                              .where(OWNER_ID.eq(getOwnerUuid(alert.getOwner())))
                              .and(ALERT_ID.eq(alert.getId()))
                              .one();
      // Timing from the schedule row replaces what was read from the alerts row, because
      // updateAlertRunHistory and updateAlert write timing only to the schedule table.
      if (schedRow != null) {
        alert.setLastRanAt(schedRow.getLong(0));
        alert.setLastHitTimestamp(schedRow.getLong(1));
        alert.setLastRunTime(schedRow.getLong(2));
        alert.setNextRunAt(schedRow.getLong(3));
      }
      // Fetch the run counters, if present.
      Row counterRow = select(TOTAL_RUN_TIME, TOTAL_RUN_COUNT)
                                .from(ALERT_HISTORY_TBL)
                                .where(OWNER_ID.eq(getOwnerUuid(alert.getOwner())))
                                .and(ALERT_ID.eq(alert.getId()))
                                .one();
      if (counterRow != null) {
        alert.setTotalRunTime(counterRow.getLong(0));
        alert.setRunCount(counterRow.getLong(1));
      }

      Row stateRow = select(ALERT_STATE, STATE_SCHEMA_VERSION)
          .from(ALERT_STATE_TBL)
          .where(OWNER_ID.eq(getOwnerUuid(alert.getOwner())))
          .and(ALERT_ID.eq(alert.getId())).one();
      // No state row, or a state row with a version other than 1, leaves the alert without state.
      if (stateRow != null) {
        int stateSerializedVersion = stateRow.getInt(1);
        if (stateSerializedVersion != 1L) {
          logger.warn("Alert state loaded from Cassandra had a different serialization ID as the current AlertState Object");
        } else {
          try {
            alert.setState(AlertState.deserialize(
                CompressionUtils.decompress(Bytes.fromHexString(stateRow.getString(0)).array())));
            // For event-type alerts whose state was upgraded on load, the new form is saved right
            // away. The search period is then set to the retention window and written to the
            // alerts row.
            if (alert.getAlertType() == AlertType.NEW_EVENT_TYPE && alert.getAlertState().isSchemaUpgraded()) {
              logger.info("Alert state upgraded from the old format");
              updateAlertState(alert);
              int eventTypesRetentionDays = 90;
              if (null != alertsConfig) {
                eventTypesRetentionDays = alertsConfig.getMaxEventTypesRetentionDays();
              }
              // With the default of 90 days this is 7,776,000,000 ms.
              alert.setSearchPeriod(TimeUnit.DAYS.toMillis(eventTypesRetentionDays));
              update(ALERT_TBL).set(SEARCH_PERIOD.eq(alert.getSearchPeriod()))
                .where(OWNER_ID.eq(getOwnerUuid(alert.getOwner()))).and(ALERT_ID.eq(alert.getId())).exec();
            }
          } catch (Exception e) {
            // Any failure here is only logged, so the alert is still returned, possibly without
            // state or without the upgraded search period.
            logger.error("Error deserializing or upgrading alert state", e);
          }
        }
      }

      ResultSet resultSet = select(VROPS_FIELD_NAME, VROPS_PROP_NAME, VROPS_COMPARATOR)
                              .from(ALERT_VROPS_PROP_MAP_TBL)
                              .where(OWNER_ID.eq(getOwnerUuid(alert.getOwner())))
                              .and(ALERT_ID.eq(alert.getId()))
                              .exec();
      // Stays null when no map entries exist, so callers see null rather than an empty list.
      ArrayList<VropsPropertyMap> propertyMaps = null;
      for (Row row : resultSet) {
        List<String> fieldNames = row.getList(0, String.class);
        List<String> propertyNames = row.getList(1, String.class);
        List<String> comparators = row.getList(2, String.class);
        // Lengths are taken from fieldNames. The other two lists are read at the same index, as
        // saveAlertVropsPropertyMaps writes them in step.
        for (int i = 0; i < fieldNames.size(); i++) {
          if (propertyMaps == null) {
            propertyMaps = new ArrayList<>();
          }
          propertyMaps.add(new VropsPropertyMap(fieldNames.get(i), propertyNames.get(i), comparators.get(i)));
        }
      }
      alert.setVropsPropertyMaps(propertyMaps);
      alertIdToOwnerIdCache.put(alert.getId(), getOwnerUuid(alert.getOwner()));
      if (null == alert.getOwner()) {
        orphanedAlerts.put(alert.getId(), userId);
      }
      // Webhook ids are loaded only when the webhooks_by_alert table exists; otherwise they are
      // left unset.
      if (CassandraUtil.instance().tableExistsInKeyspace(getKeyspace(), "webhooks_by_alert")) {
        WebhookDAO webhookDAO = new WebhookDAO();
        List<Webhook> webhooksByAlertId = webhookDAO.getWebhooksByAlertId(alert.getId());
        List<UUID> webhookIds = new ArrayList<>();
        for (Webhook webhook : webhooksByAlertId) {
          webhookIds.add(webhook.getId());
        }
        alert.setWebhookIds(webhookIds);
      }

      return alert;
    }
    return null;
  }

  /**
   * Makes the two tables agree on enabled, the three run times, next_run_at and search_interval.
   * First the schedule values overwrite the matching alerts rows. Then every alerts row is copied
   * back, which also creates schedule rows for alerts that had none, since a Cassandra update
   * writes the row if it is absent.
   */
  public void migrateAlertSchedules() throws CassandraException {
    // First step: copy fields from the ALERT_SCHED_TBL to the ALERT_TBL.
    ArrayList<Statement> updateAlerts = new ArrayList<>();
    ResultSet schedResult = select(SCHED_ALL).from(ALERT_SCHED_TBL).exec();
    for (Row schedRow : schedResult) {
      updateAlerts.add(
        update(ALERT_TBL)
          .set(ENABLED.eq(schedRow.getBool(2)))
          .set(LAST_RAN_AT.eq(schedRow.getLong(3)))
          .set(LAST_HIT_TIMESTAMP.eq(schedRow.getLong(4)))
          .set(LAST_RUN_TIME.eq(schedRow.getLong(5)))
          .set(NEXT_RUN_AT.eq(schedRow.getLong(6)))
          .set(SEARCH_INTERVAL.eq(schedRow.getLong(7)))
          .where(OWNER_ID.eq(schedRow.getUUID(0)))
          .and(ALERT_ID.eq(schedRow.getUUID(1)))
          .bind()
      );
    }
    execute(updateAlerts);

    // Second step: copy the same fields from the ALERT_TBL back to the ALERT_SCHED_TBL.
    ArrayList<Statement> updateAlertScheds = new ArrayList<>();
    // The same SCHED_ALL positions apply here, because the select from the alerts table uses that
    // column list.
    ResultSet alertResult = select(SCHED_ALL).from(ALERT_TBL).exec();
    for (Row alertRow : alertResult) {
      updateAlertScheds.add(
        update(ALERT_SCHED_TBL)
          .set(ENABLED.eq(alertRow.getBool(2)))
          .set(LAST_RAN_AT.eq(alertRow.getLong(3)))
          .set(LAST_HIT_TIMESTAMP.eq(alertRow.getLong(4)))
          .set(LAST_RUN_TIME.eq(alertRow.getLong(5)))
          .set(NEXT_RUN_AT.eq(alertRow.getLong(6)))
          .set(SEARCH_INTERVAL.eq(alertRow.getLong(7)))
          .where(OWNER_ID.eq(alertRow.getUUID(0)))
          .and(ALERT_ID.eq(alertRow.getUUID(1)))
          .bind()
      );
    }
    execute(updateAlertScheds);
  }

  /**
   * A copy is written under adminUserUUID first, then the old owner's rows are deleted. That
   * delete also removes the old schedule, vROps map, state and history rows, which are not written
   * for the new owner, and clears the cached owner. A CassandraException is logged, not rethrown, so a
   * failure after the insert leaves the alert under both ids.
   */
  public void setAlertUsers(Alert alert, UUID adminUserUUID) {
    // Unlike saveAlert, the stored run times and the timeout are copied from the alert as they
    // are, not reset.
    try {
      // Moves the alert from the owner's user ID to the given admin user ID.
      insert.into(ALERT_TBL, ALL)
      .values(
              adminUserUUID,
              alert.getId(),
              alert.getName(),
              alert.getEnabled(),
              alert.getEmailEnabled(),
              alert.getVcopsEnabled(),
              alert.getAlertType().getValue(),
              alert.getChartQuery(),
              alert.getMessageQuery(),
              alert.getHitCount(),
              alert.getHitOperator().getValue(),
              alert.getSearchPeriod(),
              alert.getSearchInterval(),
              alert.getEmails(),
              alert.getInfo(),
              alert.getVcopsResourceName(),
              alert.getVcopsResourceKindKey(),
              alert.getVcopsCriticality(),
              alert.getLastRanAt(),
              alert.getLastHitTimestamp(),
              alert.getLastRunTime(),
              alert.getNextRunAt(),
              alert.getVropsAdapterKindKey(),
              alert.getVropsResourceKindKey(),
              alert.getVropsCombiner(),
              alert.getWebhookEnabled(),
              alert.getWebhookURLs(),
              alert.isAutoClearAlertAfterTimeout(),
              alert.getRecommendation(),
              alert.getContentPackNamespace(),
              alert.getAutoClearAlertsTimeoutMinutes()
      ).exec();

      // The delete uses the old owner's uuid, so the copy inserted under adminUserUUID stays.
      deleteAlertByUserID(alert.getOwner().getUuid(), alert.getId());
    } catch(CassandraException e) {
      logger.error("Failed to move alert id '" + alert.getId() + "' to user: " + adminUserUUID, e);
    }
  }
  
  public void migrateAlertUser(Alert alert, boolean force) {
    try {
        if(!force) {
            //If we are not forcing the move check the datasets.  If they are zero then force it
            RBACUser rbacUser = alert.getOwner().getRbacUser();
            // An owner with an empty data-set list is treated the same as force = true.
            if(rbacUser.getDataSets().size() == 0)
                force = true;
        }

        // Moves the alert to SHARED_USER_UUID in the same copy-then-delete order as setAlertUsers.
        // RBAC and Cassandra errors are logged and not rethrown.
        if(force) {
            // Copies the alert's fields, including its run times, unchanged under SHARED_USER_UUID
            // before the old owner's rows are deleted.
            insert.into(ALERT_TBL, ALL)
                    .values(
                            SHARED_USER_UUID,
                            alert.getId(),
                            alert.getName(),
                            alert.getEnabled(),
                            alert.getEmailEnabled(),
                            alert.getVcopsEnabled(),
                            alert.getAlertType().getValue(),
                            alert.getChartQuery(),
                            alert.getMessageQuery(),
                            alert.getHitCount(),
                            alert.getHitOperator().getValue(),
                            alert.getSearchPeriod(),
                            alert.getSearchInterval(),
                            alert.getEmails(),
                            alert.getInfo(),
                            alert.getVcopsResourceName(),
                            alert.getVcopsResourceKindKey(),
                            alert.getVcopsCriticality(),
                            alert.getLastRanAt(),
                            alert.getLastHitTimestamp(),
                            alert.getLastRunTime(),
                            alert.getNextRunAt(),
                            alert.getVropsAdapterKindKey(),
                            alert.getVropsResourceKindKey(),
                            alert.getVropsCombiner(),
                            alert.getWebhookEnabled(),
                            alert.getWebhookURLs(),
                            alert.isAutoClearAlertAfterTimeout(),
                            alert.getRecommendation(),
                            alert.getContentPackNamespace(),
                            alert.getAutoClearAlertsTimeoutMinutes()
                    ).exec();

            deleteAlertByUserID(alert.getOwner().getUuid(), alert.getId());
        }
    } catch(RBACException | CassandraException e)  {
      logger.error("Failed to migrate alert id '" + alert.getId() + "' to the shared user", e);
    }
  }

  /**
   * Records the alerts table name with LastUpdateDAO. saveAlert and updateAlert call this after
   * their writes.
   */
  protected void markUpdate() {
    new LastUpdateDAO().markUpdate(ALERT_TBL.getName());
  }

  /**
   * Returns true when the last recorded update is at or after the given time. With a last update
   * at 2000, a timestamp of 2000 gives true and 2001 gives false.
   */
  public boolean newAlertSince(long timestamp) {
    long lastUpdate = new LastUpdateDAO().getLastUpdateTimestamp(ALERT_TBL.getName());
    return lastUpdate >= timestamp;
  }
}
