package com.vmware.log.forwarder.systemalerts;

import com.codahale.metrics.Meter;
import com.vmware.lint.commons.system.alerts.enums.SystemAlertStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * States of the forwarder's system alerts: an alert is triggered while its meter had failures in
 * the last minute, and resolved otherwise.
 */
public class SystemAlertsEvaluatorService {

    public SystemAlertStatus getIngestionFailureAlertStatus() {
        return statusOf(SystemAlertUtils.systemAlertMetricRegistry.getMeters().get(SystemAlertUtils.INGESTION_FAILURE_METER));
    }

    public SystemAlertStatus getLogsGettingDroppedAlertStatus() {
        return statusOf(SystemAlertUtils.systemAlertMetricRegistry.getMeters().get(SystemAlertUtils.MESSAGES_DROPPED_METER));
    }

    public Map<String, SystemAlertStatus> getLogForwardingIdVsAlertState() {
        Map<String, SystemAlertStatus> states = new HashMap<>();
        SystemAlertUtils.systemAlertMetricRegistry.getMeters().forEach((name, meter) -> {
            if (name.startsWith(SystemAlertUtils.LOG_FORWARDING_FAILED_METER_PREFIX)) {
                states.put(name.substring(SystemAlertUtils.LOG_FORWARDING_FAILED_METER_PREFIX.length()), statusOf(meter));
            }
        });
        return states;
    }

    private static SystemAlertStatus statusOf(Meter meter) {
        // The one-minute rate decays but stays above zero for hours, so the time of the last
        // failure decides.
        return meter instanceof SystemAlertUtils.FailureMeter && meter.getCount() > 0
                && System.nanoTime() - ((SystemAlertUtils.FailureMeter) meter).lastFailureNanos < TimeUnit.MINUTES.toNanos(1)
                ? SystemAlertStatus.TRIGGERED : SystemAlertStatus.RESOLVED;
    }
}
