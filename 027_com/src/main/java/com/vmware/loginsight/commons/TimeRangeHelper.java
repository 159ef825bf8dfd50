/*
 * Builds a TimeRange whose start lies above its end.
 */
package com.vmware.loginsight.commons;

public class TimeRangeHelper {
	
	public static TimeRange invalidTimeRange() {
		return new TimeRange(Long.MAX_VALUE, Long.MIN_VALUE);
	}

}
