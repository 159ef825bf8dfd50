/*
 * Turns fired alerts into queued notifications and decides which node delivers them. An EventAlert
 * is optionally recorded in alert history, each of its notifications is serialized to a JSON
 * string, and the resulting AlertNotification goes through the synchronized router. The router
 * drops duplicates (except webhook entries) and alerts matching disabled patterns. It then queues
 * locally on the leader, relays over thrift RPC from other nodes, or queues locally with a
 * fallback message when no leader is known or relaying fails. Configuration comes from a
 * ConfigurationHolder, and configure/reconfigure reset the RPC flag so the next relay rebuilds the
 * client pool.
 */
package com.vmware.loginsight.notifications;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MasterFQDNUnresolvableException;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Default implementation of alert notifier that routes alert notification jobs from workers
 * to the leader through thrift RPC. </p>
 * <p>
 * The jobs are converted to internal representation ({@link AlertNotification}) and jobs can
 * be filtered out from being enqueued for sending if there is similar un-expired alert notification
 * sent from leader for the same job, or matching job is specified in AlertsConfig
 * ({@link AlertsConfig#getDisabledNotifications()})
 * </p>
 */
public class AlertNotifier implements Configurable, IAlertNotifier {

    private static Logger logger = CustomLogger.getLogger(AlertNotifier.class);
    /**
     * Per-call timeout for the leader RPC client, converted to milliseconds: 30 seconds gives
     * 30000.
     */
    private static int FORWARDING_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);

    /**
     * Metric counter names registered in the constructor and incremented by queueNotification,
     * relayToLeader and the relay failure path.
     */
    protected static final String SENT_LOCALLY_COUNTER = "locally-sent-notifications";
    protected static final String FORWARDED_COUNTER = "forwarded-notifications";
    protected static final String FORWARD_FAILED_COUNTER = "failed-to-forward-notifications";

    /**
     * Remembers recently routed alert ids so repeats within their suppression period are skipped
     * or reduced to webhook entries.
     */
    private DuplicateDetectionCache duplicateDetectionCache;
    private NotificationQueue notificationQueue;
    /**
     * Maximum number of RPC attempts relayToLeader makes before falling back to local delivery.
     */
    protected int clusterRetries = 3;
    private final ConfigurationHolder configurationHolder;
    /**
     * Set by ensureRpcConnection and cleared on every configure or reconfigure; while false,
     * relayToLeader makes no RPC attempt.
     */
    private boolean rpcConnectionInitialized = false;
    /**
     * May be null, in which case isLeader reports false and getCurrentLeader treats the local node
     * as leader.
     */
    private ILeadershipProvider leadershipProvider = null;
    /**
     * Optional; when null, or when history is disabled in AlertsConfig, no fire-history record is
     * written.
     */
    private IAlertHistoryDao alertHistoryDao;
    /**
     * Volatile so a notifier published by one thread through setSharedInstance is seen by readers
     * on other threads.
     */
    private static volatile AlertNotifier sharedInstance;

    public static AlertNotifier getSharedInstance() {
        return sharedInstance;
    }

    public static void setSharedInstance( AlertNotifier alertNotifier ) { sharedInstance = alertNotifier; }

    public AlertNotifier(NotificationQueue notificationQueue, ILeadershipProvider leadershipProvider) {
        this(notificationQueue, leadershipProvider, null);
    }

    public AlertNotifier(NotificationQueue notificationQueue, ILeadershipProvider leadershipProvider, IAlertHistoryDao alertHistoryDao) {
        this.notificationQueue = notificationQueue;
        this.duplicateDetectionCache = new DuplicateDetectionCache();
        // Registers interest in the distributed, alerts and SMTP sections so they are available
        // once configure has been called; the getters below throw a configuration exception before
        // that.
        this.configurationHolder =
                new ConfigurationHolder()
                        .addSectionInterestedByItself(DistributedConfig.class)
                        .addSectionInterestedByItself(AlertsConfig.class)
                        .addSectionInterestedByItself(SmtpConfig.class);

        this.leadershipProvider = leadershipProvider;
        this.alertHistoryDao = alertHistoryDao;

        // initialize the metrics.
        LogInsightMetrics.getInstance().createCounter(this.getClass(), SENT_LOCALLY_COUNTER);
        LogInsightMetrics.getInstance().createCounter(this.getClass(), FORWARDED_COUNTER);
        LogInsightMetrics.getInstance().createCounter(this.getClass(), FORWARD_FAILED_COUNTER);
    }

    public NotificationQueue getNotificationQueue() {
        return notificationQueue;
    }

    @Override
    public void sendAlertNotification(EventAlert eventAlert) {
        // A missing AlertsConfig is only logged: history writing is then skipped, but the
        // notification is still built and routed.
        AlertsConfig alertsConfig = null;
        try {
            alertsConfig = configurationHolder.getConfiguration(AlertsConfig.class);
        } catch (MissingConfigurationException e) {
            logger.error("Error getting alerts config", e);
        }
        if (null != alertsConfig && alertsConfig.isAlertsHistoryEnabled() && null != alertHistoryDao) {
            try {
                // History failures are caught and logged so a broken store never prevents the
                // alert from being sent.
                alertHistoryDao.createAlertFireHistoryRecord(
                        eventAlert,
                        alertsConfig.getAlertsHistoryTtlDays());
            } catch (Exception e) {
                logger.error("Error creating alert fire history entry", e);
            }
        }

        // Each notification is serialized to a JSON string so the AlertNotification can be relayed
        // over RPC and rebuilt with Notification.fromJSON on the receiving node.
        List<String> notificationData = new ArrayList<String>();
        for(Notification notification : eventAlert.createNotifications()) {
            notificationData.add(notification.toJSON().toString());
        }

        AlertNotification alertNotification =
               new AlertNotification().
                       setAlertId(eventAlert.getAlertId()).
                       setAlertTriggerTimestamp(eventAlert.getTriggerTimestamp()).
                       setNotificationData(notificationData).
                       setDuplicateSuppressionPeriod(eventAlert.getDuplicateSuppressionPeriod());

        // The result is discarded; failures surface only through the router's own logging.
        sendAlertNotification(alertNotification);
    }

    @Override
    public synchronized AlertNotificationResult sendAlertNotification(AlertNotification alertNotification) {
        logger.info("Sending alert notification for: " + alertNotification.getAlertId());
        try {
            AlertsConfig alertsConfig = configurationHolder.getConfiguration(AlertsConfig.class);

            // Snoozing applies only when the cache still holds this alert id and snoozing is not
            // disabled in config; if snoozing is disabled, every repeat is routed in full.
            if (duplicateDetectionCache.hasNotification(alertNotification) &&
                    !alertsConfig.getDisableAlertsSnoozing()) {
                // Keep only WebhookNotificationProvider, remove all other notification type when snoozing is enable.
                keepOnlyWebhookNotificationProvider(alertNotification);
                // keepOnlyWebhookNotificationProvider removes entries from the list returned by
                // getNotificationData, so this check reads the reduced list; if nothing is left,
                // the alert is treated as already sent.
                if (alertNotification.getNotificationData().isEmpty()) {
                    logger.info("Alert recently sent, skipping notification: " + alertNotification.alertId);
                    return new AlertNotificationResult().setQueued(true);
                } else {
                    logger.info("Alert recently sent, skipping all notifications except WebhookNotificationProvider: " + alertNotification.alertId);
                }
            }

            // Each disabled entry is compiled as a regex and must match the whole alert id, since
            // matches() is used instead of find(). A disabled alert returns before the cache
            // insert, so it is never recorded as recently sent.
            for(String disabledAlert : alertsConfig.getDisabledNotifications()) {
                if(Pattern.compile(disabledAlert).matcher(alertNotification.getAlertId()).matches()) {
                    logger.info("Notification: " + alertNotification.alertId + " , is disabled according to the following pattern: '"
                            + disabledAlert + "'");
                    return new AlertNotificationResult().setQueued(true);
                }
            }

            // A leadership lookup failure leaves leader null, which selects local fallback
            // delivery instead of failing the request.
            String leader = null;
            try {
                leader = getCurrentLeader();
            } catch(ILeadershipProvider.LeadershipException e) {
                logger.warn("Failed to find the current leader. An election may be in progress. " +
                        "The notification will be sent locally.", e);
            }

            if(leader == null) {
                logger.trace("failed to find leader, queuing notification for delivery");
                sendFallbackNotification(alertNotification);
            } else if(leader.equals(getLocalNodeToken())) {
                logger.trace("running on leader, queue notification for delivery");
                queueNotification(alertNotification);
            } else {
                logger.trace("running on worker or from ui, relay notification to the current leader");
                relayToLeader(leader, alertNotification);
            }

            // Recorded only after routing returns normally; if queueing or relaying throws, the
            // alert is not cached and a retry is not treated as a duplicate.
            duplicateDetectionCache.putNotification(alertNotification);

            return new AlertNotificationResult().setQueued(true);
        } catch(ConfigurationException e) {
            logger.error("Invalid distributed config", e);
            return new AlertNotificationResult().setQueued(false).setError(e.getMessage());
        } catch (InvalidNotificationDataException e) {
            logger.error("Invalid notification data", e);
            return new AlertNotificationResult().setQueued(false).setError(e.getMessage());
        } catch(Exception e) {
            logger.error("Could not add notification to queue", e);
            return new AlertNotificationResult().setQueued(false).setError(e.toString());
        }
    }

    /**
     * Keep only the WebhookNotificationProvider notification data
     */
    protected void keepOnlyWebhookNotificationProvider(AlertNotification alertNotification) {
        // Removal happens through the iterator, so the list returned by getNotificationData is
        // changed in place. Entries that cannot be parsed are kept, so a malformed entry still
        // reaches queueNotification, which then rejects it.
        List<String> notifications = alertNotification.getNotificationData();
        Iterator<String> iter = notifications.iterator();
        while(iter.hasNext()) {
            String notificationData = iter.next();
            Notification notification;
            try{
                ObjectNode jsonObj = JsonUtils.parseToObjectWithException(notificationData);
                notification = Notification.fromJSON(jsonObj, configurationHolder.currentConfigurations());
                if(!(notification.getProvider() instanceof WebhookNotificationProvider)) {
                    iter.remove();
                }
            } catch(Exception e) {
                logger.warn("Failed to parse notification data into Notification object. " + e.toString());
            }
        }
    }

    /**
     * Puts the contents of the alertNotification onto the queue immediately
     * @param alertNotification alert data to be sent
     */
    protected void queueNotification(AlertNotification alertNotification) throws Exception {
        queueNotification(alertNotification, null);
    }

    /**
     * queue a list of notification data
     * @param alertNotification  alert notification data to be sent
     * @param additionalMessage  any additional message to be sent.
     * @return true if all success
     * @throws Exception
     */
    protected synchronized boolean  queueNotification(AlertNotification alertNotification, String additionalMessage) throws Exception {
        LogInsightMetrics.getInstance().updateCounterInc(this.getClass(), SENT_LOCALLY_COUNTER);
        for (String notificationData:alertNotification.getNotificationData()) {
            try {
                ObjectNode jsonObj = JsonUtils.parseToObjectWithException(notificationData);
                Notification notification;
                 notification = Notification.fromJSON(jsonObj, configurationHolder.currentConfigurations());
                 // A non-null additionalMessage wraps each notification in a WrappedNotification
                 // so the extra text travels with it; null queues the notification unchanged.
                 notificationQueue.queueNotification(additionalMessage != null
                        ? new WrappedNotification(notification, additionalMessage)
                        : notification);
            }
            catch (JsonParsingException | ClassNotFoundException | InvocationTargetException |
                    InstantiationException | NoSuchMethodException | IllegalAccessException e )
            {
                logger.error("Notification serialization failed, discarding", e);
                throw new InvalidNotificationDataException().setDescription("A notification could not be deserialized");
            }
        }
        return true;
    }
    /**
     * This method will send notifications directly. It is invoked when no leader
     * could be found or when relaying the notification to the leader failed.
     *
     * @param alertNotification alert data to be sent
     * @throws Exception on error
     */
    protected void sendFallbackNotification(AlertNotification alertNotification) throws Exception {
        logger.info("Could not connect to Leader, sending alert notifications directly.");
        // Queues on this node with a localized explanation attached, so recipients can see the
        // message did not come through the leader.
        queueNotification(alertNotification, I18nUtil.getMessage("com.vmware.loginsight.notifications.AlertNotifier.fallbackNotification"));
    }

    /**
     * This method pass alert data from worker node to a leader node over RPC
     * that to be queued immediately.  The logic of verifying data to be discarded
     * is performed on the leader itself
     *
     * @param leaderToken  token representing leader
     * @param alertNotification alert data to be sent
     */
    protected void relayToLeader(String leaderToken, AlertNotification alertNotification) throws Exception {
        // An unresolvable master name is only logged; the connection flag stays false, the retry
        // loop is skipped and control goes straight to fallback delivery.
        try{
            ensureRpcConnection();
        } catch (MasterFQDNUnresolvableException e) {
                logger.error("Failed to initialize RPC connection.", e);
        }
        // At most clusterRetries attempts. A queued=false reply or a TException moves to the next
        // attempt, while other exceptions, such as a token missing from DistributedConfig,
        // propagate to the caller. With 3 retries, the first failure logs "2 retries remaining".
        for (int i = 0; rpcConnectionInitialized && i < clusterRetries; ++i) {
            try {
                DistributedConfig distributedConfig = configurationHolder.getConfiguration(DistributedConfig.class);
                DaemonInfo leaderDaemon = distributedConfig.getDaemonForToken(leaderToken);
                AlertNotificationResult result = DaemonCommandsClientPools.getInstance().
                                getClientStub(leaderDaemon.getSocket().getAddress().getHostAddress(),
                                              leaderDaemon.getSocket().getPort(), FORWARDING_TIMEOUT).
                                                sendAlertNotification(alertNotification);
                // The leader runs its own copy of sendAlertNotification, so duplicate and disabled
                // filtering is applied again there.
                if (result.isQueued()) {
                    LogInsightMetrics.getInstance().updateCounterInc(this.getClass(), FORWARDED_COUNTER);
                    return;
                } else {
                    logger.error(String.format("Failed to queue notification on master: %s%n%d retries remaining", result.getError(), clusterRetries - i - 1));
                }
            } catch (TException e) {
                logger.error("Failed to send alert to leader, " + (clusterRetries - i - 1) + " retries remaining.", e);
            }
        }
        // Reached only after every attempt failed or none was made; the failure is counted and the
        // alert is still delivered locally.
        LogInsightMetrics.getInstance().updateCounterInc(this.getClass(), FORWARD_FAILED_COUNTER);
        sendFallbackNotification(alertNotification);
    }

    protected void ensureRpcConnection() throws ConfigurationException {
        // The client pool is built at most once per configuration generation; configure and
        // reconfigure clear the flag so a changed master address is picked up.
        if (rpcConnectionInitialized) return;
        DistributedConfig distributedConfig = configurationHolder.getConfiguration(DistributedConfig.class);
        // A leader needs no client pool to reach itself, yet the flag is still set below so later
        // calls return early.
        if(!isLeader()) {
            DaemonInfo masterDaemon = distributedConfig.getMasterDaemon();
            String host = masterDaemon.getSocket().getHostString();
            int port = masterDaemon.getSocket().getPort();
            logger.info("Initializing daemon commands client pool: " + host + ":" + port);
            DaemonCommandsClientPools.getInstance().create(host, port);
        }
        rpcConnectionInitialized = true;
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        configurationHolder.configure(configs);
        rpcConnectionInitialized = false;
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        boolean needsRestart = configurationHolder.reconfigure(configs, dryRun);
        rpcConnectionInitialized = false;
        return needsRestart;
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configurationHolder.sectionsInterestedIn();
    }

    @Override
    public List<IConfigSectionHandler> currentConfigurations() {
        return configurationHolder.currentConfigurations();
    }

    public ILeadershipProvider getLeadershipProvider() {
        return leadershipProvider;
    }

    public void setLeadershipProvider(ILeadershipProvider leadershipProvider) {
        this.leadershipProvider = leadershipProvider;
    }

    protected boolean isLeader() {
        // Without a provider this node never counts as leader, so ensureRpcConnection always
        // builds the client pool.
        if(leadershipProvider != null) {
            return leadershipProvider.isLeader();
        } else {
            return false;
        }
    }

    protected String getLocalNodeToken() throws MissingConfigurationException, DistributedConfigException {
        DistributedConfig distributedConfig = this.configurationHolder.getConfiguration(DistributedConfig.class);
        return distributedConfig.getDaemonForCurrentHost()
                .getToken();
    }

    /**
     * Without a provider, the local daemon's token is returned. It then equals getLocalNodeToken,
     * and the router always queues locally.
     */
    protected String getCurrentLeader() throws MissingConfigurationException, DistributedConfigException, ILeadershipProvider.LeadershipException {
        if(leadershipProvider != null) {
            return leadershipProvider.getCurrentLeader();
        } else {
            DistributedConfig distributedConfig = this.configurationHolder.getConfiguration(DistributedConfig.class);
            return distributedConfig.getDaemonForCurrentHost()
                    .getToken();
        }
    }

    /**
     * Expiring set of recently routed alert ids. The map answers membership by id, and the
     * priority queue orders ids by expiry time so expired entries can be removed from the head
     * lazily. Both methods are synchronized on the cache and share that state.
     */
    protected static class DuplicateDetectionCache {
        private PriorityQueue<CachedAlertNotification> expirationQueue;
        private Map<String, AlertNotification> recentAlerts;

        public DuplicateDetectionCache() {
            expirationQueue = new PriorityQueue<CachedAlertNotification>();
            recentAlerts = new HashMap<String, AlertNotification>();
        }

        /**
         * A repeat inside the window does not extend it: expiry stays fixed from the first
         * routing. With trigger timestamp 1000 and a suppression period of 60000, the entry
         * expires at 61000.
         */
        public synchronized void putNotification(AlertNotification notification) {
            if(hasNotification(notification)) {
                return;
            } else {
                recentAlerts.put(notification.alertId, notification);
                expirationQueue.add(new CachedAlertNotification(
                        notification.alertId,
                        notification.getAlertTriggerTimestamp() + notification.duplicateSuppressionPeriod));
            }
        }

        public synchronized boolean hasNotification(AlertNotification notification) {
            // remove any expired alerts
            while(!expirationQueue.isEmpty() && expirationQueue.peek().detectionEndTimeMillis < System.currentTimeMillis()) {
                String expiredAlertId = expirationQueue.poll().alertId;
                recentAlerts.remove(expiredAlertId);
            }
            return recentAlerts.containsKey(notification.alertId);
        }

        private static class CachedAlertNotification implements Comparable<CachedAlertNotification> {
            public final String alertId;
            public final long detectionEndTimeMillis;

            public CachedAlertNotification(String alertId, long detectionEndTimeMillis) {
                this.alertId = alertId;
                this.detectionEndTimeMillis = detectionEndTimeMillis;
            }

            @Override
            public int compareTo(CachedAlertNotification o) {
                if(o.detectionEndTimeMillis < detectionEndTimeMillis) {
                    return 1;
                } else if(o.detectionEndTimeMillis > detectionEndTimeMillis){
                    return -1;
                } else {
                    return 0;
                }
            }
        }
    }
}
