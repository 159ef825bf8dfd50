/*
 * Lists the system alert kinds, each with its display title, and turns a constant-name string into
 * one of them. Titles are fixed when the class initialises, two of them through I18nUtil message
 * lookups. A static block then indexes every constant by its title, while get looks up by constant
 * name and falls back to UNKNOWN_ALERT.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.i18n.I18nUtil;

import java.util.HashMap;
import java.util.Map;

public enum SystemAlertsEnum {
    OUT_OF_DISK_ALERT("Out Of Disk Warning"),
    CORRUPT_BUCKETS_ALERT("Corrupt Index Buckets"),
    PENDING_ARCHIVES_ALERT("Pending Archives"),
    RETENTION_ALERT("Repository Retention Time"),
    DORMANT_HOST_ALERT("Inactive Host Alert"),
    BUCKET_ROTATE_ALERT("Oldest Data Will be Unsearchable Soon"),
    DISK_SPACE_CHANGE_ALERT("Total Disk Space Change"),
    DISK_SPACE_EXCESSIVE_USAGE_ALERT("Disk Space Usage Has Reached 75%"),
    DROPPED_MESSAGE_ALERT("Dropped Events"),
    BAD_SSL_CERT_MESSAGE_ALERT("SSL Certificate Error"),
    /**
     * The title is resolved through I18nUtil once, when the enum class initialises, not on each
     * getSystemAlertName call.
     */
    SSL_CERTIFICATE_EXPIRES_SOON(I18nUtil.getMessage("com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager.certificateExpiresSoon")),
    ARCHIVE_SPACE_ALERT("Archiving Space Will Be Full"),
    ARCHIVE_FAILURE_ALERT("Archive Failure"),
    NO_OWNER_OF_IP_ALERT("One or more high availability IP addresses are unavailable due to too many node failures"),
    VCENTER_COLLECTION_FAILED_ALERT("vCenter collection failed"),
    VCENTER_WCP_COLLECTION_FAILED_ALERT("vCenter Kubernetes Service event collection failed"),
    VCENTER_AUTO_CONFIGURATION_FAILED_ALERT("vCenter auto-configuration failed"),
    VCENTER_UPDATE_INVENTORY_FAILED_ALERT("vCenter update inventory failed"),
    ACTIVE_DIRECTORY_FAILURE_ALERT("Active Directory Failure"),
    UPGRADE_COMPLETED_ALERT("Upgrade Completed"),
    UPGRADE_FAILED_ALERT("Upgrade Failed"),
    UPGRADE_VERIFY_STATUS_FAILURE("Failed to verify current upgrade status"),
    EVENT_FORWARDER_EVENTS_DROPPED(I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.BaseForwarder.droppedEventsTitle")),
    ALERT_QUERIES_BEHIND_SCHEDULE("Alert queries behind schedule"),
    AUTO_DISABLED_ALERT("Auto disabled alert"),
    INEFFICIENT_ALERT_QUERY("Inefficient alert query"),
    /**
     * The title holds literal backslashes before each parenthesis, so it reads as regex-escaped
     * text rather than plain wording.
     */
    NEW_USER_CREATED("New user\\(s\\) were created"),
    /**
     * This constant and REGEX_PATTERN_ALERTS_END bracket a run of entries, most of whose titles
     * end in a trailing space.
     */
    REGEX_PATTERN_ALERTS_BEGIN("Beginning of regex pattern alerts"),
    UNABLE_TO_TAKEOVER_IP_ALERT_PATTERN("Cannot take over High Availability IP address "),
    TOO_MANY_IP_MIGRATIONS_ALERT_PATTERN("Too many migrations of High Availability IP address "),
    LICENSE_EXPIRED_ALERT("License Has Expired "),
    LICENSE_EXPIRING_SOON_ALERT("License About To Expire "),
    REPORT_GENERATION_FAILURES("Report generation failures"),
    //Elastic cluster
    WORKER_MEMBERSHIP_REQUEST_RECEIVED_ALERT("Approval needed for new worker node "),
    WORKER_MEMBERSHIP_REQUEST_APPROVED_ALERT("New worker node approved "),
    WORKER_MEMBERSHIP_REQUEST_DENIED_ALERT("New worker node denied "),
    SUPPORTED_CLUSTER_NODE_COUNT_EXCEEDED_ALERT("Maximum supported nodes exceeded due to worker node "),
    ALLOWED_CLUSTER_NODE_COUNT_EXCEEDED_ALERT("Allowed nodes exceeded, new worker node denied "),
    WORKER_CONNECTED_ALERT("Worker node reconnected "),
    WORKER_DISCONNECTED_ALERT("Worker node disconnected "),
    WORKER_MEMBERSHIP_REVOKED_ALERT("Worker node revoked by admin "),
    UNKNOWN_WORKER_JOIN_REJECTED_ALERT("Unknown worker node rejected "),
    WORKER_MAINTENANCE_STARTED_ALERT("Worker node has entered into maintenance mode "),
    WORKER_MAINTENANCE_ENDED_ALERT("Worker node has returned to service "),
    MASTER_DISCONNECTED_ALERT("Primary failed or disconnected from worker node "),
    MASTER_CONNECTED_ALERT("Primary connected to worker node "),


    REGEX_PATTERN_ALERTS_END("Ending of regex pattern alerts"),
    MASTER_ADDRESS_CHANGED_ALERT("Primary IP does not match configuration."),

    UNKNOWN_ALERT("UNKNOWN ALERT"),
    ADMIN_ALERT("API ingestion request rejected");


    /**
     * Display title set only by the constructor; no shown code reassigns it afterwards.
     */
    private String sysAlertName;

    SystemAlertsEnum(String name) {
        this.sysAlertName = name;
    }

    public String getSystemAlertName() {
        return sysAlertName;
    }

    /**
     * Maps each title to its constant; if two titles were equal, the constant declared later would
     * replace the earlier one in this map.
     */
    private static final Map<String, SystemAlertsEnum> bySysAlert = new HashMap<String, SystemAlertsEnum>();

    static {
        // Enum constants are built before this static block runs, so values() already holds every
        // entry when the map is filled.
        for (SystemAlertsEnum sysAlert : SystemAlertsEnum.values()) {
            bySysAlert.put(sysAlert.getSystemAlertName(), sysAlert);
        }
    }

    /**
     * Looks up by constant name, not by title: get("RETENTION_ALERT") returns RETENTION_ALERT,
     * while get("Repository Retention Time") makes valueOf throw IllegalArgumentException and so
     * yields UNKNOWN_ALERT. Only that exception is caught, so for a null argument valueOf's
     * NullPointerException reaches the caller.
     */
    public static SystemAlertsEnum get(String sysAlert) {
        try {
            return valueOf(sysAlert);
        } catch (IllegalArgumentException ex) {
            return UNKNOWN_ALERT;
        }
    }
}
