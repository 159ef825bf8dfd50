/*
 * Registers the scheduled report metrics with the shared LogInsightMetrics instance: a meter of
 * processed reports measured per minute, and counters of successful and failed report searches.
 * All three are created once when the class is initialized and exposed as static fields for
 * callers to mark or increment, and the helpers create further metrics registered under this
 * class.
 */
package com.vmware.loginsight.commons.scheduledreports;

import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;

import java.util.concurrent.TimeUnit;

public class ScheduledReportStats {
	
	public static final String PROCESSED_SCHEDULED_REPORTS_RATE = "processed-scheduled-reports-rate";
	public static final String SUCCESSFUL_SCHEDULED_REPORT_SEARCH_COUNT = "successfull-scheduled-report-search-counter";
	public static final String FAILED_SCHEDULED_REPORT_SEARCH_COUNT = "failed-scheduled-report-search-counter"; 
	
	public static final Meter processedScheduledReportsRate = LogInsightMetrics.getInstance().createMeter(ScheduledReportStats.class, PROCESSED_SCHEDULED_REPORTS_RATE, "rate", TimeUnit.MINUTES);
	
	public static final Counter successfulScheduledReportSearchConter = createCounter(SUCCESSFUL_SCHEDULED_REPORT_SEARCH_COUNT);
	public static final Counter failedScheduledReportSearchConter = createCounter(FAILED_SCHEDULED_REPORT_SEARCH_COUNT);
	
	
	public static Histogram createHistogram(String histogramName) {
		return LogInsightMetrics.getInstance().createHistogram(ScheduledReportStats.class,  histogramName);
	}
	
	public static Counter createCounter(String counterName) {
		return LogInsightMetrics.getInstance().createCounter(ScheduledReportStats.class, counterName);
	}

}
