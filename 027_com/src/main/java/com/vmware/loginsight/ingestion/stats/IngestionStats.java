/*
 * Singleton holding ingestion counters and per-second meters for three stages (received, offered
 * and ingested), all registered against IngestionStats when the class is initialized.
 */
package com.vmware.loginsight.ingestion.stats;

import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Meter;

import java.util.concurrent.TimeUnit;

/**
 * 
 * Statistics for ingestion
 *
 */
public class IngestionStats {

	public static final String RECEIVED_EVENTS = "received-events";
	/**
	 * The instance field initializers call the static helpers, so each metric is created once,
	 * when INSTANCE is constructed.
	 */
	private final Counter receivedEvents = makeCounter(RECEIVED_EVENTS);
	
	public static final String RECEIVED_EVENTS_RATE = "received-events-rate";
	private final Meter receivedEventsRate = makeRateMeter(RECEIVED_EVENTS_RATE);
	
	public static final String RECEIVED_REQUESTS_RATE = "received-requests-rate";
	private final Meter receivedRequestsRate = makeRateMeter(RECEIVED_REQUESTS_RATE);
	
	public static final String OFFERED_EVENTS = "offered-events";
	private final Counter offeredEvents = makeCounter(OFFERED_EVENTS);
	
	public static final String OFFERED_EVENTS_RATE = "offered-events-rate";
	private final Meter offeredEventsRate = makeRateMeter(OFFERED_EVENTS_RATE);
	
	public static final String INGESTED_EVENTS = "ingested-events";
	private final Counter ingestedEvents = makeCounter(INGESTED_EVENTS);
	public static final String INGESTED_EVENTS_RATE = "ingested-events-rate";
	private final Meter ingestedEventsRate = makeRateMeter(INGESTED_EVENTS_RATE);
	public static final String INGESTED_EVENTS_VOLUME = "ingested-events-volume";
	private final Meter ingestedEventsVolume = makeRateMeter(INGESTED_EVENTS_VOLUME);
	 
	private IngestionStats() {
	}

	private static final IngestionStats INSTANCE = new IngestionStats();
	
	public static IngestionStats getInstance() {
		return INSTANCE;
	}
	
	public void received(int events) {
		receivedEvents.inc(events);
		// One call counts as one request however many events it carries, so received(0) still
		// marks the request meter.
		receivedRequestsRate.mark();
		receivedEventsRate.mark(events);
	}
	
	public void offered(int events) {
		offeredEvents.inc(events);
		offeredEventsRate.mark(events);
	}

	/**
	 * The overload chosen depends on the argument type: ingested(5) counts five events, while
	 * ingested(5L) marks five units of volume and touches no event counter.
	 */
	public void ingested(int events) {
		ingestedEvents.inc(events);
		ingestedEventsRate.mark(events);
	}
	
	public void ingested(long volume) {
		ingestedEventsVolume.mark(volume);
	}
	
	private static Counter makeCounter(String name) {
		return LogInsightMetrics.getInstance().createCounter(IngestionStats.class, name);
	}

	/**
	 * Every meter uses the event type "rate" and reports per second.
	 */
	private static Meter makeRateMeter(String name) {
		return LogInsightMetrics.getInstance().createMeter(IngestionStats.class, name, "rate", TimeUnit.SECONDS);
	}
	
}
