package com.vmware.loginsight.spock.max;

import java.util.concurrent.TimeUnit;

/**
 * A simple abstract class that implements and keeps statistics for {@link Task}
 */
public abstract class AbstractTask implements Task {
	
	private int invocations = 0;

	@Override
	public int getInvocations() {
		return invocations;
	}
	
	@Override
	public void run() {
		// Subclasses call super.run() so that each invocation is counted.
		++invocations;
	}

	public abstract TimeUnit getTimeUnit();
	
}
