/*
 * Publishes a Dropwizard metric registry as JSON on the schedule that ScheduledReporter runs. On
 * each report call, gauges are turned into fixed double snapshots, meters and timers are gathered
 * as they are, and counters and histograms are only logged. The result is a map from type name to
 * a map from metric name to metric, which the shared Jackson mapper turns into one string. That
 * string goes to the MetricsExporter set through the Builder. The Builder collects units, filter
 * and exporter, and build passes them to the private constructor.
 */
package com.vmware.lemans.commons.base;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Timer;
import com.codahale.metrics.json.MetricsModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.vmware.lemans.common.MetricsExporter;
import com.vmware.lemans.commons.base.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A reporter for exporting Dropwizard {@link MetricRegistry}
 * through the {@link MetricsExporter}.
 */
public class HttpReporter extends ScheduledReporter {
    private static final TimeUnit DEFAULT_RATE_UNIT = TimeUnit.SECONDS;
    private static final TimeUnit DEFAULT_DURATION_UNIT = TimeUnit.MILLISECONDS;

    /**
     * Shared by all instances. The third MetricsModule argument turns off the output of raw
     * samples. The JSON therefore shows rates per second and durations in milliseconds, whatever
     * units the Builder was given, since those units go only to the ScheduledReporter superclass.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new MetricsModule(DEFAULT_RATE_UNIT, DEFAULT_DURATION_UNIT,
                    false
                    , MetricFilter.ALL));

    /**
     * Returns a new {@link Builder} for {@link HttpReporter}.
     *
     * @param registry the registry to report
     * @return a {@link Builder} instance for a {@link HttpReporter}
     */
    public static Builder forRegistry(MetricRegistry registry) {
        return new Builder(registry);
    }

    /**
     * A builder for {@link HttpReporter} instances. Defaults to
     * converting rates to events/second, converting durations to milliseconds, and
     * not filtering metrics.
     */
    public static class Builder {
        private final MetricRegistry registry;
        private TimeUnit rateUnit;
        private TimeUnit durationUnit;
        private MetricFilter filter;
        private MetricsExporter metricsExporter;

        /**
         * Rates default to per second, durations to milliseconds, and the filter to ALL;
         * metricsExporter stays null unless withMetricsExporter is called before build.
         */
        private Builder(MetricRegistry registry) {
            this.registry = registry;
            this.rateUnit = DEFAULT_RATE_UNIT;
            this.durationUnit = DEFAULT_DURATION_UNIT;
            this.filter = MetricFilter.ALL;
        }

        /**
         * Sets the exporter that receives the serialized metrics.
         *
         * @param metricsExporter The interface responsible for exporting serialized metrics
         * @return {@code this}
         */
        public Builder withMetricsExporter(MetricsExporter metricsExporter) {
            this.metricsExporter = metricsExporter;
            return this;
        }

        /**
         * Convert rates to the given time unit.
         *
         * @param rateUnit the unit of rate
         * @return {@code this}
         */
        public Builder convertRatesTo(TimeUnit rateUnit) {
            this.rateUnit = rateUnit;
            return this;
        }

        /**
         * Convert durations to the given time unit.
         *
         * @param durationUnit the unit of duration
         * @return {@code this}
         */
        public Builder convertDurationsTo(TimeUnit durationUnit) {
            this.durationUnit = durationUnit;
            return this;
        }

        /**
         * Only report metrics that match the given filter.
         *
         * @param filter a {@link MetricFilter}
         * @return {@code this}
         */
        public Builder filter(MetricFilter filter) {
            this.filter = filter;
            return this;
        }

        /**
         * @return a configured {@link HttpReporter} instance
         */
        public HttpReporter build() {
            return new HttpReporter(registry, rateUnit, durationUnit, filter, metricsExporter);
        }
    }

    private static final Logger logger = Logger.getLogger(HttpReporter.class.getName());
    private final MetricsExporter metricsExporter;

    private HttpReporter(MetricRegistry registry,
                         TimeUnit rateUnit,
                         TimeUnit durationUnit,
                         MetricFilter filter,
                         MetricsExporter metricsExporter) {
        // The name "http-reporter" is what ScheduledReporter uses for its scheduler thread, and
        // the filter decides which metrics reach report.
        super(registry, "http-reporter", filter, rateUnit, durationUnit);
        this.metricsExporter = metricsExporter;
    }

    /**
     * Gives a double only for Number values (for example Integer 42 becomes 42.0) and Boolean
     * values (true becomes 1.0, false 0.0). Any other value type, or an exception thrown by
     * getValue, yields null, and the caller then leaves that gauge out.
     */
    private Double convertGaugeValue(Gauge entry) {
        Double val = null;
        try {
            if (entry.getValue() instanceof Number) {
                val = Double.valueOf(((Number) entry.getValue()).doubleValue());
            } else if (entry.getValue() instanceof Boolean) {
                val = Double.valueOf(((Boolean) entry.getValue()) ? 1.0 : 0.0);
            }
            return val;
        } catch (Exception e) {
            logger.warning("Cant convert gauge to double gauge {}");
            return null;
        }
    }

    /**
     * Invoked by ScheduledReporter with filtered, name-sorted maps; a type that is empty gets no
     * key in the exported map.
     */
    @Override
    public void report(SortedMap<String, Gauge> gauges,
                       SortedMap<String, Counter> counters,
                       SortedMap<String, Histogram> histograms,
                       SortedMap<String, Meter> meters,
                       SortedMap<String, Timer> timers) {

        // A new registry on every call means each gauge name is registered fresh. A reused
        // registry would hand back the gauge kept from an earlier report, along with its old
        // value.
        MetricRegistry metricRegistry = new MetricRegistry();
        Map<String, Map<String, Metric>> allMetrics = new HashMap<>();

        // gauges
        if (!gauges.isEmpty()) {
            Map<String, Metric> gaugesMap = new HashMap<>();
            // The "gauges" key is added before any conversion, so if no gauge converts, the JSON
            // still holds an empty "gauges" object.
            allMetrics.put("gauges", gaugesMap);

            for (Map.Entry<String, Gauge> entry : gauges.entrySet()) {
                Double val = convertGaugeValue(entry.getValue());
                if (val != null) {
                    // The registered gauge always returns the captured snapshot val, not the live
                    // source value, so the JSON shows the value read in this report.
                    gaugesMap.put(entry.getKey(),
                            metricRegistry.gauge(entry.getKey(), () -> val::doubleValue));
                }
            }
        }

        // Counters and histograms are reported only by their count at FINE level and never reach
        // the exporter.
        if (!counters.isEmpty()) {
            logger.log(Level.FINE,
                    String.format("Ignoring %d counters! Exporting not supported yet...", counters.size()));
        }

        if (!histograms.isEmpty()) {
            logger.log(Level.FINE,
                    String.format("Ignoring %d histograms! Exporting not supported yet...", histograms.size()));
        }

        if (!meters.isEmpty()) {
            // Meters and timers are kept as the live objects, so their values are read when MAPPER
            // serializes them.
            aggregateMetric("meters", meters, allMetrics);
        }

        if (!timers.isEmpty()) {
            aggregateMetric("timers", timers, allMetrics);
        }

        // Runs even when every map was empty, in which case "{}" is exported.
        exportMetrics(allMetrics);

    }

    /**
     * Puts a new map, sized for the entries, under metricType, then copies every name-to-metric
     * pair into it. Because the same map reference is stored, filling it after the put still shows
     * up in aggregatedMetrics.
     */
    private void aggregateMetric(String metricType,
                                 Map<String, ? extends Metric> metricsToAggregate,
                                 Map<String, Map<String, Metric>> aggregatedMetrics) {


        Map<String, Metric> metricMap = Maps.newHashMapWithExpectedSize(metricsToAggregate.size());
        aggregatedMetrics.put(metricType, metricMap);

        for (Map.Entry<String, ? extends Metric> metric : metricsToAggregate.entrySet()) {
            metricMap.put(metric.getKey(), metric.getValue());
        }
    }

    private void exportMetrics(Map<String, Map<String, Metric>> metricsToExport) {
        String exportMsg = String.format(" export of %d types of metrics: %s", metricsToExport.keySet()
                .size(), metricsToExport.keySet());

        logger.log(Level.FINER, "Starting" + exportMsg);

        String json;
        try {
            // Throwable is caught, so Errors raised while serializing are caught as well. On any
            // failure the report is logged and dropped without calling the exporter.
            json = MAPPER.writeValueAsString(metricsToExport);
            logger.log(Level.FINER, String.format("Metrics JSON: %s", json));
        } catch (Throwable e) {
            logger.log(Level.WARNING,
                    String.format("Failed to serialize MetricSet to json: %s\n", Utils.toString(e)));

            return;
        }

        // Receives one JSON object per report, shaped like
        // {"timers":{"name":{...}},"gauges":{"name":{"value":1.0}}}.
        metricsExporter.exportSerializedMetrics(json);
    }

}
