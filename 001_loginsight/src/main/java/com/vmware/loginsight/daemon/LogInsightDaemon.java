/*
 * Runs a node's daemon process. main parses the command line, reads every configuration section,
 * applies FIPS and logging settings and checks that the daemon port is free. It then builds a
 * LogInsightDaemon whose run method brings the node up in a fixed order: writer lock, Thrift
 * command server, bootstrap, API server and Tomcat, Cassandra and its migrations, service
 * registry, the remaining configured services, then leadership, certificate, health, upgrade,
 * license and memory components. Every started service goes into servicesStarted, which the
 * failure handler, the commands handler and shutdown all read. A static latch counts successful
 * starts, and run waits on it before serving commands.
 */
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.cluster.services.LeaderBasedEmbeddedService;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.Errors;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.MemoryUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.SystemUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.CommandLineAction;
import com.vmware.loginsight.commons.cache.LICacheManager;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.license.SystemLicenseState;
import com.vmware.loginsight.commons.logging.Log4jManager;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.commons.rpc.clientconnpool.ClientConnectionPool;
import com.vmware.loginsight.commons.security.FIPS;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigurationName;
import com.vmware.loginsight.config.Configurations;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LeaderElectionConfig;
import com.vmware.loginsight.config.Log4JConfig;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.SecurityConfig;
import com.vmware.loginsight.config.ServiceGroupConfig;
import com.vmware.loginsight.config.ServiceRegistryConfig;
import com.vmware.loginsight.config.ServiceRuntimeConfig;
import com.vmware.loginsight.config.distributed.DistributedConfigManager;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeType;
import com.vmware.loginsight.daemon.shared.DaemonConfiguration;
import com.vmware.loginsight.daemon.shared.ServiceConfiguration;
import com.vmware.loginsight.daemon.shared.TomcatController;
import com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager;
import com.vmware.loginsight.daemon.upgrade.UpgradeManager;
import com.vmware.loginsight.database.cache.LicenseCheck;
import com.vmware.loginsight.election.LeaderElectionClientFactory;
import com.vmware.loginsight.election.notifications.ElectionBasedLeadershipChangesNotifier;
import com.vmware.loginsight.election.notifications.ILeadershipChangesNotifier;
import com.vmware.loginsight.election.notifications.MasterBasedLeadershipChangesNotifier;
import com.vmware.loginsight.health.protocol.StorageInfo;
import com.vmware.loginsight.health.service.HealthMonitor;
import com.vmware.loginsight.health.util.HealthMonitorUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.lib.thrift.ThriftServer;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.repository.RepositoryAccessUtils;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.EmbeddedServiceResult;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.ServiceStartException;
import com.vmware.loginsight.services.StrataService;
import com.vmware.loginsight.services.StrataServices;
import com.vmware.loginsight.services.registry.NopServiceRegistryClient;
import com.vmware.loginsight.services.registry.RegistryUtils;
import com.vmware.loginsight.services.registry.ServiceInstanceType;
import com.vmware.loginsight.services.registry.ServiceRegistries;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;
import com.vmware.loginsight.time.SystemTimer;
import com.vmware.loginsight.vI18nManager.VI18nManager;
import com.yammer.metrics.core.Gauge;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.SimpleFSLockFactory;
import org.apache.thrift.TException;

/**
 * Holds the state of one daemon process: the writer lock, the list of started services, the
 * registry client and the commands handler that the Thrift server dispatches to.
 */
public class LogInsightDaemon {

    /**
     * Stays null until log() first runs and calls startLogger; run's failure path checks for null
     * and falls back to printing the stack trace.
     */
    private Logger logger = null;
    /**
     * File name of the lock inside the main store directory; grabGlobalWriterlock also writes the
     * process id and process group id into this file.
     */
    public static final String STORAGE_WRITER_LOCK_NAME = "strata_writer.lock";
    /**
     * Reference labels used by runAndTime and logAfterCheckpoint, so timing lines read "after
     * launch" or "after shutdown".
     */
    private static final String CHECKPOINT_LAUNCH = "launch";
    private static final String CHECKPOINT_SHUTDOWN = "shutdown";
    /**
     * Created in grabGlobalWriterlock; the flag below records whether obtain succeeded, so
     * releaseGlobalWriterlock releases only a lock this process actually holds.
     */
    private Lock storageWriterLock;
    private boolean storageWriterLockObtained;

    /**
     * The default maximum amount of time (expressed in seconds) to wait
     * for the internal database to start.
     */
    private static final int DEFAULT_MAX_WAIT_TIME_FOR_DATABASE_SECONDS = 120;
    /**
     * Passed to MemoryUtils as the interval, in seconds, between memory checks.
     */
    private static final int MEMORY_MONITOR_INTERVAL_IN_SEC = 60;
    /**
     * Timeout for serviceLatch.await in run; if it passes first, run throws "Service start
     * timeout".
     */
    private static final int SERVICE_TIMEOUT_TIME = 2 * 60;/* Daemon waits for maximum 2 minutes to start all the services */

    /**
     * Compared with bytes in run's failure path: 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    private final static int DISK_SPACE_THRESHOLD_MB = 100;

    /**
     * Installed as the default uncaught exception handler in setupEnvironment and registered as
     * failure observer on every service that starts; the constructor points its serviceProcesses
     * at servicesStarted.
     */
    private final StrataServiceFailureHandler strataServiceFailureHandler = new StrataServiceFailureHandler(this);

    /**
     * Thrown only by checkArg during construction; the message lives in errorMessage and shows
     * through toString, not through the superclass message.
     */
    public static final class BadArgumentException extends Exception {
        private static final long serialVersionUID = 1L;
        private final String errorMessage;

        BadArgumentException(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public String toString() {
            return "Bad argument to LogInsightDaemon: " + errorMessage;
        }
    }

    /**
     * Carries the exit code that main passes to System.exit, so each kind of startup failure ends
     * the process with its own code.
     */
    public static final class StartupFailedException extends Exception {
        private static final long serialVersionUID = 1L;

        public final int errorCode;

        public StartupFailedException(int errorCode, String detailedReason) {
            this(errorCode, detailedReason, null);
        }

        public StartupFailedException(int errorCode, String detailedReason, Throwable cause) {
            // With detailedReason "Missing service JVM class name" the message reads "Daemon
            // startup failed: Missing service JVM class name."; a reason that notEmpty rejects
            // gives just "Daemon startup failed.".
            super("Daemon startup failed" + (StringUtils.notEmpty(detailedReason) ? ": " + detailedReason : "") + ".", cause);
            this.errorCode = errorCode;
        }
    }

    /**
     * Raised from run's catch block when the first disk partition is below the threshold; main
     * maps it to the OUT_OF_DISK_SPACE_FAILURE exit.
     */
    public static final class StartOutOfDiskException extends ServiceStartException {
        private static final long serialVersionUID = 1L;

        public StartOutOfDiskException(String message) {
            super(message);
        }
    }

    /**
     * Turns a failed precondition into a BadArgumentException that carries the given message.
     */
    private static void checkArg(boolean assertion, String errorMessage) throws BadArgumentException {
        if (!assertion) {
            throw new BadArgumentException(errorMessage);
        }
    }

    /**
     * A list of all strata services started. The list keeps the configuration (service and command line)
     * and the started embedded service instance.
     */
    private final List<Pair<ServiceConfiguration, EmbeddedService>> servicesStarted = new ArrayList<>();
    /**
     * Flag indicating daemon shutting down. Daemon stops all services upon shutting down.
     *
     * False initially, becomes true when daemon starts shutting down.
     */
    public AtomicBoolean shuttingDown;

    /*Below 2 variables used to wait for StrataServices to start before daemon startup completes*/
    private static CountDownLatch serviceLatch;
    /**
     * Static so that the static setFailedService can write it; null means no service reported
     * failure, and run reads it only after the latch wait returns.
     */
    private static String failedService;

    /**
     * Service Registry instance
     */
    private ServiceRegistryClient registry;

    /*The leadership changes notifier for master-based and election-based leadership*/
    private ILeadershipChangesNotifier leadershipChangesNotifier;

    /*The daemon commands handler provides all the functions that are executed as a response
    * for the commands received from the agent*/
    private final DaemonCommandsHandler daemonCommandsHandler = new DaemonCommandsHandler(new DaemonShutdownRunnable());

    /* Time when the daemon was started. Used for uptime Metric. */
    private final long startTime;

    /**
     * Metric names under which the constructor registers its three gauges.
     */
    public static final String UPTIME_GAUGE_NAME = "uptime-milliseconds";
    public static final String VERSION_GAUGE_NAME = "loginsight-version";
    public static final String CONFIG_VERSION_GAUGE_NAME = "config-version";

    /**
     * Reconfigured in place by reconfigure and doBootstrap, so later steps read the newest
     * sections through getAllConfigs.
     */
    private final DaemonConfiguration configuration;

    /**
     * Daemon constructor.
     *
     * @param configuration The daemon configuration.
     */
    public LogInsightDaemon(DaemonConfiguration configuration, long launchTime) throws BadArgumentException {
        // The checks run in order, and the first failing one throws, so the later checks never
        // dereference a null configuration or projectsRoot.
        checkArg(configuration != null, "configuration not set");
        checkArg(configuration.projectsRoot != null, "PROJECTS_ROOT not set");
        checkArg(configuration.projectsRoot.isDirectory(), "PROJECTS_ROOT=" + configuration.projectsRoot + " is not a reachable directory");
        this.configuration = configuration;
        shuttingDown = new AtomicBoolean(false);
        // Hands over the live list itself, so the failure handler also sees services added after
        // construction.
        strataServiceFailureHandler.serviceProcesses = servicesStarted;
        // One count per configured service, for example three services give a count of three; each
        // successful startService counts down once. With no configured services the count is one,
        // which the first successful start clears.
        if (!configuration.services.isEmpty()) {
            serviceLatch = new CountDownLatch(configuration.services.size());
        } else {
            serviceLatch = new CountDownLatch(1);
        }
        // Resets the static failure marker, since the latch and marker are shared at class level.
        failedService = null;
        startTime = System.currentTimeMillis();
        // Computed on every read, for example 5000 when the gauge is read five seconds after
        // construction.
        LogInsightMetrics.getInstance().createGauge(LogInsightDaemon.class, UPTIME_GAUGE_NAME, new Gauge<Long>() {
            @Override
            public Long value() {
                return System.currentTimeMillis() - startTime;
            }
        });
        // Captured once here, so the version gauge always reports the value seen at construction.
        String version = Version.getDefaultInstance().toString();
        LogInsightMetrics.getInstance().createGauge(LogInsightDaemon.class, VERSION_GAUGE_NAME, new Gauge<String>() {
            @Override
            public String value() {
                return version;
            }
        });
        // A new DistributedConfigManager is created on each read, so the gauge reports the latest
        // config version at read time.
        LogInsightMetrics.getInstance().createGauge(LogInsightDaemon.class, CONFIG_VERSION_GAUGE_NAME, new Gauge<Integer>() {
            @Override
            public Integer value() {
                DistributedConfigManager distributedConfigManager = new DistributedConfigManager();
                return distributedConfigManager.getLatestConfigVersion();
            }
        });
    }

    /**
     * Tries to acquire the global strata writer lock.
     * If the lock is not acquired, daemon cannot start.
     */
    private void grabGlobalWriterlock() throws Exception {
        // The lock lives in the main store location; obtain returns false while another holder has
        // it, and the exception names the file to remove by hand.
        storageWriterLock = new SimpleFSLockFactory(RepositoryAccessUtils.mainStoreLocation()).makeLock(STORAGE_WRITER_LOCK_NAME);
        if (!storageWriterLock.obtain()) {
            throw new StorageLockObtainFailedException("Failed to acquire the storage writer lock." + System.lineSeparator() + "To unlock please make sure that " + "Log Insight"
                    + " is not running, then manually remove the file " + FileUtils.join(RepositoryAccessUtils.mainStoreLocation(), STORAGE_WRITER_LOCK_NAME));
        }

        // Set only after obtain succeeded, which is what releaseGlobalWriterlock checks before
        // calling release.
        storageWriterLockObtained = true;

        /*
         * Write the process id and the process group id to the lock file, so that whoever reads it
         * can find the strata processes.
         */
        final String lockPath = FileUtils.join(RepositoryAccessUtils.mainStoreLocation(), STORAGE_WRITER_LOCK_NAME);
        // The file gets the process id, a newline, then the strata.pgid property, for example
        // "4321\n4300"; an unset property leaves the second line empty.
        try (RandomAccessFile raf = new RandomAccessFile(lockPath, "rw")) {
            String content = String.valueOf(SystemUtils.getProcessId());
            content += "\n";
            content += System.getProperty("strata.pgid", "");
            raf.write(content.getBytes());
        }

        // ensure that file is actually written to disk
        try (RandomAccessFile raf = new RandomAccessFile(lockPath, "rw")) {
            raf.getFD().sync();
        }
    }

    /**
     * Releases the strata writer lock if owned.
     */
    private void releaseGlobalWriterlock() {
        // Returns at once when no lock is held; main and DaemonShutdownRunnable can both call
        // this.
        if (!storageWriterLockObtained) {
            return;
        }
        // The flag is cleared before release, so a second call is a no-op even when this release
        // throws.
        storageWriterLockObtained = false;
        try {
            storageWriterLock.release();
        } catch (IOException e) {
            // A release failure is only logged; the caller continues its shutdown or exit.
            logger.error("Failed to unlock the storage writer lock.", e);
        }
    }

    /**
     * Builds the service's launch arguments from its full command in ServiceRuntimeConfig, split
     * on whitespace, with the installation root property inserted at index 1. Example: "java
     * -Xmx1g Main" becomes [java, -DLOGINSIGHT_HOME=<root>, -Xmx1g, Main], so the property follows
     * the first token.
     */
    private ServiceConfiguration getServiceConfigurationForService (StrataService service) throws MissingConfigurationException {

        ServiceRuntimeConfig runtimeConfig = configuration.getAllConfigs().getConfiguration(ServiceRuntimeConfig.class);
        String fullCommandStr = runtimeConfig.getFullCommandForService(service);
        ArrayList<String> serviceCommandArgs = new ArrayList<>(CollectionUtils.list(fullCommandStr.split("\\s+")));
        String liHome = "-DLOGINSIGHT_HOME=" + FileManager.unsafeInstallationRootLocation();
        serviceCommandArgs.add(1, liHome);
        return new ServiceConfiguration(service, serviceCommandArgs);
    }

    /**
     * Starts daemon and all services configured to run by this daemon.
     * <p>
     * Acquires the storage lock and registers an exception handler.
     * <p>
     * Initiates the Thrift server that allows agent to start and stop this daemon.
     * <p>
     * Starts the API server, Tomcat, Cassandra and all configured services.
     * <p>
     * Runs the Thrift server, and performs cleanup before returning.
     * <p>
     * Throws an Exception if any problems are encountered.
     *
     * @param watchdog True if the daemon was restarted by the watchdog, False otherwise.
     * @param launchTime Start time of this daemon.
     *
     * @throws Exception
     */
    private void run(boolean watchdog, long launchTime) throws Exception {
        // Both are tracked so the finally block stops only what this run actually started.
        ThriftServer thriftServer = null;
        boolean daemonCommandsHandlerStarted = false;

        try {
            // Runs first; its runAndTime logging also creates the logger that clearWatchdogHistory
            // uses next.
            startvI18nManager(launchTime);
            clearWatchdogHistory(watchdog);
            // Installs the exception handler and takes the writer lock before any service starts.
            setupEnvironment(launchTime);

            // The server's processor wraps daemonCommandsHandler, and it is started before
            // bootstrap, which waits on that handler.
            thriftServer = startThriftServer(launchTime);

            // The first steps are bootstrapping and reconfiguring the node.
            boolean bootstrappedBeforeUpgrade = daemonCommandsHandler.isBootstrapped();
            // bootstrappedBeforeUpgrade is read before this upgrade check, and that value decides
            // when the API server and Tomcat start and whether the upgrade service gets firstRun.
            ensureUpToDate(launchTime);
            reconfigure(launchTime);
            // A node not yet bootstrapped starts the API server and Tomcat here, before bootstrap;
            // a bootstrapped node starts them after the distributed config has loaded.
            if (!bootstrappedBeforeUpgrade) {
                startAPIServer(launchTime);
                startTomcatServer(launchTime);
            }
            startDaemonCommandsHandler(launchTime);
            // Set immediately after the handler starts, so the finally block stops it only when it
            // actually started.
            daemonCommandsHandlerStarted = true;
            doBootstrap(launchTime, bootstrappedBeforeUpgrade);
            initializeParsers(launchTime);
            // Cassandra starts through the no-op registry client, and the next call blocks until
            // the cluster is ready.
            startCassandraService(launchTime);
            waitUntilCassandraClusterReady(launchTime);

            // Publishes the services started so far to the commands handler.
            updateStartedServices();
            runCassandraMigrations(launchTime);

            // Assigns the registry field; every startService after this uses the real registry,
            // while earlier starts used NopServiceRegistryClient.
            startServiceRegistry(daemonCommandsHandler.getToken());
            updateStartedServices();

            logAfterCheckpoint(CHECKPOINT_LAUNCH, "Join Cassandra cluster and pull latest configuration from Cassandra before proceeding", launchTime);

            daemonCommandsHandler.onCassandraInitialized();

            // Reconfigures again once Cassandra is initialized, and waits for the cluster after
            // each step that reloads configuration.
            reconfigure(launchTime);
            waitUntilCassandraClusterReady(launchTime);

            loadDistributedConfig(launchTime);
            waitUntilCassandraClusterReady(launchTime);

            // A node that was bootstrapped before the upgrade starts the API server and Tomcat only now.
            if (bootstrappedBeforeUpgrade) {
                startAPIServer(launchTime);
                startTomcatServer(launchTime);
            }
            // Starts every configured service that is not in servicesStarted yet, using the
            // registry assigned above.
            startAllServices(daemonCommandsHandler.getToken(), watchdog, launchTime);

            // Runs after all services have started, so every leader-based service in
            // servicesStarted is attached to the notifier.
            startElectionChangesNotifier(launchTime);

            startSSLCertManager(launchTime);

            startHealthMonitor(watchdog, launchTime);

            // firstRun is true only for a node that was not bootstrapped before the upgrade check.
            startUpgradeService(launchTime, !bootstrappedBeforeUpgrade);

            checkLicense(launchTime);

            // Never throws; a failure here is logged and startup continues.
            adjustTruststorePassword(launchTime);

            startMemoryMonitor(launchTime);

            // await returns false on timeout; setFailedService drains the latch, so await returns
            // true early with failedService set.
            if (!serviceLatch.await(SERVICE_TIMEOUT_TIME, TimeUnit.SECONDS)) {
                throw new Exception("Service start timeout");
            } else if (failedService != null) {
                // The failed service's internal name is mapped back to its display name for the
                // error.
                throw new Exception(StrataServices.getServiceFromName(failedService).getDisplayName() + " failed to start");
            } else {
                // The final service list is published before the handler is marked started; once
                // thriftServer.run returns, the finally block stops the handler and the server.
                updateStartedServices();
                daemonCommandsHandler.setStarted();
                Log4jManager.runLogDeletionWatcher();
                logAfterCheckpoint(CHECKPOINT_LAUNCH, "Startup complete", launchTime);
                thriftServer.run();
            }
        } catch (Exception e) {
            // Any startup failure first checks free space on the first disk partition only.
            StorageInfo storageInfo = HealthMonitorUtil.getStorageInfo();
            // Check the available space of the first disk partition
            if (storageInfo.getDiskPartitions().get(0).getAvailable() < DISK_SPACE_THRESHOLD_MB * 1024 * 1024) {
                logger.fatal("Log Insight is running out of disk. Available disk space is less than " + DISK_SPACE_THRESHOLD_MB + "MB");
                throw new StartOutOfDiskException("Log Insight is running out of disk. Available disk space is less than " + DISK_SPACE_THRESHOLD_MB +
                        "MB" + "\n" + e.getMessage());
            } else {
                // Reports the failure text to the commands handler before the exception is
                // rethrown to main.
                daemonCommandsHandler.setFailed(e.toString());
                if (logger != null) {
                    logger.fatal("Error starting services", e);
                } else {
                    e.printStackTrace();
                }
                throw e;
            }
        } finally {
            // Runs on both success and failure; VI18nManager is stopped in every case, the handler
            // and server only when they were started.
            if (daemonCommandsHandlerStarted) {
                daemonCommandsHandler.stop();
            }
            if (thriftServer != null) {
                thriftServer.shutdown();
            }
            VI18nManager.getInstance().stop();
        }
    }

    /**
     * Starts the SSL certificate manager.
     * @param launchTime
     * @throws Exception
     */
    private void startSSLCertManager(long launchTime) throws Exception {
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "start ssl certificate manager", () -> {
            // Like the other start helpers, this wraps a single call in runAndTime to get begin,
            // end and duration log lines.
            SslCertificateManager.getInstance().init();
            return null;
        });
    }

    private void startvI18nManager(long launchTime) throws Exception {
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "start vI18nManager", () -> {
            VI18nManager.getInstance().start();
            return null;
        });
    }

    private void initializeParsers(long launchTime) throws Exception {
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "initialize parsers", () -> {
            ProjectsRootManager pr = new ProjectsRootManager();
            // Parsers are set up from the projects root after bootstrap and before Cassandra
            // starts.
            pr.initializeParsers();
            return null;
        });
    }

    private void startMemoryMonitor(long launchTime) throws Exception {
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "start memory monitor", () -> {
            // The monitor thread logs through this daemon's logger every 60 seconds.
            MemoryUtils.startMemoryMonitoringThread(logger, MEMORY_MONITOR_INTERVAL_IN_SEC);
            return null;
        });
    }

    private void startUpgradeService(long launchTime, boolean firstRun) throws Exception {
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "start upgrade service", () -> {
            // firstRun comes from run and is true when the node was not bootstrapped before the
            // upgrade check.
            daemonCommandsHandler.startUpgradeService(firstRun);
            return null;
        });
    }

    /**
     * Check and update the system license state, if necessary
     */
    private void checkLicense(long launchTime) throws Exception {
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "checking license", () -> {
            LicenseCheck licenseCheck = LicenseCheck.getInstance();
            // Refreshes the license state before checking it; a missing QUERY capability only
            // prints a notice and does not stop startup.
            licenseCheck.updateLicenseState();
            //Print a notice if license state does not include QUERY capability.
            if (!licenseCheck.isLicensedFor(SystemLicenseState.LicenseCapability.QUERY)) {
                System.out.println("License is not active.   Queries cannot be performed withoutlicense.  Refer to the online help on how to set license key.");
            }

            // schedule the daemon
            licenseCheck.startLicenseCheckDaemon();
            // The callable has nothing to return; runAndTime passes null through.
            return null;
        });
    }

    /**
     * Adjust the truststore password at startup. Failures are logged and ignored.
     */
    private void adjustTruststorePassword(long launchTime) {
        // Catches everything runAndTime rethrows, so a truststore problem never aborts startup.
        try {
            runAndTime(launchTime, CHECKPOINT_LAUNCH, "adjusting truststore password", () -> {
                daemonCommandsHandler.adjustTruststorePassword();
                return null;
            });
        } catch (Exception e) {
            logger.error("Couldn't adjust truststore password at startup: ", e);
        }
    }

    /**
     * Reconfigures the daemon with the current configurations of the commands handler.
     */
    private void reconfigure(long launchTime) throws Exception {
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "reconfigure", () -> {
            // Rebuilds the Configurations map from the handler's current sections, so changes
            // delivered through daemon commands replace the startup configuration.
            configuration.reconfigure(makeConfigurations(daemonCommandsHandler.currentConfigurations()));
            return null;
        });
    }

    private void ensureUpToDate(long launchTime) throws Exception {
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "upgrade check up to date", () -> {
            // Runs before the first reconfigure, so daemon upgrade steps finish before any service
            // is started.
            UpgradeManager.ensureDaemonUpToDate();
            return null;
        });
    }

    private void setupEnvironment(long launchTime) throws Exception {
        // Also runs in order: exception handler, DNS cache TTL, writer lock, then handler
        // configuration.
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "setup environment", () -> {
            // register exception handler policy for the LogInsightDaemon process
            Thread.setDefaultUncaughtExceptionHandler(strataServiceFailureHandler);

            // Set the DNS cache TTL to 5 minutes.
            Security.setProperty("networkaddress.cache.ttl", "300");

            // Grab global strata lock
            grabGlobalWriterlock();
            // The handler receives every configuration section only after the lock is held.
            daemonCommandsHandler.configure(configuration.getAllConfigs().values());
            return null;
        });
    }

    /**
     * Handles the node bootstrapping. If the node was bootstrapped before the upgrade, the bootstrap is just
     * completed; otherwise it waits until the node type and identifier are initialized and reconfigures the daemon.
     */
    private void doBootstrap(long launchTime, boolean bootstrappedBeforeUpgrade) throws Exception {
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "bootstrap", () -> {
            // A node bootstrapped before the upgrade only gets the completion callback; otherwise
            // the thread blocks until the node type and identifier are set, then reconfigures.
            if (bootstrappedBeforeUpgrade) {
                daemonCommandsHandler.onBootstrapCompleted();
            } else {
                long bootstrapStart = System.currentTimeMillis();
                log("Bootstrapping the current node. Waiting for its node type and identifier to be initialized...");
                daemonCommandsHandler.waitUntilBootstrapped(0);
                // Logs the pure bootstrap wait, measured from bootstrapStart rather than from
                // launch, under the "waiting" label.
                logAfterCheckpoint("waiting", "Bootstrap complete", bootstrapStart);
                configuration.reconfigure(makeConfigurations(daemonCommandsHandler.currentConfigurations()));
                log("Reconfigured successfully");
            }
            return null;
        });
    }

    private void startHealthMonitor(boolean watchdog, long launchTime) throws Exception {
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "start health monitor", () -> {
            // The health monitor is configured with all sections before the start message, which
            // names the node type, token and whether the watchdog restarted it.
            HealthMonitor.getInstance().configure(configuration.getAllConfigs().values());
            final StrataNodeType nodeType = daemonCommandsHandler.getNodeType();
            final String nodeToken = daemonCommandsHandler.getToken();

            if (watchdog) {
                log("Log Insight " + nodeType.name() + " node: " + nodeToken + " has been restarted by watchdog after the crash.");
            } else {
                log("Log Insight " + nodeType.name() + " node: " + nodeToken + " has been started manually.");
            }
            HealthMonitor.getInstance().start();
            return null;
        });
    }

    private void loadDistributedConfig(long launchTime) throws Exception {
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "load distributed configuration", () -> {
            // Reads the sections again after reconfiguration and re-applies them to the
            // ThriftServer static settings that main first set at startup.
            final DistributedConfig distributedConfig = configuration.getAllConfigs().getConfiguration(DistributedConfig.class);
            final ServiceGroupConfig groupConfig = (ServiceGroupConfig) configuration.getAllConfigs().getConfiguration(ServiceGroupConfig.class);
            final ServiceRuntimeConfig runtimeConfig = (ServiceRuntimeConfig) configuration.getAllConfigs().getConfiguration(ServiceRuntimeConfig.class);
            final LogImporterConfig logImporterConfig = (LogImporterConfig) configuration.getAllConfigs().getConfiguration(LogImporterConfig.class);
            final SecurityConfig securityConfig = (SecurityConfig) configuration.getAllConfigs().getConfiguration(SecurityConfig.class);
            ThriftServer.configure(distributedConfig, runtimeConfig, groupConfig, logImporterConfig, securityConfig);

            return null;
        });
    }

    private void startDaemonCommandsHandler(long launchTime) throws Exception {
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "start daemon commands handler", () -> {
            // Gives the handler the three early services before they are running;
            // updateStartedServices later replaces this list with the services actually started.
            daemonCommandsHandler.setServices(
                    Arrays.asList(
                            StrataServices.API_SERVICE.getEmbeddedService(),
                            StrataServices.TOMCAT.getEmbeddedService(),
                            StrataServices.CASSANDRA_DATABASE.getEmbeddedService()));
            // Marks the daemon as started in the handler; setStarted is called separately at the
            // end of run once every service is up.
            daemonCommandsHandler.setDaemonStarted();
            return null;
        });
    }

    private void deleteTomcatPidFile() {
        // A missing pid file is skipped; a delete failure is only logged as a warning.
        final Path pidFile =  Paths.get(TomcatController.getCatalinaPid()).toAbsolutePath();
        if (Files.exists(pidFile)) {
            try {
                Files.delete(pidFile);
            } catch (IOException e) {
                logger.warn(pidFile.toString() + " file couldn't be deleted.", e);
            }
        }
    }

    private void startTomcatServer(long launchTime) throws Exception {
        // Delete the pid file of tomcat if one was left behind
        deleteTomcatPidFile();
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "start tomcat web server", () -> {
            // Uses a no-op registry client because the service registry is not yet running at
            // either point where Tomcat is started.
            startService(getServiceConfigurationForService(StrataServices.TOMCAT), new NopServiceRegistryClient());
            return null;
        });
    }

    private void startAPIServer(long launchTime) throws Exception {
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "start api server", () -> {
            // Started like Tomcat, through the no-op registry client, at one of the two points in
            // run chosen by bootstrappedBeforeUpgrade.
            startService(getServiceConfigurationForService(StrataServices.API_SERVICE), new NopServiceRegistryClient());
            return null;
        });
    }

    /**
     * Start thrift server that serves the daemon commands.
     */
    private ThriftServer startThriftServer(long launchTime) throws Exception {
        return runAndTime(launchTime, CHECKPOINT_LAUNCH, "start thrift server", () -> {
            // Thrift logging is switched off while the server is created and started, then
            // switched back on together with pool warnings.
            ThriftServer.disableLogging();

            // Listens on daemonCommandsAddress with at most daemonMaxConnections connections and
            // dispatches DaemonCommands to daemonCommandsHandler.
            ThriftServer thriftServer = new ThriftServer(configuration.daemonCommandsAddress,
                    new DaemonCommands.Processor<>(daemonCommandsHandler),
                    configuration.daemonMaxConnections);
            thriftServer.start();
            ThriftServer.enableLogging();
            ClientConnectionPool.enableLogWarn();
            return thriftServer;
        });
    }

    /**
     * Stops all started services.
     * <p>
     * The services are stopped in opposite order to the order they were started, except Tomcat,
     * which is stopped first.
     *
     * @param serviceProcesses
     */
    public void shutdownServices(List<Pair<ServiceConfiguration, EmbeddedService>> serviceProcesses) {
        // Taken before the early returns and used as the reference time in each stop line.
        long shutdownTime = System.currentTimeMillis();
        if (serviceProcesses == null) {
            return; // no services to stop
        }

        // getAndSet lets only the first caller through; the flag never resets, so later calls from
        // main or the error paths return at once.
        if (shuttingDown.getAndSet(true)) {
            return; // shutdown is already in progress
        }

        /*
         * Tomcat is moved to the end of the list so that it is stopped first.
         */
        int tomcatPos = 0;
        // The caller's list is changed in place. Example: [Cassandra, Tomcat, API] becomes
        // [Cassandra, API, Tomcat], and the reverse loop below stops Tomcat, then API, then
        // Cassandra.
        for (Pair<ServiceConfiguration, EmbeddedService> p : serviceProcesses) {
            if (p.getFirst().service.getInternalName().equals(ServiceName.TOMCAT.getInternalName())) {
                // Removing by index is followed straight away by break, so the loop never iterates
                // on after the list has changed.
                serviceProcesses.remove(tomcatPos);
                serviceProcesses.add(p);
                break;
            }
            tomcatPos++;
        }

        deleteTomcatPidFile();

        // Walks backward from the end, so services stop in the reverse of their start order.
        for (int i = serviceProcesses.size() - 1; i >= 0; i--) {
            Pair<ServiceConfiguration, EmbeddedService> pair = serviceProcesses.get(i);
            stopService(pair, shutdownTime);
        }

        log(String.format("Shutdown complete in %d ms",  System.currentTimeMillis() - shutdownTime));
    }

    private void stopService(Pair<ServiceConfiguration, EmbeddedService> pair, long shutdownTime) {
        final StrataService service = pair.getFirst().service;
        final EmbeddedService embeddedService = pair.getSecond();
        try {
            // Each stop is timed relative to shutdownTime under the "shutdown" label and uses the
            // registry field as it stands.
            runAndTime(shutdownTime, CHECKPOINT_SHUTDOWN, "stop service " + service.getDisplayName(), () -> {
                embeddedService.stopService(registry);
                return null;
            });
        } catch (Exception e) {
            // Log the exception and move on to the next service for shutdown.
            log("Failed to cleanly stop service " + service.getDisplayName() + e);
        }
    }

    private void updateStartedServices() {
        // Copies the embedded services in start order and replaces the handler's list.
        List<EmbeddedService> services = new ArrayList<>();
        for (Pair<ServiceConfiguration, EmbeddedService> p : servicesStarted) {
            services.add(p.getSecond());
        }
        daemonCommandsHandler.setServices(services);
    }

    private boolean isServiceAlreadyStarted(ServiceConfiguration serviceConfiguration) {
        for (Pair<ServiceConfiguration, EmbeddedService> s : servicesStarted) {
            // Services are matched by equality of the StrataService, not by command line; a match
            // is logged.
            if (s.getFirst().service.equals(serviceConfiguration.service)) {
                log("The service has started: " + serviceConfiguration.service.getDisplayName());
                return true;
            }
        }
        return false;
    }

    /**
     * Starts all the services in the configuration that are not started yet.
     *
     * @param nodeToken
     * @param watchdog
     */
    private void startAllServices(String nodeToken, boolean watchdog, long launchTime) throws Exception {
        log("Starting all services" + (watchdog ? " (by watchdog)" : ""));
        // Services already in servicesStarted, such as Cassandra, are skipped by startService.
        for (final ServiceConfiguration serviceConfiguration : configuration.services) {
            startService(launchTime, serviceConfiguration);
        }
    }

    private void startService(long launchTime, ServiceConfiguration config) throws Exception {
        // The already-started check keeps a service from being started, and counted down, twice.
        if (!isServiceAlreadyStarted(config)) {
            runAndTime(launchTime, CHECKPOINT_LAUNCH, "start service " + config.service.getDisplayName(), () -> {
                startService(config, registry);
                return null;
            });
        }
    }


    /**
     * Creates the logger
     */
    private void startLogger() {
        // Applies the logging configuration before the class logger is fetched.
        LoggingConfig.applyLoggingConfiguration();
        logger = CustomLogger.getLogger(LogInsightDaemon.class);
    }

    /**
     * Logs a message at {@link Level#INFO}
     *
     * @param message
     */
    private void log(String message) {
        // Any call to log creates the logger on first use, which is why log is safe at any point
        // in startup.
        if (logger == null) {
            startLogger();
        }
        logger.info(message);
    }

    private void logAfterCheckpoint(String checkpointName, String message, long launchTime) {
        // Example: a launch 8421 ms ago with message "Startup complete" logs "Startup complete
        // 8421 ms launch".
        log(String.format("%s %d ms %s", message, System.currentTimeMillis() - launchTime, checkpointName));
    }

    /**
     * Returns whatever func returns, such as the ThriftServer. Begin and end lines give times
     * relative to refTime; for a step starting 1000 ms after launch and taking 250 ms the end line
     * is "Ended X at 1250 ms after launch, took 250 ms". An exception adds one line and is
     * rethrown unchanged, and the end line is logged either way.
     */
    private <T> T runAndTime(long refTime, String refCheckpoint, String checkpoint, Callable<T> func) throws Exception {
        final long checkpointTime = System.currentTimeMillis();
        try {
            log(String.format("Begin %s at %d ms after %s", checkpoint, System.currentTimeMillis() - refTime, refCheckpoint));
            return func.call();
        } catch (Exception ex) {
            log(String.format("Exception during %s", checkpoint));
            throw ex;
        } finally {
            log(String.format("Ended %s at %d ms after %s, took %d ms", checkpoint, System.currentTimeMillis() - refTime, refCheckpoint, System.currentTimeMillis() - checkpointTime));
        }
    }

    /**
     * Starts a {@link StrataService} that is not yet running.
     * <p>
     * It first ensures that the service has a (non-empty) JVM class name associated to it.
     * <p>
     * Then it configures and starts the embedded service.
     * Upon success, {@link #countdown()} to decrement the latch on which {@link LogInsightDaemon#run}
     * blocks.
     *
     * @throws StartupFailedException
     */
    private void startService(ServiceConfiguration serviceConfiguration, ServiceRegistryClient registry) throws StartupFailedException {

        final StrataService service = serviceConfiguration.service;
        // An empty class name fails before configure or start is tried, so the latch is not
        // counted down.
        if (service.getClassName().isEmpty()) {
            throw new StartupFailedException(serviceStartFailureCode(service), "Missing service JVM class name");
        }

        Exception exception = null;
        try {
            final EmbeddedService es = service.getEmbeddedService();
            // Each service is configured with all current sections right before it starts.
            es.configure(configuration.getAllConfigs().values());

            final EmbeddedServiceResult result = es.startService(registry);
            if (result.OK) {
                // Counts the latch down, then records the pair, then attaches the failure handler,
                // so failures are only reported for services in servicesStarted.
                countdown();
                servicesStarted.add(new Pair<>(serviceConfiguration, es));
                es.registerFailureObserver(strataServiceFailureHandler);
                return;
            } else {
                // A non-OK result is turned into an exception so both failure paths build the same
                // message below.
                exception = new Exception(result.errorMessage);
            }

        } catch (Exception e) {
            exception = e;
            logger.error("Error when starting service " + service.getDisplayName(), e);
        }

        // At this point the service failed to start.

        String message = "Failed to start " + service.getDisplayName();
        // Example: "Failed to start Cassandra: timeout"; an exception with an empty message leaves
        // just "Failed to start Cassandra".
        if (exception != null && StringUtils.notEmpty(exception.getMessage())) {
            message += ": " + exception.getMessage();
        }
        log(message);
        // The exit code comes from the service's own startup error, and the cause is kept in the
        // chain.
        throw new StartupFailedException(serviceStartFailureCode(service), message, exception);
    }

    private void startServiceRegistry(String nodeToken) throws MissingConfigurationException, TException, IOException, StartupFailedException {

        try {
            // The registry is built from ServiceRegistryConfig, the node token and the daemon
            // commands port.
            ServiceRegistries serviceRegistries = new ServiceRegistries(
                    (ServiceRegistryConfig) this.configuration.getAllConfigs().get(ServiceRegistryConfig.class),
                    nodeToken,
                    configuration.daemonCommandsAddress.getPort());
            registry = serviceRegistries.startRegistry();

            CassandraConfig config = configuration.getAllConfigs().getConfiguration(CassandraConfig.class);
            // Registers the Cassandra inter-node address, taken from CassandraConfig, as a
            // CASSANDRA instance.
            registry.registerInstance(RegistryUtils.serviceRegisterRequest(registry,
                    new InetSocketAddress(config.getHost(), config.getInterNodePort()),
                    ServiceName.CASSANDRA_SERVER.getInternalName(),
                    ServiceInstanceType.CASSANDRA));

            // Registers the daemon's RPC address; DaemonShutdownRunnable deregisters this same
            // request on shutdown.
            registry.registerInstance(RegistryUtils.rpcServiceRegisterRequest(registry,
                    configuration.daemonCommandsAddress,
                    ServiceName.DAEMON_SERVICE.getInternalName()));

        } catch (MissingConfigurationException | TException | IOException e) {
            System.out.println(e.getMessage());
            // Stops the services started so far; this sets shuttingDown, so main's later
            // shutdownServices call returns at once.
            shutdownServices(servicesStarted);
            throw new StartupFailedException(
                    Errors.SERVICE_REGISTRY_START_FAILURE.getCmdLineReturnCode(),
                    e.getMessage(),
                    e);
        }
    }

    /**
     * Starts Cassandra database.
     */
    private void startCassandraService(long launchTime) throws Exception {
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "start cassandra database", () -> {
            // Cassandra runs under the no-op registry because the real registry needs Cassandra
            // and starts later.
            startService(getServiceConfigurationForService(StrataServices.CASSANDRA_DATABASE), new NopServiceRegistryClient());
            return null;
        });
    }

    private void runCassandraMigrations(long launchTime) throws Exception {
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "cassandra database migrations", () -> {
            try {
                // Any migration failure stops the services started so far and exits with
                // DATABASE_UPGRADE_FAILURE.
                UpgradeManager.ensureCassandraUpToDate();
            } catch (Exception e) {
                System.out.println(e.getMessage());
                shutdownServices(servicesStarted);
                throw new StartupFailedException(
                        Errors.DATABASE_UPGRADE_FAILURE.getCmdLineReturnCode(),
                        e.getMessage(),
                        e);
            }
            return null;
        });
    }


    /**
     * Waits until the Cassandra cluster is ready.
     */
    private void waitUntilCassandraClusterReady(long launchTime) throws Exception {
        runAndTime(launchTime, CHECKPOINT_LAUNCH, "wait for cassandra ready", () -> {
            try {
                final long cassandraStartTime = System.currentTimeMillis();
                // Blocks until CassandraUtil reports the cluster ready; the wait is logged
                // separately from the runAndTime timing.
                CassandraUtil.instance().waitUntilCassandraClusterReady();
                logAfterCheckpoint("after waiting", "Cassandra ready", cassandraStartTime);
            } catch (CassandraException | InterruptedException e) {
                logger.error("Error waiting for cassandra cluster to get ready, reason:" + e, e);
                shutdownServices(servicesStarted);
                throw new StartupFailedException(
                        Errors.WAIT_FOR_CASSANDRA_CLUSTER_STARTUP_FAILURE.getCmdLineReturnCode(),
                        e.getMessage(),
                        e);
            }
            return null;
        });

    }

    private void startElectionChangesNotifier(long launchTime) throws Exception {

        runAndTime(launchTime, CHECKPOINT_LAUNCH, "leader election change notifier", () -> {
            try {
                // Sets the leadershipChangesNotifier field that the loop below depends on.
                startLeadershipChangesNotifier();
            } catch (MissingConfigurationException e) {
                System.out.println(e.getMessage());
                shutdownServices(servicesStarted);
                throw new StartupFailedException(
                        Errors.LEADER_ELECTION_CHANGE_NOTIFIER_START_FAILURE.getCmdLineReturnCode(),
                        e.getMessage(),
                        e);
            }
            return null;
        });

        // Only leader-based services are handed to the notifier, in start order.
        for (Pair<ServiceConfiguration, EmbeddedService> services : servicesStarted) {
            EmbeddedService es = services.getSecond();
            if (es instanceof LeaderBasedEmbeddedService) {
                leadershipChangesNotifier.addLeaderBasedEmbeddedService((LeaderBasedEmbeddedService) es);
            }
        }
    }

    private void startLeadershipChangesNotifier() throws MissingConfigurationException {
        LeaderElectionConfig leConfig = configuration.getAllConfigs().getConfiguration(LeaderElectionConfig.class);
        // The notifier depends on configuration: an election client with a system timer when
        // leader election is on, otherwise a notifier driven by DistributedConfig.
        if (leConfig.isLeaderElectionEnabled()) {
            leadershipChangesNotifier = new ElectionBasedLeadershipChangesNotifier(
                    new LeaderElectionClientFactory().createClient(), new SystemTimer());
        } else {
            DistributedConfig distributedConfig = configuration.getAllConfigs().getConfiguration(DistributedConfig.class);
            leadershipChangesNotifier = new MasterBasedLeadershipChangesNotifier(distributedConfig);
        }
    }
    /**
     * @param jvm
     * @return the error code that should be returned from main() upon local failure of jvm.
     */
    private static int serviceStartFailureCode(StrataService jvm) {
        // Maps a service to the exit code of its startup error, used by both failure paths in
        // startService.
        return jvm.getStartupError().getCmdLineReturnCode();
    }


    /**
     * Commands line options is found here for reference.
     *
     */
    public static class DaemonCmdOptions {

        /**
         * Applied only when present on the command line; otherwise main keeps the 120-second
         * default instead of this field's 0.
         */
        @CliOption(shortOption = "w",
                longOption = "wait",
                description = "The maximum time to wait for the internal database to start "
                        + "(in seconds)",
                hasArg = true,
                isRequired = false)
        public int wait;

        /**
         * main treats the exact value "watchdog" as a watchdog restart; the default empty string
         * means a manual start.
         */
        @CliOption(shortOption = "u",
                longOption = "user",
                description = "Specialize watchdog restart " + "LogInsight" + " in case of crashes.",
                hasArg = true,
                isRequired = false)
        public String user = "";
    }

    /**
     * Drains the latch to zero; with a count of three it calls countDown three times, so run's
     * await returns at once and then sees failedService.
     */
    static void setFailedService(String serviceName) {
        /*Set the name of the service that failed to start and stop waiting for the remaining services to start*/
        failedService = serviceName;
        while (serviceLatch.getCount() > 0) {
            serviceLatch.countDown();
        }
    }

    /**
     * Clears watchdog history file.
     */
    void clearWatchdogHistory(boolean watchdog) {
        // History is deleted only on a manual start, so a watchdog restart keeps it; a failed
        // delete is logged as a warning.
        if (!watchdog) {
            String file = FileUtils.join(FileManager.unsafeProjectsRootLocation(), IInstallationNames.WATCHDOG_HISTORY_FILE_NAME);
            if (!FileUtils.deleteFile(new File(file))) {
                logger.warn(String.format("Cannot remove watchdog history file %s", file));
            }
        }
    }

    /**
     * This method is thread safe since the CountDownLatch has thread safe implementation.
     */
    static void countdown() {
        // Static so service code can report a successful start without a daemon reference.
        serviceLatch.countDown();
    }

    /**
     * Reads every section named by ConfigurationName.getAllClassNames from the configuration
     * files.
     */
    private static Configurations getAllConfigurations() throws Exception {
        List<IConfigSectionHandler> sections = ConfigReader.getConfigSections(
                new ConfigReader.ConfigSections(ConfigurationName.getAllClassNames()));
        return makeConfigurations(sections);
    }

    /**
     * Keys each section by its runtime class, which is how getConfiguration(SomeConfig.class)
     * finds it later.
     */
    private static Configurations makeConfigurations(List<IConfigSectionHandler> sections) {
        Configurations results = new Configurations();
        for (IConfigSectionHandler s: sections) {
            results.put(s.getClass(), s);
        }
        return results;
    }

    /**
     * Passed to DaemonCommandsHandler when the field is set up, and runs when a shutdown command
     * arrives.
     */
    private class DaemonShutdownRunnable implements Runnable {
        @Override
        public void run() {
            final long pid = SystemUtils.getProcessId();
            log("Daemon (" + pid + ") shutting down");
            // Services stop first, then localization stops, the daemon deregisters if the registry
            // started, and the lock is released; System.exit(0) means this never returns to its
            // caller.
            shutdownServices(servicesStarted);
            VI18nManager.getInstance().stop();
            if (registry != null) {
                registry.deregisterInstance(RegistryUtils.rpcServiceRegisterRequest(registry,
                        configuration.daemonCommandsAddress,
                        ServiceName.DAEMON_SERVICE.getInternalName()));
            }
            releaseGlobalWriterlock();
            log("Daemon (" + pid + ") shutdown completed");
            System.exit(0);
        }
    }

    public static void main(String[] args) {
        // This timestamp serves as launchTime, the reference for every launch checkpoint logged
        // during startup.
        final long processingStartMsec = System.currentTimeMillis();
        // sets up the default logger for now
        LoggingConfig.manuallyConfigureDefaultLogger(Level.INFO, IInstallationNames.DEFAULT_LOG_FILE);
        // Prints logger status for the default logger; it is printed again after the real logging
        // configuration is applied.
        Log4JConfig.printLoggerStatus();

        // Defaults stay in effect when option parsing finds nothing to change them.
        int maxWaitTime = DEFAULT_MAX_WAIT_TIME_FOR_DATABASE_SECONDS;
        boolean watchdog = false;
        // Get configuration options
        try {
            CommandLineAction<DaemonCmdOptions> cli = new CommandLineAction<>(
                    DaemonCmdOptions.class,
                    "daemon",
                    "Starts daemon");
            cli.handle(args);
            // Extract options
            if (cli.optionsDb().isOptionPresentByField("wait")) {
                maxWaitTime = cli.configuration().wait;
            }

            if (cli.configuration().user.equals("watchdog")) {
                watchdog = true;
            }
        } catch (Exception e) {
            // Any command-line error ends the process with the DAEMON_STARTUP_EXCEPTION code.
            Errors.printExceptionAndExit(
                    Errors.DAEMON_STARTUP_EXCEPTION,
                    e);
        }

        DaemonConfiguration configuration;
        LogInsightDaemon daemon;
        // Get and apply configurations
        try {
            final ProjectsRootManager projectsRootManager = new ProjectsRootManager();
            // The projects directory is created before configuration is read, since the
            // constructor later requires projectsRoot to be a directory.
            projectsRootManager.createProjectsDirectory();

            Configurations allConfigs = getAllConfigurations();
            final SecurityConfig securityConfig = (SecurityConfig)allConfigs.getConfiguration(SecurityConfig.class);
            // FIPS mode is set from SecurityConfig before logging, port checks or any service
            // setup.
            FIPS.getInstance().initializeFIPSMode(securityConfig.getFipsEnabled());
            final DistributedConfig distribConfig = (DistributedConfig) allConfigs.getConfiguration(DistributedConfig.class);
            // Replaces the default logger set at the top of main with the configured logging.
            LoggingConfig.applyLoggingConfiguration();
            Log4JConfig.printLoggerStatus();

            final Logger ll = CustomLogger.getRootLogger();
            ll.info("listarting");

            // If the port of this host's daemon cannot be bound, another daemon is assumed running
            // and the process exits.
            if (!NetUtils.canBindToPort(distribConfig.getDaemonForCurrentHost().getSocket().getPort())) {
                final String productName = "Log Insight";
                System.err.println(productName + " is already running");
                System.exit(Errors.DAEMON_STARTUP_EXCEPTION.getCmdLineReturnCode());
            }

            final ServiceGroupConfig groupConfig = (ServiceGroupConfig) allConfigs.getConfiguration(ServiceGroupConfig.class);
            final ServiceRuntimeConfig runtimeConfig = (ServiceRuntimeConfig) allConfigs.getConfiguration(ServiceRuntimeConfig.class);
            final LogImporterConfig logImporterConfig = (LogImporterConfig) allConfigs.getConfiguration(LogImporterConfig.class);
            // Combines the projects root, all sections and the database wait time into the
            // configuration the constructor validates.
            configuration = new DaemonConfiguration(FileManager.projectsRootDir(), allConfigs, maxWaitTime);
            ThriftServer.configure(distribConfig, runtimeConfig, groupConfig, logImporterConfig, securityConfig);
            LICacheManager.configure(runtimeConfig, StrataServices.DAEMON);
            // Makes daemon definitely assigned before the next try block, whose catch tests it for
            // null.
            daemon = null;

        } catch (Exception e) {
            Errors.printExceptionAndExit(
                    Errors.DAEMON_CONFIGURATION_EXCEPTION,
                    e);
            // printExceptionAndExit ends the process; the return also satisfies Java's definite
            // assignment of configuration.
            return;
        }

        // Execute daemon
        try {
            // Construction and run share processingStartMsec, so every checkpoint is measured from
            // process start.
            daemon = new LogInsightDaemon(configuration, processingStartMsec);
            daemon.run(watchdog, processingStartMsec);
        } catch (Exception e) {
            // daemon is null only when the constructor threw; shutdownServices does nothing if a
            // startup step already began shutdown.
            if (daemon != null && daemon.servicesStarted != null) {
                daemon.shutdownServices(daemon.servicesStarted);
            }
            if (daemon != null) {
                daemon.releaseGlobalWriterlock();
            }
            // StartupFailedException exits with its own code and only its message, while other
            // failures print the exception through Errors.
            if (e instanceof StartupFailedException) {
                // Log entries are printed out by daemon startup.
                // We do not print stack trace as it's meaningless
                // to the user.
                StartupFailedException sfe = (StartupFailedException) e;
                System.err.println(sfe.getMessage());
                System.exit(sfe.errorCode);
            } else if (e instanceof StartOutOfDiskException) {
                Errors.printExceptionAndExit(
                        Errors.OUT_OF_DISK_SPACE_FAILURE,
                        e);
            } else {
                Errors.printExceptionAndExit(
                        Errors.DAEMON_STARTUP_EXCEPTION,
                        e);
            }
        }
        // Reached after thriftServer.run returns normally; the lock is released and the process
        // exits with code 0.
        if (daemon != null) {
            daemon.releaseGlobalWriterlock();
        }
        System.exit(0);
    }
}
