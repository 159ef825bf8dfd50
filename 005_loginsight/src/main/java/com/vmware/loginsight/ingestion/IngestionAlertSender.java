/*
 * Builds readable alert messages about problems on an ingestion node and hands each one to the
 * shared AlertNotifier under a system alert name. The problems covered are disk space, corrupt
 * buckets, pending archives, retention, rotation, dormant hosts, dropped messages and SSL
 * handshakes. Each raise method fills a String.format template, adds the local hostname through
 * nodeSpecificText, and sometimes adds an HTML link to the master host, which is built only when
 * isNavigableHost accepts that host. Dropped-message alerts are rate limited through static fields
 * shared by every instance: the first drop time, the last alert time and the last reported count.
 * Dormant-host alerts go through a separate send path that carries a suppression period, and until
 * setMasterHostName stores a usable name, links fall back to the local hostname.
 */
package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.VirtualApplianceUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.enums.DmtUnit;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.SystemAlertsEnum;
import com.vmware.loginsight.ingestion.importer.IngestionHostInfo;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.notifications.SystemAlert;
import com.vmware.loginsight.web.config.UIConfigManager;

import java.net.MalformedURLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Logger;

public class IngestionAlertSender implements IIngestionAlertSender {

    /**
     * Platform line separator placed between paragraphs and list lines; it is concatenated into
     * format strings before formatting, so it is never treated as a format specifier.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Suppression period passed only to raiseAlertForDormant: 5*60*1000 = 300,000 ms.
     */
    private static final long DORMANT_HOST_ALERT_SUPPRESSION_PERIOD = 5*60 * 1000; // ms => every 5 mins
    /**
     * Caps the rows in the dormant-host table; when more hosts are inactive, the message adds a
     * link to the full list instead.
     */
    private static final int DORMANT_HOST_EMAIL_MAX_NUMBER_OF_HOSTS = 20; // max number of hosts to list in the email

    /**
     * Computed in int arithmetic and then widened: 24*3600*1000 = 86,400,000, which fits in an
     * int, so nothing overflows.
     */
    private static final long DEFAULT_MININUM_ALERT_INTERVAL_MILLIS = 24 * 3600 * 1000; // 1 day
    /**
     * Grace period after the first observed drop before the first dropped-message alert may fire:
     * 60,000 ms.
     */
    private static final long DEFAULT_FIRST_ALERT_WAIT_MILLIS = 60 * 1000;

    // The minimum interval between two DroppedMessageAlerts.
    private static long minimumAlertIntervalMillis = DEFAULT_MININUM_ALERT_INTERVAL_MILLIS;

    // The last alert drop messages count, so that we only alert the ones we haven't reported since then
    private static long lastAlertDroppedMessages = 0L;

    // The time of the last dropped message alert, 0 if none has been sent yet.
    private static long lastDroppedMessagesAlertTime = 0L;

    // The time when the first drop of messages was detected.
    private static long firstDroppedMessageTime = 0L;

    // Host name of the master node, used to build links in the alert messages.
    private String masterHostName = "";

    /**
     * A null, empty or any-local value is ignored and the previous name is kept, so a bad call
     * cannot erase a good master name; the initial "" makes link-building methods fall back to the
     * local hostname.
     */
    public void setMasterHostName(String masterName) {

        if (masterName == null || masterName.isEmpty() || NetUtils.isAnyLocalAddress(masterName)) {
            return;
        }

        masterHostName = masterName;
    }
    
    /**
     * Used only to report a malformed URL while building the dormant-host message.
     */
    private static final Logger logger = CustomLogger.getLogger(IngestionAlertSender.class);

    @Override
    public void raiseOutOfDiskAlert(long allocatedSpace, long freeSpace) {
        String msg = String.format(
                "Allocated disk space (%s) is almost used up, free space is %s.",
                StringUtils.formatSize(allocatedSpace), StringUtils.formatSize(freeSpace));
        raiseAlert(SystemAlertsEnum.OUT_OF_DISK_ALERT.getSystemAlertName(), msg);
    }

    @Override
    public void raiseCorruptBucketsAlert(Collection<BucketId> corruptBuckets) {
        // An empty collection sends nothing; a null collection would throw a NullPointerException
        // here.
        if (corruptBuckets.isEmpty()) {
            return;
        }

        StringBuilder msgBuilder = new StringBuilder();
        // The single %s receives the node text, for example " on node li-1", placed directly after
        // "corrupt".
        msgBuilder.append(String.format(
                "Some of your log data is corrupt%s. " +
                "Data is stored in a series of buckets, and some of these buckets on this node " +
                "appear to be corrupt. Data in these buckets will not be included in search results." +
                " The following buckets are corrupt:" + NEWLINE, nodeSpecificText()));
        
        // One line per bucket, giving its UUID and its creation time as rendered by BucketInfo.
        for (BucketId b : corruptBuckets) {
            msgBuilder.append(" ID: " + b.getUuid() + " created at ");
            msgBuilder.append(BucketInfo.niceBucketCreateTime(b) + NEWLINE);
        }

        msgBuilder.append(NEWLINE);
        // The first %s is the storage-checker path resolved inside the application directory by
        // FileManager.
        msgBuilder.append(String.format(
                "You can run the %s utility inside the %s virtual appliance on this node " +
                "to try to repair the buckets.",
                FileManager.getUnsafeLocationInApplication(FileUtils.join("sbin",  "storage-checker")),
                "Log Insight"));

        raiseAlert(SystemAlertsEnum.CORRUPT_BUCKETS_ALERT.getSystemAlertName(), msgBuilder.toString());
    }

    @Override
    public void raisePendingArchivesAlert(int pendingArchivings) {
        
        String serverName = VirtualApplianceUtils.getHostName();
        // Copied into a local variable so the fallback below never overwrites the field.
        String masterName = masterHostName;
        //As a fallback case if masterName is not set due to some issue, pick server name instead to avoid links broken to localhost
        if (masterName.isEmpty() || NetUtils.isAnyLocalAddress(masterName)) {
            masterName = serverName;
        }
        String healthPage = "Log Insight System Monitor";
        
        // Arguments fill the placeholders in order: product name, node text, the int count for %d,
        // four product names, then the System Monitor text or link last.
        String msg = String.format(
                "Action is required. %s is having trouble archiving data%s. " +
                "Data is stored in a series of buckets, and there are %d " +
                "pending buckets on this node to archive when exactly 0 are expected. This could " +
                "indicate that the archiving destination is unavailable or having performance " +
                "issues. If this problem is not resolved the disk on your %s installation on " +
                "this node will fill up and stop accepting data. Other unexpected issues may also occur."+
                NEWLINE + NEWLINE +
                "Troubleshooting tips:" + NEWLINE
                + "1. Is your NFS server reachable by %s?" + NEWLINE
                + "2. Is there sufficient space available?" + NEWLINE
                + "3. Have permissions been properly configured to allow %s to write and access the NFS server?" + NEWLINE
                + "4. Is there sufficient end-to-end NFS throughput between the %s appliance and the NFS server?" + NEWLINE + NEWLINE
                + "You can track the status of pending buckets to be archived via the Advanced Statistics view in the Statistics tab of the %s. Look for the section with title \"pending-archives\".",
                "Log Insight",
                nodeSpecificText(), pendingArchivings, "Log Insight",
                "Log Insight",
                "Log Insight",
                "Log Insight",
                
                // html components
                (!isNavigableHost(masterName)) ? healthPage : "<a href='" + StringUtils.escapeHtml("http://" + masterName + "/admin/health#tab=2") + "'>"
                +healthPage+"</a>"
                
            );
        
        raiseAlert(SystemAlertsEnum.PENDING_ARCHIVES_ALERT.getSystemAlertName(), msg);
    }

    @Override
    public void raiseRepositoryRetentionAlert(long retentionTimeSecs,
            long totalStorage, long usedStorage, long growthRatePerSec) {
        
        String serverName = VirtualApplianceUtils.getHostName();
        // Same master-name fallback as in raisePendingArchivesAlert, applied to a local copy.
        String masterName = masterHostName;
        //As a fallback case if masterName is not set due to some issue, pick server name instead to avoid links broken to localhost
        if (masterName.isEmpty() || NetUtils.isAnyLocalAddress(masterName)) {
            masterName = serverName;
        }

        // Placeholders in order: product, retention range, node text, product, admin-page text or
        // link, help link, product, then three sizes.
        String msg = String.format(
                "At the current ingestion rate, %s will provide %s of " +
                "searchable log data%s. If you would like to retain searchable log data for a " +
                "longer period of time at the current ingestion rate, you will need to add " +
                "additional storage to the %s virtual appliance on this node. The retention " +
                "notification threshold can also be changed on the %s. See the %s for instructions " +
                "on how to increase storage of the appliance."+
                NEWLINE+NEWLINE+
                "On this %s node:" + NEWLINE + 
                "Current total storage space: %s" + NEWLINE +
                "Current used storage space: %s" + NEWLINE +
                "Current disk consumption rate: %s/day",
                "Log Insight",
                StringUtils.formatSecondsToTimeRange(retentionTimeSecs),
                nodeSpecificText(), 
                "Log Insight",
                
                // html components
                (!isNavigableHost(masterName)) ? "General Admin Configuration page" : "<a href='" + StringUtils.escapeHtml("http://" + masterName + "/admin/general") + "'>General Admin Configuration page</a>",
                
                "<a href='https://www.vmware.com/support/pubs/log-insight-pubs.html'>Online Help</a>",
                "Log Insight",
                StringUtils.formatSize(totalStorage), // physical disk space available/total
                StringUtils.formatSize(usedStorage), // used physical disk space used
                StringUtils.formatSize(growthRatePerSec * 3600*24) // average disk space growth per day
            );
        raiseAlert(SystemAlertsEnum.RETENTION_ALERT.getSystemAlertName(), msg);

    }

    @Override
    public void raiseDormantHostAlert(List<IngestionHostInfo> hosts, AlertsConfig alertsConfig) {

        // An empty list sends no alert; the else branch holds the whole message build.
        if (hosts.isEmpty()) {
            return;
        } else {
            // convert secs to days or mins or hours etc.
            Pair<Integer, DmtUnit> pair = alertsConfig.getDmtWithUnit();
            int dmtVal = pair.getFirst();
            DmtUnit dmtUnit = pair.getSecond();

            //Fetch LI url
            String logInsightUrl = "";
            LogUiConfig uiConfig = UIConfigManager.getLogUiConfig();
            LoadBalancerConfig lbConfig = UIConfigManager.getLoadBalancerConfig();
            // If the URL is malformed, logInsightUrl stays "", so the Hosts link in the overflow
            // case becomes a relative "admin/hosts?..." href.
            try {
                logInsightUrl = NetUtils.getLogInsightUrl(uiConfig, lbConfig, true, true);
            } catch (MalformedURLException e) {
                logger.error("Exception while trying to fetch the LI address"+e);
            }

            // define styles for the table constructed
            final String SUMMARY_TABLE_HTML = "<table style=\"text-align:left;border:none;border-collapse:collapse;\">";
            final String SUMMARY_HEADER_CELL_START = "<th style=\"padding:1px 10px 1px 5px;border:1px solid #ddd;background:#eee;font-weight:bold\">";
            final String SUMMARY_HEADER_CELL_END = "</th>";
            final String SUMMARY_CELL_START = "<td style=\"border:1px solid #eee;padding:1px 10px 1px 5px\">";
            final String SUMMARY_CELL_END = "</td>";
            final String SUMMARY_ROW_START = "<tr>";
            final String SUMMARY_ROW_END = "</tr>";
            final String SUMMARY_TABLE_END = "</table>";

            // construct the msg
            StringBuilder msgBuilder = new StringBuilder();
            // The heading counts every inactive host, even when the table shows only the first 20.
            msgBuilder.append(String.format(
                    "Log Insight has found %s hosts which are inactive over the past %s %s.",
                    hosts.size(), dmtVal, dmtUnit.toString().toLowerCase()));
            msgBuilder.append(NEWLINE);
            // Strictly more than 20: with exactly 20 hosts all of them are listed and no link is
            // added.
            if (hosts.size() > DORMANT_HOST_EMAIL_MAX_NUMBER_OF_HOSTS) {
                msgBuilder.append("We only show the first ").append(DORMANT_HOST_EMAIL_MAX_NUMBER_OF_HOSTS).append(" hosts in the email. To view the complete list of inactive hosts at the moment, please visit ");
                // The threshold query value comes from the alert configuration, and the full URL
                // is HTML-escaped before it goes into the href.
                msgBuilder.append("<a href='" + StringUtils.escapeHtml(logInsightUrl + "admin/hosts?threshold=" + alertsConfig.getDormantHostsAlertThresholdSec()) + "'>Hosts</a> page.");
                msgBuilder.append(NEWLINE);
            }
            msgBuilder.append(NEWLINE);
            msgBuilder.append(NEWLINE);
            msgBuilder.append(SUMMARY_TABLE_HTML);
            msgBuilder.append(SUMMARY_ROW_START).append(SUMMARY_HEADER_CELL_START).append("Hostname").append(SUMMARY_HEADER_CELL_END).append(SUMMARY_HEADER_CELL_START).append("Last Received Timestamp").append(SUMMARY_HEADER_CELL_END);
            msgBuilder.append(SUMMARY_ROW_END);
            // Sorts ascending by lastReceived so hosts with the oldest timestamps come first, then
            // keeps 20; for example, times 300, 50 and 100 list as 50, 100, 300. Each row creates
            // its own SimpleDateFormat in the JVM default time zone, and String.valueOf turns a
            // null hostname into "null" before it is escaped.
            hosts.stream()
                    .sorted((h1, h2) -> Long.compare(h1.lastReceived, h2.lastReceived))
                    .limit(DORMANT_HOST_EMAIL_MAX_NUMBER_OF_HOSTS)
                    .forEach(h -> msgBuilder.append(SUMMARY_ROW_START)
                            .append(SUMMARY_CELL_START).append(StringUtils.escapeHtml(String.valueOf(h.getHostName()))).append(SUMMARY_CELL_END).append(SUMMARY_CELL_START).append(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(h.lastReceived))).append(SUMMARY_CELL_END)
                            .append(SUMMARY_ROW_END));

            msgBuilder.append(SUMMARY_TABLE_END);

            // and raise an alert
            raiseAlertForDormant(SystemAlertsEnum.DORMANT_HOST_ALERT.getSystemAlertName(), msgBuilder.toString());
        }
    }

    @Override
    public void raiseBucketRotateAlert(long rotateTimeSecs,
            long retentionTimeSecs, long repositorySizeLimit, long availableSize) {
        
        // Both time arguments are seconds turned into readable ranges; then come the node text,
        // two product names, the help link, and the allocated and free sizes.
        String msg = String.format(
                "Data will start rotating in about %s at the current " +
                "ingestion rate%s. This is normal and expected behavior." + NEWLINE + NEWLINE + 
                "Assuming log ingestion rates do not significantly change, " +
                "this will provide you with approximately %s of searchable " +
                "log data on this node. Data that has been rotated out will be " +
                "archived if you have configured archiving, or deleted if you have not. If " +
                "you would like to retain searchable log data for a longer period of time, you " + 
                "will need to either decrease the quantity of log data being sent to %s, or add additional storage to " +
                "the %s "+
                "virtual appliance on this node. See the %s " +
                "for instructions on how to increase storage of the appliance." +
                NEWLINE+ NEWLINE + 
                "Total allocated space: %s, free space: %s",
                
                StringUtils.formatSecondsToTimeRange(rotateTimeSecs),
                nodeSpecificText(),
                StringUtils.formatSecondsToTimeRange(retentionTimeSecs),
                "Log Insight",
                "Log Insight",
                
                "<a href='https://www.vmware.com/support/pubs/log-insight-pubs.html'>Online Help</a>",
                
                StringUtils.formatSize(repositorySizeLimit), StringUtils.formatSize(availableSize));
        raiseAlert(SystemAlertsEnum.BUCKET_ROTATE_ALERT.getSystemAlertName(), msg);

    }

    @Override
    public void raiseDiskSpaceChangeAlert(long previousSize, long currentSize) {
        // The second and third %s run together, so the node text follows the new size directly, as
        // in "2 GB on node li-1".
        String msg = String.format("Total disk space has decreased from %s to " +
                        "%s%s.",
                StringUtils.formatSize(previousSize),
                StringUtils.formatSize(currentSize),
                nodeSpecificText());

        raiseAlert(SystemAlertsEnum.DISK_SPACE_CHANGE_ALERT.getSystemAlertName(), msg);
    }

    @Override
    public void raiseDiskSpaceExcessiveUsageAlert(long totalStorage, long usedStorage, long usedPercent, long growthRatePerSec) {
        // Placeholders in order: usedPercent, product, product, total, used, daily rate, help
        // link, product; the rate is growthRatePerSec × 86,400.
        String msg = String.format("%s percent of total %s disk space was used. " +
				                NEWLINE + NEWLINE + "On this %s node:" + NEWLINE +
                                "Current total storage space: %s" + NEWLINE +
                                "Current used storage space: %s" + NEWLINE +
				                "Current disk consumption rate: %s/day" +
				                "See %s for instructions on how to increase storage of %s appliance." + NEWLINE + NEWLINE,
                        usedPercent, "Log Insight", "Log Insight",
				                StringUtils.formatSize(totalStorage), StringUtils.formatSize(usedStorage), StringUtils.formatSize(growthRatePerSec * 3600 * 24),
				                "<a href='https://www.vmware.com/support/pubs/log-insight-pubs.html'>Online Help</a>", "Log Insight");

        raiseAlert(SystemAlertsEnum.DISK_SPACE_EXCESSIVE_USAGE_ALERT.getSystemAlertName(), msg);
    }

    @Override
    public void raiseDroppedMessageAlert(long now, long currentDropped) {
        // If this is the first alert of droppedMessage in the runtime of Log Insight, let's record the time, so that
        // we can wait for at least DEFAULT_FIRST_ALERT_WAIT_MILLIS before we trigger the first alert.
        if (firstDroppedMessageTime == 0L) {
            firstDroppedMessageTime = now;
        }

        // Nothing new has been dropped since the last alert
        if (currentDropped <= lastAlertDroppedMessages) {
            return;
        }
        
        String serverName = VirtualApplianceUtils.getHostName();
        String masterName = masterHostName;
        //As a fallback case if masterName is not set due to some issue, pick server name instead to avoid links broken to localhost
        if (masterName.isEmpty() || NetUtils.isAnyLocalAddress(masterName)) {
            masterName = serverName;
        }

        // Real alert happens when either of the conditions satisfy
        boolean enoughTimeSinceFirstDrop = (lastDroppedMessagesAlertTime == 0L) && (now - firstDroppedMessageTime >= DEFAULT_FIRST_ALERT_WAIT_MILLIS);
        boolean enoughTimeSinceLastAlert = (lastDroppedMessagesAlertTime > 0L) && (now - lastDroppedMessagesAlertTime >= minimumAlertIntervalMillis);
        if ((enoughTimeSinceFirstDrop) || (enoughTimeSinceLastAlert)) {

            // The number of new drops since the previous alert, for example 20 − 8 = 12.
            long diff = (currentDropped - lastAlertDroppedMessages);
            String msg = "";
            // The "since the last alert" line appears only on repeat alerts, because only they
            // have a previous alert time.
            if (enoughTimeSinceLastAlert) {
                msg += String.format("%s messages have been dropped%s since the last alert at %s." + NEWLINE,
                        formatMessageNumber(diff),
                        nodeSpecificText(),
                        new SimpleDateFormat("HH:mm:ss z MMM dd yyyy").format(lastDroppedMessagesAlertTime));
            }

            // currentDropped is reported as the total since startup, so every alert carries that
            // total line.
            msg += String.format("%s messages have been dropped%s since the last time %s was started." + NEWLINE, 
                    formatMessageNumber(currentDropped), nodeSpecificText(), "Log Insight");

            String healthPage = "Log Insight System Monitor";
            
            msg += String.format(
                    "To view the real time number of dropped messages, please visit the system " + 
                    "monitor: %s", 
                    
                    // html components
                    (!isNavigableHost(masterName)) ? healthPage : "<a href='" + StringUtils.escapeHtml("http://" + masterName + "/admin/health#tab=2") + "'>"
                    +healthPage+"</a>"
                );
            
            // Verbose description appended only at the end of alert
            msg += String.format(
                    NEWLINE + NEWLINE + "Dropped events will occur when your %s instance is overloaded " +
                    "or if the ingestion pipeline caching limit is reached.", 
                    
                    "Log Insight"
                );

            // Report to water mark
            lastDroppedMessagesAlertTime = now;
            lastAlertDroppedMessages = currentDropped;

            raiseAlert(SystemAlertsEnum.DROPPED_MESSAGE_ALERT.getSystemAlertName(), msg);
        }
    }

    @Override
    public void raiseBadSyslogSSLCertificateAlert(String host) {
        // The four %s are filled with the client host, the product name, the client host again and
        // the Online Help link.
        final String msg1 = "Syslog client %s disconnected due to a SSL handshake problem.  This may be a problem with the"+
                " SSL Certificate or with the Network Time Service.  " +
                "In order for %s to accept syslog messages over SSL, a certificate that is validated" +
                " by the client is required and the clocks of the  systems must be in sync." +
                NEWLINE + NEWLINE + 
                " Log messages from %s are not being accepted, reconfigure that system to not use SSL" +
                " or see %s for instructions " +
                "on how to install a new SSL certificate  .";
        String msg = String.format(msg1, host, "Log Insight", host, "<a href='https://www.vmware.com/support/pubs/log-insight-pubs.html'>Online Help</a>");
        raiseAlert(SystemAlertsEnum.BAD_SSL_CERT_MESSAGE_ALERT.getSystemAlertName(), msg);
    }

    /**
     * Returns "1 event" for exactly one; any other value uses US digit grouping with the plural,
     * for example 12345 → "12,345 events" and 0 → "0 events".
     */
    public static String formatMessageNumber(long n) {
        if (n == 1L) return "1 event";
        
        return NumberFormat.getNumberInstance(Locale.US).format(n) + " events";
    }

    private static void raiseAlert(String name, String message) {

        // Builds the alert from the notifier's current configurations, the alert name and the
        // message, then sends it through the same shared notifier.
        AlertNotifier.getSharedInstance().sendAlertNotification(SystemAlert.createFromConfiguration(
                AlertNotifier.getSharedInstance().currentConfigurations(), name, message, true));
    }

    private static void raiseAlertForDormant(String name, String message) {
        // Same as raiseAlert, but it also passes DORMANT_HOST_ALERT_SUPPRESSION_PERIOD to the
        // alert factory.
        AlertNotifier.getSharedInstance().sendAlertNotification(SystemAlert.createFromConfiguration(
                AlertNotifier.getSharedInstance().currentConfigurations(), name, message, true, IngestionAlertSender.DORMANT_HOST_ALERT_SUPPRESSION_PERIOD));
    }

    private static String nodeSpecificText() {
    	String serverName = VirtualApplianceUtils.getHostName();
    	
        // The leading space lets templates put %s right after a word, for example "corrupt%s"
        // gives "corrupt on node li-1"; an empty hostname gives "", and the sentence still reads
        // correctly.
        return StringUtils.empty(serverName) ? "" : (" on node " + serverName);
    }
      
    private boolean isNavigableHost(String host) {
        if(host == null             ||
           StringUtils.empty(host)  ||
           NetUtils.isAnyLocalAddress(host)     ||
           host.equalsIgnoreCase("localhost"))
                
            return false;
        return true;
    }

}
