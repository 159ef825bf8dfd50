/*
 * Runs one dashboard scheduled report end to end and checks the mailed PDF. The test saves a
 * dashboard for a new user whose only widget is a list. It creates a webhook config and a report
 * through the providers, then checks the report's webhook ids in the admin listing. Next it links
 * an application directory so the generator's relative script path resolves, and starts the shared
 * SMTP session from the alert test. Finally it configures CommonConfigManager with the listener's
 * port and calls the generator's run on the current thread. The link is removed in finally only if
 * this test made it.
 */
package com.vmware.loginsight.scheduled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.api.providers.notification.webhookconfig.NotificationWebhookConfigProvider;
import com.vmware.loginsight.api.providers.notification.webhookconfig.NotificationWebhookConfigRequest;
import com.vmware.loginsight.api.v2.providers.scheduledreports.ScheduledReportRequest;
import com.vmware.loginsight.api.v2.providers.scheduledreports.ScheduledReportsProvider;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.contentpack.DashboardGroup;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.config.CommonConfigManager;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.ScheduledReportsConfig;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.database.dao.DashboardGroupDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.database.dao.ScheduledReportDAO;
import com.vmware.loginsight.rbac.RBACGroup;
import com.vmware.loginsight.rbac.RBACUser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import play.libs.Json;

/**
 * A scheduled report on a user's dashboard, made with an email and a webhook recipient (and listed
 * with its webhook), runs once through ScheduledReportGenerator: the
 * dashboard's list widget goes into the data file, sbin/generate_chart_pdf.py renders it, and the
 * PDF reaches an SMTP listener on loopback as an attachment. A list widget needs no search.
 */
public class ScheduledReportGeneratorMailTest {

    @Test
    public void reportRunMailsPdf() throws Exception {
        // Called before any DAO or provider below touches the database.
        RBACUserDAOCassandraTest.migrate();
        String userName = "owner-" + UUID.randomUUID();
        // Kept as an RBACUser because the providers take one; the dashboard group needs the User
        // form made next.
        RBACUser rbacOwner = new RBACUserDAO().createLocalUser(userName, new TinySet<RBACGroup>(),
                userName + "@localhost", "Secret-123!", UserAuthStatus.ACTIVE);
        User owner = User.fromRBACUser(rbacOwner);
        // A fixed custom time range from 0 to 60000 ms.
        String query = "{\"query\":\"disk\",\"startTimeMillis\":0,\"endTimeMillis\":60000,\"dateFilterPreset\":\"CUSTOM\"}";
        // The nesting goes sections, views, rows, widgets, and the list widget has one entry whose
        // chartQuery is a string. JSONObject.quote escapes the inner JSON so that it can be
        // embedded as a string value.
        DashboardGroup group = new DashboardGroup("{\"dashboardSections\":[{\"header\":\"Disk\",\"views\":[{\"name\":\"Disk\","
                + "\"rows\":[{\"widgets\":[{\"name\":\"disk queries\",\"widgetType\":\"list\",\"listData\":[{\"name\":\"disk events\","
                + "\"chartQuery\":" + JSONObject.quote(query) + "}]}]}]}]}]}", owner);
        new DashboardGroupDAO().saveDashboardGroup(group);
        // Made through the providers the routes call, the report bound from JSON as its route binds it.
        NotificationWebhookConfigRequest hook = new NotificationWebhookConfigRequest();
        hook.setName("ops hook");
        hook.setURLs(Arrays.asList("http://hooks.example.com/reports"));
        // The id is kept as a string because it goes into the report JSON and into the listing
        // check below.
        String hookId = NotificationWebhookConfigProvider.getInstance().createWebhookConfig(hook, rbacOwner).getId().toString();
        // The report JSON names one email, the webhook by id, a daily schedule starting now and
        // period 60. The dashboard id is read back from the owner's saved group, so it always
        // matches what was stored. Json.fromJson binds it to ScheduledReportRequest.
        UUID reportId = ScheduledReportsProvider.getInstance().createScheduledReport(Json.fromJson(Json.parse(
                "{\"name\":\"disk report\",\"recipients\":{\"emails\":[\"ops@example.com\"],\"webhooks\":[{\"id\":\"" + hookId + "\"}]},"
                + "\"type\":\"DASHBOARD\",\"schedule\":{\"startDate\":" + System.currentTimeMillis() + ",\"every\":1,\"type\":\"DAILY\"},"
                + "\"config\":{\"dashboard\":{\"id\":\"" + new DashboardGroupDAO().getDashboardGroup(owner).getDashboards().get(0).getUuid()
                + "\"},\"contentpack\":{\"namespace\":\"user\"},\"period\":60}}"), ScheduledReportRequest.class), rbacOwner).getId();
        // The report is found among those listed for the admin user. If it is missing, get throws
        // and the test fails. Otherwise its webhook ids must be exactly the one created above.
        assertEquals(Collections.singletonList(hookId), ScheduledReportsProvider.getInstance()
                .getScheduledReports(false, new RBACUserDAO().findLocalUser("admin")).stream()
                .filter(r -> r.getId().equals(reportId)).findFirst().get().getRecipients().getWebhookIds());
        ScheduledReportDAO dao = new ScheduledReportDAO();

        // The generator runs the script as application/sbin/generate_chart_pdf.py from the working
        // directory, as the daemon does from its install root.
        Path application = Paths.get("application");
        // The link is made only when nothing named application exists, so an existing directory is
        // used as is and never deleted by finally.
        boolean linked = !Files.exists(application);
        if (linked) {
            // The link target is made absolute because a symbolic link's relative target resolves
            // from the link's own directory.
            Files.createSymbolicLink(application, Paths.get("027_com", "application").toAbsolutePath());
        }
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Reuses the alert test's SMTP helper with this test's listener.
            CompletableFuture<String> session = CompletableFuture.supplyAsync(() -> ScheduledQueryServiceAlertTest.smtpSession(listener));
            SmtpConfig smtp = new SmtpConfig();
            smtp.setServer("127.0.0.1");
            smtp.setPort(listener.getLocalPort());
            // Configures the SMTP section with the listener's port together with the two UI
            // sections.
            CommonConfigManager.getInstance().configure(Arrays.asList(new LogUiConfig(), new LoadBalancerConfig(), smtp));

            // run is called directly, so the whole report, including the PDF script, completes on
            // this thread. The service thread comes from a fresh ScheduledReportsService, because
            // it is an inner class and needs an enclosing instance.
            new ScheduledReportGenerator(new ScheduledReportsService().new ScheduledReportsServiceThread("reports"),
                    dao.getScheduledReportDO(reportId).toScheduledReport(true), dao, new ScheduledReportsConfig()).run();

            // Waits at most 30 seconds for the mail.
            String received = session.get(30, TimeUnit.SECONDS);
            assertTrue(received, received.contains("RCPT TO:<ops@example.com>"));
            // The subject is built from the report's name.
            assertTrue(received, received.contains("Dashboard Report - disk report"));
            assertTrue(received, received.contains("filename=scheduled_report_"));
            // The PDF's version header must appear in the received text.
            assertTrue(received, received.contains("%PDF-1.4"));
        } finally {
            // Removes only a link that this test created.
            if (linked) {
                Files.delete(application);
            }
        }
    }
}
