/*
 * Exposes sleeping and wall-clock time as instance methods that can be overridden.
 */
package com.vmware.saasops.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraction class to wrap time functions, which enables testing.
 *
 */
public class TimeUtils {

	private Logger logger = LoggerFactory.getLogger(TimeUtils.class);
	
	public void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			logger.debug(e.getMessage(), e);
			// Sets the interrupt flag again so callers can still detect it; the sleep ends early.
			Thread.currentThread().interrupt();
		}
	}
	
	public long now() {
		return System.currentTimeMillis();
	}
}
