/*
 * Drives background learning of regular-expression patterns for pending event types. A manager
 * thread sets up helpers, starts a scheduled delegator and a fixed worker pool, then blocks on a
 * queue of control requests (wake, restart, enable, disable, shutdown) posted from other threads.
 * On each periodic tick or wake request, the delegator checks that the worker queue is empty and
 * that enough CPU is free. It then builds learners for the event types History allows and submits
 * each to the pool, which leases the event type while its learner runs. Learners report back
 * through changed(), which derives field types from sample matches, persists the pattern and
 * records success or failure in History.
 */
package com.vmware.loginsight.spock.rex;

import com.vmware.loginsight.analytics.FieldConstraint;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.api.query.GlobalQueryClient;
import com.vmware.loginsight.api.query.LocalQueryClient;
import com.vmware.loginsight.api.query.QueryClient;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.regex.MatcherWithTimeout;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.SpockConfig;
import com.vmware.loginsight.health.util.HealthMonitorUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;
import com.vmware.loginsight.spock.event_types.EventTypeExpansionCacheRefresher;
import com.vmware.loginsight.spock.leo.LeoGuid;
import com.vmware.loginsight.spock.tip.Tip;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.AnnotatedSubstring;
import com.vmware.loginsight.spock.util.EventTypeUtil;
import com.vmware.loginsight.spock.util.FieldType;
import com.vmware.loginsight.spock.util.ListStream;
import com.vmware.loginsight.spock.util.Listener;
import com.vmware.loginsight.spock.util.PendingEventType;
import com.vmware.loginsight.spock.util.Result;
import com.vmware.loginsight.spock.util.SpockData;
import com.vmware.loginsight.spock.util.SpockDataFactory;
import com.vmware.loginsight.spock.util.SpockException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Runs as its own thread, while configuration calls and learner callbacks may arrive on other
 * threads; this is why the tunables below are volatile and control requests pass through a
 * blocking queue.
 */
public class RexManager extends Thread implements Configurable, Listener<Examples<LeoGuid>, Pattern, RexException> {
    /**
     * Returned by sectionsInterestedIn; reconfigure reads just these two sections and skips either
     * one when it is missing.
     */
    private final Set<Class<? extends IConfigSectionHandler>> configSections = Stream.<Class<? extends IConfigSectionHandler>>of(
            SpockConfig.class,
            DistributedConfig.class
    ).collect(Collectors.toSet());

    /**
     * Checked by the delegator task and by createLearners; false makes both produce no learners,
     * while workers already running carry on.
     */
    private volatile boolean enabled = true;

    /**
     * The default assumes 0.10 workers per core, truncated and raised to at least 1: with 8 cores,
     * 0.8 becomes 0 and is raised to 1, and with 32 cores it is 3.
     */
    volatile int threadPoolSize = threadPoolSize(0.10f);
    /**
     * Extra learners allowed beyond the pool size in one round; it takes the initial pool size and
     * reconfigure never updates it, so createLearners caps a round at threadPoolSize plus this
     * value.
     */
    volatile int maxQueuedLearners = threadPoolSize;
    private volatile int wakeupIntervalSeconds = 20;
    /**
     * Each event type lease spans maxLearningTimeSeconds plus twice maxQueryingTimeSeconds, which
     * is 30 + 2 × 180 = 390 seconds with these defaults.
     */
    volatile int maxLearningTimeSeconds = 30;
    volatile int maxQueryingTimeSeconds = 180;
    /**
     * minMessages is the minimum count asked for when fetching pending event types; both values
     * bound the field type sample size, max(2 × 20, 500 / 10) = 50 by default.
     */
    volatile int maxMessages = 500;
    volatile int minMessages = 20;
    /**
     * Upper limit passed when acquiring a global query slot; 0.25 searches per core gives 2 on 8
     * cores.
     */
    volatile int maxConcurrentGlobalQueries = maxConcurrentGlobalQueries(0.25f);

    /**
     * Replaced by the daemon count from DistributedConfig; it is passed when fetching pending
     * event types, and a value above 1 adds the global query client.
     */
    private int clusterSize = 1;
    private String nodeToken = "";
    private EventTypeExpansionCacheRefresher cacheRefresher;

    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        reconfigure(configs, false);
    }

    private static int threadPoolSize(float workersPerCore) {
        int cores = Runtime.getRuntime().availableProcessors();
        int tps = Math.max(1, (int) (workersPerCore * cores));
        logger.info("Rex thread pool: " + tps + " thread(s) for " + workersPerCore + " workers/core with " + cores + " cores");
        return(tps);
    }

    private static int maxConcurrentGlobalQueries(float maxQueriesPerCore) {
        int cores = Runtime.getRuntime().availableProcessors();
        int mcs = Math.max(1, (int) (maxQueriesPerCore * cores));
        logger.info("Rex maximum search concurrency: " + mcs + " search(es) for " + maxQueriesPerCore + " searches/core with " + cores + " cores");
        return(mcs);
    }

    /**
     * A dry run changes nothing. Otherwise, a change in pool size, wakeup interval or either time
     * limit posts a restart request, since the pool and the delegator schedule are built from the
     * first two at start. Message bounds and search concurrency take effect on next use without a
     * restart. Always returns false.
     */
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        if (! dryRun) {
            boolean restart = false;
            SpockConfig spockConfig = (SpockConfig) ConfigurationHolder.getConfiguration(configs, SpockConfig.class);
            DistributedConfig distributedConfig = (DistributedConfig) ConfigurationHolder.getConfiguration(configs, DistributedConfig.class);
            if (spockConfig != null) {
                enabled = spockConfig.getRexEnabled();
                int tps = threadPoolSize(spockConfig.getRexWorkersPerCore());
                // Compared before assigning, so the flag reflects a real change; restart only
                // posts a request, and the manager thread rebuilds the pool later.
                restart |= this.threadPoolSize != tps;
                this.threadPoolSize = tps;

                maxConcurrentGlobalQueries = maxConcurrentGlobalQueries(spockConfig.getRexMaxConcurrentSearchesPerCore());

                restart |= this.wakeupIntervalSeconds != spockConfig.getRexWakeupIntervalSeconds();
                this.wakeupIntervalSeconds = spockConfig.getRexWakeupIntervalSeconds();

                // Uses the non-short-circuit | so both comparisons run; a change in either limit
                // requests a restart.
                restart |= this.maxLearningTimeSeconds != spockConfig.getRexMaxLearningTimeSeconds()
                        | this.maxQueryingTimeSeconds != spockConfig.getRexMaxQueryingTimeSeconds();
                this.maxLearningTimeSeconds = spockConfig.getRexMaxLearningTimeSeconds();
                this.maxQueryingTimeSeconds = spockConfig.getRexMaxQueryingTimeSeconds();

                this.minMessages = spockConfig.getRexMinMessages();
                this.maxMessages = spockConfig.getRexMaxMessages();

                // History is created lazily here if needed; a failure is only logged, so the
                // settings assigned above stay in effect.
                try {
                    getHistory().setMinRetrySeconds(spockConfig.getRexMinRetrySeconds());
                    logger.info( this.getClass().getName() + " has been reconfigured successfully");
                } catch (Exception e) {
                    logger.warn("Exception while configuring history: " + e, e);
                }
            }
            if (distributedConfig != null) {
                // The token of this host's daemon is exposed through getNodeToken.
                clusterSize = distributedConfig.getDaemons().size();
                nodeToken = distributedConfig.getDaemonForCurrentHost().getToken();
            }
            if (restart) {
                restart();
            }
        }
        return false;
    }

    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configSections;
    }

    public int getClusterSize() {
        return clusterSize;
    }

    public String getNodeToken() {
        return nodeToken;
    }

    /**
     * Control requests queued by the public methods below and consumed one at a time by
     * handleInterruptions on the manager thread; each message is logged when the request is
     * queued.
     */
    private enum Interruption {
        WAKEUP("Waking up"),
        RESTART("Restarting"),
        SHUTDOWN("Shutting down"),
        DISABLE("Disabling"),
        ENABLE("Enabling");
        private String message;
        public String getMessage() {
            return(message);
        }
        private Interruption(String message) {
            this.message = message;
        }
    }

    volatile BlockingQueue<Interruption> interruptions = new LinkedBlockingQueue<Interruption>();

    /**
     * offer on an unbounded LinkedBlockingQueue does not block, so any thread can post a request
     * without waiting for the manager to handle it.
     */
    private void interrupt(Interruption i) {
        logger.info(i.getMessage());
        interruptions.offer(i);
    }

    public void wakeUp() {
        interrupt(Interruption.WAKEUP);
    }

    public void restart() {
        interrupt(Interruption.RESTART);
    }

    public void shutdown() {
        interrupt(Interruption.SHUTDOWN);
    }

    public void enable() {
        interrupt(Interruption.ENABLE);
    }

    public void disable() {
        interrupt(Interruption.DISABLE);
    }

    /**
     * Runs until a SHUTDOWN request makes handleInterruptions return; an exception from any step
     * is logged and ends the thread, and managerShutdown is skipped if the exception came before
     * it.
     */
    public void run() {
        logger.info("Rex started");
        try {
            managerInitialize();
            startWorkers();
            handleInterruptions();
            managerShutdown();
        } catch (Exception e) {
            logger.error("Rex manager exception: " + e);
        }
        logger.info("Rex exited");
    }

    /**
     * Also called on RESTART, where a fresh cache refresher replaces the one just stopped.
     */
    private void managerInitialize() {
        getExtractedFieldProxyInitializer().initialize();

        cacheRefresher = new EventTypeExpansionCacheRefresher();
        cacheRefresher.start();
    }

    /**
     * Stops the delegator before the worker pool, so no new learners are submitted to a pool that
     * is being torn down.
     */
    private void managerShutdown() {
        getExtractedFieldProxyInitializer().shutdown();

        cacheRefresher.stop();

        stopWorkers();
    }

    private final ExtractedFieldProxyInitializer extractedFieldProxyInitializer = new ExtractedFieldProxyInitializer();
    protected ExtractedFieldProxyInitializer getExtractedFieldProxyInitializer() {
        return(this.extractedFieldProxyInitializer);
    }

    /**
     * Blocks on the queue; an InterruptedException leaves interruption null and the loop waits
     * again, so only a SHUTDOWN request ends it.
     */
    protected void handleInterruptions() {
        while (true) {
            Interruption interruption = null;
            try {
                interruption = interruptions.take();
            } catch (InterruptedException ie) {
            }
            if (interruption != null) {
                switch (interruption) {
                    case WAKEUP:
                        logger.info("Rex is awake");
                        startLearners();
                        break;
                    // Tears down the delegator and the pool, then rebuilds both with the current
                    // pool size and wakeup interval.
                    case RESTART:
                        logger.info("Rex is reconfiguring");
                        stopWorkers();
                        cacheRefresher.stop();
                        managerInitialize();
                        startWorkers();
                        break;
                    // Returns without stopping anything itself; run then calls managerShutdown.
                    case SHUTDOWN:
                        logger.info("Rex is exiting");
                        enabled = false;
                        return;
                    case ENABLE:
                        logger.info("Rex is enabled");
                        enabled = true;
                        break;
                    case DISABLE:
                        logger.info("Rex is disabled");
                        enabled = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void startWorkers() {
        createWorkerPool();
        startDelegating();
    }

    private void stopWorkers() {
        stopDelegating();
        destroyWorkerPool();
    }

    private ScheduledExecutorService delegator = null;

    /**
     * The first run comes after a random whole-second delay in [0, wakeupIntervalSeconds), e.g. 0
     * to 19 seconds for 20. Each later run starts wakeupIntervalSeconds after the previous one
     * ends, and the single thread also serializes wake-up runs queued by startLearners.
     */
    private void startDelegating() {
        delegator = Executors.newSingleThreadScheduledExecutor();
        delegator.scheduleWithFixedDelay(
                startLearners,
                (int) (Math.random() * wakeupIntervalSeconds),
                wakeupIntervalSeconds,
                TimeUnit.SECONDS
        );
    }

    protected void stopDelegating() {
        logger.info("Destroying Rex delegator");
        destroyExecutor(delegator);
        delegator = null;
        logger.info("Destroyed Rex delegator");
    }

    private ThreadPoolExecutor workers = null;

    /**
     * newFixedThreadPool uses an unbounded queue; getLearnerQueueLength reads that queue to decide
     * whether a new round may start.
     */
    private void createWorkerPool() {
        this.workers = (ThreadPoolExecutor) Executors.newFixedThreadPool(
                this.threadPoolSize,
                new NamedThreadFactory("RexWorker")
        );
    }

    protected void destroyWorkerPool() {
        logger.info("Destroying Rex workers");
        if (workers != null) {
            destroyExecutor(workers);
            workers = null;
        }
        logger.info("Destroyed Rex workers");
    }

    /**
     * shutdownNow interrupts running tasks, then the loop waits up to five times for one second
     * each, about five seconds at most, logging each wait; an executor still running after that is
     * only logged.
     */
    private void destroyExecutor(ExecutorService executor) {
        executor.shutdownNow();
        for (int i = 0; (i < MAX_SHUTDOWN_ATTEMPTS) && (! executor.isTerminated()); i++) {
            try {
                executor.awaitTermination(MAX_SHUTDOWN_WAIT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                // Ignore
            }
            logger.info("Waiting for executor to terminate");
        }
        if (! executor.isTerminated()) {
            logger.warn("Executor did not terminate");
        }
    }

    private static final long MAX_SHUTDOWN_WAIT = TimeUnit.SECONDS.toMillis(1);
    private static final int MAX_SHUTDOWN_ATTEMPTS = 5;

    /**
     * The periodic and wake-up task does nothing when disabled, when any learner still waits in
     * the pool queue, or when free CPU is below the threshold; otherwise it submits one learner
     * per entry returned by createLearners.
     */
    private Runnable startLearners = new Runnable() {
        public void run() {
            if (enabled) {
                int q = getLearnerQueueLength();
                if (q == 0) {
                    Pair<Boolean, String> contention = measureResourceContention();
                    String details = contention.getSecond();
                    if (contention.getFirst()) {
                        logger.warn("Refusing to start new learners due to high resource contention: " + details);
                    } else {
                        logger.debug("Starting learners (resource contention: " + details + ")");
                        for (Learner<LeoGuid> learner: createLearners()) {
                            scheduleLearner(learner);
                        }
                    }
                } else {
                    logger.info("Refusing to start new learners because " + q + " learners are already enqueued");
                }
            }
        }
    };

    /**
     * Fraction of CPU that must be free: at 95% usage free CPU is 0.05, below 0.10, so no learners
     * start.
     */
    private final static float HIGH_RESOURCE_CONTENTION_THRESHOLD = 0.10f;

    protected int getLearnerQueueLength() {
        return(workers.getQueue().size());
    }

    /**
     * Runs on the delegator thread, while the submitted task runs on a pool thread. A null pool
     * means stopWorkers already ran, so the learner is dropped.
     */
    protected void scheduleLearner(Learner<LeoGuid> learner) {
        final LeoGuid eventType = learner.getInput().getContext();
        logger.info("Starting Rex worker for event type " + EventTypeUtil.forLog(eventType));
        try {
            if (workers == null) {
                logger.warn("The Rex workers threadpool has already been shutdown.");
                return;
            }
            workers.submit(new Runnable() {
                public void run() {
                    Thread currentThread = Thread.currentThread();
                    currentThread.setName(EventTypeUtil.appendGuidToThread(currentThread.getName(), eventType));
                    try {
                        // Skips learning when the event type is already leased or validatePattern
                        // returns true; if this check throws, learning still proceeds.
                        if (getSpockData().isEventTypeLeased(eventType) || getSpockData().validatePattern(eventType)) {
                            logger.info("Learning aborted because event type " + EventTypeUtil.forLog(eventType) + " has already been leased");
                            return;
                        }
                    } catch (Exception e) {
                        logger.warn("Exception while checking whether event type " + EventTypeUtil.forLog(eventType) + " is leased: " + e, e);
                    }
                    try {
                        try {
                            // The lease lasts one learning period plus two querying periods; a
                            // failed lease is only logged and the learner still runs.
                            getSpockData().leaseEventType(eventType, maxLearningTimeSeconds + 2 * maxQueryingTimeSeconds, TimeUnit.SECONDS);
                        } catch (Exception e) {
                            logger.warn("Exception while leasing event type " + EventTypeUtil.forLog(eventType) + ": " + e, e);
                        }
                        learner.getWorker().run();
                    } finally {
                        try {
                            // Clears any interrupt status left on the pool thread, for example by
                            // shutdownNow, before the release call, so the release runs with the
                            // status cleared.
                            Thread.interrupted();
                            getSpockData().releaseEventType(eventType);
                        } catch (Exception e) {
                            logger.warn("Exception while releasing event type " + EventTypeUtil.forLog(eventType) + ": " + e, e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            logger.warn("Cannot schedule worker for event type " + EventTypeUtil.forLog(eventType) + ": " + e, e);
        }
    }

    /**
     * Returns whether contention is high, together with a text used in log lines.
     */
    private Pair<Boolean, String> measureResourceContention() {
        float cpu = getFreeCpu();
        boolean high = cpu < HIGH_RESOURCE_CONTENTION_THRESHOLD;
        String details = new StringBuilder().append("CPU = ").append(cpu).append("; threshold = ").append(HIGH_RESOURCE_CONTENTION_THRESHOLD).toString();
        return new Pair<>(high, details);
    }

    /**
     * Converts a percentage of CPU used into a free fraction: 30% usage gives 0.7.
     */
    protected float getFreeCpu() {
        return 1.0f - (float) (HealthMonitorUtil.getCurrentCpuUsage() / 100.0);
    }

    private com.vmware.loginsight.spock.rex.History history = null;
    /**
     * Synchronized lazy creation, so concurrent callers share one History built on the SpockData
     * current at first use.
     */
    public synchronized com.vmware.loginsight.spock.rex.History getHistory()
            throws Exception {
        if (history == null) {
            history = new History(getSpockData());
        }
        return (history);
    }

    /**
     * Event types whose refusal was already logged at INFO; later refusals for them go to DEBUG
     * until a learning attempt removes them. createLearners is its only user here.
     */
    private Set<LeoGuid> loggedRefusals = new HashSet<>();

    /**
     * Walks pending event types in the order returned and asks History whether each should be
     * tried given its stored status, stopping once limit reaches zero; e.g. a pool of 2 and a
     * queue allowance of 2 allow four learners. Cassandra or Spock exceptions also use up one
     * slot, while other exceptions do not.
     */
    protected Iterable<Learner<LeoGuid>> createLearners() {
        Collection<Learner<LeoGuid>> learners = new LinkedList<>();
        if (enabled) {
            int limit = threadPoolSize + maxQueuedLearners;
            List<PendingEventType> pets = getPendingEventTypes(minMessages);
            Map<LeoGuid, SpockData.PatternLearningStatus> statuses = getPatternLearningStatuses(pets);
            for (PendingEventType pet : pets) {
                if (limit < 1) {
                    break;
                } else {
                    LeoGuid eventType = pet.getEventType();
                    try {
                        SpockData.PatternLearningStatus status = statuses.get(eventType);
                        String l = "pattern for event type " + EventTypeUtil.forLog(eventType) + ": " + getHistory().getSummary(status);
                        if (getHistory().shouldAttempt(pet, status)) {
                            loggedRefusals.remove(eventType);
                            logger.info("Learning " + l);
                            // A missing status counts as no recorded failures, so the learner
                            // starts with a failure count of zero.
                            long failureCount = status == null ? 0L : status.getFailureCount();
                            learners.add(createLearner(eventType, pet.getCount(), pet.getFirstTime(), pet.getLastTime(), failureCount));
                            limit--;
                        } else {
                            Level priority = Level.INFO;
                            if (loggedRefusals.contains(eventType)) {
                                priority = Level.DEBUG;
                            } else {
                                loggedRefusals.add(eventType);
                            }
                            logger.log(priority, "Refusing to learn " + l);
                        }
                    } catch (Exception e) {
                        if (e instanceof CassandraException || e instanceof SpockException) {
                            limit--;
                        }
                        logger.warn("Exception while creating learners: " + e, e);
                    }
                }
            }
        }
        return learners;
    }

    private final Rex<LeoGuid> rex = new Rex<>();
    private final Tip tip = new Tip();

    /**
     * Passes this manager as the listener, so progress and the final result arrive in changed.
     */
    protected Learner<LeoGuid> createLearner(LeoGuid eventType, long count, long firstTime, long lastTime, long failureCount) {
        return rex.learn(
                createExamples(eventType, count, firstTime, lastTime, failureCount),
                maxLearningTimeSeconds,
                this
        );
    }

    protected Examples<LeoGuid> createExamples(LeoGuid eventType, long count, long firstTime, long lastTime, long failureCount) {
        return(new LIExamples(this, eventType, count, firstTime, lastTime, failureCount));
    }

    /**
     * Queues the learner task on the delegator thread to run at once, instead of waiting for the
     * next fixed-delay tick.
     */
    protected void startLearners() {
        delegator.schedule(startLearners, 0, TimeUnit.SECONDS);
    }

    private SpockDataFactory spockDataFactory = new SpockDataFactory();

    public SpockData getSpockData() throws Exception {
        return (spockDataFactory.getSpockData());
    }

    /**
     * On any failure it returns an empty list, so that round creates no learners.
     */
    protected List<PendingEventType> getPendingEventTypes(int minCount) {
        try {
            return getSpockData().getPendingEventTypes(minCount, clusterSize);
        } catch (Exception e) {
            logger.warn("Exception while getting pending event types", e);
        }
        return Arrays.asList();
    }

    /**
     * One lookup covers all pending event types; on failure the empty map makes every status null,
     * as if nothing had been recorded.
     */
    private Map<LeoGuid, SpockData.PatternLearningStatus> getPatternLearningStatuses(List<PendingEventType> pets) {
        try {
            return(getSpockData().getPatternLearningStatus(pets.stream().map(pet -> pet.getEventType()).collect(Collectors.toSet())));
        } catch (Exception e) {
            logger.warn("Exception while getting pattern learning statuses", e);
        }
        return(new HashMap<LeoGuid, SpockData.PatternLearningStatus>());
    }

    public int getMinMessages() {
        return minMessages;
    }

    public int getMaxMessages() {
        return maxMessages;
    }

    private static final ClientInfo CLIENT_INFO = new ClientInfo(ClientOrigin.MACHINE_LEARNING_SCHEMA_DISCOVERY);

    /**
     * Priority given to both query clients, which share the machine learning client origin above.
     */
    private static final int QUERY_PRIORITY = -11;

    private QueryClient globalQueryClient = null;
    private QueryClient localQueryClient = null;

    /**
     * Created on first use and cached, so a later change of maxQueryingTimeSeconds does not alter
     * the timeout of a client already built; the same holds for the local client.
     */
    public QueryClient getGlobalQueryClient() {
        if (globalQueryClient == null) {
            globalQueryClient = createGlobalQueryClient();
        }
        return (globalQueryClient);
    }

    protected QueryClient getLocalQueryClient() {
        if (localQueryClient == null) {
            localQueryClient = createLocalQueryClient();
        }
        return localQueryClient;
    }

    private QueryClient createGlobalQueryClient() {
        return(new RexGlobalQueryClient());
    }

    private QueryClient createLocalQueryClient() {
        return new LocalQueryClient(
                CLIENT_INFO,
                QUERY_PRIORITY,
                (int) TimeUnit.SECONDS.toMillis(maxQueryingTimeSeconds)
        );
    }

    protected class RexGlobalQueryClient extends GlobalQueryClient {
        public RexGlobalQueryClient() {
            this(CLIENT_INFO, QUERY_PRIORITY, (int) TimeUnit.SECONDS.toMillis(maxQueryingTimeSeconds));
        }

        private RexGlobalQueryClient(ClientInfo clientInfo, int priority, int fallbackClientTimeoutMillis) {
            super(clientInfo, priority, fallbackClientTimeoutMillis);
        }

        /**
         * Acquires one of maxConcurrentGlobalQueries slots from SpockData before searching and
         * releases it in finally. No slot means refusal and a null result. gerund records the
         * phase reached, so any non-Thrift exception is logged with that phase and also yields
         * null, while a TException is rethrown.
         */
        public SearchResults launch(String query,
                                    List<FieldConstraint> nullableExtractedFields,
                                    int resultsFrom,
                                    int resultsTo,
                                    long serverTimeoutMillis,
                                    int rpcTimeoutMillis) throws TException {
            String gerund = "acquiring";
            SearchResults results = null;
            try {
                String id = getSpockData().acquireGlobalQuery(maxConcurrentGlobalQueries, serverTimeoutMillis);
                if (id == null) {
                    onRefusal();
                } else {
                    try {
                        gerund = "executing"; results = super.launch(query, nullableExtractedFields, resultsFrom, resultsTo, serverTimeoutMillis, rpcTimeoutMillis);
                    } finally {
                        gerund = "releasing"; getSpockData().releaseGlobalQuery(id);
                    }
                }
            } catch (TException e) {
                throw e;
            } catch (Exception e) {
                logger.warn("Exception while " + gerund + " global query: " + e, e);
            }
            return results;
        }

        protected void onRefusal() {
            logger.info("Refusing global query due to congestion");
        }
    }

    /**
     * Tries the local search client first; the global client is added only when the cluster has
     * more than one daemon. A failure creating either is logged and that client left out, so the
     * list may be empty.
     */
    public Iterable<QueryClient> getQueryClients() {
        List<QueryClient> clients = new ArrayList<>(2);
        try {
            clients.add(getLocalQueryClient());
        } catch (Exception e) {
            logger.warn("Unable to create worker search client: " + e, e);
        }
        if (getClusterSize() > 1) {
            try {
                clients.add(getGlobalQueryClient());
            } catch (Exception e) {
                logger.warn("Unable to create master search client: " + e, e);
            }
        }
        return (clients);
    }

    /**
     * Called by learners with progress and completion. On success, field types are built from
     * sample matches and the pattern is saved; e stays null only if both steps succeed. Every
     * finished result is then recorded in History, with a non-null e marking a failure.
     */
    public void changed(Result<Examples<LeoGuid>, Pattern, RexException> result) {
        LeoGuid eventType = result.getInput().getContext();
        if (result.isDone()) {
            Throwable e = null;
            if (result.isSuccessful()) {
                Pattern pattern = result.getResult();
                String spattern = pattern.toString();
                List<FieldType> fieldTypes = null;
                try {
                    fieldTypes = createFieldTypes(result.getInput(), pattern);
                } catch (FieldTypeCreationException e1) {
                    logger.info("Unable to create field types: " + e1.getMessage());
                    e = e1;
                }
                if (fieldTypes != null) {
                    logger.info("Rex learner for event type " + EventTypeUtil.forLog(eventType) + " succeeded");
                    try {
                        getSpockData().saveEventType(new SpockData.EventType(eventType, spattern, fieldTypes));
                    } catch (Exception e1) {
                        logger.warn("Exception while persisting pattern: " + e1, e1);
                        e = new SpockException("Exception while persisting pattern", e1);
                    }
                }
            } else {
                e = result.getException();
                if (e instanceof RexInsufficientTrainingExamplesException) {
                    logger.info("Rex failed for event type " + EventTypeUtil.forLog(eventType) + " due to insufficient training examples");
                } else if (e instanceof RexCancelledException) {
                    logger.warn("Rex timed out for event type "+EventTypeUtil.forLog(eventType));
                } else {
                    logger.warn("Rex threw an exception for event type "+EventTypeUtil.forLog(eventType)+": "+e, e);
                }
            }
            try {
                // The input is cast to LIExamples, the type createExamples builds, to read its
                // failure count.
                saveHistory(eventType, result.getInput().getTime(), (SpockException) e, ((LIExamples) result.getInput()).getFailureCount());
            } catch (Exception e1) {
                String status = e == null ? "success" : "failure";
                logger.warn("Exception while recording learning "+status+" for event type "+eventType.forLog()+": "+e1, e1);
            }
        } else if (result.getLearningState().equals(Result.LearningState.LEARNING)) {
            logger.debug("Rex learner for event type "+EventTypeUtil.forLog(eventType)+": progress = " + result.getProgress());
        }
    }

    protected void saveHistory(LeoGuid eventType, long lastTime, SpockException exception, long failureCount) throws Exception {
        if (exception == null) {
            getHistory().succeeded(eventType, lastTime);
        } else {
            Thread.interrupted();
            getHistory().failed(eventType, lastTime, exception, failureCount);
        }
    }

    /**
     * Twice minMessages or a tenth of maxMessages, whichever is larger: 20 and 500 give max(40,
     * 50) = 50.
     */
    private int getFieldTypeSampleSize() {
        return Math.max(minMessages * 2, maxMessages / 10);
    }

    /**
     * Rewinds the positives, matches up to sampleSize of them with a time-limited matcher, and
     * collects each capture group's spans by group number. Messages that do not match or that time
     * out are counted and skipped, and if none matched the exception reports the counts. Each
     * group's collected values then go to Tip, which detects one FieldType per group in group
     * order.
     */
    protected List<FieldType> createFieldTypes(Examples<LeoGuid> examples, Pattern pattern) throws FieldTypeCreationException {
        examples.restartPositives();
        Iterator<AnnotatedString> messages = examples.getPositives();
        Map<Integer, Collection<AnnotatedSubstring>> values = null;
        int sampleSize = getFieldTypeSampleSize();
        int samples = 0;
        int timeouts = 0;
        int mismatches = 0;
        for (int i = 0; (i < sampleSize) && messages.hasNext(); i++) {
            samples++;
            AnnotatedString astring = messages.next();
            String string = astring.getString();
            try (MatcherWithTimeout matcher = new MatcherWithTimeout(pattern, null, string)) {
                String problem = null;
                try {
                    if (matcher.find()) {
                        if (values == null) {
                            values = new HashMap<>();
                        }
                        for (int j = 1; j <= matcher.groupCount(); j++) {
                            Collection<AnnotatedSubstring> vals = values.get(j);
                            if (vals == null) {
                                values.put(j, vals = new ArrayList<>(sampleSize));
                            }
                            vals.add(new AnnotatedSubstring(astring, matcher.start(j), matcher.end(j)));
                        }
                    } else {
                        problem = "does not match";
                        mismatches++;
                    }
                } catch (TimeoutException e) {
                    problem = "timed out matching";
                    timeouts++;
                }
                if (problem != null) {
                    logger.info("Error while creating field types for event type "+EventTypeUtil.forLog(examples.getContext())+": "+problem);
                }
            }
        }
        // values stays null only when no sample matched; a pattern without groups that does match
        // gives an empty map and therefore an empty field type list.
        if (values == null) {
            throw new FieldTypeCreationException(String.format("%d samples, %d mismatches and %d timeouts", samples, mismatches, timeouts));
        }
        List<FieldType> fieldTypes = new ArrayList<>(values.size());
        // Every match adds spans to groups 1 through groupCount, so the keys are contiguous and
        // can be read back as 1 to size.
        for (int i = 1; i <= values.size(); i++) {
            fieldTypes.add(tip.detect(new ListStream<>(values.get(i))));
        }
        return fieldTypes;
    }

    private static final Logger logger = CustomLogger.getLogger(RexManager.class);

}
