/*
 * Carries the alert settings as a serializable bean whose private fields each have a public getter
 * and setter; SystemAlertsProvider fills one from AlertsConfig when reading and reads one back
 * when writing. No accessor validates, converts or copies: setters store the argument as given and
 * getters return it. Fields start at Java defaults, except the rnt pair, which starts at 1 and
 * MONTHS.
 */
package com.vmware.loginsight.api.providers.config.data.systemAlerts;

import com.vmware.loginsight.commons.enums.RntUnit;

import java.io.Serializable;
import java.util.Set;

public class SystemAlertsRequest implements Serializable {
    /**
     * Kept fixed so serialized instances stay compatible; a stream carrying a different value
     * fails to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 2409682807598187010L;
    
    /**
     * Both receiver fields are single Strings whose structure is not inspected here; they stay
     * null until set.
     */
    private String adminAlertReceivers;
    private String adminAlertWebhooksUrls;
    /**
     * Int fields start at 0, so any int a caller leaves unset is written into the configuration as
     * 0 when the request reaches SystemAlertsProvider.setAlertsConfig.
     */
    private int alertOnAlertsRunningBehindScheduleThresholdMinutes;
    private int alertsHistoryTtlDays;
    private int autoDisableSlowAlertsIterationsTreshold;
    private int autoDisableSlowAlertsTresholdMillis;
    /**
     * Null until set; the setter keeps the caller's Set object itself, so later changes to that
     * Set show through the getter.
     */
    private Set<String> disabledNotifications;
    /**
     * Boolean fields use is-prefixed getters, which the provider calls when it writes the
     * configuration.
     */
    private boolean logAlerts;
    private int maxEventTypesRetentionDays;
    private int maxResultsPerAlert;
    private boolean newEventTypeAlertsEnabled;
    private int newEventTypeCompareMinutes;
    private int retentionNotificationThresholdSec;
    /**
     * Boxed, unlike the other numbers, so it can hold null. It starts at 1, so a request that
     * never sets it carries 1 together with MONTHS.
     */
    private Integer rntValue = 1;
    /**
     * The provider passes this together with rntValue to a single AlertsConfig setter, so the two
     * should be set as a pair.
     */
    private RntUnit rntUnit = RntUnit.MONTHS;
    private int scheduledQueryDbSyncIntervalSeconds;
    private boolean suspendAlerts;
    private int systemAlertDefaultDuplicateSuppressionSeconds;
    private boolean useOldEmailSubject;
    private boolean useShortUrls;
    private int webhookSendTimeoutMillis;

    public String getAdminAlertReceivers() {
        return adminAlertReceivers;
    }

    public String getAdminAlertWebhooksUrls() {
        return adminAlertWebhooksUrls;
    }

    public int getAlertOnAlertsRunningBehindScheduleThresholdMinutes() {
        return alertOnAlertsRunningBehindScheduleThresholdMinutes;
    }

    public int getAlertsHistoryTtlDays() {
        return alertsHistoryTtlDays;
    }

    public int getAutoDisableSlowAlertsIterationsTreshold() {
        return autoDisableSlowAlertsIterationsTreshold;
    }

    public int getAutoDisableSlowAlertsTresholdMillis() {
        return autoDisableSlowAlertsTresholdMillis;
    }

    /**
     * Returns the stored Set itself, so a caller that modifies it also changes this request.
     */
    public Set<String> getDisabledNotifications() {
        return disabledNotifications;
    }

    public boolean isLogAlerts() {
        return logAlerts;
    }

    public int getMaxEventTypesRetentionDays() {
        return maxEventTypesRetentionDays;
    }

    public int getMaxResultsPerAlert() {
        return maxResultsPerAlert;
    }

    public boolean isNewEventTypeAlertsEnabled() {
        return newEventTypeAlertsEnabled;
    }

    public int getNewEventTypeCompareMinutes() {
        return newEventTypeCompareMinutes;
    }

    public int getRetentionNotificationThresholdSec() {
        return retentionNotificationThresholdSec;
    }

    /**
     * Returns null after setRntValue(null); unboxing that result to int would throw
     * NullPointerException.
     */
    public Integer getRntValue() {
        return rntValue;
    }

    public RntUnit getRntUnit() {
        return rntUnit;
    }

    public int getScheduledQueryDbSyncIntervalSeconds() {
        return scheduledQueryDbSyncIntervalSeconds;
    }

    public boolean isSuspendAlerts() {
        return suspendAlerts;
    }

    public int getSystemAlertDefaultDuplicateSuppressionSeconds() {
        return systemAlertDefaultDuplicateSuppressionSeconds;
    }

    public boolean isUseOldEmailSubject() {
        return useOldEmailSubject;
    }

    public boolean isUseShortUrls() {
        return useShortUrls;
    }

    public int getWebhookSendTimeoutMillis() {
        return webhookSendTimeoutMillis;
    }

    public void setAdminAlertReceivers(String adminAlertReceivers) {
        this.adminAlertReceivers = adminAlertReceivers;
    }

    public void setAdminAlertWebhooksUrls(String adminAlertWebhooksUrls) {
        this.adminAlertWebhooksUrls = adminAlertWebhooksUrls;
    }

    public void setAlertOnAlertsRunningBehindScheduleThresholdMinutes(int alertOnAlertsRunningBehindScheduleThresholdMinutes) {
        this.alertOnAlertsRunningBehindScheduleThresholdMinutes = alertOnAlertsRunningBehindScheduleThresholdMinutes;
    }

    public void setAlertsHistoryTtlDays(int alertsHistoryTtlDays) {
        this.alertsHistoryTtlDays = alertsHistoryTtlDays;
    }

    public void setAutoDisableSlowAlertsIterationsTreshold(int autoDisableSlowAlertsIterationsTreshold) {
        this.autoDisableSlowAlertsIterationsTreshold = autoDisableSlowAlertsIterationsTreshold;
    }

    public void setAutoDisableSlowAlertsTresholdMillis(int autoDisableSlowAlertsTresholdMillis) {
        this.autoDisableSlowAlertsTresholdMillis = autoDisableSlowAlertsTresholdMillis;
    }

    public void setDisabledNotifications(Set<String> disabledNotifications) {
        this.disabledNotifications = disabledNotifications;
    }

    public void setLogAlerts(boolean logAlerts) {
        this.logAlerts = logAlerts;
    }

    public void setMaxEventTypesRetentionDays(int maxEventTypesRetentionDays) {
        this.maxEventTypesRetentionDays = maxEventTypesRetentionDays;
    }

    public void setMaxResultsPerAlert(int maxResultsPerAlert) {
        this.maxResultsPerAlert = maxResultsPerAlert;
    }

    public void setNewEventTypeAlertsEnabled(boolean newEventTypeAlertsEnabled) {
        this.newEventTypeAlertsEnabled = newEventTypeAlertsEnabled;
    }

    public void setNewEventTypeCompareMinutes(int newEventTypeCompareMinutes) {
        this.newEventTypeCompareMinutes = newEventTypeCompareMinutes;
    }

    public void setRetentionNotificationThresholdSec(int retentionNotificationThresholdSec) {
        this.retentionNotificationThresholdSec = retentionNotificationThresholdSec;
    }

    /**
     * Null is accepted and passed on unchanged by the provider.
     */
    public void setRntValue(Integer rntValue) {
        this.rntValue = rntValue;
    }

    /**
     * Null is accepted too, and nothing ties the unit to the stored value.
     */
    public void setRntUnit(RntUnit rntUnit) {
        this.rntUnit = rntUnit;
    }

    public void setScheduledQueryDbSyncIntervalSeconds(int scheduledQueryDbSyncIntervalSeconds) {
        this.scheduledQueryDbSyncIntervalSeconds = scheduledQueryDbSyncIntervalSeconds;
    }

    public void setSuspendAlerts(boolean suspendAlerts) {
        this.suspendAlerts = suspendAlerts;
    }

    public void setSystemAlertDefaultDuplicateSuppressionSeconds(int systemAlertDefaultDuplicateSuppressionSeconds) {
        this.systemAlertDefaultDuplicateSuppressionSeconds = systemAlertDefaultDuplicateSuppressionSeconds;
    }

    public void setUseOldEmailSubject(boolean useOldEmailSubject) {
        this.useOldEmailSubject = useOldEmailSubject;
    }

    public void setUseShortUrls(boolean useShortUrls) {
        this.useShortUrls = useShortUrls;
    }

    /**
     * Like every setter here, it has no range check, so zero or negative values pass straight
     * through to the configuration.
     */
    public void setWebhookSendTimeoutMillis(int webhookSendTimeoutMillis) {
        this.webhookSendTimeoutMillis = webhookSendTimeoutMillis;
    }
}
