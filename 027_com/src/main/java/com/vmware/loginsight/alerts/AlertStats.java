/*
 * Registers the alerting metrics with the LogInsightMetrics singleton and exposes them as public
 * static fields that other code updates directly. Field initializers run in textual order when the
 * class is first initialized, so using any metric field or either helper method registers every
 * metric below. Each metric takes its name from one of the string constants and is created through
 * createHistogram or createCounter, which both register under AlertStats.class; the
 * processed-alerts meter is the only one created directly. The metrics cover alert query searches,
 * overall notification delivery, per-channel delivery for SMTP, webhook and vrops, and fetching of
 * alert state event ids.
 */
package com.vmware.loginsight.alerts;

import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;

import java.util.concurrent.TimeUnit;

/**
 * The LogInsight Alert statistics to be recorded in the Yammer metrics library.
 *
 *
 */

public class AlertStats {
    /**
     * The string values, not the Java constant names, are what gets registered, so editing a value
     * changes the reported metric name even when the constant keeps its name.
     */
    public static final String NOTIFICATION_OP_HISTOGRAM = "notification-op-histogram";
    public static final String FAILED_NOTIFICATIONS_COUNT = "failed-notifications-counter";
    public static final String SUCCESSFUL_NOTIFICATIONS_COUNT = "successfull-notifications-counter";
    public static final String SUCCESSFUL_NOTIFICATIONS_ATTEMP_HISTOGRAM = "successfull-notifications-attemp-histogram";
    public static final String RETRY_COUNT_EXCEEDED_COUNT = "retry_count_exceeded_counter";

    public static final String WEBHOOK_URLS_PER_ALERT_HISTOGRAM = "webhook-urls-per-alert-histogram";
    public static final String WEBHOOK_NOTIFICATION_OP_HISTOGRAM = "webhook-notification-op-histogram";
    public static final String SUCCESSFUL_WEBHOOK_NOTIFICATIONS_COUNT = "successfull-webhook-notifications-counter";
    public static final String FAILED_WEBHOOK_NOTIFICATIONS_COUNT = "failed-webhook-notifications-counter";

    public static final String SMPT_NOTIFICATION_OP_HISTOGRAM = "smtp-notification-op-histogram";
    public static final String SUCCESSFUL_SMPT_NOTIFICATIONS_COUNT = "successfull-smtp-notifications-counter";
    public static final String FAILED_SMPT_NOTIFICATIONS_COUNT = "failed-smtp-notifications-counter";

    public static final String VROPS_NOTIFICATION_OP_HISTOGRAM = "vrops-notification-op-histogram";
    public static final String SUCCESSFUL_VROPS_NOTIFICATIONS_COUNT = "successfull-vrops-notifications-counter";
    public static final String FAILED_VROPS_NOTIFICATIONS_COUNT = "failed-vrops-notifications-counter";

    public static final String ALERT_QUERY_SEARCH_OP_HISTOGRAM = "alert-query-search-op-histogram";
    public static final String ALERT_QUERY_TIME_RANGE_HISTOGRAM = "alert-query-time-range-histogram";
    public static final String SUCCESSFUL_ALERT_SEARCH_COUNT = "successfull-alert-search-counter";
    public static final String FAILED_ALERT_SEARCH_COUNT = "failed-alert-search-counter";
    public static final String RAISED_ALERT_SEARCH_COUNT = "raised-alert-search-counter";
    public static final String ALERT_RUNNING_BEHIND_SCHEDULE_COUNT = "alert-running-behind-schedule-counter";

    public static final String PROCESSED_ALERTS_RATE = "processed-alerts-rate";

    public static final String ALERT_STATE_EVENT_IDS_SIZE_HISTOGRAM = "alert-state-event-ids-size-histogram";
    public static final String ALERT_STATE_FETCHING_HISTORICAL_EVENT_IDS_OP_HISTOGRAM = "alert-state-fetching-historical-event-ids-op-histogram";

    /**
     * Passes "rate" and TimeUnit.MINUTES, which the Yammer meter API uses as the event type and as
     * the unit that rates are reported in.
     */
    public static final Meter processedAlertsRate = LogInsightMetrics.getInstance().createMeter(AlertStats.class,
            PROCESSED_ALERTS_RATE, "rate", TimeUnit.MINUTES);

    public static final Histogram alertStateEventIdsSizeHistogram = createHistogram(ALERT_STATE_EVENT_IDS_SIZE_HISTOGRAM);

    public static final Histogram alertStateFetchingHistoricalEventIdsOpHistogram = createHistogram(
            ALERT_STATE_FETCHING_HISTORICAL_EVENT_IDS_OP_HISTOGRAM);

    public static final Histogram alertQueryTimeRangeHistogram = createHistogram(ALERT_QUERY_TIME_RANGE_HISTOGRAM);

    public static final Histogram alertQuerySearchOpHistogram = createHistogram(ALERT_QUERY_SEARCH_OP_HISTOGRAM);

    public static final Counter successfulAlertSearchConter = createCounter(SUCCESSFUL_ALERT_SEARCH_COUNT);

    public static final Counter failedAlertSearchConter = createCounter(FAILED_ALERT_SEARCH_COUNT);

    public static final Counter raisedAlertSearchConter = createCounter(RAISED_ALERT_SEARCH_COUNT);

    public static final Counter alertsRunningBehindScheduleCount = createCounter(ALERT_RUNNING_BEHIND_SCHEDULE_COUNT);

    /**
     * Tracks notifications as a whole; the per-channel histograms and counters further down are
     * separate metrics, so code that records a channel send must update both sets if both are to
     * reflect it.
     */
    public static final Histogram notificationOpHistogram = createHistogram(NOTIFICATION_OP_HISTOGRAM);

    // Number of notification attempts to send a particular alert
    public static final Histogram successfulNotificationsAttempHistogram = createHistogram(
            SUCCESSFUL_NOTIFICATIONS_ATTEMP_HISTOGRAM);

    // Number of successful notifications.
    public static final Counter successfulNotificationsConter = createCounter(SUCCESSFUL_NOTIFICATIONS_COUNT);

    // Number of failed notifications.
    public static final Counter failedNotificationsConter = createCounter(FAILED_NOTIFICATIONS_COUNT);

    // Counter for alerts for which we have reached the retry limit.
    public static final Counter retryCountExceededCounter = createCounter(RETRY_COUNT_EXCEEDED_COUNT);

    /**
     * Each of the SMTP, webhook and vrops channels gets the same three metrics: an op histogram
     * plus success and failure counters. The SMPT-prefixed constants still register names that
     * begin with smtp.
     */
    public static Histogram smtpNotificationOpHistogram = createHistogram(SMPT_NOTIFICATION_OP_HISTOGRAM);

    public static Counter successfulSmtpNotificationsConter = createCounter(SUCCESSFUL_SMPT_NOTIFICATIONS_COUNT);

    public static Counter failedSmtpNotificationsConter = createCounter(FAILED_SMPT_NOTIFICATIONS_COUNT);

    public static Histogram webhookNotificationOpHistogram = createHistogram(WEBHOOK_NOTIFICATION_OP_HISTOGRAM);

    public static Counter successfulWebhookNotificationsConter = createCounter(SUCCESSFUL_WEBHOOK_NOTIFICATIONS_COUNT);

    public static Counter failedWebhookNotificationsConter = createCounter(FAILED_WEBHOOK_NOTIFICATIONS_COUNT);

    public static Histogram vropsNotificationOpHistogram = createHistogram(VROPS_NOTIFICATION_OP_HISTOGRAM);

    public static Counter successfulVropsNotificationsConter = createCounter(SUCCESSFUL_VROPS_NOTIFICATIONS_COUNT);

    public static Counter failedVropsNotificationsConter = createCounter(FAILED_VROPS_NOTIFICATIONS_COUNT);


    /**
     * Registers a histogram named histogramName under AlertStats.class with the shared
     * LogInsightMetrics instance and returns it. The static fields above call this during class
     * initialization, which works because a static method needs no earlier field set up.
     */
    public static Histogram createHistogram(String histogramName) {
        return LogInsightMetrics.getInstance().createHistogram(AlertStats.class, histogramName);
    }

    /**
     * Counter counterpart of createHistogram, also scoped to AlertStats.class. Because it is
     * public, other code can register extra counters under the same owning class.
     */
    public static Counter createCounter(String counterName) {
        return LogInsightMetrics.getInstance().createCounter(AlertStats.class, counterName);
    }
}
