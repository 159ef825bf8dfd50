/*
 * Holds the prefix that dormant host alert log lines start with.
 */
package com.vmware.loginsight.ingestion.misc;

/**
 *
 *
 * Internal common constants
 *
 */

public class Constants {

    public static final String DORMANT_HOST_ALERT_LOGGING = "Dormant Host Alert:";

}
