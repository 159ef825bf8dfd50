/*
 * Keeps one shared set of metrics for cf-api calls: counters and a per-second meter for received
 * events and rejected requests, plus two gauges that report the timestamps last passed to received
 * and rejected. The gauges are registered in the constructor and read the atomic fields on each
 * poll, so they show 0 until the first call.
 */
package com.vmware.loginsight.ingestion.stats;

import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Meter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 
 * Statistics for cf-api rest calls
 *
 */
public class CFApiStats {

	/**
	 * INSTANCE is built during class initialization, before the static lines below it run. This
	 * works because the metric names are compile-time constants inlined into the constructor.
	 */
	private static final CFApiStats INSTANCE = new CFApiStats();
	private CFApiStats(){
		
		LogInsightMetrics.getInstance().createGauge(CFApiStats.class, LAST_RECEIVED_TIMESTAMP, new Gauge<Long>(){
			@Override
			public Long value() {
				return lastReceivedTimestamp.get();
			}});
		
		LogInsightMetrics.getInstance().createGauge(CFApiStats.class, LAST_REJECTED_TIMESTAMP, new Gauge<Long>(){
			@Override
			public Long value() {
				return lastRejectedTimestamp.get();
			}});
	}
	
	public static CFApiStats getInstance(){
		return INSTANCE;
	}
	
	public static final String API_RECEIVED_EVENT_METRIC = "api-received-events";
	final Counter receivedEvents = LogInsightMetrics.getInstance().createCounter(CFApiStats.class, API_RECEIVED_EVENT_METRIC);//API
	
	public static final String API_RECEIVE_RATE_METRIC = "api-received-events-rate";
	Meter receivedEventsRate = LogInsightMetrics.getInstance().createMeter(CFApiStats.class, API_RECEIVE_RATE_METRIC, "rate", TimeUnit.SECONDS);

	public static final String API_REJECTED_REQUEST_METRIC = "api-rejected-requests";
	final Counter rejectedRequests = LogInsightMetrics.getInstance().createCounter(CFApiStats.class, API_REJECTED_REQUEST_METRIC);

	public static final String LAST_RECEIVED_TIMESTAMP = "last-received-timestamp";
	public static final String LAST_REJECTED_TIMESTAMP = "last-rejected-timestamp";
	private final AtomicLong lastRejectedTimestamp = new AtomicLong();
	private final AtomicLong lastReceivedTimestamp = new AtomicLong();
	

	/** update stats */	
	public void received(int events, long timestamp) {
		receivedEvents.inc(events);
		receivedEventsRate.mark(events);
		// Last write wins: the stored timestamp is whatever the caller passes, even if it is older
		// than the previous one.
		lastReceivedTimestamp.set(timestamp);
	}
	
	public void rejected(long timestamp) {
		rejectedRequests.inc();
		lastRejectedTimestamp.set(timestamp);
	}
}
