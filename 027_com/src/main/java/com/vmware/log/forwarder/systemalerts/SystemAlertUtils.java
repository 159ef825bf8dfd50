package com.vmware.log.forwarder.systemalerts;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.vmware.log.forwarder.utils.EndPointDestinationType;

/**
 * Counts the failures that system alerts are raised on, in a registry of their own.
 */
public class SystemAlertUtils {

    public static final String INGESTION_FAILURE_METER = "system-alert-ingestion-failure-messages";
    public static final String MESSAGES_DROPPED_METER = "system-alert-messages-dropped";
    public static final String LOG_FORWARDING_FAILED_METER_PREFIX = "system-alert-log-forwarding-failed-";

    public static MetricRegistry systemAlertMetricRegistry = new MetricRegistry();

    /**
     * A failure meter that also keeps when it last counted a failure, in System.nanoTime() terms.
     */
    public static class FailureMeter extends Meter {
        public volatile long lastFailureNanos;

        @Override
        public void mark(long n) {
            super.mark(n);
            if (n > 0) {
                lastFailureNanos = System.nanoTime();
            }
        }
    }

    /**
     * A failed post to an event forwarding endpoint counts against that forwarding id; any other
     * failed post counts as an ingestion failure.
     */
    public static void updatePostToEndPointFailed(EndPointDestinationType endPointType, String endpointIdentifier,
            int messagesFailed) {
        if (endPointType == EndPointDestinationType.EVENT_FORWARDING_ENDPOINT) {
            systemAlertMetricRegistry.meter(LOG_FORWARDING_FAILED_METER_PREFIX + endpointIdentifier, FailureMeter::new).mark(messagesFailed);
        } else {
            systemAlertMetricRegistry.meter(INGESTION_FAILURE_METER, FailureMeter::new).mark(messagesFailed);
        }
    }

    public static void updateMessagesDroppedMetric(int messagesDropped) {
        systemAlertMetricRegistry.meter(MESSAGES_DROPPED_METER, FailureMeter::new).mark(messagesDropped);
    }
}
