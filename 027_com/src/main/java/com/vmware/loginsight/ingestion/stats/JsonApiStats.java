/*
 * Mirrors the cf-api statistics for json-api calls, using json-api-prefixed metric names. A
 * singleton holds counters and a per-second meter for received events and rejected requests. Its
 * constructor registers two gauges that read the last received and rejected timestamps from atomic
 * fields.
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
 * Statistics for json api rest calls
 *
 */
public class JsonApiStats {

	public static final String JSON_API_RECEIVED_EVENT_METRIC = "json-api-received-events";
	final Counter receivedEvents = LogInsightMetrics.getInstance().createCounter(JsonApiStats.class, JSON_API_RECEIVED_EVENT_METRIC);//API
	
	public static final String JSON_API_RECEIVE_RATE_METRIC = "json-api-received-events-rate";
	Meter receivedEventsRate = LogInsightMetrics.getInstance().createMeter(JsonApiStats.class, JSON_API_RECEIVE_RATE_METRIC, "rate", TimeUnit.SECONDS);

	public static final String JSON_API_REJECTED_REQUEST_METRIC = "json-api-rejected-requests";
	final Counter rejectedRequests = LogInsightMetrics.getInstance().createCounter(JsonApiStats.class, JSON_API_REJECTED_REQUEST_METRIC);

	public static final String LAST_RECEIVED_TIMESTAMP = "json-api-last-received-timestamp";
	public static final String LAST_REJECTED_TIMESTAMP = "json-api-last-rejected-timestamp";

	private final AtomicLong lastRejectedTimestamp = new AtomicLong();
	private final AtomicLong lastReceivedTimestamp = new AtomicLong();

	/**
	 * Being static, it is created at class initialization; the instance fields it needs are
	 * initialized by the constructor call itself before the gauge registration runs.
	 */
	private static final JsonApiStats INSTANCE = new JsonApiStats();

	public static JsonApiStats getInstance() {
		return INSTANCE;
	}

	private JsonApiStats() {

		LogInsightMetrics.getInstance().createGauge(JsonApiStats.class, LAST_RECEIVED_TIMESTAMP, new Gauge<Long>(){
			@Override
			public Long value() {
				return lastReceivedTimestamp.get();
			}});
		
		LogInsightMetrics.getInstance().createGauge(JsonApiStats.class, LAST_REJECTED_TIMESTAMP, new Gauge<Long>(){
			@Override
			public Long value() {
				return lastRejectedTimestamp.get();
			}});
	}

	

	/** update stats */	
	public void received(int events, long timestamp) {
		receivedEvents.inc(events);
		receivedEventsRate.mark(events);
		lastReceivedTimestamp.set(timestamp);
	}
	
	/**
	 * Counts one rejected request per call and overwrites the last-rejected timestamp, which the
	 * gauge reports as 0 before any rejection.
	 */
	public void rejected(long timestamp) {
		rejectedRequests.inc();
		lastRejectedTimestamp.set(timestamp);
	}
}
