/*
 * Counts the stored scheduled report configurations along three axes (schedule type, dashboard
 * period range, and where the dashboard comes from) and sends only these aggregate numbers.
 * collect reads every configuration through ScheduledReportDAO. It walks them once, bumping local
 * counters. It then packs the eleven counts into a single ObjectNode. No state is kept between
 * calls, so each run recounts from scratch.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportModel;
import com.vmware.loginsight.database.cache.ContentPackManager;
import com.vmware.loginsight.database.dao.ScheduledReportDAO;
import com.vmware.loginsight.database.dao.ScheduledReportDO;

import java.util.ArrayList;
import java.util.List;

public class ScheduledReportConfigurationReporter extends JsonReporter {
    public static final String NUMBER_OF_SCHEDULED_REPORTS = "number_of_scheduled_reports";
    public static final String NUMBER_OF_UP_TO_5_MIN_REPORTS = "number_of_up_to_5_min_reports";
    public static final String NUMBER_OF_UP_TO_1_HOUR_REPORTS = "number_of_up_to_1_hour_reports";
    public static final String NUMBER_OF_MORE_THAN_1_HOUR_REPORTS = "number_of_more_than_1_hour_reports";
    public static final String NUMBER_OF_USER_DASHBOARD_REPORTS = "number_of_user_dashboard_reports";
    public static final String NUMBER_OF_SHARED_DASHBOARD_REPORTS = "number_of_shared_dashboard_reports";
    public static final String NUMBER_OF_VMWARE_CP_DASHBOARD_REPORTS = "number_of_vmware_cp_dashboard_reports";
    public static final String NUMBER_OF_CUSTOM_CP_DASHBOARD_REPORTS = "number_of_custom_cp_dashboard_reports";
    public static final String NUMBER_OF_DAILY_CONFIG_REPORTS = "number_of_daily_config_reports";
    public static final String NUMBER_OF_WEEKLY_CONFIG_REPORTS = "number_of_weekly_config_reports";
    public static final String NUMBER_OF_MONTHLY_CONFIG_REPORTS = "number_of_monthly_config_reports";

    @Override
    protected List<ObjectNode> collect() {
        // The returned list always holds exactly one ObjectNode, built after the loop from
        // alternating key and value arguments to createData.
        List<ObjectNode> report = new ArrayList<>();
        ScheduledReportDAO daoScheduledReports = new ScheduledReportDAO();
        // Starts empty so that when the Cassandra read fails below, the loop runs zero times and a
        // record of all-zero counts is still returned.
        List<ScheduledReportDO> allScheduledReports = new ArrayList<>();
        try {
            allScheduledReports = daoScheduledReports.getAllScheduledReportsDO();
        } catch (CassandraException e) {
            logger.error("Failed when trying to get all scheduled report configurations from cassandra", e);
        }
        int numberOfScheduledReports = 0;
        int numberOfUserDashboardReports = 0;
        int numberOfSharedDashboardReports = 0;
        int numberOfVMwareCPDashboardReports = 0;
        int numberOfCustomCPDashboardReports = 0;
        int numberOfDailyConfigReports = 0;
        int numberOfWeeklyConfigReports = 0;
        int numberOfMonthlyConfigReports = 0;
        int numberOfUpTo5MinReports = 0;
        int numberOfUpTo1HourReports = 0;
        int numberOfMoreThan1HourReports = 0;
        // Go through all the reports and pick out the necessary information
        for (ScheduledReportDO scheduledReport : allScheduledReports) {
            // Null entries are skipped before the total is incremented, so they appear in no count
            // at all.
            if(scheduledReport == null) {
                continue;
            }
            numberOfScheduledReports++;
            // fromValue can yield null. Such a report still counts toward the total but lands in
            // none of the daily, weekly or monthly buckets, so those three need not add up to the
            // total.
            ScheduledReportModel.ScheduleType scheduleType = ScheduledReportModel.ScheduleType.fromValue(scheduledReport.getScheduleType());
            if (null != scheduleType) {
                switch (scheduleType) {
                    case DAILY:
                        numberOfDailyConfigReports++;
                        break;
                    case MONTHLY:
                        numberOfMonthlyConfigReports++;
                        break;
                    case WEEKLY:
                        numberOfWeeklyConfigReports++;
                        break;
                    default:
                        logger.warn("Unexpected scheduled Report type: {}", scheduleType);
                }
            }
            Integer dashboardPeriod = scheduledReport.getDashboardPeriod();
            // Buckets are inclusive at the top: a period of 5 goes to the first bucket, 30 or 60
            // to the second, and 61 to the third. The bounds 5 and 60 line up with the 5-minute
            // and 1-hour key names.
            if(dashboardPeriod <= 5) {
                numberOfUpTo5MinReports++;
            }
            else if (dashboardPeriod <= 60) {
                numberOfUpTo1HourReports++;
            }
            else if (dashboardPeriod > 60) {
                numberOfMoreThan1HourReports++;
            }
            String cpNamespace = scheduledReport.getContentpackNamespace();
            // The namespaces user and shared are matched exactly and case-sensitively. Any other
            // value is looked up as a content pack namespace.
            if(cpNamespace.equals("user")) {
                numberOfUserDashboardReports++;
            }
            else if(cpNamespace.equals("shared")) {
                numberOfSharedDashboardReports++;
            }
            // categorize other non-user non-shared reports by VMware content pack and custom content pack
            else {
                // The cache is fetched through getAndRefreshCache once per such report inside the
                // loop. A namespace with no matching content pack is counted in the total but in
                // neither content pack bucket.
                ContentPack cp = ContentPackManager.getAndRefreshCache().getContentPackByNamespace(cpNamespace);
                if(cp != null) {
                    if(ContentPackStatsReporter.isVmwareContentPack(cp)) {
                        numberOfVMwareCPDashboardReports++;
                    } else {
                        numberOfCustomCPDashboardReports++;
                    }
                }
            }
        }
        // Report back only aggregate numbers
        report.add(createData(NUMBER_OF_SCHEDULED_REPORTS, numberOfScheduledReports,
                NUMBER_OF_UP_TO_5_MIN_REPORTS, numberOfUpTo5MinReports,
                NUMBER_OF_UP_TO_1_HOUR_REPORTS, numberOfUpTo1HourReports,
                NUMBER_OF_MORE_THAN_1_HOUR_REPORTS, numberOfMoreThan1HourReports,
                NUMBER_OF_USER_DASHBOARD_REPORTS, numberOfUserDashboardReports,
                NUMBER_OF_SHARED_DASHBOARD_REPORTS, numberOfSharedDashboardReports,
                NUMBER_OF_VMWARE_CP_DASHBOARD_REPORTS, numberOfVMwareCPDashboardReports,
                NUMBER_OF_CUSTOM_CP_DASHBOARD_REPORTS, numberOfCustomCPDashboardReports,
                NUMBER_OF_DAILY_CONFIG_REPORTS, numberOfDailyConfigReports,
                NUMBER_OF_WEEKLY_CONFIG_REPORTS, numberOfWeeklyConfigReports,
                NUMBER_OF_MONTHLY_CONFIG_REPORTS, numberOfMonthlyConfigReports));
        logger.info(getReporterName() + " successfully collected data for sending to super collider");
        return report;
    }

    @Override
    public String getReporterName() {
        // Identifier for this reporter's records, also prefixed to the success log message.
        return "li_scheduled_report_configuration";
    }
}
