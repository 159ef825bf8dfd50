/*
 * Runs saved alert queries on a timer while this node is the leader and alerts are not suspended.
 * A background thread polls the alert store, groups enabled alerts by query hash to report
 * duplicates, and hands each alert to a four-thread scheduled pool. Each pooled task re-checks
 * leadership, suspension, shutdown and the stored alert, then searches the alert's period window,
 * sends a notification when the result triggers, records run history and schedules the alert
 * again. The loop and every task share the timeToShutdown flag, the config fields replaced by
 * reconfigureItself, and the scheduledAlerts set that stops an alert from being queued twice.
 * start must run before stop, and configureItself must fill the config fields before the loop
 * reads them.
 */
package com.vmware.loginsight.scheduled;

import com.vmware.loginsight.alerts.AlertStats;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cluster.services.LeaderBasedEmbeddedService;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.AlertType;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.database.dao.WebhookDAO;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.jmx.JMXConfigManager;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.notifications.SystemAlert;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.registry.RegistryUtils;
import com.vmware.loginsight.services.registry.ServiceInstanceType;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;
import com.vmware.loginsight.web.search.LogSearchParamsBuilder;
import com.vmware.loginsight.web.search.LogSearchParamsHelper;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;

/**
 * Also serves as the MBean registered in the constructor, which lets one alert be run on demand
 * through runAlertByUuid.
 */
public class ScheduledQueryService extends LeaderBasedEmbeddedService implements ScheduledQueryServiceMBean {
    private static final Logger logger = CustomLogger.getLogger(ScheduledQueryService.class);
    // Milliseconds after which to log a warning
    private static final long MAX_ACCEPTABLE_SCHEDULE_DROP_TIME = 100; // 0.1 second

    /**
     * Pause after a failed loop pass, so that a lasting failure such as an unreachable store is
     * retried every five seconds rather than in a tight loop.
     */
    private static final long ERROR_BREAK = 5000; // 5 seconds

    private static final String CHART_URL_PARAM = "existingChartQuery";
    /**
     * Relative explorer path; getQueryUrl appends the URL-encoded query JSON after the "=" and
     * prefixes the whole with the base URL.
     */
    private static final String CHART_URL_PREFIX = "explorer?" + CHART_URL_PARAM + "=";
    /**
     * getEditUrl appends the alert id directly after this path.
     */
    private static final String ALERTS_URL_EDIT_V2 = "v2/alerts/edit/";

    /**
     * Created in start when null and set back to null in shutdown after the join, so the next
     * start builds a new Thread, since a Thread object cannot be started twice.
     */
    private Thread queryServiceThread;
    private AlertNotifier alertNotifier;
    /**
     * Set in shutdown and cleared in start; read by the loop condition and by shouldRunAlert
     * inside every pooled task.
     */
    private AtomicBoolean timeToShutdown = new AtomicBoolean(false);

    // Runtime resources
    private InetSocketAddress mainAddress;
    /**
     * These config fields are filled by configureItself and swapped by reconfigureItself, and are
     * read on the loop thread and the scheduler threads.
     */
    private AlertsConfig alertsConfig;
    private VropsConfig vropsConfig;
    private LogUiConfig uiConfig;
    private LoadBalancerConfig lbConfig;
    private AuthenticationConfig authConfig;
    private ApiServerConfig apiServerConfig;

    /**
     * Built with a five-minute interval and used only for the repeated "Error handling alerts"
     * warning in the loop.
     */
    private LogWarningSuppressor getEnabledAlertsWarningLogger = new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(5));

    /**
     * The Runnable that the service thread executes; it owns the scheduler and the scheduledAlerts
     * set.
     */
    protected ScheduledQueryServiceImpl scheduledQueryServiceImpl;

    /**
     * Lazily created by the synchronized getServiceInstance.
     */
    private static ScheduledQueryService instance;

    /**
     * Registers the MBean and asks the configuration holder for the six sections that
     * configureItself and reconfigureItself later read into fields.
     */
    public ScheduledQueryService() {
        super(ScheduledQueryService.class.getName());
        logger.info("Launching Scheduled Query Service");
        JMXConfigManager.registerManagedBean(this, "com.vmware.loginsight.scheduled:type=ScheduledQueryService");
        configurationHolder
                .addSectionInterestedByItself(AlertsConfig.class)
                .addSectionInterestedByItself(VropsConfig.class)
                .addSectionInterestedByItself(LogUiConfig.class)
                .addSectionInterestedByItself(LoadBalancerConfig.class)
                .addSectionInterestedByItself(AuthenticationConfig.class)
                .addSectionInterestedByItself(ApiServerConfig.class);

        alertNotifier = AlertNotifier.getSharedInstance();
        // Port-0 address used only to build the registry request in start and stop.
        mainAddress = new InetSocketAddress(0);
        scheduledQueryServiceImpl = new ScheduledQueryServiceImpl();
    }

    /**
     * Sets the flag before interrupting so that the loop, woken from its sleep, sees the flag and
     * exits; the join waits at most three seconds, and the field is cleared whether or not the
     * thread has ended by then.
     */
    private void shutdown() {
        logger.info("Preparing to shutdown Scheduled Query Service");
        try {
            timeToShutdown.set(true);
            queryServiceThread.interrupt();
            queryServiceThread.join(3000);
            queryServiceThread = null;
        } catch (InterruptedException e) {
            logger.warn("Failed to join with Scheduled Query Service", e);
        }
        logger.info("Scheduled Query Service shutting down");
    }

    private AlertsConfig getAlertsConfig() {
        return alertsConfig;
    }

    private VropsConfig getVropsConfig() {
        return vropsConfig;
    }

    private long getSleepTimeForAlert(Alert alert) {
        return getMsUntilAlertDue(alert);
    }

    /**
     * Example: nextRunAt = now + 30000 gives 30000; a nextRunAt already in the past gives 0, so an
     * overdue alert runs at once.
     */
    private long getMsUntilAlertDue(Alert alert) {
        long next = alert.getNextRunAt();
        long currTime = System.currentTimeMillis();
        return (next <= currTime)?0:(next - currTime);
    }

    /**
     * Runs the alert on the caller's thread and skips the leader, suspension and scheduledAlerts
     * checks, but still stores lastRanAt, nextRunAt and run history through
     * searchAndRaiseAlertIfNeeded.
     */
    @Override
    public void runAlertByUuid(String uuid) throws Exception {
        searchAndRaiseAlertIfNeeded(getAlertsDao(), getAlertsDao().getAlert(UUID.fromString(uuid)));
    }
    /**
     * For a null chart query, only the next run is moved one hour ahead and persisted, with no
     * search. Otherwise it searches the window [end - period + 1, end], raises the alert if
     * needed, and in the finally block advances the schedule and persists run history, so a failed
     * search is still not retried right away.
     */
    private void searchAndRaiseAlertIfNeeded(AlertDAO dao, Alert alert) {
        AlertStats.processedAlertsRate.mark();
        logger.info("Search and raise alert if needed for '" + alert.getName() + "', alert ID '" + alert.getId() + "'");
        if (alert.getChartQuery() == null) {
            logger.error(String.format("Detected alert with 'null' chart query %s %s (owner=%s). Will try again in 1 hour", alert.getId(), alert.getName(), alert.getOwner()));
            long lastRun = System.currentTimeMillis();
            alert.setLastRanAt(lastRun);
            alert.setNextRunAt(lastRun + TimeUnit.HOURS.toMillis(1));
            try {
                dao.updateAlertRunHistory(alert, 0L);
            } catch (Exception e) {
                logger.error("Error updating alert history", e);
            }           
            return;
        }
        
        // Drops stored event types older than the configured retention days before the search
        // compares new results against them.
        if (null != alert.getAlertState()) {
            alert.getAlertState().clearOldEventTypes(alertsConfig.getMaxEventTypesRetentionDays());
        }
        ScheduledQuerySearch.ProcessResult result = null;

        // One timestamp serves as window end, lastRanAt and base for the next run, so the stored
        // history matches the searched window exactly.
        long endTimeMillis = System.currentTimeMillis();

        long startTimeMillis = getAlertStartTime(alert, endTimeMillis, false, alertsConfig);

        // Log search information
        ScheduledQuerySearch search = getScheduledQuerySearch();

        // Equals searchPeriod - 1 because the start is end - period + 1; for example, a 300000 ms
        // period gives 299999.
        long timeRange = (endTimeMillis - startTimeMillis);
        AlertStats.alertQueryTimeRangeHistogram.update(timeRange);
        logger.info(String.format("Running alert search for alert name '%s', alert ID '%s', owner ID '%s' with time range of %d milliseconds and will raise alert if needed", alert.getName(), alert.getId(), alert.getOwner().getUuid(), timeRange));

        long startTime = System.currentTimeMillis();
        // Stays 0 when alertSearch throws, because the assignment follows the call; the persisted
        // run time is then 0.
        long runtime = 0L;
        try {
            result = search.alertSearch(alert, startTimeMillis, endTimeMillis, false);
            runtime = System.currentTimeMillis() - startTime;
            logger.info(String.format("Completed alert search for alert name '%s', alert ID '%s', owner ID '%s' with time range of %d milliseconds in %d milliseconds", alert.getName(), alert.getId(), alert.getOwner().getUuid(), timeRange, runtime));
            AlertStats.successfulAlertSearchConter.inc();
            // raiseAlertIfNeeded catches its own exceptions, so a notification failure never
            // counts as a failed search here.
            raiseAlertIfNeeded(alert, endTimeMillis, startTimeMillis, result);

        } catch (Exception e) {
            AlertStats.failedAlertSearchConter.inc();
            logger.error("Could not run query for alert", e);

        } finally {
            

            alert.setLastRanAt(endTimeMillis);
            // The scheduled task later reads this stored nextRunAt back from the DAO to compute
            // its delay, which is how the run just finished sets the gap before the next one.
            alert.setNextRunAt(getAlertNextRunTime(alert, endTimeMillis, result));

            logger.info(String.format("Next alert search for alert name '%s', alert ID '%s', owner ID '%s' should run in %d milliseconds", alert.getName(), alert.getId(), alert.getOwner().getUuid(), (alert.getNextRunAt() - System.currentTimeMillis())));

            try {
                long queryRunTime = runtime;
                if (null != result) {
                    queryRunTime = result.queryRunTime;
                }
                dao.updateAlertRunHistory(alert, queryRunTime);
                // Example: a query that took 900000 ms (15 minutes) reaches the bound and sends a
                // slow-query system alert; 899999 ms does not.
                if (queryRunTime >= TimeUnit.MINUTES.toMillis(15)) {
                    logger.warn("Identified an inefficent alert query, took " + queryRunTime + "ms to run the query for alert '" + alert.getName() + "', alert ID '" + alert.getId() + "', owner ID '" + alert.getOwner().getUuid() + "'");
                    sendInefficientQueryAlertNotification(alert, queryRunTime);
                }
            } catch (Exception e) {
                logger.error("Error updating alert history", e);
            }
        }
    }

    /**
     * For NEW_EVENT_TYPE alerts, the explorer link gets an extra event_type constraint so that it
     * shows only the event types found in this run.
     */
    private void raiseAlertIfNeeded(Alert alert, long endTimeMillis, long startTimeMillis, ScheduledQuerySearch.ProcessResult result) {
        try {
            if (result.triggerAlert) {
                logger.info(String.format("Search satisfies alert condition, sending notification for '%s', alert ID '%s', owner ID '%s'", alert.getName(), alert.getId(), alert.getOwner().getUuid()));
                AlertStats.raisedAlertSearchConter.inc();

                List<Constraint> eventTypeConstraintList = null;
                if (alert.getAlertType() == AlertType.NEW_EVENT_TYPE) {
                    eventTypeConstraintList = constructEventTypesConstraint(result);
                }
                String url = getQueryUrl(alert, startTimeMillis, endTimeMillis, uiConfig, lbConfig, eventTypeConstraintList);
                alertNotifier.sendAlertNotification(
                        new ScheduledQueryAlert(getAlertsConfig(), getVropsConfig(), alert, result, url, getEditUrl(alert), endTimeMillis, new WebhookDAO()));
            } else {
                logger.info(String.format("Search did not satisfy alert condition for '%s', alert ID '%s', owner ID '%s'", alert.getName(), alert.getId(), alert.getOwner().getUuid()));
            }
        } catch (Exception e) {
            logger.error("Exception while sending alert ", e);
        }
    }

    /**
     * Collects the distinct event_type field values from the matched messages and returns one
     * CONTAINS constraint with the values joined by commas. A null anywhere along the result
     * chain, or no event_type fields, yields an empty list. Example: messages whose types are a,
     * b, a give one constraint whose value is "a,b", in HashSet order.
     */
    public static List<Constraint> constructEventTypesConstraint(ScheduledQuerySearch.ProcessResult result) {
        List<Constraint> eventTypeConstraintList = new ArrayList<>();
        Set<String> eventTypes = new HashSet<>();

        if (null != result && null != result.searchResults && null != result.searchResults.messageResults && null != result.searchResults.messageResults.msgIds) {
            List<MessageIdTimestamp> msgIds = result.searchResults.messageResults.msgIds;
            msgIds.stream().map(message -> message.msgContent.getFields().get("event_type")).filter(field -> field != null).forEach(field -> eventTypes.add(field.getValue()));
            if (eventTypes.isEmpty()) {
                return eventTypeConstraintList;
            }
        } else {
            return eventTypeConstraintList;
        }

        Constraint eventTypeConstraint = new Constraint();
        eventTypeConstraint.setOperator(ConstraintOperator.CONTAINS);
        eventTypeConstraint.setInternalName("event_type");
        eventTypeConstraint.setValue(StringUtils.join(eventTypes, ","));
        eventTypeConstraintList.add(eventTypeConstraint);
        return eventTypeConstraintList;
    }

    /**
     * Starts one interval after the run, or one full period after it when the alert triggered,
     * then steps forward by the interval until the time is in the future. Example: end 1000000,
     * interval 60000, period 300000, now 1130000; without a trigger, 1060000 becomes 1120000 and
     * then 1180000; with a trigger the result is 1300000.
     */
    private long getAlertNextRunTime(Alert alert, long endTimeMillis, ScheduledQuerySearch.ProcessResult result) {
        long nextRunAt = endTimeMillis + alert.getSearchInterval();
        if (null != result && result.triggerAlert) {
            logger.trace("Adjusting alert next run time from " + nextRunAt);
            nextRunAt = endTimeMillis + alert.getSearchPeriod();
        }
        for ( ;nextRunAt <= System.currentTimeMillis(); nextRunAt += alert.getSearchInterval()) {
            logger.debug("Skipping a round of scheduled query. Alert: " + alert.getName() + " (owner=" + alert.getOwner() + ")");
        }
        logger.trace("Alert next run time will be " + nextRunAt);
        return nextRunAt;
    }

    /**
     * The minute count is truncated, so a 179999 ms lag reads as 2 minutes.
     */
    private static void sendAlertRunningBehindScheduleNotification(Alert alert, long dropped) {
        String msg = I18nUtil.getMessage("com.vmware.loginsight.scheduled.ScheduledQueryService.behindSchedule", new Object[]{
                "Log Insight",
                TimeUnit.MILLISECONDS.toMinutes(dropped),
                alert.getName()});
        AlertNotifier sharedInstance = AlertNotifier.getSharedInstance();
        List<IConfigSectionHandler> currentConfigurations = sharedInstance.currentConfigurations();
        sharedInstance.sendAlertNotification(
                SystemAlert.createFromConfiguration(currentConfigurations,
                        I18nUtil.getMessage("com.vmware.loginsight.scheduled.ScheduledQueryService.behindScheduleTitle"),
                        msg));
    }


    /**
     * Adds the alert owner as an extra recipient when the owner exists and has a non-empty email.
     */
    private static void sendAlertAutoDisabledNotification(Alert alert, long averageRunTime) {
        String msg = I18nUtil.getMessage("com.vmware.loginsight.scheduled.ScheduledQueryService.autoDisabledAlert", new Object[]{
                "Log Insight",
                averageRunTime,
                alert.getName()});
        AlertNotifier sharedInstance = AlertNotifier.getSharedInstance();
        List<IConfigSectionHandler> currentConfigurations = sharedInstance.currentConfigurations();

        SystemAlert systemAlert = SystemAlert.createFromConfiguration(currentConfigurations,
                        I18nUtil.getMessage("com.vmware.loginsight.scheduled.ScheduledQueryService.autoDisabledAlertTitle"),
                        msg);

        if (null != alert.getOwner() && !StringUtils.empty(alert.getOwner().getEmail())) {
            systemAlert.getAdditionalEmailAddresses().add(alert.getOwner().getEmail());
        }
        sharedInstance.sendAlertNotification(systemAlert);

    }
    
    private static void sendInefficientQueryAlertNotification(Alert alert, long runtime) {
        String msg = I18nUtil.getMessage("com.vmware.loginsight.scheduled.ScheduledQueryService.slowQueryAlert", new Object[]{
                "Log Insight",
                runtime,
                alert.getName()});
        AlertNotifier sharedInstance = AlertNotifier.getSharedInstance();
        List<IConfigSectionHandler> currentConfigurations = sharedInstance.currentConfigurations();
        sharedInstance.sendAlertNotification(
                SystemAlert.createFromConfiguration(currentConfigurations,
                        I18nUtil.getMessage("com.vmware.loginsight.scheduled.ScheduledQueryService.slowQueryAlertTitle"),
                        msg));
    }

    /**
     * The window start is always end - period + 1, whatever the lag; the lag is only counted and
     * reported, and the span between the last run and the window start is not searched. Example:
     * period 300000 and lastRanAt 600000 ms ago give dropped = 300000, which is over 100, so it is
     * counted and logged; with a 5-minute threshold, 300000 is not greater than 300000, so no
     * notification is sent. Test runs skip all of this.
     */
    public static long getAlertStartTime(Alert alert, long endTimeMillis, boolean testAlert, AlertsConfig alertsConfig) {

        long startTimeMillis = 0;

        long timeSinceLastRun = endTimeMillis - alert.getLastRanAt();
        if(timeSinceLastRun > alert.getSearchPeriod() && !testAlert) {
            long dropped = timeSinceLastRun - alert.getSearchPeriod();
            if(dropped > MAX_ACCEPTABLE_SCHEDULE_DROP_TIME) {
                AlertStats.alertsRunningBehindScheduleCount.inc();
                logger.warn("Alert '" + alert.getName() + "' is running behind schedule, skipped " + dropped + " milliseconds.");
            }
            if(dropped > TimeUnit.MINUTES.toMillis(alertsConfig.getAlertOnAlertsRunningBehindScheduleThresholdMinutes())) {
                sendAlertRunningBehindScheduleNotification(alert, dropped);
            }
        }
        startTimeMillis = endTimeMillis - alert.getSearchPeriod() + 1;
        return startTimeMillis;
    }

    /**
     * Swallows the interrupt, which also clears the thread's interrupt status; an interrupt from
     * shutdown only shortens the pause, and the loop then sees the flag.
     */
    private void errorSleep() {
        try {
            logger.trace("Sleeping because of error");
            Thread.sleep(ERROR_BREAK);
        } catch (InterruptedException e) {
        }
    }

    public static String getQueryUrl(Alert alert, long startTimeMillis, long endTimeMillis, LogUiConfig uiConfig, LoadBalancerConfig lbConfig) throws Exception {
        return getQueryUrl(alert, startTimeMillis, endTimeMillis, uiConfig, lbConfig, null);
    }

    /**
     * Builds the search helper from the alert's chart and message queries for its owner, sets the
     * time window, appends any extra constraints to the supplemental constraints, and URL-encodes
     * the persisted query JSON as UTF-8 after the explorer prefix.
     */
    public static String getQueryUrl(Alert alert, long startTimeMillis, long endTimeMillis, LogUiConfig uiConfig, LoadBalancerConfig lbConfig, List<Constraint> additionalConstraints) throws Exception {

        String logInsightUrl = NetUtils.getLogInsightUrl(uiConfig, lbConfig, true, true);

        String chartQuery = alert.getChartQuery();
        String messageQuery = alert.getMessageQuery();

        // Create a log search helper for the query we got
        LogSearchParamsHelper helper = new LogSearchParamsBuilder().constructFromChartAndMessageQuery(chartQuery, messageQuery, alert.getOwner());
        helper.setStartTimeMillis(startTimeMillis);
        helper.setEndTimeMillis(endTimeMillis);

        if (null != additionalConstraints) {
            additionalConstraints.forEach(constraint -> helper.getSupplementalConstraints().add(constraint));
        }

        List<ExtractedField> fields = new LogSearchParamsBuilder().getExtractedFieldsFromQuery(chartQuery);
        String encodedJson = URLEncoder.encode(helper.toPersistentQueryJsonString(fields), "UTF-8");

        String resourcePath = CHART_URL_PREFIX + encodedJson;

        return logInsightUrl + resourcePath;
    }

    private String getEditUrl(Alert alert) throws Exception {
        String logInsightUrl = NetUtils.getLogInsightUrl(uiConfig, lbConfig, true, true);
        return logInsightUrl + ALERTS_URL_EDIT_V2 + alert.getId();
    }
    
    /**
     * Each map value is a group of alerts with the same query hash; for each group with more than
     * one alert, it logs the ids and appends a header plus one detail line per alert to a single
     * message. One system alert goes out when any group qualified, with false and seven days in
     * milliseconds passed to createFromConfiguration.
     */
    protected void checkForDuplicateAlerts(Map<Integer, List<Alert>> alertsByQueryHashMap) {
        StringBuffer duplicateAlertsMessage = new StringBuffer();
        alertsByQueryHashMap.values().forEach(list -> {
            if (list.size() > 1) {
                StringBuffer alertIds = new StringBuffer();
                list.forEach(alert -> alertIds.append(alert.getId()).append(","));
                // Strips the trailing comma; the group has at least two ids here, so the buffer is
                // never empty.
                alertIds.setLength(alertIds.length() - 1);
                logger.warn(String.format("Identified %d alerts with the same query, alert Ids: [%s]", list.size(), alertIds.toString()));
                duplicateAlertsMessage.append(I18nUtil.getMessage("com.vmware.loginsight.scheduled.ScheduledQueryService.duplicateAlerts", new Object[]{
                        "Log Insight",
                        list.size()}));
                list.forEach(alert -> {
                    try {
                        duplicateAlertsMessage.append(
                                I18nUtil.getMessage("com.vmware.loginsight.scheduled.ScheduledQueryService.duplicateAlertDetail", new Object[]{
                                        alert.getName(),
                                        alert.getOwner().getUserName(),
                                        alert.getId(),
                                        getEditUrl(alert)}));
                    } catch (Exception e) {
                        logger.error("Error getting alert edit URL", e);
                    }
                });
                duplicateAlertsMessage.append("\n\n");
            }
        });
        if (!duplicateAlertsMessage.toString().isEmpty()) {
            AlertNotifier sharedInstance = AlertNotifier.getSharedInstance();
            List<IConfigSectionHandler> currentConfigurations = sharedInstance.currentConfigurations();
            SystemAlert systemAlert = SystemAlert.createFromConfiguration(currentConfigurations,
                    I18nUtil.getMessage("com.vmware.loginsight.scheduled.ScheduledQueryService.duplicateAlertsTitle"),
                    duplicateAlertsMessage.toString(),
                    false,
                    TimeUnit.DAYS.toMillis(7));
            sharedInstance.sendAlertNotification(systemAlert);
        }
    }

    class ScheduledQueryServiceImpl implements Runnable {
        /**
         * Null while the node is not leader or alerts are suspended; run builds it on demand and
         * clearState shuts it down and drops it.
         */
        private ScheduledExecutorService scheduler;
        /**
         * Long.MIN_VALUE makes the next newAlertSince check load every enabled alert, which is why
         * clearState resets it.
         */
        private long lastGetAll = Long.MIN_VALUE;
        /**
         * Holds the ids of alerts with a pending task. It is a synchronized set because pooled
         * tasks remove ids from their own threads while scheduleAlertSearch adds them.
         */
        protected Set<UUID> scheduledAlerts = Collections.synchronizedSet(new HashSet<>());

        @Override
        public void run() {
            while (!timeToShutdown.get()) {
                // Losing leadership or suspending alerts cancels all pending work through
                // clearState, then the loop checks again every 10 seconds.
                if (!isLeader() || alertsConfig.getSuspendAlerts()) {
                    clearState();
                    try {
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }

                if (null == scheduler) {
                    scheduler = Executors.newScheduledThreadPool(4, new NamedThreadFactory("ScheduledQueryServiceScheduler"));
                }
                try {
                    scheduleEnabledAlerts();
                    // An interrupt during this sleep is swallowed, and the loop goes straight back
                    // to its shutdown check.
                    TimeUnit.SECONDS.sleep(alertsConfig.getScheduledQueryDbSyncIntervalSeconds());
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    getEnabledAlertsWarningLogger.warn("Error handling alerts", e);
                    errorSleep();
                }
            }
            logger.debug("Scheduled Query Service loop shutdown");
            // Runs after the loop ends so that any queued or running alert tasks are cancelled on
            // shutdown.
            clearState();
        }

        /**
         * shutdownNow interrupts running searches and drops queued ones, whose ids are then logged
         * as cancelled. It is synchronized with scheduleAlertSearch, so no alert can be scheduled
         * onto a pool that is being torn down.
         */
        private synchronized void clearState() {
            if (null != scheduler) {
                logger.info("Shutting down the alerts' scheduler because leadership status has changed from true to false, alerts were disabled or the service is shutting down");
                scheduler.shutdownNow();
                scheduledAlerts.forEach(id -> logger.warn("Alert search for '" + id + "' was canceled"));
                scheduler = null;
            }
            lastGetAll = Long.MIN_VALUE;
            scheduledAlerts.clear();
        }

        /**
         * Reloads only when the store reports an alert change since lastGetAll. Alerts that
         * already have a pending task are skipped inside scheduleAlertSearch, so a reload mainly
         * picks up alerts that are not scheduled yet.
         */
        private void scheduleEnabledAlerts() throws Exception {
            if (!isLeader()) {
                logger.debug("Scheduled Query iteration skipped on non leader node.");
                TimeUnit.SECONDS.sleep(alertsConfig.getScheduledQueryDbSyncIntervalSeconds());
                return;
            }

            if (getAlertsConfig().getSuspendAlerts()) {
                logger.debug("Scheduled Query iteration skipped because alerts are suspended.");
                TimeUnit.SECONDS.sleep(alertsConfig.getScheduledQueryDbSyncIntervalSeconds());
                return;
            }

            logger.debug("Perform Scheduled Query iteration.");

            if (getAlertsDao().newAlertSince(lastGetAll)) {
                logger.info("Loading all enabled alerts from the database");
                Map<Integer, List<Alert>> alertsByQueryHashMap = new HashMap<Integer, List<Alert>>();
                // get all enabled alerts.
                for (Alert enabledAlert : getAlertsDao().getAllEnabledAlerts()) {
                    // Alerts are grouped by this hash alone, so alerts whose query properties give
                    // the same hash are reported as duplicates.
                    int queryHash = enabledAlert.queryPropertieshashCode();
                    if (null == alertsByQueryHashMap.get(queryHash)) {
                        alertsByQueryHashMap.put(queryHash, new ArrayList<>());
                    }
                    alertsByQueryHashMap.get(queryHash).add(enabledAlert);
                    scheduleAlertSearch(enabledAlert);
                }
                checkForDuplicateAlerts(alertsByQueryHashMap);
                lastGetAll = System.currentTimeMillis();
            }
        }

        /**
         * Checks run in a fixed order: disabled, not leader, no owner, auto-disable, already
         * scheduled, no scheduler. Only an alert that passes every check gets a task, delayed
         * until its stored nextRunAt.
         */
        private synchronized void scheduleAlertSearch(final Alert alert) {
            if (!alert.getEnabled()) {
                logger.info("Not scheduling alert '" + alert.getName() + "' because alerts are no longer enabled");
                return;
            }
            if (!isLeader()) {
                logger.info("Not scheduling alert '" + alert.getName() + "' because leadership status changed to false");
                return;
            }
            if (null == alert.getOwner()) {
                logger.warn("Not scheduling alert '" + alert.getName() + "' because alert owner is unknown. Please consider deleting this alert");
                return;
            }

            // Check if we need to auto disable the alert before running it again
            if (alert.getRunCount() > alertsConfig.getAutoDisableSlowAlertsIterationsTreshold()
                    && alert.getAverageRunTime() >= alertsConfig.getAutoDisableSlowAlertsTresholdMillis()
                    && alertsConfig.isAutoDisableSlowAlerts()) {

                logger.warn("Auto disabling inefficient alert '" + alert.getName() + "', alert ID '" + alert.getId() + "', owner ID '" + alert.getOwner().getUuid() + "' because its average run time is " + alert.getAverageRunTime() + "ms");
                Alert disabledAlert = new Alert(alert);
                disabledAlert.setEnabled(false);
                try {
                    getAlertsDao().updateAlert(disabledAlert, alert);
                    getAlertsDao().resetAlertRunHistory(disabledAlert);
                } catch (CassandraException e) {
                    logger.error("Error updating alert in Cassandra", e);
                }
                // Sent even when the store update above failed; the alert is not scheduled either
                // way.
                sendAlertAutoDisabledNotification(alert, alert.getAverageRunTime());
                return;
            }

            if (scheduledAlerts.contains(alert.getId())) {
                logger.debug("Alert '" + alert.getName() + "' , alert ID '" + alert.getId() + "', owner ID '" + alert.getOwner().getUuid() + "' is already scheduled for search, skipping");
                return;
            }
            if (null == scheduler) {
                logger.info("Not scheduling alert '" + alert.getName() + "' because the alerts' scheduler is not running");
                return;
            }
            // The id is added before the task is queued and removed in the task's finally block
            // before it reschedules, so the new schedule is not refused as a duplicate.
            scheduledAlerts.add(alert.getId());
            long sleepUntilRunMilliseconds = getSleepTimeForAlert(alert);
            logger.info("Scheduling alert '" + alert.getName() + "', alert ID '" + alert.getId() + "', owner ID '" + alert.getOwner().getUuid() + "' , to run in " + sleepUntilRunMilliseconds + " milliseconds");
            scheduler.schedule(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Re-checks leadership, suspension and shutdown, and reads the alert
                        // again, because any of these may have changed during the delay.
                        boolean shouldRunAlert = shouldRunAlert(alert);
                        if (!shouldRunAlert) {
                            return;
                        }

                        // Uses the stored copy so that the search sees edits made after the alert
                        // was scheduled.
                        Alert updatedAlert = getAlertFromDao(alert);
                        AlertDAO dao = getAlertsDao();
                        searchAndRaiseAlertIfNeeded(dao, updatedAlert);
                    } catch (Throwable t) {
                        logger.error("Error while processing alert '" + alert.getName() + "', alert ID '" + alert.getId() + "', owner ID '" + alert.getOwner().getUuid() + "'", t);
                    } finally {
                        scheduledAlerts.remove(alert.getId());
                    }
                    try {
                        logger.debug("Re-scheduling Alert '" + alert.getName() + "' , alert ID '" + alert.getId() + "', owner ID '" + alert.getOwner().getUuid() + "'");
                        // re-schedule
                        Alert updatedAlert = getUpdatedAlertForRescheduling(alert);
                        if (null != updatedAlert && updatedAlert.getEnabled()) {
                            scheduleAlertSearch(updatedAlert);
                        }

                    } catch (Exception e) {
                        // Falls back to the copy held by this task, whose nextRunAt is already in
                        // the past, so the computed delay is 0.
                        scheduleAlertSearch(alert);
                        logger.error("Error re-scheduling alert '" + alert.getName() + "' , alert ID '" + alert.getId() + "', owner ID '" + alert.getOwner().getUuid() + "'", e);
                    }
                }
            }, sleepUntilRunMilliseconds, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns false, without running anything, when the node is not leader, alerts are suspended,
     * shutdown has begun, the stored alert is gone or disabled, or it is a new-event-type alert
     * while that alert type is turned off.
     */
    private boolean shouldRunAlert(Alert alert) throws Exception {
        if (!isLeader()) {
            logger.warn("Scheduled Query iteration interrupted on non leader node.");
            return false;
        }

        if (getAlertsConfig().getSuspendAlerts()) {
            logger.warn("Scheduled Query iteration interrupted becuase alerts get suspended.");
            return false;
        }

        if (timeToShutdown.get()) {
            logger.warn("Scheduled Query iteration interrupted becuase service is shutting down.");
            return false;
        }
        Alert updatedAlert = getAlertFromDao(alert);
        if (updatedAlert == null || !updatedAlert.getEnabled()) {
            logger.warn("Alert '" + alert.getName() + "' got deleted or disabled after scheduling, not proccesing");
            return false;
        } else if (updatedAlert.getAlertType() == AlertType.NEW_EVENT_TYPE && !alertsConfig.getNewEventTypeAlertsEnabled()) {
            logger.warn("Alert '" + alert.getName() + "' is of type 'new events' which is currently disabled, not proccesing");
            return false;
        }
        return true;
    }

    @Override
    protected void start(ServiceRegistryClient registry) throws Exception {
        timeToShutdown.set(false);
        if (null == queryServiceThread) {
            queryServiceThread = new Thread(scheduledQueryServiceImpl, "ScheduledQueryServiceThread");
        }
        queryServiceThread.start();
        if(registry != null) {
            registry.registerInstance(RegistryUtils.serviceRegisterRequest(registry, mainAddress,
                    ServiceName.SCHEDULED_QUERY_SERVICE.getInternalName(), ServiceInstanceType.REST));
        }
    }

    @Override
    protected void stop(ServiceRegistryClient registry) throws Exception {
        shutdown();
        if(registry != null) {
            registry.deregisterInstance(RegistryUtils.serviceRegisterRequest(registry, mainAddress,
                    ServiceName.SCHEDULED_QUERY_SERVICE.getInternalName(), ServiceInstanceType.REST));
        }
    }

    /**
     * Synchronized, so concurrent first calls still create only one service.
     */
    public synchronized static EmbeddedService getServiceInstance() {
        if (instance == null) {
            logger.info("Initializing query service...");
            instance = new ScheduledQueryService();
        }
        return instance;
    }

    @Override
    protected void configureItself() throws ConfigurationException {
        alertsConfig = (AlertsConfig)configurationHolder.getConfiguration(AlertsConfig.class);
        vropsConfig = (VropsConfig)configurationHolder.getConfiguration(VropsConfig.class);
        uiConfig = (LogUiConfig)configurationHolder.getConfiguration(LogUiConfig.class);
        lbConfig = (LoadBalancerConfig)configurationHolder.getConfiguration(LoadBalancerConfig.class);
        authConfig = (AuthenticationConfig)configurationHolder.getConfiguration(AuthenticationConfig.class);
        apiServerConfig = (ApiServerConfig)configurationHolder.getConfiguration(ApiServerConfig.class);
    }

    /**
     * Keeps the current value when the section is absent from the new configurations; the cast is
     * unchecked and relies on the caller pairing section and type correctly.
     */
    private <T extends IConfigSectionHandler> T updateConfig(Collection<IConfigSectionHandler> configurations,
                Class<? extends IConfigSectionHandler> section, T defaultValue) {
        T value = (T)ConfigurationHolder.getConfiguration(configurations, section);
        if (null != value) {
            logger.info("Updating config for "+section.getSimpleName());
        } else {
            value = defaultValue;
        }
        return value;
    }

    /**
     * A dry run changes nothing; otherwise each section present in current replaces its field.
     * Both branches return false.
     */
    @Override
    protected boolean reconfigureItself(Collection<IConfigSectionHandler> current, boolean dryRun)
            throws ConfigurationException {
        if (dryRun) {
            return false;
        } else {
            alertsConfig = updateConfig(current, AlertsConfig.class, alertsConfig);
            vropsConfig = updateConfig(current, VropsConfig.class, vropsConfig);
            uiConfig = updateConfig(current, LogUiConfig.class, uiConfig);
            lbConfig = updateConfig(current, LoadBalancerConfig.class, lbConfig);
            authConfig = updateConfig(current, AuthenticationConfig.class, authConfig);
            apiServerConfig = updateConfig(current, ApiServerConfig.class, apiServerConfig);
            return false;
        }
    }

    @Override
    protected void leadershipStatusUpdated(boolean isLeader) {
        logger.info("Leadership status changed to '" + isLeader + "'");
    }

    /**
     * A new DAO is built on each call with the current alerts config, so a reconfiguration takes
     * effect on the next call.
     */
    protected AlertDAO getAlertsDao() {
        return new AlertDAO(getAlertsConfig());
    }

    protected Alert getAlertFromDao(Alert alert) throws Exception {
        return getAlertsDao().getAlert(alert.getOwner(), alert.getId());
    }

    /**
     * Separate hook from getAlertFromDao so that the rescheduling read can be overridden on its
     * own.
     */
    protected Alert getUpdatedAlertForRescheduling(Alert alert) throws Exception {
        return getAlertFromDao(alert);
    }

    /**
     * A new search is built on each run with the current auth, API server and alerts config.
     */
    protected ScheduledQuerySearch getScheduledQuerySearch() {
        return new ScheduledQuerySearch(authConfig, apiServerConfig, alertsConfig);
    }
}
