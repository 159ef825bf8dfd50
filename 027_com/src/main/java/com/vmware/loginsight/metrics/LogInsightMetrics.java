/*
 * Wraps a single process-wide metrics registry so callers can create, look up, update, reset and
 * print counters, meters, histograms and gauges by class and name. Most overloads build a
 * MetricName from the class and name and hand off to the MetricName version, which looks the
 * metric up in the registry. Reads give a fallback value, or a NotFoundException for gauges, when
 * the name is absent or holds another metric type. Counter updates create a missing counter, while
 * meter and histogram updates skip a missing one. Names added to the restricted set are left out
 * of the text reports only.
 */
package com.vmware.loginsight.metrics;

import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.vmware.loginsight.stats.Resettable;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricPredicate;
import com.yammer.metrics.core.MetricsRegistry;
import com.yammer.metrics.reporting.ConsoleReporter;
import com.yammer.metrics.reporting.JmxReporter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class LogInsightMetrics {
    /**
     * Created lazily by getInstance and cleared by resetInstance; all access goes through those
     * two class-synchronized methods.
     */
    static LogInsightMetrics instance = null;

    /**
     * Holds every metric this object manages; getAll, JMX and the reports all read from it.
     */
    protected MetricsRegistry registry = new MetricsRegistry();
    /**
     * Names listed here are hidden only from reports that use restrictedPredicate; they stay in
     * getAll, in JMX and in the update and read methods.
     */
    protected Set<MetricName> restrictedMetrics = new TreeSet<>();

    /**
     * Accepts every metric except restricted names, so an empty set lets the report include
     * everything.
     */
    private MetricPredicate restrictedPredicate = new MetricPredicate () {
        public boolean matches(MetricName metricName, Metric metric) {
            if (restrictedMetrics.contains(metricName)) {
                return false;
            }
            return true;
        }
    };
    /**
     * Protected so that only getInstance, subclasses and same-package code can build an instance,
     * each with its own fresh registry.
     */
    protected LogInsightMetrics() {
    }

    public void startJMXReporter() {
        // Starts the library's default JMX reporter for this registry, exposing all metrics,
        // restricted ones included.
        JmxReporter.startDefault(registry);
    }

    public void stopJMXReporter() {
        // Stops the library's process-wide default reporter, the one startJMXReporter started.
        JmxReporter.shutdownDefault();
    }

    public synchronized static LogInsightMetrics getInstance() {
        if (instance == null) {
            instance = new LogInsightMetrics();
        }
        return instance;
    }

    public void unregisterMetric(Class<?> clazz, String name) {
        registry.removeMetric(new MetricName(clazz, name));
    }

    /**
     * A missing name gives null, which matches neither branch, so nothing happens. Counters go
     * back to zero, other Resettable metrics reset themselves, and other metric types are left
     * unchanged.
     */
    public void resetMetric(MetricName metricName) {
        Metric metric = readMetric(metricName);

        if (metric instanceof Counter) {
            ((Counter)metric).clear();
        } else if (metric instanceof Resettable) {
            ((Resettable)metric).reset();
        }
    }

    /**
     * Only Resettable metrics take part here; a plain Counter under this name is not cleared,
     * unlike the single-argument overload.
     */
    public void resetMetric(MetricName metricName, List<String> internalStatIds) {
        Metric metric = readMetric(metricName);

        if (metric instanceof Resettable) {
            ((Resettable)metric).reset(internalStatIds);
        }
    }

    public Map<MetricName, Metric> getAll() {
        return registry.allMetrics();
    }

    public void resetAll() {
        Map<MetricName, Metric> metrics = registry.allMetrics();

        // Each name is looked up again inside resetMetric, so the type rules of the one-argument
        // reset apply to every metric.
        for (MetricName metricName : metrics.keySet()) {
            resetMetric(metricName);
        }
    }

    protected synchronized static void resetInstance() {
        // The next getInstance call builds a new object with an empty registry; callers still
        // holding the old instance keep using the old registry.
        instance = null;
    }

    public void addToRestrictedMetrics(MetricName metricName) {
        this.restrictedMetrics.add(metricName);
    }

    public Histogram createHistogram(Class<?> clazz, String name) {
        return registry.newHistogram(clazz, name);
    }

    public Histogram createHistogram(MetricName metricName) {
        // Passing false asks the registry for an unbiased, uniformly sampled histogram.
        return registry.newHistogram(metricName, false);
    }

    public Counter createCounter(MetricName metricName) {
        // The registry returns the metric already registered under this name rather than a second
        // one, which is what lets updateCounterInc and updateCounterDec call this after a failed
        // lookup.
        return registry.newCounter(metricName);
    }

    public Counter createCounter(Class<?> clazz, String name) {
        MetricName metricName = new MetricName(clazz, name);
        return createCounter(metricName);
    }

    public Meter createMeter(Class<?> clazz, String name, String eventType, TimeUnit timeUnit) {
        MetricName metricName = new MetricName(clazz, name);
        return createMeter(metricName, eventType, timeUnit);
    }

    public Meter createMeter(MetricName metricName, String eventType, TimeUnit timeUnit) {
        return registry.newMeter(metricName, eventType, timeUnit);
    }

    public Gauge<?> createGauge(Class<?> clazz, String name, Gauge<?> gauge) {
        MetricName metricName = new MetricName(clazz, name);
        return registry.newGauge(metricName, gauge);
    }

    public Metric readMetric(Class<?> clazz, String name) {
        MetricName metricName = new MetricName(clazz, name);
        return readMetric(metricName);
    }

    public Metric readMetric(MetricName metricName) {
        Map<MetricName, Metric> metrics = registry.allMetrics();
        // Returns null when no metric has this name; every reader below relies on instanceof being
        // false for null.
        return metrics.get(metricName);
    }

    /**
     * If not found or not counter, then return the default value.
     */
    public long readCounter(Class<?> clazz, String name, long fallback) {
        Metric metric = readMetric(clazz, name);
        return readCounter(metric, fallback);
    }


    public long readCounter(Class<?> clazz, String name) {
        // Zero is the fallback, so a counter that holds zero cannot be told apart from a missing
        // one.
        return readCounter(clazz, name, 0);
    }

    /**
     * If not found or not counter, then return the default value.
     */
    public long readCounter(MetricName metricName, long fallback) {
    Metric metric = readMetric(metricName);
        return readCounter(metric, fallback);
    }

    /**
     * If not found or not counter, then returns 0.
     */
    public long readCounter(MetricName metricName) {
        return readCounter(metricName, 0);
    }

    /**
     * If not counter, then return the default value.
     */
    private long readCounter(Metric metric, long fallback) {
        // One test covers both cases: a counter at 7 returns 7, while a missing name or a meter
        // under that name returns the fallback.
        if (metric instanceof Counter) {
            return ((Counter)metric).count();
        } else {
            return fallback;
        }
    }

    public <T> T readGauge(Class<?> clazz, String name) throws NotFoundException {
        MetricName metricName = new MetricName(clazz, name);
        return readGauge(metricName);
    }

    public <T> T readGauge(MetricName metricName) throws NotFoundException {
        Metric metric = readMetric(metricName);
        // A null here means the name is missing, names a non-gauge, or names a gauge whose value
        // is null; all three end in the same exception.
        T reads = readGauge(metric);
        if (reads == null) {
            // Only the short name goes into the message, not the group or type, so same-named
            // metrics from different classes read the same.
            throw new NotFoundException(String.format("Gauge %s does not exist", metricName.getName()));
        } else {
            return reads;
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T readGauge(Metric metric) throws NotFoundException {
        // The cast is unchecked, so a gauge whose value is of another type fails only where the
        // caller assigns the result.
        if (metric instanceof Gauge) {
            Gauge<T> gauge = (Gauge<T>)metric;
            return gauge.value();
        } else {
            return null;
        }
    }

    public double readMeterOneMinuteRate(MetricName metricName) {
        Metric metric = readMetric(metricName);
        if (metric instanceof Meter) {
            Meter meter = (Meter) metric;
            return meter.oneMinuteRate();
        } else {
            // 0.0 stands for both a missing name and a metric of another type, so a real zero rate
            // looks the same as an absent meter.
            return 0.0;
        }
    }

    public double readMeterFiveMinuteRate(MetricName metricName) {
        Metric metric = readMetric(metricName);
        if (metric instanceof Meter) {
            Meter meter = (Meter) metric;
            return meter.fiveMinuteRate();
        } else {
            return 0.0;
        }
    }

    public double readMeterFifteenMinuteRate(MetricName metricName) {
        Metric metric = readMetric(metricName);
        if (metric instanceof Meter) {
            Meter meter = (Meter) metric;
            return meter.fifteenMinuteRate();
        } else {
            return 0.0;
        }
    }

    public double readMeterMeanRate(MetricName metricName) {
        Metric metric = readMetric(metricName);
        if (metric instanceof Meter) {
            Meter meter = (Meter) metric;
            return meter.meanRate();
        } else {
            return 0.0;
        }
    }


    public double readMeterOneMinuteRate(Class<?> clazz, String name) {
        MetricName metricName = new MetricName(clazz, name);
        return readMeterOneMinuteRate(metricName);
    }

    public double readMeterFiveMinuteRate(Class<?> clazz, String name) {
        MetricName metricName = new MetricName(clazz, name);
        return readMeterFiveMinuteRate(metricName);
    }


    public double readMeterFifteenMinuteRate(Class<?> clazz, String name) {
        MetricName metricName = new MetricName(clazz, name);
        return readMeterFifteenMinuteRate(metricName);
    }

    public double readMeterMeanRate(Class<?> clazz, String name) {
        MetricName metricName = new MetricName(clazz, name);
        return readMeterMeanRate(metricName);
    }

    public double readMeterCount(MetricName metricName) {
        // The meter's long count is widened to double; a missing name or a non-meter gives 0.0.
        Metric metric = readMetric(metricName);
        if (metric instanceof Meter) {
            Meter meter = (Meter) metric;
            return meter.count();
        } else {
            return 0.0;
        }
    }

    public double readMeterCount(Class<?> clazz, String name) {
        MetricName metricName = new MetricName(clazz, name);
        return readMeterCount(metricName);
    }

    /**
     * Atomically adds "1" to the counter.
     * If counter does not exist then creates it.
     */
    public void updateCounterInc(Class<?> clazz, String name) {
        MetricName metricName = new MetricName(clazz, name);
        updateCounterInc(metricName);
    }

    /**
     * Atomically adds "1" to the counter.
     * If counter does not exist then creates it.
     */
    public void updateCounterInc(MetricName metricName) {
        updateCounterInc(metricName, 1L);
    }

    /**
     * Atomically adds "incs" to the counter.
     * If counter does not exist then creates it.
     */
    public void updateCounterInc(Class<?> clazz, String name, long incs) {
        MetricName metricName = new MetricName(clazz, name);
        updateCounterInc(metricName, incs);
    }

    /**
     * Atomically adds "incs" to the counter.
     * If counter does not exist then creates it.
     */
    public void updateCounterInc(MetricName metricName, long incs) {
        Metric metric = readMetric(metricName);
        // The check and the create are not one step, but since createCounter returns any counter
        // already registered, two threads racing here still update one counter.
        Counter counter = (metric instanceof Counter) ? (Counter)metric : createCounter(metricName);
        counter.inc(incs);
    }

    /**
     * Atomically subtracts "1" from counter.
     * If counter does not exist then creates it.
     */
    public void updateCounterDec(Class<?> clazz, String name) {
        MetricName metricName = new MetricName(clazz, name);
        updateCounterDec(metricName, 1L);
    }

    /**
     * Atomically subtracts "1" from counter.
     * If counter does not exist then creates it.
     */
    public void updateCounterDec(MetricName metricName) {
        updateCounterDec(metricName, 1L);
    }

    /**
     * Atomically subtracts "decs" from counter.
     * If counter does not exist then creates it.
     */
    public void updateCounterDec(Class<?> clazz, String name, long decs) {
        MetricName metricName = new MetricName(clazz, name);
        updateCounterDec(metricName, decs);
    }

    /**
     * Atomically subtracts "decs" from counter.
     * If counter does not exist then creates it.
     */
    public void updateCounterDec(MetricName metricName, long decs) {
        Metric metric = readMetric(metricName);
        Counter counter = (metric instanceof Counter) ? (Counter)metric : createCounter(metricName);
        // A counter created here starts at zero, so a first decrement of 3 leaves it at -3.
        counter.dec(decs);
    }

    /**
     * Adds a mark metric.
     * If metric does not exists it fails silently
     */
    public void updateMeterMark(Class<?> clazz, String name) {
        MetricName metricName = new MetricName(clazz, name);
        updateMeterMark(metricName);
    }

    /**
     * Marks the meter once.
     * If metric does not exists it fails silently
     */
    public void updateMeterMark(MetricName metricName) {
        updateMeterMark(metricName, 1L);
    }

    /**
     * Marks the meter "marks" times.
     * If metric does not exists it fails silently
     */
    public void updateMeterMark(Class<?> clazz, String name, long marks) {
        MetricName metricName = new MetricName(clazz, name);
        updateMeterMark(metricName, marks);
    }

    /**
     * Marks the meter "marks" times.
     * If metric does not exists it fails silently
     */
    public void updateMeterMark(MetricName metricName, long marks) {
        Metric metric = readMetric(metricName);
        // Meters must be registered first with createMeter; a missing name or another metric type
        // drops the marks without any error.
        if (metric instanceof Meter) {
            Meter meter = (Meter) metric;
            meter.mark(marks);
        }
    }

    /**
     * Updates a histogram
     * If histogram does not exists it fails silently
     */
    public void updateHistogram(MetricName metricName, long update) {
        Metric metric = readMetric(metricName);
        // A missing name or another metric type drops the value silently, so histograms must be
        // created before use.
        if (metric instanceof Histogram) {
            Histogram histogram = (Histogram) metric;
            histogram.update(update);
        }
    }

    public static interface IGuageAction {
        Long value();
    }

    /**
     * Turns a Long supplier into a string gauge: act is called on every read, and its value is
     * printed in decimal.
     */
    public static class GaugeValueFormatter extends Gauge<String> {
        IGuageAction act;

        public GaugeValueFormatter(IGuageAction act) {
            this.act = act;
        }

        @Override
        public String value() {
            return String.format("%d", act.value());
        }
    }

    public void getReportConsole() {
        // Prints one report right away to standard output, leaving out restricted metrics.
        ConsoleReporter reporter = new ConsoleReporter(registry, System.out, restrictedPredicate);
        reporter.run();
    }

    public void getReportConsole(PrintStream stream, MetricPredicate predicate) {
        // The caller's predicate replaces the restricted one, so restricted metrics appear unless
        // the caller filters them too.
        ConsoleReporter reporter = new ConsoleReporter(registry, stream, predicate);
        reporter.run();
    }

    public String getReportString() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        getReportConsole(ps, this.restrictedPredicate);
        // Flushing first makes sure all buffered report text is in baos before it is decoded.
        ps.flush();
        String content = "";
        try {
            content = baos.toString("UTF8");
        } catch (UnsupportedEncodingException e) {
            // If decoding fails, content stays empty and the caller still gets the header line
            // with no report body.
            System.out.println(e.getMessage());
        }

        // replaceAll takes a regex, but this pattern has no special characters, so every
        // occurrence of the first name is replaced literally by the second.
        String brandingChangeHack = content.replaceAll("Strata", "LogInsight");
        // Adds a fixed title line in front of the report; the report body can be empty.
        return "VMware Aria Operations for Logs instrumentation report: \n" + brandingChangeHack;
    }
}
