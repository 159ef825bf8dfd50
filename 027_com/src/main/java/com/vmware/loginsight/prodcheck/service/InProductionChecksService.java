/*
 * Runs a periodic set of health checks on each cluster node and stores their results, while
 * serving results and enable/disable requests over Thrift. Configuration is loaded by
 * configureItself, and start then brings up the Thrift server, a 30-minute cluster-upgrade poller
 * and a single-threaded check scheduler. Each scheduled run filters the available checks by
 * enabled state, upgrade flags, the disabled-check store and leadership. It then runs the checks
 * one at a time with a hard timeout and writes any results to the result store. The atomic flags
 * are shared between the scheduler thread, the upgrade poller and the upgrade callbacks.
 */
package com.vmware.loginsight.prodcheck.service;

import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.api.VersionResponse;
import com.vmware.loginsight.cluster.services.LeaderBasedEmbeddedService;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.InProductionChecksConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.lib.thrift.ThriftServer;
import com.vmware.loginsight.prodcheck.lib.AvailableChecks;
import com.vmware.loginsight.prodcheck.lib.Check;
import com.vmware.loginsight.prodcheck.lib.CheckResult;
import com.vmware.loginsight.prodcheck.lib.CheckUtils;
import com.vmware.loginsight.prodcheck.lib.ClusterPingCheck;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.registry.RegistryUtils;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;

import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

import static com.vmware.loginsight.config.InProductionChecksConfig.HARD_CHECK_TIMEOUT_UNIT;
import static com.vmware.loginsight.config.InProductionChecksConfig.PERIOD_UNIT;
import static com.vmware.loginsight.rbac.Capability.fromPermission;
import static java.lang.String.format;

public class InProductionChecksService extends LeaderBasedEmbeddedService implements CheckDisabler, StoredResultsReader {

    private static final Logger logger = CustomLogger.getLogger(InProductionChecksService.class);

    /**
     * Empty until configureItself runs; later code calls get() on these without checking, so
     * configureItself must have succeeded first.
     */
    private Optional<DistributedConfig> currentDistributedConfig = Optional.empty();
    private Optional<InProductionChecksConfig> currentInProductionChecksConfig = Optional.empty();
    /**
     * Holds this node's daemon token once start runs; performCheck stamps it on every result and
     * would throw if a check ran before start.
     */
    private Optional<String> token = Optional.empty();

    private ThriftServer thriftServer;
    private ScheduledExecutorService scheduledExecutor;
    private ScheduledFuture<?> runChecksFuture;
    private ScheduledExecutorService clusterUpgradeVerifierExecutor;
    private ExecutorService checkPerformer;

    /**
     * -1 means no run has been scheduled yet; scheduleCheckRunner uses it to tell a first schedule
     * from a reschedule.
     */
    private int period = -1;
    /**
     * Last values pushed into the ping check; configureItself only calls the setters when the new
     * config differs, so with a config port of 80 and ping period of 120 the ping check keeps its
     * own defaults.
     */
    private int clusterTCPPingPeriod = 120;
    private AtomicInteger webUiPort = new AtomicInteger(80);
    private final SecureRandom secureRandom = new SecureRandom();

    private final AvailableChecks availableChecks;
    private final AtomicBoolean isServiceEnabled = new AtomicBoolean(false);
    private final AtomicBoolean localUpgradeInProgress = new AtomicBoolean(false);
    private final AtomicBoolean clusterUpgradeMayBeInProgress = new AtomicBoolean(false);

    private final CheckResultStore db;
    private final DisabledCheckStore dbDisabled;

    /**
     * Initial delay of 60 seconds used both for the upgrade poller and as the fixed part of the
     * first check run delay.
     */
    private final int START_FIXED_DELAY_SECONDS = (int) TimeUnit.MINUTES.toSeconds(1);

    // Suppresses repeated warnings for 5 minutes
    private LogWarningSuppressor suppressedWarning = new LogWarningSuppressor(logger, 300000L);

    /**
     * The JVM initialises this holder class only on the first getServiceInstance call, which gives
     * one lazily built instance.
     */
    private static class SingletonHolder {
        private static final InProductionChecksService INSTANCE = new InProductionChecksService();
    }

    /**
     * Uses the default result and disabled-check stores.
     */
    public InProductionChecksService() {
        this(new InProductionChecksDatabase(), new DisabledChecksDatabase());
    }

    /**
     * Dependency injection of the result and disabled-check stores.
     * @param checkResultStore store for check results
     * @param disabledCheckStore store for disabled checks
     */
    public InProductionChecksService(CheckResultStore checkResultStore, DisabledCheckStore disabledCheckStore) {
        super(InProductionChecksService.class.getName());
        logger.info("Launching In-production Health/Sanity Check Service");
        // Registers interest in all four config sections so configurationHolder delivers each one,
        // and configureItself rejects a null for the first, second and fourth.
        configurationHolder.addSectionInterestedByItself(InProductionChecksConfig.class);
        configurationHolder.addSectionInterestedByItself(DistributedConfig.class);
        configurationHolder.addSectionInterestedByItself(ApiServerConfig.class);
        configurationHolder.addSectionInterestedByItself(LogUiConfig.class);
        this.availableChecks = new AvailableChecks();
        db = checkResultStore;
        dbDisabled = disabledCheckStore;
    }

    public static EmbeddedService getServiceInstance() {
        return InProductionChecksService.SingletonHolder.INSTANCE;
    }

    @Override
    protected void leadershipStatusUpdated(boolean isLeader) {
        // The placeholder shows when leadership changes before start has set the token.
        String t = token.orElse("[not yet defined]");
        logger.info("Node " + t + " became leader");
    }

    public boolean isEnabled(){
        return isServiceEnabled.get();
    }

    public int getPeriod(){
        return period;
    }

    public int getHardCheckTimeout(){
        // Returns -1 until a check config has been loaded.
        return currentInProductionChecksConfig.map(c -> c.getHardCheckTimeout()).orElse(-1);
    }

    @Override
    public void disableCheck(String checkName, String who) {
        try {
            // Records who disabled the check and when, in epoch millis; shouldPerform reads both
            // back to log the skip. A store failure becomes an unchecked IllegalStateException for
            // the caller.
            dbDisabled.writeDisable(checkName, who, System.currentTimeMillis());
        } catch (DisabledCheckStoreException e) {
            logger.warn("could not disable check", e);
            throw new IllegalStateException("could not disable check " + checkName, e);
        }
    }

    @Override
    public void enableCheck(String checkName) {
        try {
            dbDisabled.removeDisable(checkName);
        } catch (DisabledCheckStoreException e) {
            logger.warn("could not enable check", e);
            throw new IllegalStateException("could not enable check " + checkName, e);
        }
    }

    @Override
    public Optional<Pair<String, Long>> getCheckDisabledStatus(String checkName) throws Exception {
        return dbDisabled.readDisabled(checkName);
    }

    @Override
    public void stop(ServiceRegistryClient registry) {

        logger.info("Stopping InProductionChecksService locally");
        // shutdownNow interrupts any check or scheduled task still running, then the service is
        // removed from the registry before its Thrift server stops accepting calls.
        if (checkPerformer != null) {
            checkPerformer.shutdownNow();
        }
        if (scheduledExecutor != null) {
            scheduledExecutor.shutdownNow();
        }
        if (clusterUpgradeVerifierExecutor != null) {
            clusterUpgradeVerifierExecutor.shutdownNow();
        }
        if(registry != null && thriftServer != null){
            registry.deregisterInstance(RegistryUtils.rpcServiceRegisterRequest(registry, thriftServer.getInetSocketAddress(),
                    ServiceName.IN_PRODUCTION_CHECKS_SERVICE.getInternalName()));
        }
        if(thriftServer != null) {
            thriftServer.shutdown();
        }
    }

    @Override
    public List<CheckResult> getClusterChecksResult(String checkName) throws StoredResultsReaderException {

        try {
            // Store failures are rewrapped so callers only deal with the reader's own exception
            // type.
            return db.getClusterCheckResult(checkName);
        } catch (CheckResultStoreException e) {
            throw new StoredResultsReaderException(e);
        }
    }

    @Override
    public Optional<CheckResult> getNodeCheckResult(String checkname, String nodeToken) throws StoredResultsReaderException {

        try {
            return db.getNodeCheckResult(checkname, nodeToken);
        } catch (CheckResultStoreException e) {
            throw new StoredResultsReaderException(e);
        }
    }

    public void beginUpgrade(String version) throws Exception{

        logger.info(format("Disabling checks while upgrade [%s] is in progress", version));
        // Only flips a flag; a run already in progress keeps going, but shouldPerform checks the
        // flag before each check, so remaining checks in that run are skipped.
        localUpgradeInProgress.set(true);
    }


    public void completeUpgrade(String version) throws Exception{

        logger.info(format("Resuming checks because upgrade [%s] completed", version));
        localUpgradeInProgress.set(false);
    }

    @Override
    protected void configureItself() throws ConfigurationException {

        currentDistributedConfig = Optional.ofNullable(configurationHolder.getConfiguration(DistributedConfig.class));
        currentInProductionChecksConfig = Optional.ofNullable(configurationHolder.getConfiguration(InProductionChecksConfig.class));
        LogUiConfig luc = configurationHolder.getConfiguration(LogUiConfig.class);
        // Each missing section fails the whole configuration, so later get() calls on both
        // optionals are never made on empty values.
        if (!currentDistributedConfig.isPresent()) {
            throw new ConfigurationException("Received null DistributedConfig");
        }
        if (!currentInProductionChecksConfig.isPresent()) {
            throw new ConfigurationException("Received null InProductionChecksConfig");
        }
        if (luc==null){
            throw new ConfigurationException("Received null LogUiConfig");
        }
        // Only a check registered under this name that is a ClusterPingCheck is updated; any other
        // check type is left alone.
        availableChecks.getByName("cluster-tcp-ping-check").ifPresent((Check check) -> {
            if (check instanceof ClusterPingCheck) {
                int port = luc.getWebuiPort();
                if (port != webUiPort.get()) {
                    webUiPort.set(port);
                    ((ClusterPingCheck) check).setNewPort(port);
                }
                // get() is reached only after the null test above, so the optional is always
                // present here.
                int tcpPingPeriod = currentInProductionChecksConfig.map(c -> c.getClusterTCPPingPeriodSeconds()).get();
                if (tcpPingPeriod != clusterTCPPingPeriod) {
                    clusterTCPPingPeriod = tcpPingPeriod;
                    ((ClusterPingCheck) check).setNewPingPeriodSeconds(tcpPingPeriod);
                }
                currentInProductionChecksConfig.ifPresent(c -> ((ClusterPingCheck) check).setIsPingerEnabled(c.getTCPPingerEnabled()));
            }
        });
        // Disabling only stops checks from running; the schedule and the Thrift server keep going.
        isServiceEnabled.set(currentInProductionChecksConfig.map((InProductionChecksConfig conf) -> conf.getEnabled()).get());
        logger.info("(Re)configured. Am I enabled? " + isServiceEnabled.get());
    }

    @Override
    protected boolean reconfigureItself(Collection<IConfigSectionHandler> current,
                                           boolean dryRun) throws ConfigurationException {
        logger.info("Reconfiguring In Production Check Service");
        // Even on a dry run the schedule is recomputed from the current config; if the effective
        // period is unchanged scheduleCheckRunner returns early.
        configurationHolder.reconfigure(current, dryRun);
        if(!dryRun) {
            configureItself();
        }
        scheduleCheckRunner(currentInProductionChecksConfig.get().getPeriod(),
                currentInProductionChecksConfig.get().getHardCheckTimeout(),
                currentDistributedConfig.get().getDaemons().size());
        // Always returns false.
        return false;
    }

    @Override
    protected void start(ServiceRegistryClient registry) throws Exception {
        logger.info("Starting InProductionChecksService");

        // Must run first: the token, suppliers and schedule below all read the config it loads.
        configureItself();
        DistributedConfig dConf = currentDistributedConfig.get();
        DaemonInfo currNodeDaemon = dConf.getDaemonForCurrentHost();
        token = Optional.of(currNodeDaemon.getToken());
        // These suppliers read the live fields, so later reconfigurations are seen by the checks
        // without setting the suppliers again.
        CheckUtils.setDistributedConfigSupplier(() -> currentDistributedConfig.get());
        int clusterTCPPingPeriodSeconds = this.currentInProductionChecksConfig.map(c -> c.getClusterTCPPingPeriodSeconds()).orElse(120);
        CheckUtils.setClusterTCPPingPeriodSecondsSupplier(()->
                currentInProductionChecksConfig.map(c -> c.getClusterTCPPingPeriodSeconds()).orElse(120));
        CheckUtils.setHTTPPortSupplier(()-> webUiPort.get());
        // The Thrift port is the node daemon port plus this service's fixed offset.
        int port = currNodeDaemon.getPort() + ServiceName.IN_PRODUCTION_CHECKS_SERVICE.getPortOffset();
        // The service itself serves as the disabler and the results reader, so Thrift calls reach
        // the same stores as the scheduler.
        thriftServer = new ThriftServer(port, new InProductionChecks.Processor<>(
                new InProductionChecksThriftHandler(this, availableChecks, this, this)
        ));
        thriftServer.start();
        registry.registerInstance(RegistryUtils.rpcServiceRegisterRequest(registry, thriftServer.getInetSocketAddress(),
                ServiceName.IN_PRODUCTION_CHECKS_SERVICE.getInternalName()));

        int  clusterUpgradeVerifierPeriod = (int) TimeUnit.MINUTES.toSeconds(30);

        clusterUpgradeVerifierExecutor = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory("ClusterUpgradeVerifierExecutor"));

        // Polls every 1800 seconds after a 60-second delay; the unit given resolves to
        // TimeUnit.SECONDS.
        clusterUpgradeVerifierExecutor.scheduleWithFixedDelay(this::clusterUpgradeVerifier, START_FIXED_DELAY_SECONDS,
                clusterUpgradeVerifierPeriod, TimeUnit.DAYS.SECONDS);

        // A single worker thread, so checks never run in parallel; performCheck waits on it with a
        // timeout.
        checkPerformer = Executors.newSingleThreadExecutor(
                new NamedThreadFactory("CheckPerformer"));

        scheduledExecutor = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory("NodeLocalChecksExecutor"));
        // The executors above must exist before this call, because scheduleCheckRunner submits to
        // scheduledExecutor.
        scheduleCheckRunner(currentInProductionChecksConfig.get().getPeriod(),
                currentInProductionChecksConfig.get().getHardCheckTimeout(), dConf.getDaemons().size());
    }

    /**
     * Synchronized because start and reconfigureItself may both call it, and it reads and replaces
     * period and runChecksFuture together.
     */
    private synchronized void scheduleCheckRunner(int currentConfigPeriod,
                                                  int currentConfigHardCheckTimeout,
                                                  int currentNumberOfNodesInCluster) {


        // We will calculate our period as either the user configured PERIOD_UNIT periods, or a sum of timeouts
        // of all checks that we have. If we are running on one node and we run all checks with a timeout of 1 minute
        // each, chances are that the sum total of our runtime could be above X minutes. So we need to account for that
        // in case when one our checks times out.
        int newEffectivePeriod = Math.max(currentConfigPeriod, currentConfigHardCheckTimeout * this.availableChecks.getNumberOfChecks());

        if (period == -1) {
            logger.info("Effective period in use: " + newEffectivePeriod);
        } else {
            // An unchanged period leaves the current schedule and its start time untouched.
            if (period == newEffectivePeriod) {
                logger.info("Check run schedule stays the same");
                return;
            }
        }

        //  Here we do a random delay between our node and another one so they don't
        //  overload the DB and the cluster at the same time.


        int randomStartDelaySeconds = (int)TimeUnit.MINUTES.toSeconds(this.secureRandom.nextInt(currentNumberOfNodesInCluster));

        // Both delays are converted to PERIOD_UNIT, which truncates if that unit is coarser than
        // seconds.
        long startFixedDelay = PERIOD_UNIT.convert(this.START_FIXED_DELAY_SECONDS, TimeUnit.SECONDS);
        long randomStartDelay = PERIOD_UNIT.convert(randomStartDelaySeconds, TimeUnit.SECONDS);

        if (period > -1) {
            logger.info(format("Effective period changing from %d to %d", this.period, newEffectivePeriod));
            // cancel(false) lets a run already in progress finish; only later runs are dropped
            // before the new schedule starts.
            runChecksFuture.cancel(false);
        }

        // With fixed delay, the period is counted from the end of one run to the start of the
        // next, so long runs push later runs back instead of overlapping.
        this.runChecksFuture = this.scheduledExecutor.scheduleWithFixedDelay(this::runChecks, startFixedDelay + randomStartDelay,
                newEffectivePeriod, PERIOD_UNIT);
        period = newEffectivePeriod;

    }

    private void runChecks() {
        logger.info("Running checks per schedule");
        // The same test runs again per check inside shouldPerform, so a flag that changes mid-run
        // also stops the remaining checks.
        if (serviceDisabledOrUpgrading()){
            return;
        }
        int perCheckTimeout = this.getHardCheckTimeout();
        long start = System.currentTimeMillis();
        try {
            // The stream is sequential and lazy, so each check is filtered, run and stored before
            // the next one starts.
            List<Optional<CheckResult>> results = availableChecks.stream()
                    .filter(this::shouldPerform)
                    .map(c -> performCheck(c, perCheckTimeout))
                    .map(this::writeResult)
                    .collect(Collectors.toList());

            // Skipped checks never reach the results list, so attempted counts checks that passed
            // the filter; finished counts those that returned a result in time.
            List<CheckResult> actuallyCompleted = results.stream()
                    .filter(Optional::isPresent)
                    .collect(Collectors.mapping(Optional::get, Collectors.toList()));
            logger.info(format("Number of checks attempted: %d. Number of checks that actually finished: %d",
                    results.size(), actuallyCompleted.size()));


        } catch (Exception e) {
            // Catching here keeps the scheduled task alive, since an exception escaping a
            // fixed-delay task cancels its later runs.
            logger.error("Exception while running checks " + e.getMessage());
            return;
        } finally {
            long t = System.currentTimeMillis() - start;
            logger.info("Finished running checks per schedule. Total ms: "+t);
        }

    }

    /**
     * A store failure is only logged and the result is still passed on, so it counts as finished
     * even if it was not saved.
     */
    private Optional<CheckResult> writeResult(Optional<CheckResult> res) {
        res.ifPresent((CheckResult r) -> {
            try {
                db.writeFullCheckResult(r);
            } catch (CheckResultStoreException e) {
                logger.error("Was not able to write result for " + r.getCheckName()  + " cassandra", e);
            }
        });
        return res;
    }

    /**
     * Order only affects which reason is logged; any one flag skips the run.
     */
    private boolean serviceDisabledOrUpgrading() {
        if (!this.isServiceEnabled.get()){
            logger.info("Skipping checks as I am not currently enabled");
            return true;
        }

        if (localUpgradeInProgress.get()){
            logger.info("Skipping checks while local upgrade is in progress");
            return true;
        }
        if (clusterUpgradeMayBeInProgress.get()){
            logger.info("Skipping checks while cluster upgrade is in progress");
            return true;
        }
        return false;
    }

    private boolean shouldPerform(Check c) {

        if (serviceDisabledOrUpgrading()) {
            return false;
        }
        try {
            // The pair holds who disabled the check and the time in epoch millis, which is
            // formatted in the system time zone for the log.
            Optional<Pair<String, Long>> disabled = dbDisabled.readDisabled(c.getName());
            if (disabled.isPresent()) {
                logger.info(format("Skipping check %s as it was disabled on %s by %s",
                        c.getName(),
                        DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneId.systemDefault())
                                .format(new Date(disabled.get().getSecond()).toInstant()),
                        disabled.get().getFirst()
                ));
                return false;
            }
        } catch (DisabledCheckStoreException e) {
            // If the store can't be read, the check is treated as enabled and still runs; repeated
            // warnings are throttled by the suppressor.
            suppressedWarning.warn("Failed to read database when trying to determine if this check is disabled: "+ c.getName(), e);
        }
        // Leadership is checked per check, so non-leaders still run every check that is not
        // leader-only.
        if(c.isLeaderOnly() && !this.isLeader()){
            logger.info("Skipping leader-only check, because I am not the leader");
            return false;
        }

        return true;
    }

    private Optional<CheckResult> performCheck(Check c, int perCheckTimeout) {
        String name = c.getName();
        logger.info("Attempting to run check " + name);
        long start = System.currentTimeMillis();
        long finish = 0;
        // The check runs on the checkPerformer thread while this thread waits, so the timeout can
        // be enforced.
        Future<CheckResult> future = checkPerformer.submit(c::perform);
        Optional<CheckResult> res = Optional.empty();
        try {
            // For example, a timeout of 2 waits two HARD_CHECK_TIMEOUT_UNIT units; after that the
            // result is empty and the check counts as not finished.
            res = Optional.of(future.get(perCheckTimeout, HARD_CHECK_TIMEOUT_UNIT));
        } catch (InterruptedException e) {
            logger.info(format("Check %s was interrupted: %s", name, e.getMessage()));
        } catch (ExecutionException e) {
            logger.warn(format("Check %s aborted itself: %s", name, e.getMessage()),e);
        } catch (TimeoutException e) {
            logger.warn(format("Timed out while waiting for check %s to finish", name));
        } finally {
            finish = System.currentTimeMillis();
            // Runs on every path; it interrupts a check still running after a timeout and does
            // nothing to one already done.
            future.cancel(true);
        }
        if (res.isPresent()) {
            CheckResult r = res.get();
            // Timings are set here rather than by the check, so they include queue wait on the
            // performer thread.
            r.setStart(start);
            r.setFinish(finish);
            r.setNodeToken(token.get());
            logger.info(r.toString());
        }
        return res;

    }


    private void clusterUpgradeVerifier()  {
        try {
            ApiClient apiClient = new ApiClient(configurationHolder.getConfiguration(ApiServerConfig.class),
                    fromPermission("CLUSTER", Capability.Access.VIEW));
            VersionResponse response = apiClient.request(VersionResponse.class, "GET", "upgrades");
            // Any version response that is not stable pauses all checks until a later poll sees it
            // stable.
            clusterUpgradeMayBeInProgress.set(!response.isStable());
        } catch (Exception e) {
            logger.warn("Could not verify if upgrade is in progress. Lets assume it isn't", e);
            // On any failure the flag is cleared, so checks resume rather than stay paused while
            // the API can't be reached.
            clusterUpgradeMayBeInProgress.set(false);
        }
    }



}
