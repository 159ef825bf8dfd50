/*
 * Holds the settings of one built-in system alert (a name-derived id, the name, an optional
 * description, an on/off flag and a fixed frequency) next to a class-wide table of fixed
 * description texts keyed by SystemAlertsEnum. The constructor derives the id from the name, so
 * the same name gives the same id. The static table starts empty and is filled in one pass by
 * evaluateALertDescriptions, which must run before getEvaluatedAlertDescription can return any
 * text; until then every lookup gives empty text. The per-instance description field is separate
 * from the table and is never filled from it here.
 */
package com.vmware.loginsight.config;

import java.util.EnumMap;
import java.util.UUID;

public class SystemAlertsConfig {

    /**
     * Name-based (type 3) UUID string derived from alertName; stays null when the constructor
     * received a null name.
     */
    private String alertId;
    /**
     * Set only by the constructor, with no setter, so it is fixed after construction; null when
     * the constructor got a null name.
     */
    private String alertName;
    /**
     * The constructor does not set this, so it stays null until setSysAlertDescription is called;
     * it has no link to the static alertDescriptions table.
     */
    private String alertDescription;
    /**
     * Defaults to false, which is also what remains when the name is null, even if isEnabled was
     * true.
     */
    private boolean enabled;
    /**
     * 24 * 60 * 60 = 86400, the number of seconds in a day; there is no setter, so every instance
     * reports this value.
     */
    private int frequency = 24 * 60 * 60;

    /**
     * Shared by all instances and public, so any caller can read or change it; it stays empty
     * until evaluateALertDescriptions fills it. EnumMap keeps its entries in enum declaration
     * order, not insertion order, and rejects null keys on put.
     */
    public static final EnumMap<SystemAlertsEnum, String> alertDescriptions =
            new EnumMap<SystemAlertsEnum, String>(SystemAlertsEnum.class);

    /**
     * UUID.nameUUIDFromBytes hashes the name's bytes, so the id depends only on the name and not
     * on the flag. With a null name nothing is assigned: id and name stay null and enabled stays
     * false whatever isEnabled was.
     */
    public SystemAlertsConfig(String sysAlertName, boolean isEnabled) {
        if (sysAlertName != null) {
            // Example: two objects built from the same name with different flags get equal ids,
            // while two different names get different ids unless their hashes collide.
            alertId = UUID.nameUUIDFromBytes(sysAlertName.getBytes()).toString();
            alertName = sysAlertName;
            enabled = isEnabled;
        }
    }

    /* getters and setters */
    public String getSysAlertId() {
        return alertId;
    }
    public String getSysAlertName() {
        return alertName;
    }
    public String getSysAlertDescription() {
        // Returns whatever setSysAlertDescription last stored, or null; it never reads the static
        // table.
        return alertDescription;
    }
    public void setSysAlertDescription(String description) {
        alertDescription = description;
    }
    public boolean getSysAlertEnabled() {
        return enabled;
    }
    public void setSysAlertEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }
    public int getSysAlertFrequency() {
        return frequency;
    }

    /**
     * Returns empty text instead of null when the constant has no entry. That covers lookups made
     * before evaluateALertDescriptions has run and a null argument, because EnumMap.containsKey
     * returns false for null.
     */
    public static String getEvaluatedAlertDescription(SystemAlertsEnum sysAlert) {
        if (!alertDescriptions.containsKey(sysAlert)) {
            return "";
        }

        // Values put by evaluateALertDescriptions are non-null literals, so for those entries this
        // returns the text itself.
        return alertDescriptions.get(sysAlert);
    }

    /**
     * Fills the shared table once. The isEmpty check makes every later call return at once, so
     * repeated calls are cheap and rewrite nothing. It also means that if any entry was already
     * put into the public map from elsewhere, none of the texts below get added.
     */
    protected static void evaluateALertDescriptions() {
        if(!alertDescriptions.isEmpty()) {
            return;
        }

        // Each put maps one enum constant to its fixed text. Putting the same constant twice would
        // keep only the later text, and a constant with no put here gets empty text from
        // getEvaluatedAlertDescription.
        alertDescriptions.put(SystemAlertsEnum.OUT_OF_DISK_ALERT, "VMware Aria Operations for Logs is running out of allocated disk space. Operations for Logs has most probably run into a storage-related issue.");
        // The embedded \n\n and " - " sequences lay the text out as paragraphs and a list; they
        // are stored as part of the string and returned unchanged.
        alertDescriptions.put(SystemAlertsEnum.CORRUPT_BUCKETS_ALERT, "Part of the on-disk index is corrupted. A corrupt index usually indicates serious issues with the underlying storage system. The corrupt part of the index is excluded from serving queries. A corrupt index affects the ingestion of new data. VMware Aria Operations for Logs checks the integrity of the index upon service start-up. If corruption is detected, Operations for Logs sends a system notification as follows:\n\n - Once a day\n - Each time the Operations for Logs service is restarted, manually or automatically");
        // This text is identical to the one stored for ARCHIVE_FAILURE_ALERT below, so the two
        // constants read the same through getEvaluatedAlertDescription.
        alertDescriptions.put(SystemAlertsEnum.PENDING_ARCHIVES_ALERT,  "VMware Aria Operations for Logs cannot archive data as expected. The notification usually indicates problems with the NFS storage that you configured for data archiving.");
        // The sample figures inside the text (10 GB/day over 300 GB giving 30 days) are fixed
        // wording; nothing here computes them from live data.
        alertDescriptions.put(SystemAlertsEnum.RETENTION_ALERT, "A retention period is the length of time data is retained on the local disk of your VMware Aria Operations for Logs instance. A retention period is determined by the amount of data the system can hold and the current ingestion rate. For example, if you are receiving 10 GB/day of data (after indexing) and you have 300 GB of space, then your retention rate is 30 days.\n\nWhen your storage limit is reached, old data is removed to make way for newly ingested data. This notification tells you when the amount of searchable data that Operations for Logs can store at the current ingestion rates exceeds the storage space that is available on the virtual appliance.\n\nYou might run out of storage before the time period set with the Retention Notification Threshold. Add storage or adjust the retention notification threshold.");
        alertDescriptions.put(SystemAlertsEnum.DORMANT_HOST_ALERT, "VMware Aria Operations for Logs can send notifications that you can use to learn about which hosts have been inactive for a specified period of time.\n\nThis alert can be configured by navigating to the Administration tab and selecting Hosts under Management.");
        alertDescriptions.put(SystemAlertsEnum.BUCKET_ROTATE_ALERT, "VMware Aria Operations for Logs is expected to start decommissioning old data from the virtual appliance storage based on the expected size of searchable data, storage space, and the current ingestion rate. Data that has been rotated out is archived if you have configured archiving, or deleted if you have not.\n\nTo address this, add storage or adjust the retention notification threshold.");
        alertDescriptions.put(SystemAlertsEnum.DISK_SPACE_CHANGE_ALERT, "The total size of the partition for the VMware Aria Operations for Logs data storage has decreased. This notification usually signals a serious issue in the underlying storage system. When Operations for Logs detects the condition, it sends this notification as follows:\n\n - Immediately\n - Once a day");
        // The 75% figure is fixed wording; nothing in this class reads or checks a threshold.
        alertDescriptions.put(SystemAlertsEnum.DISK_SPACE_EXCESSIVE_USAGE_ALERT, "VMware Aria Operations for Logs has reached 75% consumption of the allocated disk space.");
        // Sub-items are marked with a three-space indent before " - "; the whole layout lives
        // inside the literal.
        alertDescriptions.put(SystemAlertsEnum.DROPPED_MESSAGE_ALERT, "VMware Aria Operations for Logs failed to ingest all incoming log messages.\n\n - If a TCP Message drops, as tracked by Operations for Logs server, a system notification is sent as follows:\n   - Once a day\n   - Each time the Operations for Logs service is restarted, manually or automatically\n - The email contains the number of messages dropped since last notification email was sent and total message drops since the last restart of Operations for Logs.");
        alertDescriptions.put(SystemAlertsEnum.BAD_SSL_CERT_MESSAGE_ALERT, "A syslog source has initiated a connection to VMware Aria Operations for Logs over SSL but ended the connection abruptly. This notification might indicate that the syslog source was unable to confirm the validity of the SSL certificate. In order for Operations for Logs to accept syslog messages over SSL, a certificate that is validated by the client is required and the clocks of the systems must be synchronized. There might be a problem with the SSL Certificate or with the Network Time Service.\n\nYou can validate that the SSL Certificate is trusted by your syslog source, reconfigure the source not to use SSL, or reinstall the SSL Certificate. ");
        // The 30 days is fixed wording; no certificate or time is checked here.
        alertDescriptions.put(SystemAlertsEnum.SSL_CERTIFICATE_EXPIRES_SOON, "The SSL certificate for the VMware Aria Operations for Logs cluster will expire in 30 days.");
        // The worked figures in this text are static wording; this method does no arithmetic on
        // them.
        alertDescriptions.put(SystemAlertsEnum.ARCHIVE_SPACE_ALERT,"The disk space on the NFS server used for archiving VMware Aria Operations for Logs data will be used up soon. If the amount of archived data that the NFS server can hold at the current ingestion rate is less than seven days, a system notification is sent. For example, if you are archiving with a disk consumption rate of 708.9 MB per day of data and you have 2000 GB space, you have about three days of capacity, which is less than the threshold. In this case, you will receive a notification that you are below this capacity.");
        alertDescriptions.put(SystemAlertsEnum.ARCHIVE_FAILURE_ALERT,"VMware Aria Operations for Logs cannot archive data as expected. The notification usually indicates problems with the NFS storage that you configured for data archiving.");

        // The single \n gives a plain line break here, not the blank-line paragraph break most
        // other multi-paragraph entries use.
        alertDescriptions.put(SystemAlertsEnum.NO_OWNER_OF_IP_ALERT,"The IP Address configured for the Integrated Load Balancer (ILB) is unavailable. Clients trying to send logs to a VMware Aria Operations for Logs cluster through the ILB IP address or a FQDN/URL that resolves to this IP address will see it as unavailable. The most common reason for this notification is that most of the nodes in the Operations for Logs cluster are unhealthy, unavailable, or unreachable from the primary node. Another common reason is that NTP time synchronization has not been enabled, or the configured NTP servers have a significant time drift between each other. You can confirm that the problem is still ongoing by trying to ping (if allowed) the IP address to verify that it is not reachable.\nYou can resolve this problem by ensuring that most of your cluster nodes are healthy and reachable, and enabling NTP time synchronization to accurate NTP servers.");

        /* VSPHERE ALERTS */
        alertDescriptions.put(SystemAlertsEnum.VCENTER_COLLECTION_FAILED_ALERT,"VMware Aria Operations for Logs is unable to collect vCenter events, tasks, and alarms. To look for the exact error that caused the collection failure and to see if collection is working currently, look in the /var/log/vmware/loginsight/plugins/vsphere/li-vsphere.log file.");
        // The entries between the block-comment markers form a group only in the source. EnumMap
        // orders entries by the enum's declaration, not by where they are put.
        alertDescriptions.put(SystemAlertsEnum.VCENTER_WCP_COLLECTION_FAILED_ALERT,"VMware Aria Operations for Logs is unable to collect vCenter Kubernetes System events, tasks, and alarms. To look for the exact error that caused the collection failure and to see if collection is working currently, look in the /var/log/vmware/loginsight/plugins/vsphere/li-vsphere.log file.");
        alertDescriptions.put(SystemAlertsEnum.VCENTER_AUTO_CONFIGURATION_FAILED_ALERT,"VMware Aria Operations for Logs is unable to automatically configure ESXi hosts to send syslog to the specified Operations for Logs target.");
        alertDescriptions.put(SystemAlertsEnum.VCENTER_UPDATE_INVENTORY_FAILED_ALERT,"VMware Aria Operations for Logs is unable to update its internal inventory of vCenter Server ESXi hosts.");
        /* END OF VSPHERE ALERTS */

        alertDescriptions.put(SystemAlertsEnum.ACTIVE_DIRECTORY_FAILURE_ALERT,"VMware Aria Operations for Logs is unable to connect to the configured Active Directory server.");

        // Upgrade outcome entries, each a short one-line text.
        alertDescriptions.put(SystemAlertsEnum.UPGRADE_COMPLETED_ALERT,"VMware Aria Operations for Logs upgrade completed successfully");
        alertDescriptions.put(SystemAlertsEnum.UPGRADE_FAILED_ALERT,"The upgrade of VMware Aria Operations for Logs has failed");
        alertDescriptions.put(SystemAlertsEnum.UPGRADE_VERIFY_STATUS_FAILURE,"VMware Aria Operations for Logs is unable to verify the system upgrade status");

        // The example inside this text, including its sample values and the placeholder in angle
        // brackets, is fixed wording and is not filled in at runtime.
        alertDescriptions.put(SystemAlertsEnum.EVENT_FORWARDER_EVENTS_DROPPED,"A forwarder drops events because of connection or overload problems.\n\nExample:\n\nVMware Aria Operations for Logs Admin Alert: Event Forwarder Events Dropped This alert is about your Operations for Logs installation on https://<your_url> Event Forwarder Events Dropped triggered at 2016-08-02T18:41:06.972Z Operations for Logs just dropped 670 events for forwarder target 'Test', reason: Pending queue is full.");
        alertDescriptions.put(SystemAlertsEnum.ALERT_QUERIES_BEHIND_SCHEDULE,"VMware Aria Operations for Logs was unable to run a user-defined alert at its configured time. The reason for the delay might be because of one or more inefficient user-defined alerts or because the system is not properly sized for the ingestion and query load.");
        // The 10-run and one-hour figures are wording only; the rule they describe is not applied
        // in this class.
        alertDescriptions.put(SystemAlertsEnum.AUTO_DISABLED_ALERT,"If a user-defined alert has run at least 10 times and its average run time is more than one hour, the alert is considered inefficient and is disabled to prevent impacting other user-defined alerts.");
        alertDescriptions.put(SystemAlertsEnum.REPORT_GENERATION_FAILURES,"VMware Aria Operations for Logs is unable to generate scheduled report and send.");
        alertDescriptions.put(SystemAlertsEnum.INEFFICIENT_ALERT_QUERY,"If a user-defined alert takes more than one hour to finish, then the alert is deemed to be inefficient.");
        alertDescriptions.put(SystemAlertsEnum.NEW_USER_CREATED,"VMware Aria Operations for Logs is configured to trigger an alert when a new user is created or an Active Directory or Workspace ONE Access user logs in for the first time.");

        // The text is split with + across lines only to keep them short. Every part is a literal,
        // so Java treats the joined text as one constant string.
        alertDescriptions.put(SystemAlertsEnum.UNABLE_TO_TAKEOVER_IP_ALERT_PATTERN,"The VMware Aria Operations for Logs cluster was unable to take over the configured IP Address for the " +
                "Integrated Load Balancer (ILB). The most common reason for this notification is that another host within " +
                "the same network holds the IP address, and therefore the IP address is not available to be taken over by the cluster.\n" +
                "You can resolve this conflict by either releasing the IP address from the host that currently holds it, or configuring " +
                "Operations for Logs Integrated Load Balancer with a Static IP address that is available in the network. When changing the ILB IP address, you must reconfigure all clients to send logs to the new IP address, or to a FQDN/URL that resolves to this IP address. You must also unconfigure and reconfigure every vCenter Server integrated with Operations for Logs from the vSphere integration page.");

        // Built the same way as the previous entry, from literals joined with +; the \n inside
        // sets the first sentence apart from the rest.
        alertDescriptions.put(SystemAlertsEnum.TOO_MANY_IP_MIGRATIONS_ALERT_PATTERN,"The IP address configured for the Integrated Load Balancer (ILB) has migrated too many " +
                "times within the last 10 minutes.\nUnder normal operation, the IP address rarely moves between VMware Aria Operations " +
                "for Logs cluster nodes. However, the IP address might move if the current owner node is restarted or put in maintenance. " +
                "The other reason can be the lack of time synchronization between Operations for Logs cluster nodes, which is essential for proper " +
                "cluster functioning. For the latter, you can fix the problem by enabling NTP time synchronization to accurate NTP servers.");
        /**
         * License
         */
        alertDescriptions.put(SystemAlertsEnum.LICENSE_EXPIRED_ALERT, "The license for VMware Aria Operations for Logs has expired.");
        // The license and cluster-membership entries that follow are each a single paragraph.
        alertDescriptions.put(SystemAlertsEnum.LICENSE_EXPIRING_SOON_ALERT, "The license for VMware Aria Operations for Logs is about to expire.");
        alertDescriptions.put(SystemAlertsEnum.WORKER_MEMBERSHIP_REQUEST_RECEIVED_ALERT, "A worker node is sending a request to join a cluster. An Admin user must approve or reject the request.");
        alertDescriptions.put(SystemAlertsEnum.WORKER_MEMBERSHIP_REQUEST_APPROVED_ALERT, "An Admin user approved a membership request from a worker node to join a VMware Aria Operations for Logs cluster.");
        alertDescriptions.put(SystemAlertsEnum.WORKER_MEMBERSHIP_REQUEST_DENIED_ALERT, "An Admin user rejected a membership request from a worker node to join a VMware Aria Operations for Logs cluster. If the request was denied by mistake, an Admin user can place the request again from the worker and then approve it at the primary node.");
        alertDescriptions.put(SystemAlertsEnum.SUPPORTED_CLUSTER_NODE_COUNT_EXCEEDED_ALERT, "The number of worker nodes in the VMware Aria Operations for Logs cluster has exceeded the maximum supported count due to a new worker node.");
        alertDescriptions.put(SystemAlertsEnum.ALLOWED_CLUSTER_NODE_COUNT_EXCEEDED_ALERT, "An Admin user attempted to add more nodes to the cluster than the maximum allowed node count and the node has been denied");
        alertDescriptions.put(SystemAlertsEnum.WORKER_CONNECTED_ALERT, "A worker node reconnected to the VMware Aria Operations for Logs cluster.");
        alertDescriptions.put(SystemAlertsEnum.WORKER_DISCONNECTED_ALERT, "A previously connected worker node disconnected from the VMware Aria Operations for Logs cluster.");
        alertDescriptions.put(SystemAlertsEnum.WORKER_MEMBERSHIP_REVOKED_ALERT, "An Admin user revoked a worker node membership and the node is no longer a part of the VMware Aria Operations for Logs cluster.");
        // The path and service restart named in this text are guidance for the reader only; this
        // class touches no files and runs nothing.
        alertDescriptions.put(SystemAlertsEnum.UNKNOWN_WORKER_JOIN_REJECTED_ALERT, "The VMware Aria Operations for Logs primary node rejected a request by a worker node because the worker node is unknown to the primary. If the worker is a valid node and it should be added to the cluster, log in to the worker node, remove its token file and user configuration at /storage/core/loginsight/config/, and run restart loginsight service on the worker node.");
        alertDescriptions.put(SystemAlertsEnum.WORKER_MAINTENANCE_STARTED_ALERT, "A worker node entered into maintenance mode and an Admin user has to remove the worker node from maintenance mode before it can receive configuration changes and serve queries.");
        alertDescriptions.put(SystemAlertsEnum.WORKER_MAINTENANCE_ENDED_ALERT, "A worker node exited maintenance mode and returned to service.");
        // The \n\n sets the closing note apart as its own paragraph.
        alertDescriptions.put(SystemAlertsEnum.MASTER_DISCONNECTED_ALERT, "The worker node that sends the notification is unable to contact the VMware Aria Operations for Logs primary node. This notification might indicate that the primary node failed, and might need to be restarted. If the primary node failed, the cluster cannot be configured and queries cannot be submitted until it is back online. Worker nodes continue to ingest messages.\n\nNote : You might receive many such notifications because many workers might detect the primary node failure independently and raise notifications.");
        alertDescriptions.put(SystemAlertsEnum.MASTER_CONNECTED_ALERT, "The worker node that sends the notification is reconnected to the VMware Aria Operations for Logs primary node.");
        alertDescriptions.put(SystemAlertsEnum.MASTER_ADDRESS_CHANGED_ALERT, "Primary IP does not match configuration.");
        // This is the last put of the one-time fill. After it the map holds one entry per constant
        // listed above, and later calls stop at the isEmpty check.
        alertDescriptions.put(SystemAlertsEnum.ADMIN_ALERT, "The API is currently processing too many ingestion requests. At least one request was rejected. Please ensure that VMware Aria Operations for Logs sizing is correct. You may need to deploy additional Operations for Logs nodes to handle the current ingestion load.");
    }
}
