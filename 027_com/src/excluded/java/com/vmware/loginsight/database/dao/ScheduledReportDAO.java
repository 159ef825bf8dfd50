/*
 * Stores scheduled report definitions and their run statistics in the scheduled_reports table, one
 * row per report_id, and turns rows into ScheduledReportDO objects or ScheduledReport views. Every
 * read selects ALL_COLUMNS, and instantiateReport reads the row by position, so the array order is
 * a contract between the query and the mapper. Some writes run a marker statement from
 * lastUpdateDAO, keyed by the table name, in the same execute call as the change, and
 * isUpdatedSince later checks that marker; other writes change the row alone and leave the marker
 * untouched. Bulk operations by dashboard id, name or creator first select the matching rows, then
 * build one statement per report id, which runs at once or goes back to the caller.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.type.DataTypes;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReport;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ScheduledReportDAO extends CassandraClient {
    private static final CassandraDSL.Column REPORT_ID = new CassandraDSL.Column("report_id", DataTypes.UUID);
    private static final CassandraDSL.Column ENABLED = new CassandraDSL.Column("enabled", DataTypes.BOOLEAN);
    private static final CassandraDSL.Column NAME = new CassandraDSL.Column("name");
    private static final CassandraDSL.Column INFO = new CassandraDSL.Column("info");
    private static final CassandraDSL.Column EMAILS = new CassandraDSL.Column("emails");
    private static final CassandraDSL.Column WEBHOOK_IDS = new CassandraDSL.Column("webhook_ids");
    private static final CassandraDSL.Column REPORT_TYPE = new CassandraDSL.Column("report_type");
    private static final CassandraDSL.Column SCHEDULE_START_AT = new CassandraDSL.Column("schedule_start_at",
            DataTypes.BIGINT);
    private static final CassandraDSL.Column SCHEDULE_EVERY = new CassandraDSL.Column("schedule_every", DataTypes.INT);
    private static final CassandraDSL.Column SCHEDULE_ON_DAYS = new CassandraDSL.Column("schedule_on_days");
    private static final CassandraDSL.Column SCHEDULE_TYPE = new CassandraDSL.Column("schedule_type");
    private static final CassandraDSL.Column LAST_RAN_AT = new CassandraDSL.Column("last_ran_at", DataTypes.BIGINT);
    private static final CassandraDSL.Column NEXT_RUN_AT = new CassandraDSL.Column("next_run_at", DataTypes.BIGINT);
    private static final CassandraDSL.Column LAST_RUN_TIME = new CassandraDSL.Column("last_run_time", DataTypes.BIGINT);
    private static final CassandraDSL.Column RUN_COUNT = new CassandraDSL.Column("run_count", DataTypes.INT);
    private static final CassandraDSL.Column TOTAL_RUNTIME = new CassandraDSL.Column("total_runtime", DataTypes.BIGINT);
    private static final CassandraDSL.Column CREATOR_ID = new CassandraDSL.Column("creator_id", DataTypes.UUID);
    private static final CassandraDSL.Column DASHBOARD_ID = new CassandraDSL.Column("dashboard_id");
    private static final CassandraDSL.Column CP_NAMESPACE = new CassandraDSL.Column("contentpack_namespace");
    private static final CassandraDSL.Column DASHBOARD_PERIOD = new CassandraDSL.Column("dashboard_period",
            DataTypes.INT);

    /**
     * Order matters: instantiateReport and getScheduledReportsByWebhookId read columns by index,
     * so index 0 must stay REPORT_ID, index 5 WEBHOOK_IDS, and so on; inserting a column in the
     * middle shifts every later getter.
     */
    private static final CassandraDSL.Column[] ALL_COLUMNS = new CassandraDSL.Column[] {
            REPORT_ID,
            ENABLED,
            NAME,
            INFO,
            EMAILS,
            WEBHOOK_IDS,
            REPORT_TYPE,
            SCHEDULE_START_AT,
            SCHEDULE_EVERY,
            SCHEDULE_ON_DAYS,
            SCHEDULE_TYPE,
            LAST_RAN_AT,
            NEXT_RUN_AT,
            LAST_RUN_TIME,
            RUN_COUNT,
            TOTAL_RUNTIME,
            CREATOR_ID,
            DASHBOARD_ID,
            CP_NAMESPACE,
            DASHBOARD_PERIOD
    };

    private static final CassandraDSL.Table SCHEDULED_REPORTS_TBL = new CassandraDSL.Table("scheduled_reports",
            ALL_COLUMNS);
    /**
     * Each DAO instance owns its own LastUpdateDAO, which supplies the marker statement added to
     * several writes and answers isUpdatedSince, both keyed by the name of the scheduled_reports
     * table.
     */
    private final LastUpdateDAO lastUpdateDAO = new LastUpdateDAO();

    /**
     * Chooses what processReportsWithColumn does with the rows that match a column value.
     */
    public enum Action {
        GET,
        UPDATE,
        DELETE
    }

    /**
     * Builds the update without running it, so callers can add it to their own statement list.
     * Every non-key column is set from reportDO, keyed by reportDO.getId(), so a partly filled
     * object overwrites stored values with whatever its getters return.
     */
    public BoundStatement getUpdateScheduledReportStatement(
            ScheduledReportDO reportDO) throws CassandraException {
        return update(SCHEDULED_REPORTS_TBL)
                .set(ENABLED.eq(reportDO.getEnabled()))
                .set(NAME.eq(reportDO.getName()))
                .set(INFO.eq(reportDO.getInfo()))
                .set(EMAILS.eq(reportDO.getEmails()))
                .set(WEBHOOK_IDS.eq(reportDO.getWebhookIds()))
                .set(REPORT_TYPE.eq(reportDO.getConfigType()))
                .set(SCHEDULE_START_AT.eq(reportDO.getStartDate()))
                .set(SCHEDULE_EVERY.eq(reportDO.getEvery()))
                .set(SCHEDULE_ON_DAYS.eq(reportDO.getOnDays()))
                .set(SCHEDULE_TYPE.eq(reportDO.getScheduleType()))
                .set(LAST_RAN_AT.eq(reportDO.getLastRanAt()))
                .set(NEXT_RUN_AT.eq(reportDO.getNextRunAt()))
                .set(LAST_RUN_TIME.eq(reportDO.getLastRunTime()))
                .set(RUN_COUNT.eq(reportDO.getRunCount()))
                .set(TOTAL_RUNTIME.eq(reportDO.getTotalRunTime()))
                .set(CREATOR_ID.eq(reportDO.getCreatorId()))
                .set(DASHBOARD_ID.eq(reportDO.getDashboardId()))
                .set(CP_NAMESPACE.eq(reportDO.getContentpackNamespace()))
                .set(DASHBOARD_PERIOD.eq(reportDO.getDashboardPeriod()))
                .where(REPORT_ID.eq(reportDO.getId())).bind();


    }

    /**
     * Runs the full row update and the last-update marker through one execute call, so callers
     * polling isUpdatedSince see the change.
     */
    public void updateScheduledReport(
            ScheduledReportDO report) throws CassandraException{
        List<BoundStatement> statements = new ArrayList<>();
        statements.add(getUpdateScheduledReportStatement(report));
        statements.add(lastUpdateDAO.getMarkUpdateStatement(SCHEDULED_REPORTS_TBL.getName()));
        execute(statements);
    }

    /**
     * Writes only the five run-statistics columns and leaves the report definition as it is. No
     * marker statement is added, so isUpdatedSince does not reflect these updates.
     */
    public void updateReportStats(UUID reportId, ScheduledReportModel.Stats stats) throws CassandraException {
        update(SCHEDULED_REPORTS_TBL)
                .set(LAST_RAN_AT.eq(stats.getLastRunAt()))
                .set(NEXT_RUN_AT.eq(stats.getNextRunAt()))
                .set(LAST_RUN_TIME.eq(stats.getLastRunTime()))
                .set(RUN_COUNT.eq(stats.getRunCount()))
                .set(TOTAL_RUNTIME.eq(stats.getTotalRunTime()))
                .where(REPORT_ID.eq(reportId)).exec();
    }

    /**
     * A null id returns null without a query. Otherwise the primary-key lookup yields at most one
     * row, and null is returned when none matches.
     */
    public ScheduledReportDO getScheduledReportDO(UUID reportId) throws CassandraException {
        if (null == reportId) {
            return null;
        }
        ResultSet resultSet = select(ALL_COLUMNS)
                .from(SCHEDULED_REPORTS_TBL).where(REPORT_ID.eq(reportId)).exec();
        Row rowReport = resultSet.one();
        if (rowReport != null) {
            return instantiateReport(rowReport);
        }
        return null;
    }

    /**
     * Full table scan; every report comes back, enabled or not, as the raw data object.
     */
    public List<ScheduledReportDO> getAllScheduledReportsDO() throws CassandraException {
        List<ScheduledReportDO> scheduledReportsResponses = new ArrayList<>();
        ResultSet resultSet = select(ALL_COLUMNS).from(SCHEDULED_REPORTS_TBL).exec();
        for (Row row : resultSet) {
            scheduledReportsResponses.add(instantiateReport(row));
        }
        return scheduledReportsResponses;
    }

    /**
     * The enabled filter is part of the query, not applied in memory; showDetails is passed to
     * toScheduledReport for each row.
     */
    public List<ScheduledReport> getAllEnabledScheduledReports(boolean showDetails)
            throws CassandraException{
        List<ScheduledReport> scheduledReports = new ArrayList<>();
        ResultSet resultSet = select(ALL_COLUMNS)
                .from(SCHEDULED_REPORTS_TBL).where(ENABLED.eq(true)).exec();
        for (Row row : resultSet) {
            scheduledReports.add(instantiateReport(row).toScheduledReport(showDetails));
        }
        return  scheduledReports;
    }

    public List<ScheduledReport> getScheduledReportsByWebhookId(UUID webhookId) throws CassandraException {
        List<ScheduledReport> scheduledReports = new ArrayList<>();
        String strWebhookId = webhookId.toString();
        // Full table scan; webhook ids are matched in memory
        ResultSet resultSet = select(ALL_COLUMNS).from(SCHEDULED_REPORTS_TBL).exec();
        for (Row row : resultSet) {
            // Index 5 is WEBHOOK_IDS in ALL_COLUMNS. The ids are stored as strings, hence the
            // comparison with webhookId.toString().
            List<String> webhookIds = row.getList(5, String.class);
            for (String itWebhookId : webhookIds) {
                if (itWebhookId.equals(strWebhookId)) {
                    scheduledReports.add(instantiateReport(row).toScheduledReport(true));
                    // The break adds a report only once, even when its list names the same webhook
                    // twice.
                    break;
                }
            }
        }
         return scheduledReports;
    }

    /**
     * Sets enabled and the webhook list in one hand-written CQL update and sends the last-update
     * marker in the same execute call; the email list is left untouched.
     */
    public void updateWebhookRecipients(UUID reportId, boolean enabled, ArrayList<String> webhookIds)
            throws CassandraException{
        List<BoundStatement> statements = new ArrayList<>();
        String query = "UPDATE scheduled_reports SET enabled = ? , webhook_ids = ? WHERE report_id = ?";
        statements.add(bindStatement(query, enabled, webhookIds, reportId));
        statements.add(lastUpdateDAO.getMarkUpdateStatement(SCHEDULED_REPORTS_TBL.getName()));
        execute(statements);
    }

    /**
     * Removes a single row by key. Unlike updateScheduledReport, it adds no last-update marker.
     */
    public void deleteScheduledReport(UUID reportId) throws CassandraException {
        delete.from(SCHEDULED_REPORTS_TBL).where(REPORT_ID.eq(reportId)).exec();
    }

    /**
     * Shared sink for bulk operations. An empty list does nothing, and a null statementsOut runs
     * the statements at once. A non-null list receives the statements instead, and the caller must
     * then execute them, together with its own, for them to take effect.
     */
    private void processStatements(List<BoundStatement> statements,
                                   List<BoundStatement> statementsOut) throws CassandraException {
        if (statements.isEmpty()) {
            return;
        }
        if (statementsOut == null) {
            execute(statements);
        } else {
            statementsOut.addAll(statements);
        }
    }

    private void deleteResultSetReports(ResultSet resultSet,
                                        List<BoundStatement> statementsOut) throws CassandraException {
        List<BoundStatement> statements = new ArrayList<>();
        // Column 0 is the report id both when the caller selected only REPORT_ID (deleteReports)
        // and when it selected ALL_COLUMNS (processReportsWithColumn), so this loop works for
        // either result set.
        for (Row row: resultSet) {
            statements.add(bindStatement("delete from scheduled_reports where REPORT_ID = ?",
                    row.getUuid(0)));
        }
        processStatements(statements, statementsOut);
    }

    //Deletes all reports belonging to a user.
    public void deleteReports(User user) throws CassandraException {
        // Selects only the ids of reports whose creator_id is the user's UUID. Passing a null
        // statementsOut deletes them right away rather than deferring.
        ResultSet resultSet = select(REPORT_ID).from(SCHEDULED_REPORTS_TBL)
                .where(CREATOR_ID.eq(user.getUuid())).exec();
        deleteResultSetReports(resultSet, null);
    }

    /**
     * Supports get/update/delete in one call with additional parameter
     * @param action GET/DELETE/UPDATE
     * @param value the old value of the filter column. If null, nothing is done and null is returned.
     * @param newvalue value for UPDATE. Ignored for other action.
     * @param statementsOut used to conduct in one batch with other statements. Ignored if it is null
     * @return ScheduledReport list when action is get. null value in other cases.
     * @throws CassandraException
     */
    public <T> List<ScheduledReport> processReportsWithColumn(
            Action action,
            T value,
            T newvalue,
            List<BoundStatement> statementsOut,
            CassandraDSL.Column col,
            String colName) throws CassandraException {
        if (value == null) {
            return null;
        }
        // The filter compares against the string form of value, so a UUID dashboard id is matched
        // as its canonical text.
        ResultSet resultSet = select(ALL_COLUMNS).
                from(SCHEDULED_REPORTS_TBL).where(col.eq(value.toString())).exec();
        switch (action) {
            case GET:
                // GET ignores newvalue and statementsOut and returns every matching report with
                // details.
                List<ScheduledReport> scheduledReports = new ArrayList<>();
                for (Row row: resultSet) {
                    scheduledReports.add(instantiateReport(row).toScheduledReport(true));
                }
                return scheduledReports;
            case UPDATE:
                List<BoundStatement> statements = new ArrayList<>();
                // colName is spliced into the CQL text while the values are bound, so it must name
                // the same column as col. Example: processReportsWithName(UPDATE, "Daily",
                // "Nightly", null) finds the rows named "Daily", binds "Nightly" and each row's
                // report id into "update scheduled_reports set name = ? where REPORT_ID = ?", and
                // runs the statements at once.
                String query = String.format("update scheduled_reports set %s = ? where REPORT_ID = ?", colName);
                for (Row row: resultSet) {
                    statements.add(bindStatement(query, newvalue.toString(), row.getUuid(0)));
                }
                processStatements(statements, statementsOut);
                break;
            case DELETE:
                deleteResultSetReports(resultSet, statementsOut);
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Callers pass dashboard ids as UUIDs, but the column holds text; processReportsWithColumn
     * calls toString on both the old and the new id.
     */
    public List<ScheduledReport> processReportsWithDashboardId(
            Action action,
            UUID uuid,
            UUID newuuid,
            List<BoundStatement> statementsOut) throws CassandraException {
        return processReportsWithColumn(action, uuid, newuuid, statementsOut, DASHBOARD_ID, "dashboard_id");
    }

    public List<ScheduledReport> processReportsWithName(
            Action action,
            String name,
            String newName,
            List<BoundStatement> statementsOut) throws CassandraException {
        return processReportsWithColumn(action, name, newName, statementsOut, NAME, "name");
    }

    /**
     * Replaces both recipient lists in one update. Enabled stays as it is, and no marker statement
     * is written.
     */
    public void updateRecipients(UUID reportId,
                                 ArrayList<String> emails,
                                 ArrayList<String> webhookIds) throws CassandraException {
        update(SCHEDULED_REPORTS_TBL)
                .set(EMAILS.eq(emails))
                .set(WEBHOOK_IDS.eq(webhookIds))
                .where(REPORT_ID.eq(reportId))
                .exec();
    }

    /**
     * Follows the same pattern as updateWebhookRecipients: a hand-written update plus the
     * last-update marker in one execute call.
     */
    public void setEnabled(UUID reportId, boolean enabled) throws CassandraException {
        List<BoundStatement> statements = new ArrayList<>();
        String query = "UPDATE scheduled_reports SET enabled = ? WHERE report_id = ?";
        statements.add(bindStatement(query, enabled, reportId));
        statements.add(lastUpdateDAO.getMarkUpdateStatement(SCHEDULED_REPORTS_TBL.getName()));
        execute(statements);
    }

    /**
     * Maps a row selected with ALL_COLUMNS by position. The driver's primitive getters (getLong,
     * getInt, getBool) return 0 or false for NULL, so unset times and counters read as zero.
     */
    private ScheduledReportDO instantiateReport(Row row) {
        ScheduledReportDO response = new ScheduledReportDO();
        response.setId(row.getUuid(0));
        response.setEnabled(row.getBool(1));
        response.setName(row.getString(2));
        response.setInfo(row.getString(3));
        response.setEmails(row.getList(4, String.class));
        response.setWebhookIds(row.getList(5, String.class));
        response.setConfigType(row.getString(6));
        response.setStartDate(row.getLong(7));
        response.setEvery(row.getInt(8));
        response.setOnDays(row.getList(9, Integer.class));
        response.setScheduleType(row.getString(10));
        response.setLastRanAt(row.getLong(11));
        response.setNextRunAt(row.getLong(12));
        response.setLastRunTime(row.getLong(13));
        response.setRunCount(row.getInt(14));
        response.setTotalRunTime(row.getLong(15));
        response.setCreatorId(row.getUuid(16));
        response.setDashboardId(row.getString(17));
        response.setContentpackNamespace(row.getString(18));
        response.setDashboardPeriod(row.getInt(19));
        return response;
    }

    /**
     * Asks LastUpdateDAO about the marker stored under this table's name, which only the
     * marker-writing updates above refresh.
     */
    public  boolean isUpdatedSince(long timestamp) {
        return lastUpdateDAO.isUpdatedSince(SCHEDULED_REPORTS_TBL.getName(), timestamp);
    }
}
