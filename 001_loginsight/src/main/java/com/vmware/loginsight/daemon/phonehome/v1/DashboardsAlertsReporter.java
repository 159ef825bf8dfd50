/*
 * Produces a single telemetry row summarising user content. It counts custom dashboards summed
 * over every user, shared dashboards, shared dashboard URLs, and enabled alerts that belong to no
 * content pack. All counting runs in one try block, so if any lookup throws, the error is logged.
 * The row is still emitted with the counts reached so far and zeros for the rest.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.Dashboard;
import com.vmware.loginsight.commons.contentpack.DashboardGroup;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.database.dao.SharedDashboardUrlDAO;
import com.vmware.loginsight.database.dao.SharedDashboardUrlDO;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.web.contentpack.UserContentBuilder;

import java.util.ArrayList;
import java.util.List;

public class DashboardsAlertsReporter extends JsonReporter {

    public static final String NUMBER_OF_ENABLED_ALERTS = "number_of_enabled_alerts";
    public static final String NUMBER_OF_CUSTOM_DASHBOARDS = "number_of_custom_dashboards";
    public static final String NUMBER_OF_SHARED_DASHBOARDS = "number_of_shared_dashboards";
    public static final String NUMBER_OF_SHARED_DASHBOARD_URLS = "number_of_shared_dashboard_urls";
    @Override
    protected List<ObjectNode> collect() {
        List<ObjectNode> report = new ArrayList<>();
        // Each counter stays 0 unless its step completes before any exception.
        int numberOfCustomDashboards = 0;
        int numberOfSharedDashboards = 0;
        int numberOfSharedDashboardUrls = 0;
        int numberOfEnabledAlerts = 0;
        try {
            RBACUserDAO dao = new RBACUserDAO();
            List<RBACUser> allUsers = dao.getAllUsers();
            // Each user's personal dashboard group is loaded separately; for example, two users
            // with 3 and 2 dashboards give 5.
            for (RBACUser user : allUsers) {
                ContentPack userDashboards = UserContentBuilder.getUserDashboards(User.fromRBACUser(user));
                DashboardGroup userDashboard = userDashboards.getDashboardGroup();
                List<Dashboard> listDashboard = userDashboard.getDashboards();
                numberOfCustomDashboards += listDashboard.size();
            }

            // Shared dashboards are counted once from the shared group, not per user.
            ContentPack sharedDashboard = UserContentBuilder.getSharedDashboards();
            DashboardGroup sharedDashboardGroup = sharedDashboard.getDashboardGroup();
            List<Dashboard> listSharedDashboard = sharedDashboardGroup.getDashboards();
            numberOfSharedDashboards = listSharedDashboard.size();
            // Counts stored shared-dashboard URL records, independent of the shared dashboard
            // count above.
            SharedDashboardUrlDAO shDsBoard = new SharedDashboardUrlDAO();
            List<SharedDashboardUrlDO> shList = shDsBoard.getSharedDashboardUrls();
            numberOfSharedDashboardUrls = shList.size();
            AlertDAO alertDAO = new AlertDAO();
            List<Alert> enabledAlerts = alertDAO.getAllEnabledAlerts();
            // Only alerts with a null content pack namespace count, so the content pack alerts
            // tallied by ContentPackStatsReporter are excluded here.
            for (Alert alert : enabledAlerts) {
                if (alert.getContentPackNamespace() == null) numberOfEnabledAlerts++;
            }
            logger.info(getReporterName() + "successfully collect data for sending super collider");
        } catch (Exception e) {
            logger.error("Failed to collect alerts and dashboards telemetry for dashboards alert", e);
        }
        // Exactly one row is returned, even after a failure.
        report.add(createData(
            NUMBER_OF_CUSTOM_DASHBOARDS, numberOfCustomDashboards, NUMBER_OF_SHARED_DASHBOARDS, numberOfSharedDashboards,
            NUMBER_OF_SHARED_DASHBOARD_URLS, numberOfSharedDashboardUrls, NUMBER_OF_ENABLED_ALERTS, numberOfEnabledAlerts
        ));
        return report;
    }

    @Override
    public String getReporterName() {
        return "li_dashboards_alerts";
    }
}
