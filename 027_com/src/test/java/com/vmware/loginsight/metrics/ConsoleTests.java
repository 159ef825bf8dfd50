/*
 * Smoke tests for the console and string reports of the shared LogInsightMetrics instance: each
 * test registers a meter and a gauge under this class, marks the meter once, then asks for a
 * report, and since nothing is asserted a test fails only if one of these calls throws.
 */
package com.vmware.loginsight.metrics;

import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricPredicate;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ConsoleTests {

    // declare
    static MetricName metricName = new MetricName(ConsoleTests.class, "meterTest");

    /**
     * Never assigned, so both gauges report the int default of 0.
     */
    int someGaugeMeasure;

    @Test
    public void consoleTest() throws InterruptedException {
        // get instance
        LogInsightMetrics smInstance = LogInsightMetrics.getInstance();

        Meter meter = smInstance.createMeter(ConsoleTests.class, "meterTest", "updates",
                TimeUnit.MILLISECONDS);

        // use
        meter.mark();

        Gauge<Integer> gauge = new Gauge<Integer>() {
            @Override
            public Integer value() {
                return someGaugeMeasure;
            }
        };
        smInstance.createGauge(ConsoleTests.class, "gaugeTest", gauge);

        smInstance.getReportConsole();

        // Accepts only Gauge instances and rejects everything else, including the meter marked
        // above, so the second report call is given a gauge-only filter.
        MetricPredicate predicate = new MetricPredicate() {

            @Override
            public boolean matches(MetricName metricName, Metric metric) {
                if (metric instanceof Gauge) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        smInstance.getReportConsole(System.out, predicate);
    }

    @Test
    public void stringTest() throws InterruptedException {
        // get instance
        LogInsightMetrics smInstance = LogInsightMetrics.getInstance();

        // Same class and names as in consoleTest, and both tests use the one shared instance, so
        // these metrics may already exist when this test runs.
        Meter meter = smInstance.createMeter(ConsoleTests.class, "meterTest", "updates",
                TimeUnit.MILLISECONDS);

        // use
        meter.mark();

        Gauge<Integer> gauge = new Gauge<Integer>() {
            @Override
            public Integer value() {
                return someGaugeMeasure;
            }
        };
        smInstance.createGauge(ConsoleTests.class, "gaugeTest", gauge);

        String report = smInstance.getReportString();
        System.out.println(report);
    }

}
