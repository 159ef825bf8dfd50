/*
 * Base class for ingestion stages: subclasses implement process, and callers run it through
 * processAndInstrument, which times each batch. Histograms named per class record nanoseconds per
 * event and events per second. A batch rate far below the running mean logs a warning. Any
 * Throwable thrown by process is logged, and the original batch is returned, so the failure never
 * reaches the caller.
 */
package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Histogram;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public abstract class AbstractLogMessagesProcessor {

    private static final Logger logger = CustomLogger.getLogger(AbstractLogMessagesProcessor.class);
    private static final LogWarningSuppressor suppressedLogger = new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(1));

    private static final int WARNING_MIN_INVOCATIONS = 100;
    private static final int WARNING_STDDEV_MARGIN = 3;

    private final String className = getClass().getSimpleName();
    private final Histogram rateMetric = LogInsightMetrics.getInstance().createHistogram(getClass(), className + "-events-per-second");
    private final Histogram latencyMetric = LogInsightMetrics.getInstance().createHistogram(getClass(), className + "-nanoseconds-per-event");

    /**
     * Boundary between the early processing stages and the later ones.
     */
    public static final int EARLY_LOG_PROCESSING_STAGE_BOUNDARY = 10000;

    protected abstract List<LogMessage> process(List<LogMessage> logEvents, Pair<Integer, Integer> processingStage);

    /**
     * Processes the messages and records rate and latency metrics.
     * @param logEvents
     * @return null or same messages as input, or modified versions
     */
    public List<LogMessage> processAndInstrument(List<LogMessage> logEvents, Pair<Integer, Integer> processingStage) {
        long start = System.nanoTime();
        // The size is read before process runs, because process may change or replace the list.
        int count = logEvents.size();
        try {
            return process(logEvents, processingStage);
        }
        catch (Throwable ex) {
            logger.error("Exception in log messages processor " + className, ex);
            // On failure the input list is returned as it was, so the caller gets either the
            // processed result or the original events.
            return logEvents;
        }
        finally {
            long duration = System.nanoTime() - start;
            // Skips empty batches and zero durations, which keeps both divisions below from
            // dividing by zero.
            if (count > 0 && duration > 0) {
                long latency = duration / count;
                latencyMetric.update(latency);

                // Multiplying before dividing keeps integer precision. For example, 500 events in
                // 2,000,000 ns gives 1,000,000,000 * 500 / 2,000,000 = 250,000 events/sec.
                long rate = TimeUnit.SECONDS.toNanos(1) * count / duration;
                rateMetric.update(rate);

                // Waits until more than 100 rates are recorded so the mean and standard deviation
                // mean something. A batch is then flagged when its rate is more than three
                // standard deviations below the mean; with a mean of 10,000 and a deviation of
                // 1,000, rates under 7,000 are flagged.
                if (rateMetric.count() > WARNING_MIN_INVOCATIONS) {
                    double meanRate = rateMetric.mean();
                    if (rate < (meanRate - WARNING_STDDEV_MARGIN*rateMetric.stdDev())) {
                        suppressedLogger.warn("Slow message processor detected: '" + className +
                                "' processed " + count + " events in " + TimeUnit.NANOSECONDS.toMillis(duration) + " msec " +
                                "(rate " + rate + " events/sec; latency " + latency + " nsec/event), " +
                                "but the mean rate is " + meanRate + " events/sec " +
                                "and the mean latency is " + latencyMetric.mean() + " nsec/event");
                    }
                }
            }
        }
    }
}
