/*
 * Builds two payloads and posts them through a gateway client that is looked up by access key. The
 * telemetry payload describes the forwarder's identity, configuration and JVM, and the metrics
 * payload gathers meter registries, histograms, GC, memory pools, swap and CPU load. A Timer task
 * posts telemetry and then metrics once a minute, after a one-minute delay. Telemetry outcomes
 * update the static postSuccessful flag. A successful metrics post sets isStartUpNotified, so
 * later metrics payloads report logForwarderRestarted as false. Both posts return futures that
 * fail on a send exception or a non-2xx status.
 */
package com.vmware.log.forwarder.telemetry;

import com.sun.management.OperatingSystemMXBean;
import com.vmware.ingestion.metrics.MetricsService;
import com.vmware.lemans.client.gateway.GatewayClient;
import com.vmware.lemans.client.gateway.GatewayOperation;
import com.vmware.lemans.client.gateway.GatewayRequest;
import com.vmware.lemans.client.gateway.LemansClient;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.lemansclient.LemansClientState;
import com.vmware.log.forwarder.systemalerts.SystemAlertUtils;
import com.vmware.log.forwarder.utils.LogForwarderConstants;
import com.vmware.log.forwarder.utils.LogForwarderUtils;

import java.lang.invoke.MethodHandles;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogForwarderTelemetryServiceV2 {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Converts byte counts to megabytes by integer division, which truncates: 1572864 bytes (1.5
     * MiB) becomes 1.
     */
    private final long MEGABYTE = 1024L * 1024L;
    /**
     * The initial delay and the period are both 60000 ms, so the first post happens one minute
     * after scheduling, not at once.
     */
    private final long POST_METRICS_TIME_TASK_INITIAL_DELAY_MILLIS = 1 * 60 * 1000;
    private final long POST_METRICS_TIME_TASK_INTERVAL_MILLIS = 1 * 60 * 1000;

    /**
     * Stays false until a metrics post gets a 2xx response, and nothing in this class resets it.
     * Because it is per instance, a new instance reports a restart again.
     */
    private final AtomicBoolean isStartUpNotified = new AtomicBoolean(false);

    /**
     * Static, so it is shared by every instance. Only postTelemetry writes it, and it holds the
     * outcome of whichever telemetry response completed last.
     */
    public final static AtomicBoolean postSuccessful = new AtomicBoolean(false);

    /**
     * Kept, along with the timer below, so that stopTimerTask can cancel what the latest schedule
     * call created.
     */
    private TimerTask postMetricsTimerTask = null;

    private Timer postMetricsTimer = null;

    /**
     * kick starts a TimerTask which should call telemetry and metrics post to be scheduled for every 1 minute.
     */
    public void schedulePeriodicTaskToPostMetrics() {
        // Both posts return without waiting for the gateway, so send failures are only logged in
        // their callbacks. The catch here handles synchronous errors such as a JMX failure in
        // getMetricsData or a null client. It keeps one bad run from escaping run(), because an
        // exception thrown out of a TimerTask kills the Timer's thread. If postTelemetry throws,
        // postMetrics is skipped for that run.
        postMetricsTimerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    postTelemetry();
                    postMetrics();
                } catch (Exception e) {
                    logger.error("POST forwarder-metrics completed", e);
                }
            }
        };
        // Cancels any earlier timer so that calling this method twice does not leave two timers
        // posting every minute.
        if (postMetricsTimer != null) {
            postMetricsTimer.cancel();
        }
        // A cancelled Timer cannot accept new tasks, so each call creates a fresh one with its own
        // background thread.
        postMetricsTimer = new Timer();
        postMetricsTimer.scheduleAtFixedRate(postMetricsTimerTask, POST_METRICS_TIME_TASK_INITIAL_DELAY_MILLIS, POST_METRICS_TIME_TASK_INTERVAL_MILLIS);
    }

    /**
     * Cancels the task and timer stored by the latest schedule call.
     */
    public void stopTimerTask() {
        // Both guards make this a no-op when nothing has been scheduled yet.
        if (postMetricsTimerTask != null) {
            postMetricsTimerTask.cancel();
        }
        if (postMetricsTimer != null) {
            postMetricsTimer.cancel();
        }
    }

    /**
     * This method sends telemetry data using the lemansClient
     */
    public CompletableFuture<Void> postTelemetry() {
        // If the lookup yields null, the next line throws NullPointerException to the caller
        // before any request is sent.
        LemansClient lemansClient = LemansClientState.accessKeyVsLemansClient.get(LogForwarderUtils.getLemansClientAccessKey());
        GatewayClient gatewayClient = lemansClient.getGatewayClient();
        GatewayRequest gatewayRequest = GatewayRequest.createRequest(GatewayOperation.Action.POST, URI.create("/streams/lint-log-forwarder-telemetry-stream"));
        // The body is built synchronously here, so any failure while building it throws from this
        // method rather than failing the returned future.
        gatewayRequest.setBody(getTelemetryData());
        CompletableFuture<Void> completableFuture = new CompletableFuture<Void>();

        // Outcomes are checked in order: transport exception, then a status outside 200..299, then
        // success. For example, 204 counts as success while 302 or 500 fails the future with a
        // RuntimeException.
        gatewayClient.sendRequest(gatewayRequest).whenComplete((resp, ex) -> {
            if (ex != null) {
                postSuccessful.set(Boolean.FALSE);
                logger.error("unable to post telemetry data", ex);
                completableFuture.completeExceptionally(ex);
            } else if (resp.getStatusCode() < 200 || resp.getStatusCode() > 299) {
                logger.error("Posting telemetry data failed with status code " + resp.getStatusCode());
                postSuccessful.set(Boolean.FALSE);
                completableFuture.completeExceptionally(new RuntimeException("Posting telemetry data failed with status code " + resp.getStatusCode()));
            } else {
                postSuccessful.set(Boolean.TRUE);
                completableFuture.complete(null);
            }
        });

        // Completes only when the gateway callback runs, so callers that need the result must wait
        // on it.
        return completableFuture;
    }

    /**
     * Same flow as postTelemetry but aimed at the metrics stream. It leaves postSuccessful
     * untouched and instead marks startup as notified on success. It declares Exception because
     * getMetricsData performs JMX lookups.
     */
    public CompletableFuture<Void> postMetrics() throws Exception {
        LemansClient lemansClient = LemansClientState.accessKeyVsLemansClient.get(LogForwarderUtils.getLemansClientAccessKey());
        GatewayClient gatewayClient = lemansClient.getGatewayClient();
        GatewayRequest gatewayRequest = GatewayRequest.createRequest(GatewayOperation.Action.POST, URI.create("/streams/lint-log-forwarder-metrics-stream"));
        gatewayRequest.setBody(getMetricsData());
        CompletableFuture<Void> completableFuture = new CompletableFuture<>();

        gatewayClient.sendRequest(gatewayRequest).whenComplete((resp, ex) -> {
            if (ex != null) {
                logger.error("unable to post metrics data", ex);
                completableFuture.completeExceptionally(ex);
            } else if (resp.getStatusCode() < 200 || resp.getStatusCode() > 299) {
                logger.error("Posting metrics data failed with status code " + resp.getStatusCode());
                completableFuture.completeExceptionally(new RuntimeException("Posting metrics data failed with status code " + resp.getStatusCode()));
            } else {
                // Once set, every later metrics payload reports logForwarderRestarted=false.
                isStartUpNotified.set(true);
                completableFuture.complete(null);
            }
        });

        return completableFuture;
    }

    /**
     * Flattens every metric into string maps. Later puts overwrite earlier ones with the same key,
     * so a meter name present in both registries keeps the primary registry's value.
     */
    private LogForwarderMetricsState getMetricsData() throws Exception {
        Map<String, String> meterData = new HashMap<>();
        // System-alert meters always report their one-minute rate, formatted to at most two
        // decimals.
        SystemAlertUtils.systemAlertMetricRegistry.getMeters().forEach((metricName, meterObj) -> {
            meterData.put(metricName + "_1min_rate", formatDouble(meterObj.getOneMinuteRate()));
        });
        MetricsService.getInstance().primaryRegistry.getMeters().forEach((metricName, meterObj) -> {
            // Meters whose names start with these prefixes report their cumulative count instead
            // of a rate. The long count is widened to double only so it can go through
            // formatDouble.
            if (metricName.startsWith("li-agent-upgrade-flow")
                    || metricName.startsWith("syslog4j")) {
                meterData.put(metricName + "_count", formatDouble(meterObj.getCount()));
            } else {
                meterData.put(metricName + "_1min_rate", formatDouble(meterObj.getOneMinuteRate()));
            }
        });

        List<GarbageCollectorMXBean> garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gcMbean : garbageCollectorMXBeans) {
            // On a JVM whose GC beans do not implement the com.sun interface, this cast throws
            // ClassCastException and the whole metrics build fails.
            com.sun.management.GarbageCollectorMXBean sunGcMbean = (com.sun.management.GarbageCollectorMXBean) gcMbean;
            String name = sunGcMbean.getName();
            // Without this skip, getDuration would be called on null for a collector that has not
            // yet run.
            if (sunGcMbean.getLastGcInfo() == null)  // could be null if no GC has happened
                continue;
            // Only the duration of the most recent collection is reported, not a total. A
            // collector named "X" yields the key "gc-X-ms".
            long durationMs = sunGcMbean.getLastGcInfo().getDuration();
            meterData.put("gc-" + name + "-ms", Long.toString(durationMs));
        }

        // Both helpers catch their own exceptions, so a failure there only leaves their keys out
        // of the map.
        populateMemoryPoolMetrics(meterData);
        populateOperatingSystemMXBeanMetrics(meterData);

        //extract histogram data
        Map<String, String> histogramData = new HashMap<>();
        // getSnapshot is called once per percentile, so the three values may come from different
        // snapshots if the histogram is updated in between.
        MetricsService.getInstance().primaryRegistry.getHistograms().forEach((metricName, histoObject) -> {
           histogramData.put(metricName + "_p75", formatDouble(histoObject.getSnapshot().get75thPercentile()));
           histogramData.put(metricName + "_p95", formatDouble(histoObject.getSnapshot().get95thPercentile()));
           histogramData.put(metricName + "_p99", formatDouble(histoObject.getSnapshot().get99thPercentile()));
        });

        // get CPU load values
        MBeanServerConnection server = ManagementFactory.getPlatformMBeanServer();
        // CPU loads are read as generic attributes by name, then turned into doubles through
        // toString and Double.parseDouble.
        ObjectName mObjectName  = new ObjectName("java.lang:type=OperatingSystem");
        Object systemLoad = server.getAttribute(mObjectName, "SystemCpuLoad");
        Object processCpuLoad = server.getAttribute(mObjectName, "ProcessCpuLoad");

        // The restarted flag is the inverse of isStartUpNotified. Heap sizes are truncated to MB,
        // and an undefined max heap (-1) becomes 0 after the division.
        return LogForwarderMetricsState.builder()
                .forwarderId(LogForwarderUtils.getForwarderId())
                .logForwarderRestarted(isStartUpNotified.get() ? Boolean.FALSE : Boolean.TRUE)
                .threadsCount(ManagementFactory.getThreadMXBean().getThreadCount())
                .usedHeapMB(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / MEGABYTE)
                .maxHeapMB(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax() / MEGABYTE)
                .systemCpuLoad(Double.parseDouble(systemLoad.toString()))
                .processCpuLoad(Double.parseDouble(processCpuLoad.toString()))
                .metersJSON(meterData)
                .histogramJSON(histogramData)
                .build();
    }

    /**
     * Swap sizes are reported in truncated MB. A failed cast or call is logged, and both keys are
     * left absent.
     */
    private void populateOperatingSystemMXBeanMetrics(Map<String, String> meterData) {
        try {
            OperatingSystemMXBean operatingSystemMXBean = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            meterData.put("swapspace-total", Long.toString(operatingSystemMXBean.getTotalSwapSpaceSize() / MEGABYTE));
            meterData.put("swapspace-free", Long.toString(operatingSystemMXBean.getFreeSwapSpaceSize() / MEGABYTE));
        } catch (Exception ex) {
            logger.error("Error while populating OperatingSystemMXBean metrics ", ex);
        }
    }

    /**
     * Only pools whose names exactly match one of these cases are recorded; any other pool is
     * skipped without a log. A JVM with no matching pools adds no keys here.
     */
    private void populateMemoryPoolMetrics(Map<String, String> meterData) {
        try {
            List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
            for (MemoryPoolMXBean mxBean: memoryPoolMXBeans) {
                switch(mxBean.getName()) {
                    case "PS Eden Space":
                        meterData.put("eden-committed", Long.toString(mxBean.getUsage().getCommitted() / MEGABYTE));
                        meterData.put("eden-used", Long.toString(mxBean.getUsage().getUsed() / MEGABYTE));
                        break;
                    case "PS Survivor Space":
                        meterData.put("survivor-committed", Long.toString(mxBean.getUsage().getCommitted() / MEGABYTE));
                        meterData.put("survivor-used", Long.toString(mxBean.getUsage().getUsed() / MEGABYTE));
                        break;
                    case "PS Old Gen":
                        meterData.put("oldgen-committed", Long.toString(mxBean.getUsage().getCommitted() / MEGABYTE));
                        meterData.put("oldgen-used", Long.toString(mxBean.getUsage().getUsed() / MEGABYTE));
                        break;
                    case "Metaspace":
                        meterData.put("metaspace-committed", Long.toString(mxBean.getUsage().getCommitted() / MEGABYTE));
                        meterData.put("metaspace-used", Long.toString(mxBean.getUsage().getUsed() / MEGABYTE));
                        break;
                }
            }
        } catch (Exception ex) {
            logger.error("Error while populating Memory Pool metrics", ex);
        }
    }

    private LogForwarderTelemetryState getTelemetryData() {
        // If forwarderType is null, the name() call in the builder throws NullPointerException.
        LogForwarderConstants.ForwarderType forwarderType = LogForwarderConfigProperties.forwarderType;
        // id and forwarderId carry the same value, and isForwarderActive is always true. On-prem
        // forwarders take the build number from their startup args; other types read the
        // build.number system property, which is null when unset.
        return LogForwarderTelemetryState.builder()
                .id(LogForwarderUtils.getForwarderId())
                .forwarderId(LogForwarderUtils.getForwarderId())
                .forwarderType(forwarderType.name())
                .isForwarderActive(Boolean.TRUE)
                .lemansAgentId(getLemansAgentId())
                .buildNumber(LogForwarderConstants.ForwarderType.VRLI_ON_PREM_FORWARDER == forwarderType ? LogForwarderConfigProperties.logForwarderArgs.version : System.getProperty("build.number"))
                .jvmOpts(ManagementFactory.getRuntimeMXBean().getInputArguments().toString())
                .xenonOpts(LogForwarderConfigProperties.logForwarderArgs.toString())
                .timeOnServer(LogForwarderUtils.longTimeToString(System.currentTimeMillis()))
                .jvmRunningTime(DurationFormatUtils.formatDuration(ManagementFactory.getRuntimeMXBean().getUptime(), "d:H:m:s.S"))
                .hostName(LogForwarderConfigProperties.logForwarderArgs.hostName)
                .proxyName(LogForwarderConfigProperties.logForwarderArgs.proxyName)
                .region(LogForwarderConfigProperties.logForwarderArgs.region)
                .orgType(LogForwarderConfigProperties.logForwarderArgs.orgType)
                .sddcEnv(LogForwarderConfigProperties.logForwarderArgs.sddcEnv)
                .customerOrgId(LogForwarderConfigProperties.orgId)
                .clusterName(LogForwarderConfigProperties.logForwarderArgs.clusterName)
                .dimensionMspMasterOrgId(LogForwarderConfigProperties.logForwarderArgs.mspPartnerOrgId)
                .build();
    }

    private String formatDouble(double doubleVal) {
        // A fresh formatter is made per call instead of sharing one field. "#.##" keeps at most
        // two decimals with half-even rounding: 1.256 gives "1.26", 0.125 gives "0.12" and 3.0
        // gives "3". The decimal separator follows the default locale.
        java.text.DecimalFormat decimalFormat = new DecimalFormat("#.##");
        return decimalFormat.format(doubleVal);
    }

    /**
     * Unlike the post methods, a missing client gives a null agent id here instead of an
     * exception.
     */
    private String getLemansAgentId() {
        LemansClient lemansClient = LemansClientState.accessKeyVsLemansClient.get(LogForwarderUtils.getLemansClientAccessKey());
        return lemansClient != null ? lemansClient.getAgentId() : null;
    }
}
