/*
 * Pairs a client with an optional timeout for a source query. start stamps the start time, and
 * hasExceededTimeout checks the clock against that start time plus the timeout. QUERY_NO_TIMEOUT
 * means the query never expires.
 */
package com.vmware.loginsight.inventory.source;

import com.vmware.loginsight.inventory.item.InventoryClient;

import java.io.Serializable;

public class InventorySourceQuery implements Serializable {

	private static final long serialVersionUID = 1103046626966046590L;

	public static final int QUERY_NO_TIMEOUT = -1;

	private final InventoryClient client;
	private final long timeoutMillis;
	private long startTime;

	public InventorySourceQuery(InventoryClient client) {
		this.startTime = 0;
		this.client = client;
		this.timeoutMillis = QUERY_NO_TIMEOUT;
	}

	public InventorySourceQuery(InventoryClient client, long timeoutMillis) {
		this.startTime = 0;
		this.client = client;
		this.timeoutMillis = timeoutMillis;
	}

	public InventoryClient getClient() {
		return client;
	}

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public boolean hasExceededTimeout() {
		// If start was never called, startTime stays 0, so any non-negative timeout already counts
		// as exceeded.
		if (timeoutMillis == QUERY_NO_TIMEOUT)
			return false;

		// With a start of 10000 and a 2000 ms timeout, this returns true from 12000 onward.
		long timeout = startTime + timeoutMillis;
		return (System.currentTimeMillis() >= timeout);
	}

	@Override
	public String toString() {
		return String.format("%s [started: %d, timeout: %d ms, query: %s]",
				getClass().getSimpleName(),
				startTime, timeoutMillis,
				client == null ? null : client.toString());
	}

}
