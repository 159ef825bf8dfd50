package com.vmware.loginsight.spock.max;

/**
 * An extension of {@link SelfSchedulingTask} that runs once per {@link #getPeriod()}, with a maximum
 * initial delay of twice the period.
 */
public abstract class PeriodicTask extends SelfSchedulingTask {

	public abstract long getPeriod();

	@Override
	public long getMaxInitialDelay() {
		// For example, a period of 6 gives an initial delay of up to 12, in the subclass's time
		// unit.
		return 2 * getPeriod();
	}

	@Override
	public long getNextStart() {
		return getPeriod();
	}

}
