/*
 * Serves a diagnostic HTML page for the log forwarder on GET. processGet joins fragments built by
 * the private helpers. Each helper reads process-wide static state (JVM runtime data,
 * LogForwarderConfigProperties, the syslog, REST API and system-alert metric registries, and the
 * source maps) and renders it as a heading followed by a paragraph or a table. The helpers share
 * nothing with each other, so the page is a snapshot taken section by section rather than at one
 * instant. The finished page is completed on the supplied future as text/html.
 */
package com.vmware.log.forwarder.services;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.vmware.lint.commons.system.alerts.enums.SystemAlertType;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.restapi.RestApiSourcesMetricsUtil;
import com.vmware.log.forwarder.syslog.SyslogSourcesMetricsUtil;
import com.vmware.log.forwarder.systemalerts.SystemAlertUtils;
import com.vmware.log.forwarder.utils.LogForwarderUtils;
import com.vmware.log.forwarder.utils.RequestUtils;
import com.vmware.xenon.common.Utils;

import io.vertx.ext.web.RoutingContext;

import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class LogForwarderRuntimeSummary implements BaseService {

    public static final String SELF_LINK = "/log-forwarder/runtime";

    /**
     * Delegates straight to processGet, which completes the future synchronously. If any helper
     * throws, the exception leaves this method and the future is not completed here.
     */
    @Override
    public void handleGet(final CompletableFuture completableFuture, RoutingContext routingContext) {
        processGet(completableFuture, routingContext);
    }

    private void processGet(CompletableFuture completableFuture, RoutingContext routingContext) {
        // The order of the appends below fixes the page layout. Moving a line only moves its
        // section, because each helper returns a complete, closed fragment.
        StringBuilder sb = new StringBuilder();
        sb.append("<html>\n");
        sb.append("<style> table { border-collapse: collapse; } table, td, th { border: 1px solid black; } </style> ");
        sb.append("<body>");
        sb.append(getAboutInfoSummary());
        sb.append(getInputArgumentsSummary());
        sb.append(getXenonArgumentSummary());
        sb.append(getLogForwadingDetails());
        sb.append(getSystemAlertMetersInfo());
        sb.append(getSystemAlertInMemoryState());
        sb.append(getSyslogSourcesState());
        // The same renderer is used for the syslog and REST API registries; only the registry and
        // the heading differ.
        sb.append(getSourcesMetersInfo(SyslogSourcesMetricsUtil.syslogMetricRegistry, "Syslog Sources"));
        sb.append(getSourcesMetersInfo(RestApiSourcesMetricsUtil.restApiMetricsRegistry, "Rest Api Sources"));
        sb.append(getRestApiSourcesState());
        sb.append("</body>");
        sb.append("</html>");

        Map<String, String> responseHeaders = new HashMap<>();
        responseHeaders.put("Accept", "text/html");
        completableFuture.complete(RequestUtils.createVertxResponse(sb.toString(), "text/html", responseHeaders));
    }

    /**
     * Renders the JVM options the process was started with, as returned by
     * RuntimeMXBean.getInputArguments. The list is printed through its toString, so it appears as
     * one bracketed, comma-separated line.
     */
    private String getInputArgumentsSummary() {
        final StringBuilder configCacheSummaryBuilder = new StringBuilder();
        configCacheSummaryBuilder.append("<h2><u>" + "JVM input arguments" + "</u></h2>");
        configCacheSummaryBuilder.append("<p>" + java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments() + "</p>" + "<br/>");
        return configCacheSummaryBuilder.toString();
    }

    /**
     * Prints logForwarderArgs through its toString, so what this section shows depends entirely on
     * that object's string form.
     */
    private String getXenonArgumentSummary() {
        final StringBuilder configCacheSummaryBuilder = new StringBuilder();
        configCacheSummaryBuilder.append("<h2><u>" + "Xenon Arguments" + "</u></h2>");
        configCacheSummaryBuilder.append("<p>" + LogForwarderConfigProperties.logForwarderArgs.toString() + "</p>" + "<br/>");
        return configCacheSummaryBuilder.toString();
    }

    /**
     * Serializes the id-to-config map with Xenon's Utils.toJson, so this section is a single JSON
     * object keyed by log-forwarding id.
     */
    private String getLogForwadingDetails() {
        final StringBuilder configCacheSummaryBuilder = new StringBuilder();
        configCacheSummaryBuilder.append("<h2><u>" + "Log Forwarding Details" + "</u></h2>");
        configCacheSummaryBuilder.append("<p>" + Utils.toJson(LogForwarderConfigProperties.logForwardingIdVsConfig) + "</p>" + "<br/>");
        return configCacheSummaryBuilder.toString();
    }

    /**
     * Builds a one-row table holding the forwarder id, the build number, the JVM uptime and the
     * current server time.
     */
    private String getAboutInfoSummary() {
        final StringBuilder counterSummaryBuilder = new StringBuilder();
        counterSummaryBuilder.append("<h2><u>Info</u></h2>");
        counterSummaryBuilder.append("<br/>");
        counterSummaryBuilder.append("<table border=\"1\">");
        counterSummaryBuilder.append("<tr>");
        counterSummaryBuilder.append("<th>forwarder-id(sddc/agent id)</th>");
        counterSummaryBuilder.append("<th>build number</th>");
        counterSummaryBuilder.append("<th>uptime(d:H:m:s.S)</th>");
        counterSummaryBuilder.append("<th>time on server</th>");
        counterSummaryBuilder.append("</tr>");
        counterSummaryBuilder.append("<tr>");
        counterSummaryBuilder.append("<td>" + LogForwarderUtils.getForwarderId() + "</td>");
        // Reads the build.number system property. If it was not set at startup, getProperty
        // returns null and the cell shows the text "null".
        counterSummaryBuilder.append("<td>" + System.getProperty("build.number") + "</td>");
        // Uptime is measured in milliseconds since JVM start and formatted with single-letter
        // tokens, so fields are not zero-padded. For example, 1 day, 2 hours, 3 minutes and 4
        // seconds shows its leading fields as 1:2:3:4, followed by the milliseconds.
        counterSummaryBuilder.append("<td>" + DurationFormatUtils
                .formatDuration(java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime(), "d:H:m:s.S") + "</td>");
        counterSummaryBuilder.append("<td>" + LogForwarderUtils.longTimeToString(System.currentTimeMillis()) + "</td>");
        counterSummaryBuilder.append("</tr>");
        counterSummaryBuilder.append("</table>");
        counterSummaryBuilder.append("<br/>");

        return counterSummaryBuilder.toString();
    }

    /**
     * Emits one row per meter in the system-alert registry. getMeters returns a sorted map, so
     * rows come out in metric-name order, and an empty registry leaves only the header row.
     */
    private String getSystemAlertMetersInfo() {
        final StringBuilder meterSummaryBuilder = new StringBuilder();
        meterSummaryBuilder.append("<h2><u>System Alert Metrics</u></h2>");
        meterSummaryBuilder.append("<table border=\"1\">");

        meterSummaryBuilder.append("<tr>");
        meterSummaryBuilder.append("<th width=\"400\">metric</th>");
        meterSummaryBuilder.append("<th>count</th>");
        // The three rate columns are exponentially weighted moving averages over 1, 5 and 15
        // minutes. The count column is the total number of marks since the meter was created.
        meterSummaryBuilder.append("<th>last 1 min events/sec</th>");
        meterSummaryBuilder.append("<th>last 5 min events/sec</th>");
        meterSummaryBuilder.append("<th>last 15 min events/sec</th>");

        meterSummaryBuilder.append("</tr>");

        for(final Map.Entry<String, Meter> meterEntry : SystemAlertUtils.systemAlertMetricRegistry.getMeters().entrySet()) {
            final Meter meter = meterEntry.getValue();
            meterSummaryBuilder.append("<tr>");
            meterSummaryBuilder.append("<td>" + meterEntry.getKey() + "</td>");
            meterSummaryBuilder.append("<td>" + meter.getCount() + "</td>");
            meterSummaryBuilder.append("<td>" + formatDouble(meter.getOneMinuteRate()) + "</td>");
            meterSummaryBuilder.append("<td>" + formatDouble(meter.getFiveMinuteRate()) + "</td>");
            meterSummaryBuilder.append("<td>" + formatDouble(meter.getFifteenMinuteRate()) + "</td>");
            meterSummaryBuilder.append("</tr>");
        }

        meterSummaryBuilder.append("</table>");
        meterSummaryBuilder.append("<br/>");
        return meterSummaryBuilder.toString();
    }

    /**
     * Uses the same table layout as the system-alert metrics, but for whichever registry is passed
     * in, with tableName as the heading. Row order and empty-registry output follow getMeters in
     * the same way.
     */
    private String getSourcesMetersInfo(final MetricRegistry registry, final String tableName) {
        final StringBuilder meterSummaryBuilder = new StringBuilder();
        meterSummaryBuilder.append("<h2><u>" + tableName + "</u></h2>");
        meterSummaryBuilder.append("<table border=\"1\">");

        meterSummaryBuilder.append("<tr>");
        meterSummaryBuilder.append("<th width=\"400\">metric</th>");
        meterSummaryBuilder.append("<th>count</th>");
        meterSummaryBuilder.append("<th>last 1 min events/sec</th>");
        meterSummaryBuilder.append("<th>last 5 min events/sec</th>");
        meterSummaryBuilder.append("<th>last 15 min events/sec</th>");

        meterSummaryBuilder.append("</tr>");

        for(final Map.Entry<String, Meter> meterEntry : registry.getMeters().entrySet()) {
            final Meter meter = meterEntry.getValue();
            meterSummaryBuilder.append("<tr>");
            meterSummaryBuilder.append("<td>" + meterEntry.getKey() + "</td>");
            meterSummaryBuilder.append("<td>" + meter.getCount() + "</td>");
            meterSummaryBuilder.append("<td>" + formatDouble(meter.getOneMinuteRate()) + "</td>");
            meterSummaryBuilder.append("<td>" + formatDouble(meter.getFiveMinuteRate()) + "</td>");
            meterSummaryBuilder.append("<td>" + formatDouble(meter.getFifteenMinuteRate()) + "</td>");
            meterSummaryBuilder.append("</tr>");
        }

        meterSummaryBuilder.append("</table>");
        meterSummaryBuilder.append("<br/>");
        return meterSummaryBuilder.toString();
    }

    /**
     * Every row dereferences systemAlertsEvaluatorService, so that field must be set on
     * LogForwarderConfigProperties before this page is requested. The first two rows show single
     * alert statuses; the third shows the per-forwarding-id alert state map as JSON.
     */
    private String getSystemAlertInMemoryState() {
        final StringBuilder summaryBuilder = new StringBuilder();
        summaryBuilder.append("<h2><u>SystemAlerts state</u></h2>");
        summaryBuilder.append("<br/>");
        summaryBuilder.append("<table border=\"1\">");
        summaryBuilder.append("<tr>");
        summaryBuilder.append("<th>" + SystemAlertType.LOG_FORWARDER_INGESTION_FAILURE.getName() + "</th>");
        summaryBuilder.append("<td>" + LogForwarderConfigProperties.systemAlertsEvaluatorService.getIngestionFailureAlertStatus() + "</td>");
        summaryBuilder.append("</tr>");

        summaryBuilder.append("<tr>");
        summaryBuilder.append("<th>" + SystemAlertType.LOG_FORWARDER_DROPPING_LOGS.getName() + "</th>");
        summaryBuilder.append("<td>" + LogForwarderConfigProperties.systemAlertsEvaluatorService.getLogsGettingDroppedAlertStatus() + "</td>");
        summaryBuilder.append("</tr>");

        summaryBuilder.append("<tr>");
        summaryBuilder.append("<th>" + SystemAlertType.LOG_FORWARDING_FAILED.getName() + "</th>");
        summaryBuilder.append("<td>" + Utils.toJson(LogForwarderConfigProperties.systemAlertsEvaluatorService.getLogForwardingIdVsAlertState()) + "</td>");
        summaryBuilder.append("</tr>");
        summaryBuilder.append("</table>");
        summaryBuilder.append("<br/>");
        return summaryBuilder.toString();
    }

    /**
     * Each map entry becomes a row, with the component as the header cell and its sources printed
     * through toString. Row order is whatever iteration order the map gives, and an empty map
     * yields an empty table.
     */
    private String getSyslogSourcesState() {
        final StringBuilder summaryBuilder = new StringBuilder();
        summaryBuilder.append("<h2><u>Syslog component vs sources info</u></h2>");
        summaryBuilder.append("<br/>");
        summaryBuilder.append("<table border=\"1\">");
        SyslogSourcesMetricsUtil.componentVsSources.forEach((component, sources) -> {
            summaryBuilder.append("<tr>");
            summaryBuilder.append("<th>" + component + "</th>");
            summaryBuilder.append("<td>" + sources + "</td>");
            summaryBuilder.append("</tr>");
        });
        summaryBuilder.append("</table>");
        summaryBuilder.append("<br/>");
        return summaryBuilder.toString();
    }

    /**
     * Uses the same layout as the syslog section, keyed by REST API structure instead of by
     * component.
     */
    private String getRestApiSourcesState() {
        final StringBuilder summaryBuilder = new StringBuilder();
        summaryBuilder.append("<h2><u>RestApi structure vs sources info</u></h2>");
        summaryBuilder.append("<br/>");
        summaryBuilder.append("<table border=\"1\">");
        RestApiSourcesMetricsUtil.structureVsSources.forEach((structure, sources) -> {
            summaryBuilder.append("<tr>");
            summaryBuilder.append("<th>" + structure + "</th>");
            summaryBuilder.append("<td>" + sources + "</td>");
            summaryBuilder.append("</tr>");
        });
        summaryBuilder.append("</table>");
        summaryBuilder.append("<br/>");
        return summaryBuilder.toString();
    }

    /**
     * The pattern "#.##" keeps at most two fraction digits and drops trailing zeros, so 3.14159
     * becomes 3.14, 2.50 becomes 2.5 and 2.0 becomes 2. A new DecimalFormat is built on every
     * call, so no instance is shared between concurrent page requests; DecimalFormat is not
     * thread-safe.
     */
    private String formatDouble(final double doubleVal) {
        final DecimalFormat decimalFormat = new DecimalFormat("#.##");
        return decimalFormat.format(doubleVal);
    }
}
