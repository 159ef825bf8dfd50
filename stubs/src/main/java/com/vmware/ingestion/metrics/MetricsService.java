// Stand-in for the ingest library's metrics MetricsService (not on Maven Central): the process-wide
// metric registries.
package com.vmware.ingestion.metrics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;

public class MetricsService {

    private static final MetricsService INSTANCE = new MetricsService();

    public final MetricRegistry primaryRegistry = new MetricRegistry();
    public final MetricRegistry tenantRegistry = new MetricRegistry();

    public static MetricsService getInstance() {
        return INSTANCE;
    }

    public Meter getMeter(String name) {
        return primaryRegistry.meter(name);
    }

    public Histogram getHistogram(String name) {
        return primaryRegistry.histogram(name);
    }
}
