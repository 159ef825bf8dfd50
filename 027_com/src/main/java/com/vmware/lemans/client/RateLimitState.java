package com.vmware.lemans.client;

/**
 * Plain holder for a rate-limit end time and retry interval, in microseconds.
 */
public class RateLimitState {
	public Long rateLimitIsActiveTillMicros;
	public Long retryAfterRateLimitIntervalMicros;
}
