/*
 * Driver configuration options for a retry policy, each enum constant carrying its config path.
 */
package com.vmware.loginsight.cassandra;

import com.datastax.oss.driver.api.core.config.DriverOption;

public enum TimedDowngradingConsistencyCustomOption implements DriverOption {

	/**
	 * The delay before the first retry.
	 */
	INIT_DELAY("advanced.retry-policy.initial-delay"),

	/**
	 * The maximum number of retries.
	 */
	RETRY_COUNT("advanced.retry-policy.retry-count");

	private final String path;

	TimedDowngradingConsistencyCustomOption(String path) {
		this.path = path;
	}

	/**
	 * Returns the config key the driver looks up for this option.
	 */
	@Override
	public String getPath() {
		return path;
	}
}
