/*
 * Declares one operation that takes a uuid string and may throw any exception.
 */
package com.vmware.loginsight.scheduled;

public interface ScheduledQueryServiceMBean {

	public void runAlertByUuid(String uuid) throws Exception;

}
