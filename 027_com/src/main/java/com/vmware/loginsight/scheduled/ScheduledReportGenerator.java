/*
 * Runs one scheduled dashboard report on its own thread. It fixes a time window that ends now and
 * spans the report's configured period, creates a shared dashboard link, queries every widget of
 * the chosen dashboard over that window, writes the results to a temporary JSON file and hands the
 * file to an external Python script that renders a PDF. The PDF and the links are then mailed to
 * the report's email recipients, run statistics are written back through the DAO, and the
 * generator removes itself from its parent service. If the run fails, a system alert goes to the
 * report's emails and webhooks; sendTestReport is a separate entry point that only sends test
 * notifications.
 */
package com.vmware.loginsight.scheduled;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.OrderDirection;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.ProcessExecutorUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.AlertType;
import com.vmware.loginsight.commons.contentpack.BookmarkedQuery;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ContentPackCache;
import com.vmware.loginsight.commons.contentpack.Dashboard;
import com.vmware.loginsight.commons.contentpack.DashboardGroup;
import com.vmware.loginsight.commons.contentpack.DashboardWidget;
import com.vmware.loginsight.commons.contentpack.Webhook;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.email.Mailer;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReport;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportModel;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportRecipients;
import com.vmware.loginsight.commons.thrift.ThriftUtils;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.CommonConfigManager;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.ScheduledReportsConfig;
import com.vmware.loginsight.database.cache.ContentPackManager;
import com.vmware.loginsight.database.dao.DashboardGroupDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.database.dao.ScheduledReportDAO;
import com.vmware.loginsight.database.dao.SharedDashboardUrlDAO;
import com.vmware.loginsight.database.dao.SharedDashboardUrlDO;
import com.vmware.loginsight.database.dao.WebhookDAO;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.notifications.EmailNotificationProvider;
import com.vmware.loginsight.notifications.Notification;
import com.vmware.loginsight.notifications.NotificationResponse;
import com.vmware.loginsight.notifications.SimpleNotification;
import com.vmware.loginsight.notifications.SystemAlert;
import com.vmware.loginsight.notifications.WebhookNotificationProvider;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.display.ChartDataFormatter;
import com.vmware.loginsight.web.search.LogSearchParamsBuilder;
import com.vmware.loginsight.web.search.LogSearchParamsHelper;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;

import org.apache.commons.mail.EmailException;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledReportGenerator extends Thread {
    private final Logger logger = CustomLogger.getLogger(ScheduledReportGenerator.class);
    /**
     * Two minutes, 120,000 ms, passed to ThriftUtils as the fallback when deriving the client-side
     * RPC timeout for widget searches.
     */
    private static final int RPC_TIMEOUT_FALLBACK = (int) TimeUnit.MINUTES.toMillis(2);
    /**
     * Five minutes, 300,000 ms, used both to derive the RPC client timeout and as the interval
     * argument to the search call itself.
     */
    private static final int INCREMENTAL_INTERVAL = (int) TimeUnit.MINUTES.toMillis(5);
    /**
     * Version string stamped on every MasterSearchRequest this class sends.
     */
    public static final String STRATA_VERSION = Version.getDefaultInstance().version();
    /**
     * Row cap for widgets grouped by time; such series need many buckets, so this is far larger
     * than the non-time caps below.
     */
    private static final int MAX_PDF_STACKED_RESULTS = 2000;
    /**
     * Row cap for non-time-grouped widgets whose query uses more than one aggregate function.
     */
    private static final int MAX_PDF_MULTIFUNC_RESULTS = 30;
    /**
     * Row cap for non-time-grouped single-function widgets.
     */
    private static final int MAX_PDF_RESULTS = 75;

    /**
     * Report window bounds in epoch milliseconds, set at the start of run(); every widget search,
     * the shared dashboard link and the report header all reuse this same window.
     */
    private long startTimeMillis;
    private long endTimeMillis;
    /**
     * Not final because run() replaces it with a fresh copy from the database before computing the
     * next run time.
     */
    private ScheduledReport scheduledReport;
    private final ScheduledReportDAO scheduledReportsDAO;
    private final ScheduledReportsConfig scheduledReportsConfig;
    /**
     * Owner that tracks running generators; run() always deregisters from it in a finally block,
     * whether or not the stats update succeeds.
     */
    private final ScheduledReportsService.ScheduledReportsServiceThread parentService;

    public ScheduledReportGenerator(ScheduledReportsService.ScheduledReportsServiceThread parentService,
            ScheduledReport scheduledReport, ScheduledReportDAO scheduledReportDAO,
            ScheduledReportsConfig scheduledReportsConfig) {
        this.scheduledReport = scheduledReport;
        this.scheduledReportsDAO = scheduledReportDAO;
        this.scheduledReportsConfig = scheduledReportsConfig;
        this.parentService = parentService;
    }

    /**
     * Resolves each webhook recipient id to its stored URL string through the DAO, using a set so
     * two recipients pointing at the same URL yield one entry. If a database read fails, the set
     * collected so far is returned, which may be partial or empty.
     */
    private final HashSet<String> getWebhookUrls() {
        HashSet<String> webhookURLs = new HashSet<>();
        try {
            WebhookDAO webhookDAO = new WebhookDAO();
            if (this.scheduledReport.getRecipients().hasWebhooks()) {
                for (ScheduledReportRecipients.Webhook webhook : this.scheduledReport.getRecipients().getWebhooks()) {
                    // UUID.fromString throws IllegalArgumentException for a malformed id, which
                    // the CassandraException handler below does not catch.
                    Webhook storedWebhook = webhookDAO.getWebhookById(UUID.fromString(webhook.getId()));
                    if (storedWebhook != null) {
                        webhookURLs.add(storedWebhook.getUrls());
                    }
                }
            }
        } catch (CassandraException ex) {
            logger.error("Failed to read webhooks URLs from database because of the following issue : ", ex.toString());
        }
        return webhookURLs;
    }

    /**
     * Builds a localized failure message that includes the report name, its configured display
     * name and the run time, and sends it as a system alert. The alert's default recipients come
     * from the notifier's current configuration; the report's own emails and webhook URLs are
     * appended to them.
     */
    private void sendReportGenerationFailedNotification(String message, long runDateTime) {
        String displayName = this.scheduledReport.getConfig().getConfigDisplayName();
        // The run time is stored as UTC epoch millis; converting it to the server's default zone
        // makes the timestamp in the alert text match local system time.
        ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(runDateTime),
                ZoneId.systemDefault());
        String msg = I18nUtil.getMessage(
                "com.vmware.loginsight.scheduled.ScheduledReportsService.reportGenerationFailed",
                this.scheduledReport.getName(), displayName, zonedDateTime.toString(), message);

        AlertNotifier sharedInstance = AlertNotifier.getSharedInstance();
        List<IConfigSectionHandler> currentConfigurations = sharedInstance.currentConfigurations();
        SystemAlert systemAlert = SystemAlert.createFromConfiguration(currentConfigurations, I18nUtil
                .getMessage("com.vmware.loginsight.scheduled.ScheduledReportsService.reportGenerationFailedTitle"),
                msg);

        // Recipients are added to the alert's extra lists rather than replacing them, so
        // configured system recipients still get the alert.
        if (this.scheduledReport.getRecipients().hasEmails())
            systemAlert.getAdditionalEmailAddresses().addAll(this.scheduledReport.getRecipients().getEmails());

        if (this.scheduledReport.getRecipients().hasWebhooks())
            systemAlert.getAdditionalWebhookURLs().addAll(this.getWebhookUrls());

        sharedInstance.sendAlertNotification(systemAlert);
    }

    @Override
    public void run() {
        boolean generationResult = false;
        ScheduledReportModel.Stats stats = new ScheduledReportModel.Stats(scheduledReport.getStats());
        // Nanoseconds are zeroed so start and end timestamps fall on whole seconds; run durations
        // are therefore multiples of 1000 ms.
        ZonedDateTime currentDateTime = ZonedDateTime.now(ZoneOffset.UTC).withNano(0);
        long startReportGenerationMS = currentDateTime.withNano(0).toInstant().toEpochMilli();
        stats.setLastRunAt(startReportGenerationMS);
        stats.setRunCount(stats.getRunCount() + 1);
        ZonedDateTime startReportGenerationFormated = ZonedDateTime
                .ofInstant(Instant.ofEpochMilli(startReportGenerationMS), ZoneId.systemDefault());
        logger.debug("Started generating report for : '" + this.scheduledReport.getName() + "' at datetime : "
                + startReportGenerationFormated);
        // The period is in minutes: a period of 1440 gives 1440 * 60 * 1000 = 86,400,000 ms, so
        // the window is the 24 hours ending now. Using 60L forces long arithmetic and avoids int
        // overflow for large periods.
        this.endTimeMillis = new Date().getTime();
        this.startTimeMillis = (this.endTimeMillis
                - (this.scheduledReport.getConfig().getPeriod() * 60L * 1000));

        // The window must be set before this block because the shared link, the widget searches
        // and the report header all read startTimeMillis and endTimeMillis.
        try {
            // Returns null on any failure, so the shared link becomes an empty string and the
            // email simply omits that paragraph instead of failing the run.
            String shortName = createSharedDashboardUrl();
            String baseUrl = NetUtils.getLogInsightUrl(CommonConfigManager.getInstance().getLogUiConfig(),
                    CommonConfigManager.getInstance().getLoadBalancerConfig(), true, true);
            logger.debug("Generating report for : '" + this.scheduledReport.getName() +"' base URL : '" +baseUrl +"'");
            String sharedDashboardUrl = (!StringUtils.empty(shortName)) ? baseUrl + "dashboard/" + shortName : "";
            // An empty PDF path means no attachment: either no dashboard group was found or the
            // script exited non-zero. The email is still sent in that case.
            String pdfPath = extractWidgetData(baseUrl);
            try {
                sendEmailReport(baseUrl, sharedDashboardUrl, pdfPath);
            } finally {
                if (!pdfPath.isEmpty()) {
                    new File(pdfPath).delete();
                }
            }
            generationResult = true;
        } catch (Exception ex) {
            logger.error("Failed to generate report ", ex);
        }

        currentDateTime = ZonedDateTime.now(ZoneOffset.UTC).withNano(0);
        long endReportGenerationMS = currentDateTime.withNano(0).toInstant().toEpochMilli();
        // Run time is end minus start of the whole generation, including the searches, the PDF
        // script and SMTP delivery.
        stats.setLastRunTime((endReportGenerationMS - startReportGenerationMS));
        stats.setTotalRunTime(stats.getTotalRunTime() + stats.getLastRunTime());

        try {
            // Reloads the report from the database so the next run time is calculated from the
            // currently stored schedule rather than the copy this thread started with.
            this.scheduledReport = this.scheduledReportsDAO.getScheduledReportDO(this.scheduledReport.getId())
                    .toScheduledReport(true);
            stats.setNextRunAt(this.scheduledReport.calcNextRunDateTime());
            this.scheduledReportsDAO.updateReportStats(this.scheduledReport.getId(), stats);
        } catch (CassandraException ex) {
            logger.error("Failed to save stats info to database for " + this.scheduledReport.getName()
                    + " because of the following issue ", ex);
        } finally {
            // Runs even if the database calls throw, so the parent never keeps a stale entry for
            // this report id.
            this.parentService.removeGenerator(this.scheduledReport.getId());
        }
        // If the stats save failed before setNextRunAt, this shows whatever next-run value was
        // copied from the original stats.
        ZonedDateTime nextRunAtDateTimeFormated = ZonedDateTime
                .ofInstant(Instant.ofEpochMilli(stats.getNextRunAt()), ZoneId.systemDefault());
        String logMessage;
        if (generationResult) {
            logMessage = String.format(
                    "Scheduled report '%s' sent at '%s' time successfully, next run time is '%s' UTC, system time : %s ",
                    this.scheduledReport.getName(), stats.getLastRunAt(), stats.getNextRunAt(),
                    nextRunAtDateTimeFormated);
        } else {
            logMessage = String.format(
                    "Failed to send '%s' report at '%s' time, next run time is '%s' UTC, system time : %s ",
                    this.scheduledReport.getName(), stats.getLastRunAt(), stats.getNextRunAt(),
                    nextRunAtDateTimeFormated);
            sendReportGenerationFailedNotification(
                    I18nUtil.getMessage(
                            "com.vmware.loginsight.scheduled.ScheduledReportGenerator.generateReportFailed"),
                    stats.getLastRunAt());
        }

        logger.info(logMessage);
    }

    /**
     * Finds the dashboard group by content pack namespace: "shared" reads the group stored with no
     * user, "user" reads the creator's own group, and any other namespace looks up an installed
     * content pack after refreshing the cache. It then builds the JSON data file and runs the PDF
     * script. It returns the script's stdout as the PDF path, or an empty string when no group
     * exists or the script fails.
     */
    private String extractWidgetData(String baseUrl) throws Exception {
        DashboardGroup dashboardGroup = null;
        String cpNamespace = this.scheduledReport.getConfig().getContentpack().getNamespace();
        // The creator is loaded even for shared dashboards because the searches and query
        // rendering below are performed as this user.
        RBACUser user = new RBACUserDAO().getUser(scheduledReport.getCreator().getUuid());
        if ("shared".equals(cpNamespace)) {
            dashboardGroup = new DashboardGroupDAO().getDashboardGroup(null);
        } else if ("user".equals(cpNamespace)) {
            dashboardGroup = new DashboardGroupDAO().getDashboardGroup(User.fromRBACUser(user));
        } else {
            // Refreshing first ensures a content pack installed since the cache was last loaded
            // can be found by namespace.
            ContentPackManager.getAndRefreshCache();
            ContentPack cp = ContentPackCache.getInstance().getContentPackByNamespace(cpNamespace);
            if (cp != null) {
                dashboardGroup = cp.getDashboardGroup();
            }
        }

        String pdfPath = "";
        if (dashboardGroup != null) {
            UUID dashboardUUID = UUID.fromString(this.scheduledReport.getConfig().getDashboard().getId());
            Dashboard dashboard = dashboardGroup.getDashboardByUuid(dashboardUUID);
            // A missing group is tolerated and yields no PDF, but a missing dashboard inside an
            // existing group is thrown so run() treats the whole report as failed.
            if (dashboard == null) {
                throw new Exception("Dashboard for id : " + dashboardUUID + "  not found.");
            }
            File jsonData = constructJsonFile(dashboard, User.fromRBACUser(user), baseUrl);
            ProcessExecutorUtils.ProcessExecutorResult result = generateReportUsingPyScript(jsonData.getPath());
            jsonData.delete();
            if (result.exitCode == 0) {
                // On exit code 0 the script's standard output is taken verbatim as the PDF file
                // path.
                pdfPath = result.stdOut;
                logger.info("Generated scheduled report PDF file.");
            } else {
                logger.warn("Something went wrong during Pdf generation [" + result.stdErr + "]");
            }
        }
        return pdfPath;
    }

    /**
     * Runs one grouped search for a widget over the report window through the log search master
     * Thrift service. The row limit depends on the query shape: time-grouped queries get 2000 rows
     * sorted ascending so series come out in time order, multi-function queries get 30, and all
     * others get 75. Returns null when the RPC throws TException.
     */
    private SearchResults searchChartData(LogSearchParamsHelper paramsHelper, User user) {
        SearchResults results = null;
        paramsHelper.setStartTimeMillis(this.startTimeMillis);
        paramsHelper.setEndTimeMillis(this.endTimeMillis);
        int limit = 0;
        if (paramsHelper.getShouldGroupByTime()) {
            limit = MAX_PDF_STACKED_RESULTS;
        } else {
            limit = paramsHelper.isMultiFunction() ? MAX_PDF_MULTIFUNC_RESULTS : MAX_PDF_RESULTS;
        }
        OrderDirection orderDirection = paramsHelper.getShouldGroupByTime() ? OrderDirection.ASC : null;
        MasterSearchRequest req = new MasterSearchRequest().setVersion(STRATA_VERSION);
        req.setRequestToken(LogSearchMasterTokenGenerator.next());
        // The requested result range is left unbounded; the actual row count is bounded by the
        // limit embedded in the generated PIQL.
        req.setResultsFrom(1);
        req.setResultsTo(Integer.MAX_VALUE);
        req.setQuery(paramsHelper.toGroupByQuery(user, orderDirection, limit).piql);

        try {
            LogSearchMaster.Iface stub = (LogSearchMaster.Iface) ThriftStubsRegistry.getClientStub(
                    ServiceName.LOGSEARCH_MASTER_SERVICE, "search",
                    ThriftUtils.deriveClientTimeoutMillis(INCREMENTAL_INTERVAL, RPC_TIMEOUT_FALLBACK));
            results = stub.search(req, INCREMENTAL_INTERVAL);
        } catch (TException e) {
            logger.error("Query failed" + e);
        }
        return results;
    }

    /**
     * Produces the JSON document the PDF script reads: "reportConfigs" holds header data and
     * "chartData" holds one entry per widget, in dashboard row order then column order. List
     * widgets become link lists; every other widget is searched and its group results are
     * formatted for charting. The file is created in the default temp directory and returned for
     * the script to read.
     */
    private File constructJsonFile(Dashboard dashboard, User user, String baseUrl) throws Exception {
        JSONObject parent = new JSONObject();
        JSONArray chartData = new JSONArray();
        for (List<DashboardWidget> widgets : dashboard.getRows()) {
            for (DashboardWidget widget : widgets) {
                JSONObject jsonObj = new JSONObject();
                if (widget.getWidgetType() == DashboardWidget.WidgetType.LIST) {
                    constructQueryList(jsonObj, widget, user, baseUrl);
                    chartData.put(jsonObj);
                    // List widgets hold several bookmarked queries rather than one chart query, so
                    // they skip the search path entirely.
                    continue;
                }
                LogSearchParamsHelper paramsHelper = getParamsHelper(widget.getNullableChartQuery(), user);
                String chartType = widget.getWidgetType().toString();
                if (widget.getWidgetType() == DashboardWidget.WidgetType.CHART) {
                    // Only CHART widgets have a chart type; a null type means none was saved, so
                    // one is inferred from the query shape.
                    if (widget.getChartType() == null) {
                        chartType = getDefaultWidgetType(paramsHelper);
                    } else {
                        chartType = widget.getChartType();
                    }
                }
                jsonObj.put("chartType", chartType);
                jsonObj.put("chartName", widget.getName());
                jsonObj.put("chartOptions", widget.getChartOptions());
                jsonObj.put("groupByTime", paramsHelper.getShouldGroupByTime());
                SearchResults searchResults = searchChartData(paramsHelper, user);
                // -1 marks "no time bucketing" for the script and for ChartDataFormatter when the
                // query has no time window grouping.
                long groupingWindowMillis = -1L;
                if (paramsHelper.getTimeWindowGrouping() != null) {
                    groupingWindowMillis = paramsHelper.getTimeWindowGrouping().getNumMillis();
                }
                jsonObj.put("groupingMillis", groupingWindowMillis);
                // searchChartData yields null when the RPC fails; such a widget is left out of the
                // report.
                if (searchResults == null) {
                    logger.warn("Skipping widget '" + widget.getName() + "' because its search failed.");
                    continue;
                }
                ObjectNode data = ChartDataFormatter.formatData(searchResults.getGroupResults(), groupingWindowMillis,
                        paramsHelper.getGroupByFields());
                // Number widgets carry the base URL inside their data object, which the other
                // chart types do not get.
                if (chartType.equals("number")) {
                    data.put("baseUrl", baseUrl);
                }
                jsonObj.put("data", data);
                chartData.put(jsonObj);
            }
        }
        parent.put("reportConfigs", constructReportConfigs());
        parent.put("chartData", chartData);
        File jsonData = File.createTempFile("scheduled_report_data", ".json", null);
        FileUtils.writeStringToFile(parent.toString(), jsonData);
        logger.info("Created scheduled report data file.");
        return jsonData;
    }

    /**
     * Turns each bookmarked query of a list widget into a name plus an explorer URL that reopens
     * it. The URL carries the chart query as PIQL, the query's own time bounds and date preset,
     * the message query when present, and the chart type and URL-encoded chart options taken from
     * the saved options JSON. Entries with no chart query are skipped, so the resulting array can
     * be shorter than the widget's list.
     */
    private void constructQueryList(JSONObject jsonObj, DashboardWidget widget, User user, String baseUrl)
            throws Exception {
        JSONArray queryNames = new JSONArray();
        for (BookmarkedQuery queryList : widget.getNullableQueryList()) {
            if (null == queryList.getChartQuery()) {
                continue;
            }
            StringBuilder url = new StringBuilder();
            LogSearchParamsHelper paramsHelper = LogSearchParamsHelper
                    .fromPersistentQueryJsonString(queryList.getChartQuery(), user);
            url.append(baseUrl).append("explorer").append("?existingChartQuery=")
               .append(URLEncoder.encode(paramsHelper.toGroupByQuery(user, null, 0).piql, "UTF-8"))
               .append("&startTimeMillis=")
               .append(paramsHelper.getStartTimeMillis())
               .append("&endTimeMillis=")
               .append(paramsHelper.getEndTimeMillis())
               .append("&dateFilterPreset=")
               .append(paramsHelper.getDateFilterPreset());
            if (null != queryList.getMessageQuery()) {
                url.append("&existingMessageQuery=");
                url.append(URLEncoder.encode(paramsHelper.toMessageQuery(user).piql, "UTF-8"));
            }
            if (null != queryList.getOptions()) {
                JSONObject options = new JSONObject(queryList.getOptions());
                if (null != options.opt("chartTypeName")) {
                    url.append("&chartType=");
                    url.append(options.opt("chartTypeName"));
                }
                if (null != options.opt("chartOptions")) {
                    url.append("&chartOptions=");
                    url.append(URLEncoder.encode(options.opt("chartOptions").toString(), "UTF-8"));
                }
            }
            JSONObject queryObj = new JSONObject();
            queryObj.put("queryName", queryList.getName());
            queryObj.put("queryUrl", url.toString());
            queryNames.put(queryObj);
        }
        jsonObj.put("data", queryNames);
        jsonObj.put("chartType", widget.getWidgetType().toString());
        jsonObj.put("chartName", widget.getName());
        jsonObj.put("chartOptions", widget.getChartOptions());
    }

    /**
     * Header data for the PDF. A shared dashboard is labelled "Shared Dashboard" and a user
     * dashboard "User Dashboard"; anything else uses the content pack name. So pack "Foo" with
     * dashboard "Bar" gives "Foo->Bar", and an empty pack name leaves just "Bar". A missing
     * creator becomes an empty string.
     */
    private JSONObject constructReportConfigs() throws JSONException {
        JSONObject reportConfigs = new JSONObject();
        String cpNamespace = this.scheduledReport.getConfig().getContentpack().getNamespace();
        String dashboardName = this.scheduledReport.getConfig().getDashboard().getName();
        String cpName = "";
        if ("shared".equals(cpNamespace)) {
            cpName = "Shared Dashboard";
        } else if ("user".equals(cpNamespace)) {
            cpName = "User Dashboard";
        } else {
            cpName = this.scheduledReport.getConfig().getContentpack().getName();
        }
        reportConfigs.put("dashboardName", (cpName.isEmpty() ? dashboardName : cpName + "->" + dashboardName));
        reportConfigs.put("creator", (this.scheduledReport.getCreator() != null)
                ? this.scheduledReport.getCreator().getUserName() : "");
        reportConfigs.put("reportName", this.scheduledReport.getName());
        reportConfigs.put("reportDescr", this.scheduledReport.getInfo());
        reportConfigs.put("reportStart", this.startTimeMillis);
        reportConfigs.put("reportEnd", this.endTimeMillis);
        return reportConfigs;
    }

    /**
     * Widget queries come in two stored forms: raw PIQL text beginning with "SELECT" is parsed by
     * the builder, and anything else is treated as the persisted JSON query format.
     */
    private LogSearchParamsHelper getParamsHelper(String query, User user) throws Exception {
        LogSearchParamsHelper paramsHelper;
        // The check is case-sensitive; a PIQL string starting with lowercase "select" falls
        // through to the JSON parser.
        if (query.startsWith("SELECT")) {
            paramsHelper = new LogSearchParamsBuilder().constructFromQuery(query, user);
        } else {
            paramsHelper = LogSearchParamsHelper.fromPersistentQueryJsonString(query, user);
        }
        return paramsHelper;
    }

    /**
     * Infers a chart type for a CHART widget with none saved: a scalar query gives "scalar_value",
     * and a time-grouped query whose first function group has a numeric function gives "line".
     * Every other case, including time-grouped counts without a numeric function, gives "column".
     */
    private String getDefaultWidgetType(LogSearchParamsHelper paramsHelper) {
        String chartType;
        if (paramsHelper.isScalarValue()) {
            chartType = "scalar_value";
        } else if (paramsHelper.getShouldGroupByTime()
                && paramsHelper.getPiqlFunctionGroups().get(0).hasNumericFunction()) {
            // line chart for time series
            chartType = "line";
        } else {
            chartType = "column";
        }
        return chartType;
    }

    /**
     * Runs the PDF script with python3, passing the JSON data file after -f; the script path is
     * relative, so it resolves against the process working directory. An IOException while
     * starting or running the process becomes a result with exit code -1, so the caller logs a
     * warning and mails the report without an attachment instead of failing.
     */
    private ProcessExecutorUtils.ProcessExecutorResult generateReportUsingPyScript(String dataPath) {
        try {
            return ProcessExecutorUtils.executeProcess(
                    MaskedCommand.fromList("python3",
                            FileUtils.join("application", "sbin", "generate_chart_pdf.py"), "-f", dataPath));
        } catch (IOException e) {
            logger.error("Error Generating Report", e);
            return new ProcessExecutorUtils.ProcessExecutorResult(-1, "", "Failed to generate report pdf");
        }
    }

    /**
     * Sends one HTML email addressed to all recipients joined with ", ". The body contains a link
     * to the report's configuration page, plus a link to the shared dashboard when one was
     * created. The PDF is attached only when a path was produced. With no email recipients nothing
     * is sent and only a debug line is logged.
     */
    private void sendEmailReport(String baseUrl, String sharedDashboardUrl, String pdfPath) throws MessagingException, EmailException, MissingConfigurationException {
        Mailer mailer = new Mailer(CommonConfigManager.getInstance().getSmtpConfig());
        HashSet<String> recipients = this.scheduledReport.getRecipients().getEmails();
        if (!recipients.isEmpty()) {
            String sharedDashboardLink = "";
            String recipientsStr = String.join(", ", recipients);
            String productName = "VMware Aria Operations for Logs";
            String subject = productName + " Dashboard Report - " + this.scheduledReport.getName();
            // Report name, description and dashboard name are user-entered, so each is
            // HTML-escaped before being placed in the HTML body.
            String reportLink = "Click here to view <a href='" + baseUrl + "v2/reports/view/"
                    + this.scheduledReport.getId() + "'>'" + escapeHtml(this.scheduledReport.getName())
                    + "' report configuration</a>";
            if (!StringUtils.empty(sharedDashboardUrl)) {
                sharedDashboardLink = "Click here to view report in " + productName + " for <a href='"
                        + sharedDashboardUrl + "'>"
                        + escapeHtml(this.scheduledReport.getConfig().getDashboard().getName())
                        + " dashboard</a>.";
            }
            StringBuilder emailBody = new StringBuilder();
            emailBody.append("Hello,\n\n");
            emailBody.append("The scheduled report '" + escapeHtml(this.scheduledReport.getName()) + "' is ready.\n");
            if (!StringUtils.empty(this.scheduledReport.getInfo())) {
                emailBody.append("Report description: " + escapeHtml(this.scheduledReport.getInfo()) + "\n");
            }
            emailBody.append("\n" + reportLink + "\n");
            if (!StringUtils.empty(sharedDashboardLink)) {
                emailBody.append(sharedDashboardLink + "\n\n");
            }
            emailBody.append("\n" + "—\n" + "Happy Logging,\n" + "The Operations for Logs Team");
            if (pdfPath.isEmpty()) {
                mailer.sendHtmlMail(recipientsStr, subject, emailBody.toString(), true);
            } else {
                // Takes the third slash-separated segment as the attachment name: for a path like
                // /tmp/report.pdf the split gives "", "tmp", "report.pdf", so index 2 is the bare
                // file name. This relies on the script printing a path exactly two levels deep.
                String fileName = pdfPath.split("/")[2];
                mailer.sendWithAttachment(recipientsStr, subject, emailBody.toString(), fileName, pdfPath, true);
            }
        } else {
            logger.debug("No email addresses configured for report: " + this.scheduledReport.getName());
        }
    }

    /**
     * Escapes the five HTML-significant characters: for example a<b & 'c' becomes a&lt;b &amp;
     * &#39;c&#39;. String.valueOf turns a null input into the text "null" rather than throwing.
     */
    private static String escapeHtml(String text) {
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Stores a shared dashboard link record covering the report window, owned by the report's
     * creator, with an expiry seven calendar days after now, and returns the short name the DAO
     * creates. Any exception, including a missing creator or config, is logged as a warning and
     * yields null, so link creation never aborts the run.
     */
    private String createSharedDashboardUrl() {
        try {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.add(Calendar.DATE, 7);
            long expires = c.getTimeInMillis();
            SharedDashboardUrlDO sharedDashboardUrlDO = new SharedDashboardUrlDO(
                    null,
                    "Report - " + this.scheduledReport.getName(),
                    this.scheduledReport.getConfig().getContentpack().getNamespace(),
                    this.scheduledReport.getConfig().getDashboard().getId(),
                    "",
                    this.startTimeMillis,
                    this.endTimeMillis,
                    expires,
                    this.scheduledReport.getCreator().getUuid());
            SharedDashboardUrlDAO dao = new SharedDashboardUrlDAO();
            return dao.createSharedDashboardUrl(sharedDashboardUrlDO);
        } catch (Exception e) {
            logger.warn(String.format("Failed to generate shared dashboard url for creating report with name '%s'",
                    this.scheduledReport.getName()), e);
        }
        return null;
    }

    /**
     * Sends a test notification to every email and webhook recipient and collects responses only
     * for failures, so an empty list means every attempt that was made succeeded. Email failures
     * are reported as 400. An unknown webhook id is reported as 404 with the id as the message, a
     * database error as 500, and any other error, such as a malformed id, as 400. When webhook
     * notifications are disabled in the alerts config, webhooks are skipped with only a log line.
     */
    public List<NotificationResponse> sendTestReport() throws TException, CassandraException {
        List<NotificationResponse> responses = new ArrayList<>();

        if (this.scheduledReport.getRecipients().hasEmails()) {
            for (String email : this.scheduledReport.getRecipients().getEmails()) {
                // One provider and notification per address, so one failing address does not stop
                // the rest from being tried.
                EmailNotificationProvider provider = new EmailNotificationProvider(
                        Notification.getTestNotificationTitle("scheduled report", this.scheduledReport.getName()),
                        email);
                SimpleNotification simpleNotification = new SimpleNotification(Notification
                        .getTestNotificationInfo("scheduled report", this.scheduledReport.getName(),
                                this.scheduledReport.getInfo(), null),
                        provider);
                provider.setConfiguration(APIConfigManager.getInstance().getCurrentConfigurations());
                simpleNotification.setTestNotification(true);
                try {
                    simpleNotification.sendNotification();
                } catch (Exception e) {
                    responses.add(new NotificationResponse(false, 400, e.getMessage(), email));
                }
            }
        }
        if (this.scheduledReport.getRecipients().hasWebhooks()) {
            WebhookDAO webhookDAO = new WebhookDAO();
            for (ScheduledReportRecipients.Webhook scheduledWebhook : this.scheduledReport.getRecipients()
                                                                                          .getWebhooks()) {
                try {
                    Webhook webhook = webhookDAO.getWebhookById(UUID.fromString(scheduledWebhook.getId()));
                    if (webhook == null) {
                        responses.add(new NotificationResponse(false, 404, scheduledWebhook.getId(), null));
                        continue;
                    }
                    AlertsConfig alertsConfig = APIConfigManager.getInstance().getAlertsConfig();
                    if (alertsConfig.isWebhooksNotifcationsEnabled()) {
                        String jointUrls = String.join(" ", webhook.getUrls());
                        logger.debug(
                                "Webhook notification is enabled in scheduled report configuration. Sending test notifications to following webhook URLs. "
                                        + jointUrls);
                        // Webhook delivery requires an alert, so a synthetic enabled rate-based
                        // alert with a hit count of 0 is built from the report's test title, info
                        // and creator.
                        Alert alert = new Alert();
                        alert.setName(
                                Notification.getTestNotificationTitle("scheduled report", this.scheduledReport.getName()));
                        alert.setInfo(Notification.getTestNotificationInfo("scheduled report",
                                this.scheduledReport.getName(), this.scheduledReport.getInfo(), null));
                        alert.setRecommendation("");
                        alert.setOwner(User.fromRBACUser(scheduledReport.getCreator().getRbacUser()));
                        alert.setWebhookEnabled(true);
                        alert.setEnabled(true);
                        alert.setAlertType(AlertType.RATE_BASED);
                        alert.setHitCount(0.0F);
                        try {
                            // The webhook's URL string is used as a single URL; if it cannot be
                            // parsed, the inner handler records a failure response carrying the
                            // webhook's name as its error type.
                            URL urlObject = new URL(webhook.getUrls());
                            WebhookNotificationProvider provider = new WebhookNotificationProvider(urlObject,
                                    alertsConfig, webhook.getHeadersMap());
                            ScheduledQueryWebhookNotification webhookNotification = new ScheduledQueryWebhookNotification(
                                    provider, alert, null, null, null, alertsConfig, webhook);
                            webhookNotification.setTestNotification(true);
                            Notification simpleNotification = new SimpleNotification(webhookNotification);
                            simpleNotification.sendNotification();
                        } catch (Exception e) {
                            NotificationResponse response = new NotificationResponse(false);
                            response.setErrorMessage(e.getMessage());
                            response.setErrorType(webhook.getName());
                            responses.add(response);
                        }
                        logger.info("Sent test alert for webhooks with following urls: '" + jointUrls + "'.");
                    } else {
                        logger.info(
                                "Webhook notification is not enabled in scheduled report configuration. No test notifications will be sent for webhooks.");
                    }
                } catch (CassandraException ex) {
                    responses.add(new NotificationResponse(false, 500, ex.getMessage(), null));
                } catch (Exception ex) {
                    responses.add(new NotificationResponse(false, 400, ex.getMessage(), null));
                }
            }
        }
        return responses;
    }
}
