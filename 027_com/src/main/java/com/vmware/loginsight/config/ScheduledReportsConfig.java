/*
 * Holds the settings that steer scheduled reports as plain fields, such as suspending or logging
 * them, auto-disabling slow ones, a database sync interval, an alert threshold and a parallel
 * count. Each field starts at its matching DEFAULT_ constant. loadElement overwrites the fields
 * from a configuration XML element, and generateVisibleRoot turns the same fields back into a new
 * "scheduled-reports" element. Both read through the same getters and setters that other code
 * uses, so a value set at runtime is what the next generateVisibleRoot writes out. Each setting
 * pairs a child-name constant with a typed default, and the read, the write and the field must all
 * use that same pair.
 */
package com.vmware.loginsight.config;

import java.util.concurrent.TimeUnit;

import org.jdom.Element;

/**
 * Both loading and writing go through a "value" attribute on a child element named by one of the
 * constants below.
 */
public class ScheduledReportsConfig extends SimpleWriteableSectionHandler {

    /**
     * Names the root element built by generateVisibleRoot and returned by getConfigSectionName.
     */
    public static final String CONFIG_SECTION = "scheduled-reports";

    public static final String SUSPEND_REPORTS_SECTION = "suspend-reports";
    public static final boolean DEFAULT_SUSPEND_REPORTS_SECTION = false;

    public static final String LOG_REPORTS_SECTION = "log-reports";
    public static final boolean DEFAULT_LOG_REPORTS_SECTION = true;

    public static final String AUTO_DISABLE_SLOW_REPORTS = "auto-disable-slow-reports";
    public static final boolean DEFAULT_AUTO_DISABLE_SLOW_REPORTS = true;

    /**
     * The key string keeps the spelling "treshold". The default is TimeUnit.HOURS.toMillis(1) =
     * 3,600,000 ms, which fits in an int, so the cast loses nothing. An int holds about 596 hours
     * at most.
     */
    public static final String AUTO_DISABLE_SLOW_REPORTS_THRESHOLD_MILLIS = "auto-disable-slow-reports-treshold-millis";
    public static final int DEFAULT_AUTO_DISABLE_SLOW_REPORTS_THRESHOLD_MILLIS = (int) TimeUnit.HOURS.toMillis(1);

    /**
     * The key string keeps the spelling "treshold". It counts iterations, unlike the millisecond
     * threshold above.
     */
    public static final String AUTO_DISABLE_SLOW_REPORTS_ITERATIONS_TRESHOLD = "auto-disable-slow-reports-iterations-treshold";
    public static final int DEFAULT_AUTO_DISABLE_SLOW_REPORTS_ITERATIONS_TRESHOLD = 10;

    /**
     * The default of 300 seconds is five minutes.
     */
    public static final String SCHEDULED_QUERY_DB_SYNC_INTERVAL_SECONDS = "scheduled-query-db-sync-interval-seconds";
    public static final int DEFAULT_SCHEDULED_QUERY_DB_SYNC_INTERVAL_SECONDS = 300;

    public static final String ALERT_ON_REPORTS_RUNNING_BEHIND_SCHEDULE_THRESHOLD_MINUTES = "alert-on-reports-running-behind-schedule-threshold-minutes";
    /**
     * The default of 180 minutes is three hours.
     */
    public static final int DEFAULT_ALERT_ON_REPORTS_RUNNING_BEHIND_SCHEDULE_THRESHOLD_MINUTES = 180;

    public static final String PARALLEL_REPORTS_COUNT_SECTION = "parallel-reports-count";
    public static final int DEFAULT_PARALLEL_REPORTS_COUNT_SECTION = 4;

    /**
     * Each field starts at its DEFAULT_ constant, so a setting missing from the loaded XML keeps
     * its default only if loadElement runs on a fresh instance.
     */
    private boolean suspendReports = DEFAULT_SUSPEND_REPORTS_SECTION;

    private boolean logReports = DEFAULT_LOG_REPORTS_SECTION;

    private boolean autoDisableSlowReports = DEFAULT_AUTO_DISABLE_SLOW_REPORTS;
    private int autoDisableSlowReportsTresholdMillis = DEFAULT_AUTO_DISABLE_SLOW_REPORTS_THRESHOLD_MILLIS;

    private int autoDisableSlowReportsIterationsTreshold = DEFAULT_AUTO_DISABLE_SLOW_REPORTS_ITERATIONS_TRESHOLD;
    private int scheduledQueryDbSyncIntervalSeconds = DEFAULT_SCHEDULED_QUERY_DB_SYNC_INTERVAL_SECONDS;
    /**
     * The field and its accessors say "Alerts" but are stored under the ALERT_ON_REPORTS_... key,
     * and the field has no constant of its own.
     */
    private int alertOnAlertsRunningBehindScheduleThresholdMinutes =
            DEFAULT_ALERT_ON_REPORTS_RUNNING_BEHIND_SCHEDULE_THRESHOLD_MINUTES;

    private int parallelReportsCount = DEFAULT_PARALLEL_REPORTS_COUNT_SECTION;

    @Override
    protected void loadElement(Element element) throws Exception {
        suspendReports = XmlConfigReader.readBooleanAttribute(element, SUSPEND_REPORTS_SECTION,
                "value", suspendReports);
        logReports = XmlConfigReader.readBooleanAttribute(element, LOG_REPORTS_SECTION, "value",
                logReports);
        setAutoDisableSlowReports(XmlConfigReader.readBooleanAttribute(element, AUTO_DISABLE_SLOW_REPORTS,
                "value", isAutoDisableSlowReports()));

        // Stays an int read. A value above Integer.MAX_VALUE milliseconds cannot be held here.
        setAutoDisableSlowReportsTresholdMillis(XmlConfigReader.readIntAttribute(element,
                AUTO_DISABLE_SLOW_REPORTS_THRESHOLD_MILLIS, "value",
                getAutoDisableSlowReportsTresholdMillis()));

        setAutoDisableSlowReportsIterationsTreshold(XmlConfigReader.readIntAttribute(element,
                AUTO_DISABLE_SLOW_REPORTS_ITERATIONS_TRESHOLD, "value",
                getAutoDisableSlowReportsIterationsTreshold()));

        setScheduledQueryDbSyncIntervalSeconds(XmlConfigReader.readIntAttribute(element,
                SCHEDULED_QUERY_DB_SYNC_INTERVAL_SECONDS, "value",
                getScheduledQueryDbSyncIntervalSeconds()));

        setAlertOnAlertsRunningBehindScheduleThresholdMinutes(XmlConfigReader.readIntAttribute(element,
                ALERT_ON_REPORTS_RUNNING_BEHIND_SCHEDULE_THRESHOLD_MINUTES, "value",
                getAlertOnAlertsRunningBehindScheduleThresholdMinutes()));

        setParallelReportsCount(XmlConfigReader.readIntAttribute(element, PARALLEL_REPORTS_COUNT_SECTION,
                "value", getParallelReportsCount()));
    }


    public boolean getSuspendReports() {
        return suspendReports;
    }

    /**
     * Stores the flag with no other effect. generateVisibleRoot picks it up on its next call.
     */
    public void setSuspendReports(boolean suspendReports) {
        this.suspendReports = suspendReports;
    }

    public boolean getLogReports() {
        return logReports;
    }

    public void setLogReports(boolean logReports) {
        this.logReports = logReports;
    }

    public boolean isAutoDisableSlowReports() {
        return autoDisableSlowReports;
    }

    public void setAutoDisableSlowReports(boolean autoDisableSlowReports) {
        this.autoDisableSlowReports = autoDisableSlowReports;
    }

    public int getAutoDisableSlowReportsTresholdMillis() {
        return autoDisableSlowReportsTresholdMillis;
    }

    public void setAutoDisableSlowReportsTresholdMillis(int autoDisableSlowReportsTresholdMillis) {
        this.autoDisableSlowReportsTresholdMillis = autoDisableSlowReportsTresholdMillis;
    }

    public int getAutoDisableSlowReportsIterationsTreshold() {
        return autoDisableSlowReportsIterationsTreshold;
    }

    public void setAutoDisableSlowReportsIterationsTreshold(int autoDisableSlowReportsIterationsTreshold) {
        this.autoDisableSlowReportsIterationsTreshold = autoDisableSlowReportsIterationsTreshold;
    }

    public int getScheduledQueryDbSyncIntervalSeconds() {
        return scheduledQueryDbSyncIntervalSeconds;
    }

    public void setScheduledQueryDbSyncIntervalSeconds(int scheduledQueryDbSyncIntervalSeconds) {
        this.scheduledQueryDbSyncIntervalSeconds = scheduledQueryDbSyncIntervalSeconds;
    }

    /**
     * Returns the value stored under the
     * ALERT_ON_REPORTS_RUNNING_BEHIND_SCHEDULE_THRESHOLD_MINUTES key, in minutes.
     */
    public int getAlertOnAlertsRunningBehindScheduleThresholdMinutes()
    {
        return alertOnAlertsRunningBehindScheduleThresholdMinutes;
    }

    public void setAlertOnAlertsRunningBehindScheduleThresholdMinutes(int alertOnAlertsRunningBehindScheduleThresholdMinutes) {
        this.alertOnAlertsRunningBehindScheduleThresholdMinutes = alertOnAlertsRunningBehindScheduleThresholdMinutes;
    }

    public int getParallelReportsCount() {
        return parallelReportsCount;
    }

    /**
     * Takes any int, including zero or negative values.
     */
    public void setParallelReportsCount(int parallelReportsCount) {
        this.parallelReportsCount = parallelReportsCount;
    }

    @Override
    public Element generateVisibleRoot(boolean checkDefaults) {
        Element scheduledReports = new Element(CONFIG_SECTION);

        // suspendReports and logReports are read from the fields directly, while the other
        // settings go through their getters.
        XmlConfigSetter.setAttributeValue(scheduledReports, SUSPEND_REPORTS_SECTION, "value",
                String.valueOf(suspendReports), !checkDefaults, String.valueOf(DEFAULT_SUSPEND_REPORTS_SECTION));

        XmlConfigSetter.setAttributeValue(scheduledReports, LOG_REPORTS_SECTION, "value",
                String.valueOf(logReports), !checkDefaults, String.valueOf(DEFAULT_LOG_REPORTS_SECTION));

        XmlConfigSetter.setAttributeValue(scheduledReports, AUTO_DISABLE_SLOW_REPORTS, "value",
                String.valueOf(isAutoDisableSlowReports()), !checkDefaults,
                String.valueOf(DEFAULT_AUTO_DISABLE_SLOW_REPORTS));

        XmlConfigSetter.setAttributeValue(scheduledReports, AUTO_DISABLE_SLOW_REPORTS_THRESHOLD_MILLIS,
                "value", String.valueOf(getAutoDisableSlowReportsTresholdMillis()),
                !checkDefaults, String.valueOf(DEFAULT_AUTO_DISABLE_SLOW_REPORTS_THRESHOLD_MILLIS));

        XmlConfigSetter.setAttributeValue(scheduledReports, AUTO_DISABLE_SLOW_REPORTS_ITERATIONS_TRESHOLD,
                "value", String.valueOf(getAutoDisableSlowReportsIterationsTreshold()),
                !checkDefaults, String.valueOf(DEFAULT_AUTO_DISABLE_SLOW_REPORTS_ITERATIONS_TRESHOLD));

        XmlConfigSetter.setAttributeValue(scheduledReports, SCHEDULED_QUERY_DB_SYNC_INTERVAL_SECONDS,
                "value", String.valueOf(getScheduledQueryDbSyncIntervalSeconds()),
                !checkDefaults, String.valueOf(DEFAULT_SCHEDULED_QUERY_DB_SYNC_INTERVAL_SECONDS));

        XmlConfigSetter.setAttributeValue(scheduledReports, ALERT_ON_REPORTS_RUNNING_BEHIND_SCHEDULE_THRESHOLD_MINUTES,
                "value", String.valueOf(getAlertOnAlertsRunningBehindScheduleThresholdMinutes()),
                !checkDefaults,
                String.valueOf(DEFAULT_ALERT_ON_REPORTS_RUNNING_BEHIND_SCHEDULE_THRESHOLD_MINUTES));

        // If a setting is added to this class, it needs a matching read in loadElement and a write
        // here, or it will be dropped when the configuration is saved again.
        XmlConfigSetter.setAttributeValue(scheduledReports, PARALLEL_REPORTS_COUNT_SECTION,
                "value", String.valueOf(getParallelReportsCount()),
                !checkDefaults, String.valueOf(DEFAULT_PARALLEL_REPORTS_COUNT_SECTION));

        // The caller receives an element owned by no parent.
        return scheduledReports;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public void merge(Element collectorElement) throws Exception {
        super.mergeFirstChild(collectorElement);
    }
}
