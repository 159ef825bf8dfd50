/*
 * Reads and writes scheduled report rows in a Cassandra table through the CassandraDSL builders
 * inherited from CassandraClient. The column constants are gathered in ALL_COLUMNS, and its order
 * is a shared contract: saveScheduledReport passes values in that order, while instantiateReport
 * and getScheduledReportsByWebhookId read rows by position in it. Reads turn rows into
 * ScheduledReportDO objects, and some convert those further to ScheduledReport. Several writes
 * call markUpdate, which records a timestamp under the table name in LastUpdateDAO so that
 * isUpdatedSince can tell callers whether reports changed after a given time. Bulk update and
 * delete paths either run their bound statements at once or hand them back to the caller.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReport;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Provides functions to manage scheduled report data in CQL.
 */
public class ScheduledReportDAO extends CassandraClient {
    private static final CassandraDSL.Column REPORT_ID = new CassandraDSL.Column("report_id", DataType.uuid());
    private static final CassandraDSL.Column ENABLED = new CassandraDSL.Column("enabled", DataType.cboolean());
    private static final CassandraDSL.Column NAME = new CassandraDSL.Column("name");
    private static final CassandraDSL.Column INFO = new CassandraDSL.Column("info");
    private static final CassandraDSL.Column EMAILS = new CassandraDSL.Column("emails");
    private static final CassandraDSL.Column WEBHOOK_IDS = new CassandraDSL.Column("webhook_ids");
    private static final CassandraDSL.Column REPORT_TYPE = new CassandraDSL.Column("report_type");
    private static final CassandraDSL.Column SCHEDULE_START_AT =
            new CassandraDSL.Column("schedule_start_at", DataType.bigint());
    private static final CassandraDSL.Column SCHEDULE_EVERY =
            new CassandraDSL.Column("schedule_every", DataType.cint());
    private static final CassandraDSL.Column SCHEDULE_ON_DAYS = new CassandraDSL.Column("schedule_on_days");
    private static final CassandraDSL.Column SCHEDULE_TYPE = new CassandraDSL.Column("schedule_type");
    private static final CassandraDSL.Column LAST_RAN_AT = new CassandraDSL.Column("last_ran_at", DataType.bigint());
    private static final CassandraDSL.Column NEXT_RUN_AT = new CassandraDSL.Column("next_run_at", DataType.bigint());
    private static final CassandraDSL.Column LAST_RUN_TIME = new CassandraDSL.Column("last_run_time", DataType.bigint());
    private static final CassandraDSL.Column RUN_COUNT = new CassandraDSL.Column("run_count", DataType.cint());
    private static final CassandraDSL.Column TOTAL_RUNTIME =
            new CassandraDSL.Column("total_runtime", DataType.bigint());
    private static final CassandraDSL.Column CREATOR_ID = new CassandraDSL.Column("creator_id", DataType.uuid());
    private static final CassandraDSL.Column DASHBOARD_ID = new CassandraDSL.Column("dashboard_id");
    private static final CassandraDSL.Column CP_NAMESPACE = new CassandraDSL.Column("contentpack_namespace");
    private static final CassandraDSL.Column DASHBOARD_PERIOD = new CassandraDSL.Column("dashboard_period",
    		DataType.cint());

    /**
     * The order fixes the positional index of each column in every select of ALL_COLUMNS and the
     * order of values in saveScheduledReport. REPORT_ID must stay at index 0 and WEBHOOK_IDS at
     * index 5, because code reads them by those numbers.
     */
    private static final CassandraDSL.Column[] ALL_COLUMNS = new CassandraDSL.Column[] {
            REPORT_ID, ENABLED, NAME, INFO, EMAILS,
                WEBHOOK_IDS, REPORT_TYPE,
                SCHEDULE_START_AT, SCHEDULE_EVERY, SCHEDULE_ON_DAYS, SCHEDULE_TYPE,
                LAST_RAN_AT, NEXT_RUN_AT, LAST_RUN_TIME, RUN_COUNT,
                TOTAL_RUNTIME, CREATOR_ID, DASHBOARD_ID, CP_NAMESPACE, DASHBOARD_PERIOD
            };

    /**
     * Its name is also the key that markUpdate and isUpdatedSince use for last-update tracking.
     */
    private static final CassandraDSL.Table SCHEDULED_REPORTS_TBL = new CassandraDSL.Table(
            "scheduled_reports", ALL_COLUMNS);
    
    /**
     * Saves a scheduled report in the DB.
     *
     * @param report the scheduled report to persist.
     * @throws CassandraException if a DB error occurs.
     */
    public void saveScheduledReport(ScheduledReportDO report) throws CassandraException {
        // The twenty values are bound by position against ALL_COLUMNS, so adding or moving a
        // column means changing this list in the same way.
        insert.into(SCHEDULED_REPORTS_TBL, ALL_COLUMNS).values(
                report.getId(),
                report.getEnabled(),
                report.getName(),
                report.getInfo(),
                report.getEmails(),
                report.getWebhookIds(),
                report.getConfigType(),
                report.getStartDate(),
                report.getEvery(),
                report.getOnDays(),
                report.getScheduleType(),
                report.getLastRanAt(),
                report.getNextRunAt(),
                report.getLastRunTime(),
                report.getRunCount(),
                report.getTotalRunTime(),
                report.getCreatorId(),
                report.getDashboardId(),
                report.getContentpackNamespace(),
                report.getDashboardPeriod()
        ).exec();
        // Records the table's change time, so isUpdatedSince returns true for any timestamp up to
        // this moment.
        markUpdate();
    }

    /**
     * Overwrites only the five run-statistics columns of one report and leaves the configuration
     * columns untouched. No markUpdate call follows, so the table's last-update timestamp stays as
     * it was.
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
     * Retrieves a report from the DB.
     *
     * @param reportId the report id.
     * @return the scheduled report record.
     * @throws CassandraException if a DB error occurs.
     */
    public ScheduledReportDO getScheduledReportDO(UUID reportId) throws CassandraException {
        // A null id returns null without running a query.
        if (null == reportId) {
            return null;
        }
        ResultSet resultSet = select(ALL_COLUMNS).from(SCHEDULED_REPORTS_TBL).
                where(REPORT_ID.eq(reportId)).exec();
        // Only the first row is used; when no row matches, one() yields null and the method
        // returns null.
        Row rowReport = resultSet.one();
        if(rowReport != null)
            return instantiateReport(rowReport);
        return null;
    }

    /**
     * Retrieves all the scheduled reports from the DB.
     *
     * @return the records of all the scheduled reports.
     * @throws CassandraException if a DB error occurs.
     */
    public List<ScheduledReportDO> getAllScheduledReportsDO() throws CassandraException {
        List<ScheduledReportDO> scheduledReportsResponses = new ArrayList<>();

        // The query has no filter, so every row in the table is read and converted.
        ResultSet resultSet = select(ALL_COLUMNS).from(SCHEDULED_REPORTS_TBL).exec();
        for(Row row : resultSet) {
            scheduledReportsResponses.add(instantiateReport(row));
        }
        return scheduledReportsResponses;
    }

    /**
     * Retrieves all the enabled scheduled reports from the DB.
     *
     * @return the records of all the enabled scheduled reports.
     * @throws CassandraException if a DB error occurs.
     */
    public List<ScheduledReport> getAllEnabledScheduledReports(boolean showDetails) throws CassandraException {
        List<ScheduledReport> scheduledReports = new ArrayList<>();

        // Only rows whose enabled column is true are returned; showDetails is passed to
        // toScheduledReport for each of them.
        ResultSet resultSet = select(ALL_COLUMNS).from(SCHEDULED_REPORTS_TBL).
                where(ENABLED.eq(true)).exec();
        for(Row row : resultSet) {
            scheduledReports.add(instantiateReport(row).toScheduledReport(showDetails));
        }
        return scheduledReports;
    }

    /**
     * Get the reports containing the specified webhook ID.
     */
    public List<ScheduledReport> getScheduledReportsByWebhookId(UUID webhookId) throws CassandraException {
        List<ScheduledReport> scheduledReports = new ArrayList<>();

        // Stored webhook ids are strings, so the UUID is compared in its string form; a null
        // webhookId fails here.
        String strWebhookId = webhookId.toString();

        // Reads every report and filters in memory, because the match is against an element of a
        // list column.
        ResultSet resultSet = select(ALL_COLUMNS).from(SCHEDULED_REPORTS_TBL).exec();
        for(Row row : resultSet) {
            // Index 5 is WEBHOOK_IDS in the ALL_COLUMNS order.
            List<String> webhookIds = row.getList(5, String.class);
            for(String itWebhookId: webhookIds) {
                if(itWebhookId.equals(strWebhookId)) {
                    scheduledReports.add(instantiateReport(row).toScheduledReport(true));
                    // Stops after the first match, so a report that lists the same webhook twice
                    // is added only once.
                    break;
                }
            }
        }
        return scheduledReports;
    }

    /**
     * Updates a scheduled report in the DB.
     *
     * @param reportDO the scheduled report to persist.
     * @throws CassandraException if a DB error occurs.
     */
    public void updateScheduledReport(ScheduledReportDO reportDO) throws CassandraException {
        // Uses the report's own id as the row key.
        updateScheduledReport(reportDO.getId(), reportDO);
    }

    /**
     * Writes every column except REPORT_ID. The row is chosen by the reportId argument, not by
     * reportDO.getId(), so the two may differ.
     */
    public void updateScheduledReport(UUID reportId, ScheduledReportDO reportDO) throws CassandraException {
        update(SCHEDULED_REPORTS_TBL)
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
                .where(REPORT_ID.eq(reportId)).exec();
        markUpdate();
    }

    /**
     * Changes only the enabled flag and the webhook list, then marks the table updated.
     */
    public void updateWebhookRecipients(UUID reportId, boolean enabled, ArrayList<String> webhookIds)
            throws CassandraException {
        update(SCHEDULED_REPORTS_TBL)
                .set(ENABLED.eq(enabled))
                .set(WEBHOOK_IDS.eq(webhookIds))
                .where(REPORT_ID.eq(reportId)).exec();
        markUpdate();
    }


    /**
     * Deletes a scheduled report from the DB.
     *
     * @param reportId the report id.
     * @throws CassandraException if a DB error occurs.
     */
    public void deleteScheduledReport(UUID reportId) throws CassandraException {
        // Removes the row by its id; no markUpdate call follows.
        delete.from(SCHEDULED_REPORTS_TBL).where(REPORT_ID.eq(reportId)).exec();
    }

    /**
     * An empty list returns early without touching statementsOut. With a null statementsOut the
     * statements run immediately; otherwise they are appended for the caller to execute, for
     * example together with other changes.
     */
    private void processStatements(List<Statement> statements, List<Statement> statementsOut) throws CassandraException {
        if (statements.isEmpty()) {
            return;
        }
        if (statementsOut == null) {
            execute(statements);
        }
        else {
            statementsOut.addAll(statements);
        }
    }

    private void deleteResultSetReports(ResultSet resultSet, List<Statement> statementsOut) throws CassandraException {
        List<Statement> statements = new ArrayList<>();
        for(Row row : resultSet) {
            // Column 0 is REPORT_ID both in the single-column select of deleteReports and in the
            // ALL_COLUMNS select of processReportsWithColumn. One delete statement is bound for
            // each report.
            statements.add(bindStatement("delete from scheduled_reports where REPORT_ID = ?", row.getUUID(0)));
        }
        processStatements(statements, statementsOut);
    }

    /**
     * Deletes every report whose creator_id equals the user's UUID. The deletes run at once
     * because statementsOut is passed as null.
     */
    public void deleteReports(User user) throws CassandraException {
        ResultSet resultSet = select(REPORT_ID).
                from(SCHEDULED_REPORTS_TBL).
                where(CREATOR_ID.eq(user.getUuid())).
                exec();
        deleteResultSetReports(resultSet, null);
    }

    /**
     * Chooses what processReportsWithColumn does with the rows matched by a column value.
     */
    public enum Action {
        GET,
        UPDATE,
        DELETE
    }

    /**
     * A null value returns null without a query. The column is compared with value.toString(), so
     * a UUID is matched by its string form. Only GET returns a list; UPDATE and DELETE build
     * statements and return null, and those statements run now or go to statementsOut as
     * processStatements decides.
     */
    public <T> List<ScheduledReport> processReportsWithColumn(Action action, T value, T newvalue, List<Statement> statementsOut,
                                                          CassandraDSL.Column col, String colName) throws CassandraException {
        if (value == null) {
            return null;
        }
        ResultSet resultSet = select(ALL_COLUMNS).from(SCHEDULED_REPORTS_TBL).
                where(col.eq(value.toString())).exec();

        switch (action) {
            case GET:
                List<ScheduledReport> scheduledReports = new ArrayList<>();
                for(Row row : resultSet) {
                    scheduledReports.add(instantiateReport(row).toScheduledReport(true));
                }
                return scheduledReports;

            case UPDATE:
                List<Statement> statements = new ArrayList<>();
                // colName becomes the column in the CQL text and must name the same column as col.
                // For UPDATE, newvalue must be non-null, because its toString() is bound for each
                // matched report.
                String query = String.format("update scheduled_reports set %s = ? where REPORT_ID = ?", colName);
                for(Row row : resultSet) {
                    statements.add(bindStatement(query, newvalue.toString(), row.getUUID(0)));
                }
                processStatements(statements, statementsOut);
                break;
            case DELETE:
                deleteResultSetReports(resultSet, statementsOut);
                break;
            default:
                return null;
        }

        return null;
    }

    /**
     * Matches reports by their dashboard_id string. For UPDATE, each matched report's dashboard_id
     * becomes the string form of newuuid.
     */
    public List<ScheduledReport> processReportsWithDashboardId(Action action, UUID uuid, UUID newuuid, List<Statement> statementsOut) throws CassandraException {
    	return processReportsWithColumn(action, uuid, newuuid, statementsOut, DASHBOARD_ID, "dashboard_id");
    }
    
    /**
     * Matches reports by exact name. For UPDATE, each matched report is renamed to newName.
     */
    public List<ScheduledReport> processReportsWithName(Action action, String name, String newName, List<Statement> statementsOut) throws CassandraException {
    	return processReportsWithColumn(action, name, newName, statementsOut, NAME, "name");
    }

	/**
	 * Replaces both recipient lists together without changing the enabled flag, and without
	 * calling markUpdate.
	 */
	public void updateRecipients(UUID reportId, ArrayList<String> emails, ArrayList<String> webhookIds)
            throws CassandraException {
        update(SCHEDULED_REPORTS_TBL)
                .set(EMAILS.eq(emails))
                .set(WEBHOOK_IDS.eq(webhookIds))
                .where(REPORT_ID.eq(reportId)).exec();
    }

    /**
     * Toggles one report's enabled flag, which decides whether getAllEnabledScheduledReports
     * returns it.
     */
    public void setEnabled(UUID reportId, boolean enabled) throws CassandraException {
        update(SCHEDULED_REPORTS_TBL)
                .set(ENABLED.eq(enabled))
                .where(REPORT_ID.eq(reportId)).exec();
        markUpdate();
    }

    /**
     * Reads by a running index, so the setters must follow the ALL_COLUMNS order: col 0 is
     * report_id, 4 is emails, 5 is webhook_ids and 19 is dashboard_period.
     */
    private ScheduledReportDO instantiateReport(Row row) {
        ScheduledReportDO response = new ScheduledReportDO();

        int col = 0;
        response.setId(row.getUUID(col++));
        response.setEnabled(row.getBool(col++));
        response.setName(row.getString(col++));
        response.setInfo(row.getString(col++));
        response.setEmails(row.getList(col++, String.class));
        response.setWebhookIds(row.getList(col++, String.class));
        // The report_type column fills configType, the same pairing that saveScheduledReport uses
        // when writing.
        response.setConfigType(row.getString(col++));
        response.setStartDate(row.getLong(col++));
        response.setEvery(row.getInt(col++));
        response.setOnDays(row.getList(col++, Integer.class));
        response.setScheduleType(row.getString(col++));
        response.setLastRanAt(row.getLong(col++));
        response.setNextRunAt(row.getLong(col++));
        response.setLastRunTime(row.getLong(col++));
        response.setRunCount(row.getInt(col++));
        response.setTotalRunTime(row.getLong(col++));
        response.setCreatorId(row.getUUID(col++));
        response.setDashboardId(row.getString(col++));
        response.setContentpackNamespace(row.getString(col++));
        response.setDashboardPeriod(row.getInt(col++));
        return response;
    }

    /**
     * Creates a new LastUpdateDAO on each call and uses the table name as the key.
     */
    protected void markUpdate() {
        new LastUpdateDAO().markUpdate(SCHEDULED_REPORTS_TBL.getName());
    }

    /**
     * Returns true when the last recorded update is at or after timestamp. For example, a last
     * update of 5000 gives true for timestamp 5000 and false for 5001.
     */
    public boolean isUpdatedSince(long timestamp) {
        long lastUpdate = new LastUpdateDAO().getLastUpdateTimestamp(SCHEDULED_REPORTS_TBL.getName());
        return lastUpdate >= timestamp;
    }
}
