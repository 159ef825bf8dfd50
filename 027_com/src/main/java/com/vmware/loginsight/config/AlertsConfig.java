/*
 * Keeps the settings of the "alerts" configuration section in fields, and almost every field
 * starts from a DEFAULT_ constant. loadElement copies tag values from a parsed JDOM element into
 * the fields, reading the disabled-notification patterns first. It then rebuilds allSystemAlerts
 * from SystemAlertsEnum against those patterns. generateVisibleRoot does the reverse and writes
 * the same tag names back, so a loaded section can be saved and read again. In between, callers
 * change values through the setters, the seconds/unit helpers and changeNotificationStatus, which
 * edits both the disabled set and the built alert list and so needs loadElement to have run first.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.enums.DmtUnit;
import com.vmware.loginsight.commons.enums.RntUnit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Every scalar setting is stored as a child tag whose "value" attribute holds the text. Disabled
 * notifications and the dormant-host whitelist are stored as nested lists of child tags.
 */
public class AlertsConfig extends SimpleWriteableSectionHandler {

    /**
     * Root tag name built by generateVisibleRoot and returned by getConfigSectionName.
     */
    public static final String CONFIG_SECTION = "alerts";
    /**
     * Wrapper tag for the disabled list. getDisabledNotifcations looks for it among the direct
     * children of the section, and if several wrappers are present their entries go into one set.
     */
    public static final String DISABLED_NOTIFICATIONS_SUBSECTION = "disabled-notifications";
    /**
     * Attribute on each notification tag that holds the pattern. On load a trailing ".*" is cut
     * off and on save ".*" is appended, so "abc.*" loads as "abc" and saves as "abc.*" again.
     */
    public static final String NOTIFICATION_PATTERN_TAG = "pattern";
    /**
     * Used only when writing; loading reads every child of the wrapper whatever its tag name.
     */
    public static final String NOTIFICATION_TAG = "notification";

    public static final String SUSPEND_ALERTS_SECTION = "suspend-alerts";
    public static final boolean DEFAULT_SUSPEND_ALERTS = false;
    public static final String DISABLE_ALERTS_SNOOZING = "disable-alerts-snoozing";
    public static final boolean DEFAULT_DISABLE_ALERTS_SNOOZING = false;

    public static final String LOG_ALERTS_SECTION = "log-alerts";
    public static final boolean DEFAULT_LOG_ALERTS = true;

    public static final String ADMIN_ALERT_RECEIVERS_SECTION = "admin-alert-receivers";
    public static final String ADMIN_ALERT_WEBHOOKS_URLS_SECTION = "admin-alert-webhooks-urls";
    /**
     * Unlike most keys these three use underscores; the text is the exact tag name read and
     * written, so it has to match saved files character for character.
     */
    public static final String WEBHOOK_NOTIFICATIONS_ENABLED = "webhook_notifications_enabled";
    public static final String VALIDATE_WEBHOOK_URLS_CERTIFICATE = "validate_webhook_urls_certificate";
    public static final String WEBHOOK_SEND_TIMEOUT_MILLIS = "webhook_send_timeout_millis";
    public static final String ALERTS_HISTORY_ENABLED = "alerts-history-enabled";
    public static final String ALERTS_HISTORY_RECORDS_TTL_DAYS = "alerts-history-records-ttl-days";
    public static final String AUTO_DISABLE_SLOW_ALERTS = "auto-disable-slow-alerts";
    /**
     * The key text, not the constant name, is what loadElement reads and generateVisibleRoot
     * writes, so changing its spelling stops previously saved values from being recognised.
     */
    public static final String AUTO_DISABLE_SLOW_ALERTS_THRESHOLD_MILLIS = "auto-disable-slow-alerts-treshold-millis";
    public static final String AUTO_DISABLE_SLOW_ALERTS_ITERATIONS_TRESHOLD = "auto-disable-slow-alerts-iterations-treshold";
    public static final String NEW_EVENT_TYPE_ALERTS_ENABLED = "new-event-type-alerts-enabled";
    public static final String NEW_EVENT_TYPE_COMPARE_MINUTES = "new-event-type-compare-minutes";
    public static final String SCHEDULED_QUERY_DB_SYNC_INTERVAL_SECONDS = "scheduled-query-db-sync-interval-seconds";
    public static final String ALERT_ON_ALERTS_RUNNING_BEHIND_SCHEDULE_THRESHOLD_MINUTES = "alert-on-alerts-running-behind-schedule-threshold-minutes";
    public static final String MAX_RESULTS_PER_ALERT = "max-results-per-alert";
    public static final String USE_OLD_EMAIL_SUBJECT = "use-old-email-subject";
    public static final String MAX_EVENT_TYPE_RETENTION_DAYS = "max-event-types-retention-days";
    public static final String SYSTEM_ALERTS_DEFAULT_DUPLICATE_SUPPRESSION_PERIOD_SECONDS = "system-alerts-default-duplicate-suppression-seconds";

    /**
     * An empty receivers string is the case isCustomAlertReceiver reports as false; the webhook
     * URL default below plays the same part for isCustomWebhookReceiver.
     */
    public static final String DEFAULT_ADMIN_ALERT_RECEIVERS  = "";
    public static final String DEFAULT_ADMIN_ALERT_WEBHOOKS_URLS_SECTION = "";

    public static final String RETENTION_NOTIFICATION_THRESHOLD_SECTION = "retention-notification-threshold";
    public static final String RETENTION_NOTIFICATION_ENABLED_SECTION = "retention-notification-enabled";
    /**
     * Thirty days: 30 × 86,400 = 2,592,000 seconds. setRntWithUnit falls back to it for a
     * non-positive count, and getRntWithUnit reports it when the stored threshold is not positive.
     */
    public static final int DEFAULT_RETENTION_NOTIFICATION_THRESHOLD_SEC = 30 * 86400;
    public static final boolean DEFAULT_RETENTION_NOTIFICATION_ENABLED = true;

    /**
     * The threshold under this tag is stored in seconds; getDmtEnabled treats any value of zero or
     * less as dormant-host alerting switched off.
     */
    public static final String DORMANT_HOSTS_ALERT_SECTION = "dormant-hosts-threshold";
    // A whitelist of hosts to not alert for inactivity
    public static final String DORMANT_HOSTS_ALERTING_WHITELIST_SECTION = "dormant-hosts-whitelist";
    // 1 day in sec
    public static final int DEFAULT_DORMANT_HOSTS_ALERT_THRESHOLD_SEC = 24 * 60 * 60;
    /**
     * The threshold field starts at this value, not at DEFAULT_DORMANT_HOSTS_ALERT_THRESHOLD_SEC,
     * and generateVisibleRoot passes it as the default for the threshold tag.
     */
    public static final int DORMANT_HOSTS_ALERT_THRESHOLD_DISABLED = 0;
    // Initial delay of 10 minutes before alerting dormant hosts
    public static final int DEFAULT_INIT_DORMANT_HOSTS_ALERT_DELAY_SECS = 10 * 60;

    public static final String USE_SHORT_URLS_SECTION = "use-short-urls";
    public static final boolean DEFAULT_USE_SHORT_URLS = true;
    public static final boolean DEFAULT_WEBHOOK_NOTIFICATIONS_ENABLED = true;
    public static final boolean DEFAULT_VALIDATE_WEBHOOK_URLS_CERTIFICATE = true;

    /**
     * Thirty seconds expressed as 30,000 ms; the int cast keeps the whole value because it is far
     * below Integer.MAX_VALUE.
     */
    public static final int DEFAULT_WEBHOOK_SEND_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(30);
    public static final int DEFAULT_ALERTS_HISTORY_RECORDS_TTL_DAYS = 30;
    public static final boolean DEFAULT_ALERTS_HISTORY_ENABLED = true;
    public static final boolean DEFAULT_AUTO_DISABLE_SLOW_ALERTS = true;
    /**
     * One hour is 3,600,000 ms, which still fits in an int.
     */
    public static final int DEFAULT_AUTO_DISABLE_SLOW_ALERTS_THRESHOLD_MILLIS = (int) TimeUnit.HOURS.toMillis(1);
    public static final int DEFAULT_AUTO_DISABLE_SLOW_ALERTS_ITERATIONS_TRESHOLD = 10;
    public static final boolean DEFAULT_NEW_EVENT_TYPE_ALERTS_ENABLED = true;
    /**
     * Seven days expressed as 7 × 1,440 = 10,080 minutes.
     */
    public static final int DEFAULT_NEW_EVENT_TYPE_COMPARE_MINUTES = (int) TimeUnit.DAYS.toMinutes(7);
    public static final int DEFAULT_SCHEDULED_QUERY_DB_SYNC_INTERVAL_SECONDS = 300;
    public static final int DEFAULT_ALERT_ON_ALERTS_RUNNING_BEHIND_SCHEDULE_THRESHOLD_MINUTES = 180;
    public static final int DEFAULT_MAX_RESULTS_PER_ALERT = 100;
    public static final boolean DEFAULT_USE_OLD_EMAIL_SUBJECT = false;
    public static final int DEFAULT_MAX_EVENT_TYPE_RETENTION_DAYS = 90;
    /**
     * One day, 86,400 seconds.
     */
    public static final int DEFAULT_SYSTEM_ALERTS_DEFAULT_DUPLICATE_SUPPRESSION_SECONDS = (int) TimeUnit.DAYS.toSeconds(1);

    /**
     * Every field below starts at a DEFAULT_ constant except four: dormantHostsAlertThresholdSec
     * (the disabled value 0), dormantHostsAlertWhitelist (null), disabledNotifications (an empty
     * set) and allSystemAlerts (null).
     */
    private boolean suspendAlerts = DEFAULT_SUSPEND_ALERTS;
    private boolean disableAlertsSnoozing = DEFAULT_DISABLE_ALERTS_SNOOZING;
    private boolean logAlerts = DEFAULT_LOG_ALERTS;
    private boolean useShortUrls = DEFAULT_USE_SHORT_URLS;
    private boolean webhooksNotifcationsEnabled = DEFAULT_WEBHOOK_NOTIFICATIONS_ENABLED;
    private boolean validateWebhookUrlsCertificate = DEFAULT_VALIDATE_WEBHOOK_URLS_CERTIFICATE;

    private int webhookSendTimeoutMillis = DEFAULT_WEBHOOK_SEND_TIMEOUT_MILLIS;

    private int scheduledQueryDbSyncIntervalSeconds = DEFAULT_SCHEDULED_QUERY_DB_SYNC_INTERVAL_SECONDS;

    private int maxResultsPerAlert = DEFAULT_MAX_RESULTS_PER_ALERT;

    private boolean useOldEmailSubject = DEFAULT_USE_OLD_EMAIL_SUBJECT;

    private int systemAlertDefaultDuplicateSuppressionSeconds = DEFAULT_SYSTEM_ALERTS_DEFAULT_DUPLICATE_SUPPRESSION_SECONDS;

    private String adminAlertReceivers = DEFAULT_ADMIN_ALERT_RECEIVERS;
    private String adminAlertWebhooksUrls = DEFAULT_ADMIN_ALERT_WEBHOOKS_URLS_SECTION;
    /**
     * Seconds, read and written directly by setRntWithUnit and getRntWithUnit as well as by its
     * own getter and setter.
     */
    private int retentionNotificationThresholdSec = DEFAULT_RETENTION_NOTIFICATION_THRESHOLD_SEC;
    /**
     * getRetentionNotificationEnabled combines this flag with the threshold, so the flag alone
     * does not decide what callers see.
     */
    private boolean retentionNotificationEnabled = DEFAULT_RETENTION_NOTIFICATION_ENABLED;

    private boolean alertsHistoryEnabled = DEFAULT_ALERTS_HISTORY_ENABLED;
    private int alertsHistoryTtlDays = DEFAULT_ALERTS_HISTORY_RECORDS_TTL_DAYS;

    /**
     * Starts at 0, so getDmtEnabled is false and getDormantAlertPollingPeriod gives 86,400 until a
     * positive threshold is loaded or set.
     */
    private int dormantHostsAlertThresholdSec = DORMANT_HOSTS_ALERT_THRESHOLD_DISABLED;
    /**
     * Null until a whitelist tag is loaded or the setter is called. loadElement replaces it only
     * when the tag is present, and generateVisibleRoot writes the list only when it is non-null.
     */
    private Set<String> dormantHostsAlertWhitelist;

    private boolean autoDisableSlowAlerts = DEFAULT_AUTO_DISABLE_SLOW_ALERTS;
    private int autoDisableSlowAlertsTresholdMillis = DEFAULT_AUTO_DISABLE_SLOW_ALERTS_THRESHOLD_MILLIS;
    private int autoDisableSlowAlertsIterationsTreshold = DEFAULT_AUTO_DISABLE_SLOW_ALERTS_ITERATIONS_TRESHOLD;
    
    private boolean newEventTypeAlertsEnabled = DEFAULT_NEW_EVENT_TYPE_ALERTS_ENABLED;
    
    private int newEventTypeCompareMinutes = DEFAULT_NEW_EVENT_TYPE_COMPARE_MINUTES;

    private int alertOnAlertsRunningBehindScheduleThresholdMinutes = DEFAULT_ALERT_ON_ALERTS_RUNNING_BEHIND_SCHEDULE_THRESHOLD_MINUTES;

    private int maxEventTypesRetentionDays = DEFAULT_MAX_EVENT_TYPE_RETENTION_DAYS;

    /**
     * Holds patterns with any single trailing ".*" removed. loadElement replaces the whole set on
     * each load, while changeNotificationStatus edits it in place.
     */
    private Set<String> disabledNotifications = new HashSet<>();

    /**
     * Built by setSystemAlerts at the end of loadElement and null before that. getAllSystemAlerts
     * hands out this same list object.
     */
    private List<SystemAlertsConfig> allSystemAlerts;
    /**
     * Reads the section in a fixed order. The disabled-notification patterns come first because
     * setSystemAlerts, called last, checks every alert against them. Each scalar read passes the
     * tag name, the attribute "value" and the field's present value, and the result overwrites the
     * field.
     */
    @Override
    protected void loadElement(Element element) throws Exception {
        setDisabledNotifications(getDisabledNotifcations(element));
        this.suspendAlerts = XmlConfigReader.readBooleanAttribute(element, SUSPEND_ALERTS_SECTION,
                "value", this.suspendAlerts);
        this.disableAlertsSnoozing = XmlConfigReader.readBooleanAttribute(element, DISABLE_ALERTS_SNOOZING,
                "value", this.disableAlertsSnoozing);
        // Receivers are held as one string. This class never splits it; it only compares it with
        // the empty string in isCustomAlertReceiver.
        this.adminAlertReceivers = XmlConfigReader.readStringAttribute(element, ADMIN_ALERT_RECEIVERS_SECTION, "value", this.adminAlertReceivers);
        this.retentionNotificationThresholdSec = XmlConfigReader.readIntAttribute(element,
                RETENTION_NOTIFICATION_THRESHOLD_SECTION, "value", this.retentionNotificationThresholdSec);
        this.retentionNotificationEnabled = XmlConfigReader.readBooleanAttribute(element,
                RETENTION_NOTIFICATION_ENABLED_SECTION, "value", this.retentionNotificationEnabled);
        // Read as plain seconds, with no unit conversion, unlike setDmtWithUnit.
        this.dormantHostsAlertThresholdSec = XmlConfigReader.readIntAttribute(element,
                DORMANT_HOSTS_ALERT_SECTION, "value", this.dormantHostsAlertThresholdSec);
        // The whitelist is a child element, and each of its children adds its text as one host.
        // Child tag names are not checked, so the "host" tags written by generateVisibleRoot and
        // any other name load the same way.
        Element dormantHostsWhitelistElement = element.getChild(DORMANT_HOSTS_ALERTING_WHITELIST_SECTION);
        if(dormantHostsWhitelistElement != null){
            // A fresh LinkedHashSet replaces any earlier whitelist; it keeps file order and drops
            // repeated host text, so children a, b, a yield [a, b].
            this.dormantHostsAlertWhitelist = new LinkedHashSet<String>();
            List<Element> hosts = dormantHostsWhitelistElement.getChildren();
            hosts.forEach(e->dormantHostsAlertWhitelist.add(e.getText()));
        }
        this.logAlerts = XmlConfigReader.readBooleanAttribute(element, LOG_ALERTS_SECTION,
                "value", this.logAlerts);
        this.useShortUrls = XmlConfigReader.readBooleanAttribute(element, USE_SHORT_URLS_SECTION,
                "value", this.useShortUrls);
        this.adminAlertWebhooksUrls = XmlConfigReader.readStringAttribute(element, ADMIN_ALERT_WEBHOOKS_URLS_SECTION, "value", this.adminAlertWebhooksUrls);
        this.webhooksNotifcationsEnabled = XmlConfigReader.readBooleanAttribute(element, WEBHOOK_NOTIFICATIONS_ENABLED,
                "value", this.webhooksNotifcationsEnabled);
        this.validateWebhookUrlsCertificate = XmlConfigReader.readBooleanAttribute(element, VALIDATE_WEBHOOK_URLS_CERTIFICATE,
                "value", this.validateWebhookUrlsCertificate);
        this.webhookSendTimeoutMillis = XmlConfigReader.readIntAttribute(element, WEBHOOK_SEND_TIMEOUT_MILLIS,
                "value", this.webhookSendTimeoutMillis);
        // From here on the reads go through the getters and setters. Both are plain field
        // accesses, so the effect is the same as the direct assignments above.
        this.setAlertsHistoryTtlDays(XmlConfigReader.readIntAttribute(element, ALERTS_HISTORY_RECORDS_TTL_DAYS,
                "value", this.getAlertsHistoryTtlDays()));
        this.setAlertsHistoryEnabled(XmlConfigReader.readBooleanAttribute(element, ALERTS_HISTORY_ENABLED,
                "value", this.isAlertsHistoryEnabled()));
        this.setAutoDisableSlowAlerts(XmlConfigReader.readBooleanAttribute(element, AUTO_DISABLE_SLOW_ALERTS,
                "value", this.isAutoDisableSlowAlerts()));
        this.setAutoDisableSlowAlertsTresholdMillis(XmlConfigReader.readIntAttribute(element, AUTO_DISABLE_SLOW_ALERTS_THRESHOLD_MILLIS,
                "value", this.getAutoDisableSlowAlertsTresholdMillis()));
        this.setAutoDisableSlowAlertsIterationsTreshold(XmlConfigReader.readIntAttribute(element, AUTO_DISABLE_SLOW_ALERTS_ITERATIONS_TRESHOLD,
                "value", this.getAutoDisableSlowAlertsIterationsTreshold()));
        this.setNewEventTypeAlertsEnabled(XmlConfigReader.readBooleanAttribute(element, NEW_EVENT_TYPE_ALERTS_ENABLED,
                "value", this.getNewEventTypeAlertsEnabled()));
        this.setNewEventTypeCompareMinutes(XmlConfigReader.readIntAttribute(element, NEW_EVENT_TYPE_COMPARE_MINUTES,
                "value", this.getNewEventTypeCompareMinutes()));

        this.setScheduledQueryDbSyncIntervalSeconds(XmlConfigReader.readIntAttribute(element, SCHEDULED_QUERY_DB_SYNC_INTERVAL_SECONDS,
                "value", this.getScheduledQueryDbSyncIntervalSeconds()));

        this.setAlertOnAlertsRunningBehindScheduleThresholdMinutes(XmlConfigReader.readIntAttribute(element, ALERT_ON_ALERTS_RUNNING_BEHIND_SCHEDULE_THRESHOLD_MINUTES,
                "value", this.getAlertOnAlertsRunningBehindScheduleThresholdMinutes()));

        this.setMaxResultsPerAlert(XmlConfigReader.readIntAttribute(element, MAX_RESULTS_PER_ALERT,
                "value", this.getMaxResultsPerAlert()));

        this.setUseOldEmailSubject(XmlConfigReader.readBooleanAttribute(element, USE_OLD_EMAIL_SUBJECT,
                "value", this.getUseOldEmailSubject()));
        this.setMaxEventTypesRetentionDays(XmlConfigReader.readIntAttribute(element, MAX_EVENT_TYPE_RETENTION_DAYS,
                "value", this.getMaxEventTypesRetentionDays()));
        this.setSystemAlertDefaultDuplicateSuppressionSeconds(XmlConfigReader.readIntAttribute(element,
                SYSTEM_ALERTS_DEFAULT_DUPLICATE_SUPPRESSION_PERIOD_SECONDS,
                "value", this.getSystemAlertDefaultDuplicateSuppressionSeconds()));

        // Runs before setSystemAlerts, which fetches each alert's description through
        // getEvaluatedAlertDescription.
        SystemAlertsConfig.evaluateALertDescriptions();
        // Must stay after setDisabledNotifications so that the rebuilt list reflects the patterns
        // just read.
        setSystemAlerts();
    }

    /**
     * Method to set all the System Alerts
     */
    private void setSystemAlerts() {
        // A new list replaces the old one on every call, so enabled flags changed through
        // changeNotificationStatus are derived again here from disabledNotifications.
        this.allSystemAlerts = new ArrayList<SystemAlertsConfig>();
        // True while the loop is between the REGEX_PATTERN_ALERTS_BEGIN and
        // REGEX_PATTERN_ALERTS_END markers. This relies on values() returning the constants in
        // declaration order.
        boolean regexAlerts = false;

        for (SystemAlertsEnum sysAlert : SystemAlertsEnum.values()) {
            // UNKNOWN_ALERT and both marker constants are skipped, so none of them ever appears in
            // the list.
            if (sysAlert.equals(SystemAlertsEnum.UNKNOWN_ALERT))
            {
                continue;
            }

            else if (sysAlert.equals(SystemAlertsEnum.REGEX_PATTERN_ALERTS_BEGIN))
            {
                regexAlerts = true;
                continue;
            }
            else if (sysAlert.equals(SystemAlertsEnum.REGEX_PATTERN_ALERTS_END))
            {
                regexAlerts = false;
                continue ;
            }

            // An alert starts enabled and is disabled by the first stored entry that equals its
            // name or that, compiled as a regular expression, matches the whole name. For example,
            // entry "disk" disables only "disk", while "disk.+" disables "disk-full" but not
            // "disk".
            boolean alertEnabled = true;

            for (String disabledAlert : this.getDisabledNotifications()) {
                if (disabledAlert.equals(sysAlert.getSystemAlertName()) ||
                        Pattern.compile(disabledAlert).matcher(sysAlert.getSystemAlertName()).matches()) {
                    alertEnabled = false;
                    break;
                }
            }

            String alertName = sysAlert.getSystemAlertName();
            // Names between the markers get ".*" appended, so a regex alert named "x" is listed as
            // "x.*". The disabled check above used the name without this suffix.
            if (regexAlerts)
            {
                alertName = alertName.concat(".*");
            }
            // Each entry carries the adjusted name, the enabled flag worked out above, and the
            // evaluated description for its enum constant.
            SystemAlertsConfig sysAlertConfig = new SystemAlertsConfig(alertName, alertEnabled);
            String alertDescription = SystemAlertsConfig.getEvaluatedAlertDescription(sysAlert);
            sysAlertConfig.setSysAlertDescription(alertDescription);
            this.allSystemAlerts.add(sysAlertConfig);
        }

    }

    /**
     * Method to get all the System Alerts
     */
    public List<SystemAlertsConfig> getAllSystemAlerts() {
        // Null until loadElement has run. Callers receive the field's own list, so changes they
        // make to it are visible through this object.
        return allSystemAlerts;
    }

    public boolean getSuspendAlerts() {
        return suspendAlerts;
    }

    public void setSuspendAlerts(boolean suspendAlerts) {
        this.suspendAlerts = suspendAlerts;
    }

    public boolean getDisableAlertsSnoozing() {
        return disableAlertsSnoozing;
    }

    public void setDisableAlertsSnoozing(boolean disableAlertsSnoozing) {
        this.disableAlertsSnoozing = disableAlertsSnoozing;
    }

    public boolean getLogAlerts() {
        return logAlerts;
    }

    public void setLogAlerts(boolean logAlerts) {
        this.logAlerts = logAlerts;
    }

    public String getAdminAlertReceivers() {
        return adminAlertReceivers;
    }

    public void setAdminAlertReceivers(String receivers) {
        this.adminAlertReceivers = receivers;
    }

    /**
     * True only when getAdminAlertReceivers returns a non-empty string.
     */
    public boolean isCustomAlertReceiver() {
        return !getAdminAlertReceivers().equals("");
    }

    /**
     * True only when getAdminAlertWebhooksUrls returns a non-empty string.
     */
    public boolean isCustomWebhookReceiver() {
        return !getAdminAlertWebhooksUrls().equals("");
    }

    public int getRetentionNotificationThresholdSec() {
        return retentionNotificationThresholdSec;
    }

    public void setRetentionNotificationThresholdSec(int retentionNotificationThresholdSec) {
        this.retentionNotificationThresholdSec = retentionNotificationThresholdSec;
    }

    public boolean getRetentionNotificationEnabled() {
        // A threshold of zero or below (what turning the notification off stores) reports
        // notification as disabled even when the flag is true.
        return retentionNotificationEnabled && retentionNotificationThresholdSec > 0;
    }

    public void setRetentionNotificationEnabled(boolean retentionNotificationEnabled) {
        this.retentionNotificationEnabled = retentionNotificationEnabled;
    }

    public int getDormantHostsAlertThresholdSec() {
        return dormantHostsAlertThresholdSec;
    }

    public void setDormantHostsAlertThresholdSec(int dormantHostsAlertThresholdSec) {
        this.dormantHostsAlertThresholdSec = dormantHostsAlertThresholdSec;
    }

    public Set<String> getDormantHostsAlertWhitelist() {
        return dormantHostsAlertWhitelist;
    }

    /**
     * Stores the given set itself. Passing null makes generateVisibleRoot leave the whitelist out.
     */
    public void setDormantHostsAlertWhitelist(Set<String> dormantHostsAlertWhitelist){
        this.dormantHostsAlertWhitelist  = dormantHostsAlertWhitelist;
    }

    public boolean getUseShortUrls() {
        return useShortUrls;
    }

    public void setUseShortUrls(boolean useShortUrls) {
        this.useShortUrls = useShortUrls;
    }

    /**
     * A count of zero or less turns the notification off: the threshold goes back to the 30-day
     * default and the flag is cleared. A positive count stores count × unit seconds, so 2 of a
     * unit worth 86,400 seconds gives 172,800, and the enabled flag stays as it was.
     */
    public void setRntWithUnit(int num, RntUnit unit) {
        if (num <= 0) {
            this.retentionNotificationThresholdSec = DEFAULT_RETENTION_NOTIFICATION_THRESHOLD_SEC;
            this.retentionNotificationEnabled = false;
        } else {
            this.retentionNotificationThresholdSec = num * unit.getSecValue();
        }
    }

    /**
     * Picks the unit with RntUnit.closestUnit and divides with integer division, so any remainder
     * is dropped; 100,000 seconds with a unit worth 86,400 reads back as 1. A non-positive stored
     * threshold is reported as the 30-day default, which is what setRntWithUnit stores for
     * non-positive input.
     */
    public Pair<Integer, RntUnit> getRntWithUnit() {
        if (this.retentionNotificationThresholdSec <= 0) {
            int defaultSec = DEFAULT_RETENTION_NOTIFICATION_THRESHOLD_SEC;
            RntUnit unit = RntUnit.closestUnit(defaultSec);
            int rntVal = defaultSec / unit.getSecValue();
            return new Pair<>(rntVal, unit);
        }
        RntUnit unit = RntUnit.closestUnit(this.retentionNotificationThresholdSec);
        return new Pair<>(this.retentionNotificationThresholdSec / unit.getSecValue(), unit);
    }

    /**
     * Depends only on the threshold: any positive value counts as on, so there is no separate flag
     * to keep in step.
     */
    public boolean getDmtEnabled() {
        return this.dormantHostsAlertThresholdSec > 0;
    }

    /**
     * Stores count × unit seconds with no range check. A count of 0 gives 0, which getDmtEnabled
     * reports as off, and 3 of a unit worth 3,600 seconds stores 10,800.
     */
    public void setDmtWithUnit(int num, DmtUnit unit) {
        this.dormantHostsAlertThresholdSec = num * unit.getSecValue();
    }

    /**
     * The unit comes from DmtUnit.closestUnit and the count from integer division, so a threshold
     * that is not a whole multiple of that unit loses its remainder.
     */
    public Pair<Integer, DmtUnit> getDmtWithUnit() {
        DmtUnit unit = DmtUnit.closestUnit(this.dormantHostsAlertThresholdSec);
        return new Pair<>(this.dormantHostsAlertThresholdSec / unit.getSecValue(), unit);
    }

    public String getAdminAlertWebhooksUrls() {
        return adminAlertWebhooksUrls;
    }

    public void setAdminAlertWebhooksUrls(final String adminAlertWebhooksUrls) {
        this.adminAlertWebhooksUrls = adminAlertWebhooksUrls;
    }

    public boolean isWebhooksNotifcationsEnabled() {
        return webhooksNotifcationsEnabled;
    }

    public void setWebhooksNotifcationsEnabled(final boolean webhooksNotifcationsEnabled) {
        this.webhooksNotifcationsEnabled = webhooksNotifcationsEnabled;
    }

    public boolean isValidateWebhookUrlsCertificate() {
        return validateWebhookUrlsCertificate;
    }

    public void setValidateWebhookUrlsCertificate(boolean validateWebhookUrlsCertificate) {
        this.validateWebhookUrlsCertificate = validateWebhookUrlsCertificate;
    }

    public int getWebhookSendTimeoutMillis() {
        return webhookSendTimeoutMillis;
    }

    public void setWebhookSendTimeoutMillis(final int webhookSendTimeoutMillis) {
        this.webhookSendTimeoutMillis = webhookSendTimeoutMillis;
    }

    public boolean isAlertsHistoryEnabled() {
        return alertsHistoryEnabled;
    }

    public void setAlertsHistoryEnabled(boolean alertsHistoryEnabled) {
        this.alertsHistoryEnabled = alertsHistoryEnabled;
    }

    public int getAlertsHistoryTtlDays() {
        return alertsHistoryTtlDays;
    }

    public void setAlertsHistoryTtlDays(int alertsHistoryTtlDays) {
        this.alertsHistoryTtlDays = alertsHistoryTtlDays;
    }

    public boolean isAutoDisableSlowAlerts() {
        return autoDisableSlowAlerts;
    }

    public void setAutoDisableSlowAlerts(boolean autoDisableSlowAlerts) {
        this.autoDisableSlowAlerts = autoDisableSlowAlerts;
    }

    public int getAutoDisableSlowAlertsTresholdMillis() {
        return autoDisableSlowAlertsTresholdMillis;
    }

    public void setAutoDisableSlowAlertsTresholdMillis(int autoDisableSlowAlertsTresholdMillis) {
        this.autoDisableSlowAlertsTresholdMillis = autoDisableSlowAlertsTresholdMillis;
    }

    public int getAutoDisableSlowAlertsIterationsTreshold() {
        return autoDisableSlowAlertsIterationsTreshold;
    }

    public void setAutoDisableSlowAlertsIterationsTreshold(int autoDisableSlowAlertsIterationsTreshold) {
        this.autoDisableSlowAlertsIterationsTreshold = autoDisableSlowAlertsIterationsTreshold;
    }

    public boolean getNewEventTypeAlertsEnabled() {
        return newEventTypeAlertsEnabled;
    }

    public void setNewEventTypeAlertsEnabled(boolean newEventTypeAlertsEnabled) {
        this.newEventTypeAlertsEnabled = newEventTypeAlertsEnabled;
    }

    public int getNewEventTypeCompareMinutes() {
        return newEventTypeCompareMinutes;
    }

    public void setNewEventTypeCompareMinutes(int newEventTypeCompareMinutes) {
        this.newEventTypeCompareMinutes = newEventTypeCompareMinutes;
    }

    public int getScheduledQueryDbSyncIntervalSeconds() {
        return scheduledQueryDbSyncIntervalSeconds;
    }

    public void setScheduledQueryDbSyncIntervalSeconds(final int scheduledQueryDbSyncIntervalSeconds) {
        this.scheduledQueryDbSyncIntervalSeconds = scheduledQueryDbSyncIntervalSeconds;
    }

    public int getAlertOnAlertsRunningBehindScheduleThresholdMinutes() {
        return alertOnAlertsRunningBehindScheduleThresholdMinutes;
    }

    public void setAlertOnAlertsRunningBehindScheduleThresholdMinutes(final int alertOnAlertsRunningBehindScheduleThresholdMinutes) {
        this.alertOnAlertsRunningBehindScheduleThresholdMinutes = alertOnAlertsRunningBehindScheduleThresholdMinutes;
    }

      public int getMaxResultsPerAlert() {
        return maxResultsPerAlert;
    }

    public void setMaxResultsPerAlert(final int maxResultsPerAlert) {
        this.maxResultsPerAlert = maxResultsPerAlert;
    }

    public boolean getUseOldEmailSubject() {
        return useOldEmailSubject;
    }

    public void setUseOldEmailSubject(boolean useOldEmailSubject) {
        this.useOldEmailSubject = useOldEmailSubject;
    }

    public int getMaxEventTypesRetentionDays() {
        return maxEventTypesRetentionDays;
    }

    public void setMaxEventTypesRetentionDays(int maxEventTypesRetentionDays) {
        this.maxEventTypesRetentionDays = maxEventTypesRetentionDays;
    }

    public Set<String> getDisabledNotifications() {
        return disabledNotifications;
    }

    /**
     * Replaces the set the rest of the class works on; changeNotificationStatus later adds to and
     * removes from whatever set is passed here. allSystemAlerts is not rebuilt until loadElement
     * runs again.
     */
    public void setDisabledNotifications(Set<String> disabledNotifications) {
        this.disabledNotifications = disabledNotifications;
    }

    /**
     * Expects the exact stored name. Enabling removes only an equal entry, not a regex that also
     * matches, and disabling adds the name as given. Only the first SystemAlertsConfig with an
     * equal name is updated, and allSystemAlerts must already have been built by loadElement.
     */
    public void changeNotificationStatus(String alertName, boolean enabled) {
        if (enabled) {
            this.disabledNotifications.remove(alertName);
        } else {
            this.disabledNotifications.add(alertName);
        }

        for (SystemAlertsConfig sysAlert : this.allSystemAlerts) {
            if (sysAlert.getSysAlertName().equals(alertName)) {
                sysAlert.setSysAlertEnabled(enabled);
                break;
            }
        }
    }

    /**
     * Checks exact membership only. Unlike setSystemAlerts it does not apply stored entries as
     * regular expressions, so a name disabled only through a pattern still reports true here.
     */
    public boolean getAlertStatus(String alertName) {
        return !this.disabledNotifications.contains(alertName);
    }

    /**
     * The threshold maps to a polling period in seconds. Above 0 up to 3,600 gives 600; up to 18,000 (5
     * hours) gives 900; up to 43,200 (12 hours) gives 1,800. Up to 86,400 (1 day) gives 3,600, and
     * up to 604,800 (7 days) gives 18,000. Anything else, including zero and
     * negatives, gives 86,400. For example, a 2-hour threshold of 7,200 is polled every 900
     * seconds.
     */
    public int getDormantAlertPollingPeriod() {
        // The ranges are contiguous and do not overlap; each is open at the bottom and closed at
        // the top, so exactly one range or the fallback applies. Exactly 3,600 returns 600, while
        // 3,601 returns 900.
        if (0 < dormantHostsAlertThresholdSec && dormantHostsAlertThresholdSec <= 3600) {
            return 600;
        }
        if (3600 < dormantHostsAlertThresholdSec && dormantHostsAlertThresholdSec <= 5 * 3600) {
            return 900;
        }
        if (5 * 3600 < dormantHostsAlertThresholdSec && dormantHostsAlertThresholdSec <= 12 * 3600) {
            return 1800;
        }
        if (12 * 3600 < dormantHostsAlertThresholdSec && dormantHostsAlertThresholdSec <= 24 * 3600) {
            return 3600;
        }
        if (24 * 3600 < dormantHostsAlertThresholdSec && dormantHostsAlertThresholdSec <= 7 * 24 * 3600) {
            return 5 * 3600;
        }
        return 24 * 3600;
    }

    /**
     * Reads the alerts which are disabled in the config file
     * @param element
     * @return Set of disabled notifications
     */
    private Set<String> getDisabledNotifcations(Element element) {
        Set<String> disabledNotifications =  new HashSet<>();
        // Scans every direct child and acts only on wrappers named disabled-notifications. Several
        // wrappers add into one set, and with no wrapper the result is an empty set.
        List<Element> allElements = element.getChildren();
        allElements.forEach(e -> {
            if (!e.getName().equals(DISABLED_NOTIFICATIONS_SUBSECTION)) {
                return;
            }

            List<Element> disabledNotificationsEl = e.getChildren();
            disabledNotificationsEl.forEach(disabledNotification -> {
                // Each child of a wrapper is expected to carry the pattern attribute; its value is
                // used as written apart from the suffix step below.
                String pattern = disabledNotification.getAttributeValue(NOTIFICATION_PATTERN_TAG);
                // Only one final ".*" is removed: "abc.*" becomes "abc", "abc.*.*" becomes
                // "abc.*", and "abc" stays as it is. The HashSet then merges patterns that end up
                // equal, such as "abc" and "abc.*".
                if (pattern.endsWith(".*"))
                {
                    pattern = pattern.substring(0, pattern.length() - 2);
                }
                disabledNotifications.add(pattern);
            });
        });

        return disabledNotifications;
    }

    /**
     * Gets the default duplicate suppression time (in seconds) that applies to the system alerts.
     *
     * @return default duplicate suppression time in seconds.
     */
    public int getSystemAlertDefaultDuplicateSuppressionSeconds() {
        return systemAlertDefaultDuplicateSuppressionSeconds;
    }

    public void setSystemAlertDefaultDuplicateSuppressionSeconds(int systemAlertDefaultDuplicateSuppressionSeconds) {
        this.systemAlertDefaultDuplicateSuppressionSeconds = systemAlertDefaultDuplicateSuppressionSeconds;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    /**
     * Builds a new element on each call from the current fields, using the same tag names that
     * loadElement reads. Each scalar setting is passed as text along with the negated
     * outputDefaults flag and its default's text. The disabled list and the whitelist are added
     * directly rather than through XmlConfigSetter.
     */
    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element element = new Element(CONFIG_SECTION);
        // The wrapper is written only when the set is non-empty. The HashSet's iteration order
        // decides the order of the notification tags.
        if (!getDisabledNotifications().isEmpty()) {
            Element disabledNotificationsElement = new Element(DISABLED_NOTIFICATIONS_SUBSECTION);
            getDisabledNotifications().forEach(notificationPattern -> {
                Element disabledNotificationEl = new Element(NOTIFICATION_TAG);
                // Adds ".*" to every entry, so whatever getDisabledNotifcations stripped comes
                // back on save, and entries stored without it gain it: "abc" saves as "abc.*",
                // which loads again as "abc".
                disabledNotificationEl.setAttribute(NOTIFICATION_PATTERN_TAG, notificationPattern + ".*");
                disabledNotificationsElement.addContent(disabledNotificationEl);
            });
            element.addContent(disabledNotificationsElement);
        }
        XmlConfigSetter.setAttributeValue(element, SUSPEND_ALERTS_SECTION, "value", String.valueOf(this.suspendAlerts), !outputDefaults, String.valueOf(DEFAULT_SUSPEND_ALERTS));
        XmlConfigSetter.setAttributeValue(element, DISABLE_ALERTS_SNOOZING, "value", String.valueOf(this.disableAlertsSnoozing), !outputDefaults, String.valueOf(DEFAULT_DISABLE_ALERTS_SNOOZING));
        XmlConfigSetter.setAttributeValue(element, ADMIN_ALERT_RECEIVERS_SECTION, "value", StringUtils.safeString(this.adminAlertReceivers), !outputDefaults,
                DEFAULT_ADMIN_ALERT_RECEIVERS);
        XmlConfigSetter.setAttributeValue(element, RETENTION_NOTIFICATION_THRESHOLD_SECTION, "value", String.valueOf(this.retentionNotificationThresholdSec),!outputDefaults,
                String.valueOf(DEFAULT_RETENTION_NOTIFICATION_THRESHOLD_SEC));
        XmlConfigSetter.setAttributeValue(element, RETENTION_NOTIFICATION_ENABLED_SECTION, "value", String.valueOf(this.retentionNotificationEnabled), !outputDefaults,
                String.valueOf(DEFAULT_RETENTION_NOTIFICATION_ENABLED));
        // The default passed here is 0, the disabled value, matching the field's starting value
        // rather than the one-day constant.
        XmlConfigSetter.setAttributeValue(element, DORMANT_HOSTS_ALERT_SECTION, "value", String.valueOf(this.dormantHostsAlertThresholdSec), !outputDefaults,
                String.valueOf(DORMANT_HOSTS_ALERT_THRESHOLD_DISABLED));
        // Written whenever the set is non-null, even when it is empty, which gives a whitelist tag
        // with no hosts; loading that tag back yields an empty set rather than null.
        if (this.dormantHostsAlertWhitelist != null){
            Element whiteList = new Element(DORMANT_HOSTS_ALERTING_WHITELIST_SECTION);
            dormantHostsAlertWhitelist.forEach(s -> {
                // Each host becomes a "host" tag holding the name as its text, in the set's
                // iteration order.
                Element h = new Element("host");
                h.setText(s);
                whiteList.addContent(h);
            });
            element.addContent(whiteList);
        }

        XmlConfigSetter.setAttributeValue(element, LOG_ALERTS_SECTION, "value", String.valueOf(this.logAlerts), !outputDefaults, String.valueOf(DEFAULT_LOG_ALERTS));
        XmlConfigSetter.setAttributeValue(element, USE_SHORT_URLS_SECTION, "value",  String.valueOf(this.useShortUrls), !outputDefaults, String.valueOf(DEFAULT_USE_SHORT_URLS));
        XmlConfigSetter.setAttributeValue(element, ADMIN_ALERT_WEBHOOKS_URLS_SECTION,
                "value", StringUtils.safeString(this.adminAlertWebhooksUrls), !outputDefaults, DEFAULT_ADMIN_ALERT_WEBHOOKS_URLS_SECTION);
        XmlConfigSetter.setAttributeValue(element, WEBHOOK_NOTIFICATIONS_ENABLED, "value", String.valueOf(this.webhooksNotifcationsEnabled), !outputDefaults, String.valueOf(DEFAULT_WEBHOOK_NOTIFICATIONS_ENABLED));
        XmlConfigSetter.setAttributeValue(element, VALIDATE_WEBHOOK_URLS_CERTIFICATE, "value", String.valueOf(this.validateWebhookUrlsCertificate), !outputDefaults, String.valueOf(DEFAULT_VALIDATE_WEBHOOK_URLS_CERTIFICATE));
        XmlConfigSetter.setAttributeValue(element, WEBHOOK_SEND_TIMEOUT_MILLIS, "value", String.valueOf(this.webhookSendTimeoutMillis), !outputDefaults, String.valueOf(DEFAULT_WEBHOOK_SEND_TIMEOUT_MILLIS));

        XmlConfigSetter.setAttributeValue(element, ALERTS_HISTORY_RECORDS_TTL_DAYS,
                "value", String.valueOf(this.getAlertsHistoryTtlDays()), !outputDefaults, String.valueOf(DEFAULT_ALERTS_HISTORY_RECORDS_TTL_DAYS));

        XmlConfigSetter.setAttributeValue(element, ALERTS_HISTORY_ENABLED,
                "value", String.valueOf(this.isAlertsHistoryEnabled()), !outputDefaults, String.valueOf(DEFAULT_ALERTS_HISTORY_ENABLED));

        XmlConfigSetter.setAttributeValue(element, AUTO_DISABLE_SLOW_ALERTS,
                "value", String.valueOf(this.isAutoDisableSlowAlerts()), !outputDefaults, String.valueOf(DEFAULT_AUTO_DISABLE_SLOW_ALERTS));

        XmlConfigSetter.setAttributeValue(element, AUTO_DISABLE_SLOW_ALERTS_THRESHOLD_MILLIS,
                "value", String.valueOf(this.getAutoDisableSlowAlertsTresholdMillis()), !outputDefaults, String.valueOf(DEFAULT_AUTO_DISABLE_SLOW_ALERTS_THRESHOLD_MILLIS));

        XmlConfigSetter.setAttributeValue(element, AUTO_DISABLE_SLOW_ALERTS_ITERATIONS_TRESHOLD,
                "value", String.valueOf(this.getAutoDisableSlowAlertsIterationsTreshold()), !outputDefaults, String.valueOf(DEFAULT_AUTO_DISABLE_SLOW_ALERTS_ITERATIONS_TRESHOLD));

        XmlConfigSetter.setAttributeValue(element, NEW_EVENT_TYPE_ALERTS_ENABLED,
                "value", String.valueOf(this.getNewEventTypeAlertsEnabled()), !outputDefaults, String.valueOf(DEFAULT_NEW_EVENT_TYPE_ALERTS_ENABLED));

        XmlConfigSetter.setAttributeValue(element, NEW_EVENT_TYPE_COMPARE_MINUTES,
                "value", String.valueOf(this.getNewEventTypeCompareMinutes()), !outputDefaults, String.valueOf(DEFAULT_NEW_EVENT_TYPE_COMPARE_MINUTES));

        XmlConfigSetter.setAttributeValue(element, SCHEDULED_QUERY_DB_SYNC_INTERVAL_SECONDS,
                "value", String.valueOf(this.getScheduledQueryDbSyncIntervalSeconds()), !outputDefaults, String.valueOf(DEFAULT_SCHEDULED_QUERY_DB_SYNC_INTERVAL_SECONDS));

        XmlConfigSetter.setAttributeValue(element, ALERT_ON_ALERTS_RUNNING_BEHIND_SCHEDULE_THRESHOLD_MINUTES,
                "value", String.valueOf(this.getAlertOnAlertsRunningBehindScheduleThresholdMinutes()), !outputDefaults, String.valueOf(DEFAULT_ALERT_ON_ALERTS_RUNNING_BEHIND_SCHEDULE_THRESHOLD_MINUTES));

        XmlConfigSetter.setAttributeValue(element, MAX_RESULTS_PER_ALERT,
                "value", String.valueOf(this.getMaxResultsPerAlert()), !outputDefaults, String.valueOf(DEFAULT_MAX_RESULTS_PER_ALERT));

        XmlConfigSetter.setAttributeValue(element, USE_OLD_EMAIL_SUBJECT,
                "value", String.valueOf(this.getUseOldEmailSubject()), !outputDefaults, String.valueOf(DEFAULT_USE_OLD_EMAIL_SUBJECT));

        XmlConfigSetter.setAttributeValue(element, MAX_EVENT_TYPE_RETENTION_DAYS,
                "value", String.valueOf(this.getMaxEventTypesRetentionDays()), !outputDefaults, String.valueOf(DEFAULT_MAX_EVENT_TYPE_RETENTION_DAYS));

        XmlConfigSetter.setAttributeValue(element, SYSTEM_ALERTS_DEFAULT_DUPLICATE_SUPPRESSION_PERIOD_SECONDS,
                "value", String.valueOf(this.getSystemAlertDefaultDuplicateSuppressionSeconds()), !outputDefaults, String.valueOf(DEFAULT_SYSTEM_ALERTS_DEFAULT_DUPLICATE_SUPPRESSION_SECONDS));

        return element;
    }

    /**
     * Merges the first child of the given element into this config section.
     *
     * @param root The merge element to apply to this config.
     */
    @Override
    public void merge(Element root) throws Exception {
        super.mergeFirstChild(root);
    }
}
