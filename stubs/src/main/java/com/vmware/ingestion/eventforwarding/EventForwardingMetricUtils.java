// Stand-in for the ingest library's eventforwarding EventForwardingMetricUtils (not on Maven Central):
// counts forwarded blobs, messages, bytes and time per endpoint in the metrics registry.
package com.vmware.ingestion.eventforwarding;

import com.vmware.ingestion.metrics.MetricsService;

public class EventForwardingMetricUtils {

    public enum MetricType {
        PostToEndPoint
    }

    public static void updateMetrics(String endpointIdentifier, MetricType type, boolean successful,
            long timeTakenMicros, int messages, long bytes, int statusCode) {
        MetricsService metrics = MetricsService.getInstance();
        String prefix = type + "." + endpointIdentifier + (successful ? ".success" : ".failure");
        metrics.getMeter(prefix + ".blobs").mark();
        metrics.getMeter(prefix + ".messages").mark(messages);
        metrics.getMeter(prefix + ".bytes").mark(bytes);
        metrics.getMeter(prefix + ".status-" + statusCode).mark();
        metrics.getHistogram(prefix + ".timetaken-in-micros").update(timeTakenMicros);
    }
}
