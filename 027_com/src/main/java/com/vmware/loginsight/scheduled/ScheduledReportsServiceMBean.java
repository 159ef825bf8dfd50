package com.vmware.loginsight.scheduled;

/**
 * This is an empty interface included for JMX
 */
public interface ScheduledReportsServiceMBean
{
}
