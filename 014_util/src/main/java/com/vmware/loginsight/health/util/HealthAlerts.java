/*
 * Builds and sends system alerts about archive storage through the shared AlertNotifier instance.
 * raiseArchiveSpaceAlertIfNecessary sends an alert only when the archive's projected fill time is
 * under seven days, and its message gives the remaining days, total and used space, and daily
 * consumption. raiseArchiveFailureAlert sends an alert on every call for a destination that could
 * not be reached. Each alert is created from the notifier's current configurations under a name
 * taken from SystemAlertsEnum. The class holds no instance state, so each call stands on its own.
 */
package com.vmware.loginsight.health.util;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.SystemAlertsEnum;
import com.vmware.loginsight.health.protocol.ArchiveInfo;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.notifications.SystemAlert;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class HealthAlerts {
	protected static final Logger logger = CustomLogger.getLogger(HealthAlerts.class);
    public static final long DEFAULT_MININUM_ALERT_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1);
    /**
     * Seven days in seconds, 604800; getArchiveFullTime is compared against it in the same unit.
     */
    protected static final int ARCHIVE_SPACE_ALERT_THRESHOLD_SEC = 7 * 24 * 3600; // 7 days
    /**
     * The platform line separator, so the line breaks in the alert body match the host.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    public void raiseArchiveSpaceAlertIfNecessary(final ArchiveInfo archiveInfo) {
        double remainingTime = archiveInfo.getArchiveFullTime();
        double rate = archiveInfo.getArchiveRate();
        // Negative remaining times are excluded, so only a projected fill between now and seven
        // days from now raises an alert; e.g. 302400 seconds passes and is shown as 302400 / 3600
        // / 24 = 3.5 days.
        if (remainingTime < ARCHIVE_SPACE_ALERT_THRESHOLD_SEC && remainingTime >= 0) {
            long used = archiveInfo.archivePartition.getUsed();
            // Total space in the message is computed as used plus available, not read as a
            // separate capacity value.
            long free = archiveInfo.archivePartition.getAvailable();
            // The rate is taken as per second and scaled by 86400 to a daily figure; formatSize
            // renders each byte count for display.
            String msg = String.format(
                    "At the current ingestion rate, the %s archive storage: %s will run out of space in approximately %.1f days. If you would like to continue archiving data, free up some space by deleting older archives or add additional storage space to the archive storage."
                            + NEWLINE + NEWLINE
                            + "Current total archiving space: %s" + NEWLINE
                            + "Current used archiving space: %s" + NEWLINE
                            + "Current archiving disk consumption rate: %s/day",
                    "Log Insight", archiveInfo.archiveDestination, remainingTime / 3600 / 24,
                    StringUtils.formatSize(Long.valueOf(used + free)),
                    StringUtils.formatSize(Long.valueOf(used)),
                    StringUtils.formatSize(Long.valueOf((long) rate * 3600 * 24)));
            // The alert is created under the archive space alert name and handed back to the same
            // shared notifier that supplied the configurations.
            AlertNotifier.getSharedInstance().sendAlertNotification(SystemAlert.createFromConfiguration(AlertNotifier
                    .getSharedInstance().currentConfigurations(), SystemAlertsEnum.ARCHIVE_SPACE_ALERT.getSystemAlertName(), msg));
        }
    }

    public void raiseArchiveFailureAlert(String archiveDestination) {
        // No condition is checked here; the destination is inserted once, and the remaining
        // placeholders are filled with the same fixed product label.
        String msg = String
                .format("Action is required. %s failed to connect to the archive storage: %s. Data might not be able to archive. This could indicate that the archiving destination is unavailable or having performance issues. If this problem is not resolved, the disk on your %s installation will fill up and stop accepting data. Other unexpected issues may also occur. Please check the status of the archive destination."
                                + NEWLINE + NEWLINE + "Troubleshooting tips:" + NEWLINE + "1. Is your NFS server reachable by %s?"
                                + NEWLINE + "2. Is there sufficient space available?"
                                + NEWLINE + "3. Have permissions been properly configured to allow %s to write and access the NFS server?"
                                + NEWLINE + "4. Is there sufficient end-to-end NFS throughput between the %s appliance and the NFS server?"
                                + NEWLINE + NEWLINE,
                        "Log Insight", archiveDestination, "Log Insight", "Log Insight",
                        "Log Insight", "Log Insight");
        AlertNotifier.getSharedInstance().sendAlertNotification(SystemAlert.createFromConfiguration(
                AlertNotifier.getSharedInstance().currentConfigurations(), SystemAlertsEnum.ARCHIVE_FAILURE_ALERT.getSystemAlertName(), msg));
    }
}
