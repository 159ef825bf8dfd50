/*
 * Serves the daemon's Thrift command interface on one node by holding the node's configuration
 * sections and forwarding each call to the matching component. The constructor registers the
 * configurable components with a shared ConfigurationHolder, and configure seeds it. Later,
 * onCassandraInitialized installs the configuration provider and, on a standalone node, the
 * cluster manager. Until then, config and membership calls answer with a not-ready error instead
 * of failing. setDaemonStarted starts the command-queue threads, and it, setStarted and setFailed
 * release the two latches that the waitUntil calls block on. setNodeType and setBootstrapped wake
 * callers blocked in waitUntilBootstrapped, which recheck the node type under a shared mutex.
 */
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.aaa.AuthDirectoryProviderFactory;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.exceptions.InvalidCommandException;
import com.vmware.loginsight.commons.security.AES;
import com.vmware.loginsight.commons.security.FIPS;
import com.vmware.loginsight.config.CommonConfigManager;
import com.vmware.loginsight.config.ConfigPullerConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.CassandraConfigurationProvider;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.IConfigurationProvider;
import com.vmware.loginsight.config.PersistentNodeToken;
import com.vmware.loginsight.config.WorkerConfigurationProvider;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.ServiceGroup;
import com.vmware.loginsight.daemon.commands.RepositoryCommands;
import com.vmware.loginsight.database.cache.LicenseCheck;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.upgrade.UpgradeDAO;
import com.vmware.loginsight.database.dao.upgrade.UpgradeException;
import com.vmware.loginsight.daemon.commands.SystemCommands;
import com.vmware.loginsight.daemon.notifications.AlertNotifierService;
import com.vmware.loginsight.daemon.protocol.commands.*;
import com.vmware.loginsight.daemon.shared.executors.AbstractCommandExecutor;
import com.vmware.loginsight.daemon.shared.executors.ShutdownCommandExecutor;
import com.vmware.loginsight.daemon.shared.protocol.commands.CommandHandle;
import com.vmware.loginsight.daemon.shared.protocol.commands.IllegalStateCommandHandleException;
import com.vmware.loginsight.daemon.shared.protocol.commands.StartupException;
import com.vmware.loginsight.daemon.shared.protocol.commands.UnknownCommandHandleException;
import com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager;
import com.vmware.loginsight.daemon.upgrade.PostUpgradeMigrationRequest;
import com.vmware.loginsight.daemon.upgrade.PostUpgradeMigrationResult;
import com.vmware.loginsight.daemon.upgrade.PostUpgradeMonitor;
import com.vmware.loginsight.daemon.upgrade.RemoteUpgradeCommand;
import com.vmware.loginsight.daemon.upgrade.RemoteUpgradeResult;
import com.vmware.loginsight.daemon.upgrade.UpgradeManager;
import com.vmware.loginsight.health.protocol.ArchivePartitionInfo;
import com.vmware.loginsight.health.protocol.HealthStatus;
import com.vmware.loginsight.health.protocol.LiveHealthMeter;
import com.vmware.loginsight.health.protocol.RecentHealthStatus;
import com.vmware.loginsight.health.service.HealthMonitor;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.notifications.AlertNotification;
import com.vmware.loginsight.notifications.AlertNotificationResult;
import com.vmware.loginsight.notifications.IAlertNotifier;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.UpgradableService;
import com.vmware.loginsight.spock.event_types.EventTypeSampleRequest;
import com.vmware.loginsight.spock.event_types.EventTypeSampleResponse;
import com.vmware.loginsight.spock.event_types.ExpandEventTypeRequest;
import com.vmware.loginsight.spock.event_types.ExpandEventTypeResponse;
import com.vmware.loginsight.spock.event_types.ExpandPatternRequest;
import com.vmware.loginsight.stats.ClusterHealthRequest;
import com.vmware.loginsight.stats.ClusterHealthResponse;
import com.vmware.loginsight.stats.ClusterLiveHealthMeterRequest;
import com.vmware.loginsight.stats.ClusterLiveHealthMeterResponse;
import com.vmware.loginsight.stats.ClusterStatsRequest;
import com.vmware.loginsight.stats.ClusterStatsResponse;
import com.vmware.loginsight.stats.NodeStatsRequest;
import com.vmware.loginsight.stats.NodeStatsResponse;
import com.vmware.loginsight.stats.ResetStatsRequest;
import com.vmware.loginsight.stats.StatId;
import com.vmware.loginsight.upgrade.ServiceUpgrader;
import com.vmware.loginsight.upgrade.UpgradeService;
import com.vmware.loginsight.vsphere.config.ConfigureVsphereHostsRequest;
import com.vmware.loginsight.vsphere.config.ConfigureVsphereHostsResponse;
import com.vmware.loginsight.vsphere.config.GetVsphereHostsRequest;
import com.vmware.loginsight.vsphere.config.GetVsphereHostsResponse;

import com.yammer.metrics.core.MetricName;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Serves the daemon's Thrift commands. Bootstrap state and configuration are held here; queued
 * commands go to the CommandManager, membership to the ClusterManager (master) or the
 * WorkerNodeManager (worker), upgrades to the UpgradeManager.
 */
public class DaemonCommandsHandler implements DaemonCommands.Iface {

    private static final Logger logger = CustomLogger.getLogger(DaemonCommandsHandler.class);

    /**
     * Error text for config, get/set and membership results while configurationProvider or a ready
     * clusterManager is still missing.
     */
    private static final String NODE_NOT_READY_ERROR = "The node is not ready yet.";

    /**
     * Handed to every ShutdownCommandExecutor that executorFor builds, so each shutdown request
     * runs the same hook.
     */
    private final Runnable shutdownRunnable;
    /**
     * Holds the current sections and passes them to every registered component on configure and
     * reconfigure; getNodeType, getToken and onCassandraInitialized read sections back from it.
     */
    private final ConfigurationHolder configurationHolder = new ConfigurationHolder();
    private final CommandManager commandManager = new CommandManager();
    private final SystemCommands systemCommands = new SystemCommands();
    private final RepositoryCommands repositoryCommands = new RepositoryCommands();
    private final UpgradeManager upgradeManager = new UpgradeManager();
    /**
     * The worker manager below and the cluster manager built in onCassandraInitialized share this
     * one sender.
     */
    private final ClusterManagementAlertsSender clusterAlertsSender =
            new ClusterManagementAlertsSender((IAlertNotifier) AlertNotifierService.getServiceInstance());
    private final WorkerNodeManager workerNodeManager = new WorkerNodeManager(clusterAlertsSender);
    private final PersistentNodeToken persistentNodeToken = new PersistentNodeToken();

    /**
     * Counted down once by setDaemonStarted or setFailed; a second countDown on a released latch
     * does nothing, so a failure after start leaves waitUntilDaemonStarted callers that already
     * returned alone.
     */
    private final CountDownLatch daemonStartedLatch = new CountDownLatch(1);
    /**
     * Counted down once by setStarted or setFailed and awaited by waitUntilStarted.
     */
    private final CountDownLatch startedLatch = new CountDownLatch(1);
    /**
     * Monitor that waitUntilBootstrapped waits on and notifyBootstrapped signals; both synchronize
     * on it, as Object.wait and notifyAll require.
     */
    private final Object bootstrapMutex = new Object();

    /**
     * Null until onCassandraInitialized assigns it, which it does only after the provider has
     * started; getConfig and setConfig test for null first.
     */
    private volatile IConfigurationProvider configurationProvider;
    /**
     * Assigned only on a standalone node, after initOnRestart returns; readyClusterManager also
     * checks isInitialized before any membership call uses it.
     */
    private volatile ClusterManager clusterManager;
    /**
     * Replaced as a whole by setServices, never changed in place, so loops over it run on one
     * consistent list.
     */
    private volatile List<EmbeddedService> services = Collections.emptyList();
    /**
     * Written by setFailed before the latches are released, so await sees the reason once the
     * latch opens; null means no failure.
     */
    private volatile String failure;
    /**
     * Last section set accepted by configure; onCassandraInitialized configures the LicenseCheck
     * from it.
     */
    private volatile Collection<IConfigSectionHandler> configs = Collections.emptyList();
    /**
     * Settings blob that onConfigSaved diffs each new blob against; set from the provider in
     * onCassandraInitialized and replaced after each successful save.
     */
    private volatile String savedBlob = "";
    /**
     * Filled by setDaemonStarted and emptied by stop, which only interrupts the threads and does
     * not wait for them.
     */
    private final List<Thread> commandThreads = new ArrayList<>();

    public DaemonCommandsHandler(Runnable shutdownRunnable) {
        this.shutdownRunnable = shutdownRunnable;
        // DistributedConfig and ConfigPullerConfig are added so the holder keeps them;
        // distributedConfig() and onCassandraInitialized read them back through getConfiguration.
        configurationHolder.addSectionInterestedByItself(DistributedConfig.class);
        configurationHolder.addSectionInterestedByItself(ConfigPullerConfig.class);
        configurationHolder.register(commandManager);
        configurationHolder.register(systemCommands);
        configurationHolder.register(upgradeManager);
        configurationHolder.register(clusterAlertsSender);
        configurationHolder.register(workerNodeManager);
        // The daemon pools other daemons' clients, and logins look users up in their directories.
        configurationHolder.register(DaemonClientStubManager.getInstance());
        // The provider factory is set before DirectoryManager is registered, so it is in place
        // when the holder configures the manager.
        DirectoryManager.setDirectoryProviderFactory(new AuthDirectoryProviderFactory());
        configurationHolder.register(DirectoryManager.getInstance());
        // Stored secrets are encrypted with the settings' encryption key.
        configurationHolder.register(AES.getInstance());
        // Turning FIPS mode on (the security section) runs the FIPS script, which restarts the node in it.
        configurationHolder.register(FIPS.getInstance());
        // Scheduled reports and phone-home reporters read the current sections through CommonConfigManager.
        configurationHolder.register(CommonConfigManager.getInstance());
    }

    /**
     * The sections are stored only if the holder accepts them; if configure throws, configs keeps
     * the earlier set.
     */
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        configurationHolder.configure(configs);
        this.configs = configs;
    }

    /**
     * Callback of the WorkerConfigurationProvider, run after a blob is saved. It returns true if
     * the holder or any service asks for a restart. Other exceptions are wrapped in
     * ConfigurationException so the provider sees one exception type.
     */
    private boolean onConfigSaved(String blob, int generation) throws ConfigurationException {
        try {
            // Only the sections that differ from the settings saved before are reconfigured, as
            // UIConfigManager does; all of them would ask the ingestion server for a restart.
            Collection<IConfigSectionHandler> sections = ConfigReader.getConfigSections(
                    ConfigReader.diffConfigSections(blob, savedBlob), new StringReader(blob));
            boolean restart = configurationHolder.reconfigure(sections, false);
            // The daemon's services (the API server's providers among them) read the saved settings too.
            for (EmbeddedService service : services) {
                // The non-short-circuit |= still reconfigures every service after one has asked
                // for a restart; with a short-circuit OR the remaining services would miss the
                // change.
                restart |= service.reconfigure(sections, false);
            }
            // Updated only after every reconfigure succeeded, so a failed save is diffed again
            // against the old blob the next time.
            savedBlob = blob;
            return restart;
        } catch (ConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigurationException(e);
        }
    }

    public List<IConfigSectionHandler> currentConfigurations() {
        return configurationHolder.currentConfigurations();
    }

    /**
     * Throws ConfigurationException if the holder cannot supply the section; each caller in this
     * class catches it.
     */
    private DistributedConfig distributedConfig() throws ConfigurationException {
        return configurationHolder.getConfiguration(DistributedConfig.class);
    }

    /**
     * The current host's daemon decides the type. If its service groups contain WORKER the node is
     * a worker, even with other groups too. Any other non-empty group set makes it standalone. No
     * groups, or any lookup failure, gives UNKNOWN. Example: groups {WORKER} gives WORKER, and an
     * empty set gives UNKNOWN.
     */
    @Override
    public StrataNodeType getNodeType() {
        try {
            DaemonInfo daemon = distributedConfig().getDaemonForCurrentHost();
            if (daemon.getServiceGroups().contains(ServiceGroup.WORKER)) {
                return StrataNodeType.WORKER;
            }
            if (!daemon.getServiceGroups().isEmpty()) {
                return StrataNodeType.STANDALONE;
            }
        } catch (Exception e) {
            logger.debug("No daemon configured for the current host: " + e);
        }
        return StrataNodeType.UNKNOWN;
    }

    /**
     * Any failure, such as no daemon for this host, yields DistributedConfig.EMPTY_TOKEN instead
     * of an exception.
     */
    public String getToken() {
        try {
            return distributedConfig().getDaemonForCurrentHost().getToken();
        } catch (Exception e) {
            return DistributedConfig.EMPTY_TOKEN;
        }
    }

    /**
     * Bootstrapped exactly when the current host's daemon has at least one service group, as
     * getNodeType decides.
     */
    @Override
    public boolean isBootstrapped() {
        return getNodeType() != StrataNodeType.UNKNOWN;
    }

    @Override
    public void waitUntilBootstrapped(long maxWait) throws StartupException {
        // A maxWait of zero or less means no deadline. Long.MAX_VALUE minus the current time stays
        // positive, so the loop below only ends once the node is bootstrapped.
        long deadline = maxWait > 0 ? System.currentTimeMillis() + maxWait : Long.MAX_VALUE;
        synchronized (bootstrapMutex) {
            while (!isBootstrapped()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new StartupException("The node is not bootstrapped.");
                }
                try {
                    // Waits at most one second at a time, so the state is rechecked even when a
                    // change arrives without notifyBootstrapped. Example: maxWait 2500 waits 1000,
                    // 1000 and 500 ms, then throws if the node is still not bootstrapped.
                    bootstrapMutex.wait(Math.min(left, 1000));
                } catch (InterruptedException e) {
                    throw new StartupException("Interrupted while waiting for bootstrap.");
                }
            }
        }
    }

    /**
     * Wakes every waiter; each one rechecks isBootstrapped, so a wake-up while the node is still
     * unbootstrapped only sends it back to waiting.
     */
    private void notifyBootstrapped() {
        synchronized (bootstrapMutex) {
            bootstrapMutex.notifyAll();
        }
    }

    /**
     * A node bootstrapped before this start resumes its role: a worker rejoins its master, a
     * standalone node reloads its cluster state once Cassandra is up.
     */
    public void onBootstrapCompleted() throws Exception {
        // Only the worker role is resumed here; the standalone cluster state is reloaded in
        // onCassandraInitialized.
        if (getNodeType() == StrataNodeType.WORKER) {
            workerNodeManager.initOnRestart();
        }
    }

    /**
     * Must run after configure, because it reads ConfigPullerConfig and the stored configs.
     */
    public void onCassandraInitialized() throws Exception {
        // Settings go to Cassandra first, then to this node's settings file with the next
        // generation, and the daemon's sections are reconfigured from them.
        WorkerConfigurationProvider provider = new WorkerConfigurationProvider(new CassandraConfigurationProvider(
                configurationHolder.getConfiguration(ConfigPullerConfig.class)), this::onConfigSaved);
        provider.onStartup();
        // The baseline blob is read before the provider is published, so the first onConfigSaved
        // diffs against what the provider held at startup.
        savedBlob = provider.getConfig(new GetConfigRequest()).getConfigBlob();
        // Publishing the provider here lets getConfig and setConfig stop returning the not-ready
        // error.
        configurationProvider = provider;
        // The licence check reads and saves the license section through the same provider.
        LicenseCheck licenseCheck = new LicenseCheck(configurationProvider);
        // Configured before it is registered, so it has the sections before later reconfigure
        // calls reach it.
        licenseCheck.configure(configs);
        configurationHolder.register(licenseCheck);
        LicenseCheck.setInstance(licenseCheck);
        // The node type is read from DistributedConfig after the provider started, so a standalone
        // node gets its cluster manager built with a non-null provider.
        if (getNodeType() == StrataNodeType.STANDALONE) {
            ClusterManager manager = ClusterManager.createInstance(new ThriftClusterClientCommandExecutor(),
                    clusterAlertsSender, configurationProvider);
            // The manager is configured and restored before it is assigned, so readers of
            // clusterManager never see one that skipped these steps.
            manager.configure(configurationHolder.currentConfigurations());
            manager.initOnRestart();
            clusterManager = manager;
        }
    }

    /**
     * The upgrade service works on the services this daemon started; it and the post-upgrade
     * monitor take the current settings and their later changes. A node not bootstrapped before
     * this start (firstRun), or a cluster with no NewDeployment row yet (the base settings make a
     * new install standalone before its first start), records its new deployment.
     */
    public void startUpgradeService(boolean firstRun) throws ConfigurationException {
        // Each call returns a new copy of the current services list, so a later setServices is
        // seen and the upgrader cannot change this handler's list.
        ServiceUpgrader.UpgradableServiceProvider provider = new ServiceUpgrader.UpgradableServiceProvider() {
            @Override
            public Collection<UpgradableService> getUpgradableServices() {
                return new ArrayList<>(services);
            }
        };
        UpgradeService upgradeService = new UpgradeService(new ServiceUpgrader(provider), provider);
        PostUpgradeMonitor postUpgradeMonitor = new PostUpgradeMonitor();
        // Each one is configured with the current sections and then registered, so it also
        // receives later changes.
        for (Configurable configurable : Arrays.asList(upgradeService, postUpgradeMonitor)) {
            configurable.configure(currentConfigurations());
            configurationHolder.register(configurable);
        }
        UpgradeService.setInstance(upgradeService);
        try {
            try {
                // Called only to probe for the deployment row; its value is unused, and
                // UpgradeException marks the run as first.
                UpgradeDAO.getDeploymentDate();
            } catch (UpgradeException e) {
                firstRun = true;
            }
            upgradeService.continueActiveUpgrade(firstRun);
        } catch (Exception e) {
            logger.error("Failed to continue the active upgrade.", e);
            upgradeService.sendContinueUpgradeFailedNotification(e);
        }
        postUpgradeMonitor.monitorAndRunMigrations();
    }

    public void setServices(List<EmbeddedService> services) {
        // Copies the list, so later changes to the caller's list do not reach the services this
        // handler iterates.
        this.services = new ArrayList<>(services);
    }

    public void setDaemonStarted() {
        // Two threads, named as shown, both run the same CommandManager as their Runnable. As
        // daemon threads they do not keep the JVM alive.
        for (String name : new String[]{"daemon-command-worker-thread", CommandManager.CONFIG_THREAD}) {
            Thread thread = new Thread(commandManager, name);
            thread.setDaemon(true);
            thread.start();
            commandThreads.add(thread);
        }
        // Released only after the command threads run, so waitUntilDaemonStarted returns once
        // queued commands can be served.
        daemonStartedLatch.countDown();
    }

    public void setStarted() {
        startedLatch.countDown();
    }

    public void setFailed(String reason) {
        // The reason is stored before the latches are released, so every waiter on either latch
        // throws StartupException with this reason.
        failure = reason;
        daemonStartedLatch.countDown();
        startedLatch.countDown();
    }

    public void stop() {
        // Only interrupts the threads; the command manager has to react to the interrupt for them
        // to end.
        for (Thread thread : commandThreads) {
            thread.interrupt();
        }
        commandThreads.clear();
    }

    public void adjustTruststorePassword() throws Exception {
        // Reconfigures the certificate manager from the holder's current sections.
        SslCertificateManager.getInstance().configure(configurationHolder.currentConfigurations());
    }

    /**
     * Blocks with no timeout until the latch opens, then turns a recorded failure into
     * StartupException. Example: after setFailed("disk full") this throws StartupException("disk
     * full").
     */
    private void await(CountDownLatch latch) throws StartupException {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new StartupException("Interrupted while waiting for the daemon to start.");
        }
        if (failure != null) {
            throw new StartupException(failure);
        }
    }

    @Override
    public void waitUntilStarted() throws StartupException {
        await(startedLatch);
    }

    @Override
    public WaitDaemonStartedResult waitUntilDaemonStarted() throws StartupException {
        await(daemonStartedLatch);
        // The result reports whether the node was bootstrapped at the moment the latch opened.
        return new WaitDaemonStartedResult(isBootstrapped());
    }

    /**
     * Maps each supported command type to an executor. Any other type throws
     * InvalidCommandException, which requestCommand wraps in a TException. The remote pak download
     * also needs DistributedConfig, so it can fail with ConfigurationException.
     */
    private AbstractCommandExecutor executorFor(Command command) throws Exception {
        switch (command.getCommandType()) {
            case REPO_IMPORT_COMMAND:
                return repositoryCommands.importCommand(command.getRepoImportCommand());
            case SHUTDOWN_COMMAND:
                return new ShutdownCommandExecutor(shutdownRunnable);
            case RESTART_COMMAND:
                return systemCommands.restartCommand(command.getRestartCommand());
            case HOST_SYNC_COMMAND:
                return systemCommands.hostSyncCommand(command.getHostSyncCommand());
            case NTP_SYNC_COMMAND:
                return systemCommands.ntpSyncCommand(command.getNtpSyncCommand());
            case CONFIG_LOL_COMMAND:
                return systemCommands.configLolCommand();
            case PAK_UPGRADE_COMMAND:
                return systemCommands.pakUpgradeCommand(command.getPakUpgradeCommand());
            case REMOTE_PAK_DOWNLOAD_COMMAND:
                return systemCommands.remotePakDownloadCommand(command.getRemotePakDownloadCommand(), distributedConfig());
            default:
                throw new InvalidCommandException("Unsupported command: " + command.getCommandType());
        }
    }

    @Override
    public CommandHandle requestCommand(Command command) throws TException {
        try {
            AbstractCommandExecutor executor = executorFor(command);
            if (command.getCommandType() == CommandType.SHUTDOWN_COMMAND) {
                ShutdownCommand shutdown = command.getShutdownCommand();
                // The flag handed to addCommand is the negation of the request's waitForQueued.
                CommandHandle handle = commandManager.addCommand(command, executor, !shutdown.isWaitForQueued());
                if (shutdown.isForce()) {
                    // A forced shutdown also calls now() on its own thread straight away, besides
                    // the queued entry.
                    new Thread(((ShutdownCommandExecutor) executor)::now, "daemon-forced-shutdown").start();
                }
                return handle;
            }
            return commandManager.addCommand(command, executor);
        } catch (TException e) {
            throw e;
        } catch (Exception e) {
            throw new TException(e.getMessage(), e);
        }
    }

    @Override
    public CommandStatusWithHandle runCommand(CommandWithTimeout commandWithTimeout) throws TException {
        CommandHandle handle = requestCommand(commandWithTimeout.getCommand());
        // An unset timeout is passed as 0 to getExitedCommandStatus.
        long timeout = commandWithTimeout.isSetTimeout() ? commandWithTimeout.getTimeout() : 0;
        try {
            // The command is already queued when this wait starts, so an exception here does not
            // take it off the queue.
            return new CommandStatusWithHandle(commandManager.getExitedCommandStatus(handle, timeout), handle);
        } catch (TException e) {
            throw e;
        } catch (Exception e) {
            throw new TException(e.getMessage(), e);
        }
    }

    @Override
    public CommandStatus getCommandStatus(CommandHandle commandHandle) throws UnknownCommandHandleException {
        return commandManager.getCommandStatus(commandHandle);
    }

    @Override
    public void cancelQueuedCommand(CommandHandle commandHandle) throws UnknownCommandHandleException, IllegalStateCommandHandleException {
        commandManager.cancelQueuedCommand(commandHandle);
    }

    @Override
    public void cancelRunningCommand(CommandHandle commandHandle) throws UnknownCommandHandleException, IllegalStateCommandHandleException {
        commandManager.cancelRunningCommand(commandHandle);
    }

    @Override
    public List<CommandStatusWithHandle> getQueuedCommands() {
        return commandManager.getQueuedCommands();
    }

    @Override
    public List<CommandStatusWithHandle> getRunningCommands() {
        return commandManager.getRunningCommands();
    }

    @Override
    public List<CommandStatusWithHandle> getExitedCommands() {
        return commandManager.getExitedCommands();
    }

    @Override
    public String showInstrumentationStats() {
        return commandManager.showInstrumentationStats();
    }

    @Override
    public void resetInstrumentationStats() {
        commandManager.resetInstrumentationStats();
    }

    /**
     * Resets this node's stat named by the request: only its internal stats (e.g. the forwarders
     * by name) when ids are given, the whole stat otherwise.
     */
    @Override
    public void resetStats(ResetStatsRequest request) {
        StatId statId = request.getStatId();
        // The metric name is built from the StatId's group, type and name, in that order.
        MetricName metricName = new MetricName(statId.getStatGroup(), statId.getStatType(), statId.getStatName());
        if (request.getInternalStatIdsSize() > 0) {
            LogInsightMetrics.getInstance().resetMetric(metricName, request.getInternalStatIds());
        } else {
            LogInsightMetrics.getInstance().resetMetric(metricName);
        }
    }

    @Override
    public HealthStatus getHealthStatus() throws TException {
        return HealthMonitor.getInstance().getHealthStatus();
    }

    @Override
    public RecentHealthStatus getRecentHealthStatus() throws TException {
        return HealthMonitor.getInstance().getRecentHealthStatus();
    }

    @Override
    public ArchivePartitionInfo getArchiveStatus() throws TException {
        List<ArchivePartitionInfo> statuses = HealthMonitor.getInstance().getArchiveStatuses();
        // Returns the first partition's status, or an empty ArchivePartitionInfo when no
        // partitions are reported.
        return statuses.isEmpty() ? new ArchivePartitionInfo() : statuses.get(0);
    }

    @Override
    public List<ArchivePartitionInfo> getArchiveStatuses() {
        return HealthMonitor.getInstance().getArchiveStatuses();
    }

    @Override
    public LiveHealthMeter getLiveHealthMeter() throws TException {
        return HealthMonitor.getInstance().getLiveHealthMeter();
    }

    @Override
    public void serviceStartResult(String serviceName, boolean started) {
        // A successful start counts the daemon's startup down, and a failed one records the
        // service's name instead.
        if (started) {
            LogInsightDaemon.countdown();
        } else {
            LogInsightDaemon.setFailedService(serviceName);
        }
    }

    @Override
    public GetVsphereHostsResponse getVsphereHosts(GetVsphereHostsRequest request) throws TException {
        return commandManager.getVsphereHosts(request);
    }

    @Override
    public ConfigureVsphereHostsResponse configureVsphereHosts(ConfigureVsphereHostsRequest request) throws TException {
        return commandManager.configureVsphereHosts(request);
    }

    @Override
    public EventTypeSampleResponse sampleEventType(EventTypeSampleRequest request) {
        return commandManager.sampleEventType(request);
    }

    @Override
    public ExpandEventTypeResponse expandEventType(ExpandEventTypeRequest request) {
        return commandManager.expandEventType(request);
    }

    @Override
    public ExpandEventTypeResponse expandPattern(ExpandPatternRequest request) {
        return commandManager.expandPattern(request);
    }

    @Override
    public NodeStatsResponse getLocalStats(NodeStatsRequest statsRequest) throws TException {
        return commandManager.getStats(statsRequest);
    }

    @Override
    public ClusterStatsResponse getClusterStats(ClusterStatsRequest statsRequest) throws TException {
        return commandManager.getClusterStats(statsRequest);
    }

    @Override
    public ClusterHealthResponse getClusterHealthStatus(ClusterHealthRequest healthRequest) throws TException {
        return commandManager.getClusterHealthStatus(healthRequest);
    }

    @Override
    public ClusterLiveHealthMeterResponse getClusterLiveHealthMeter(ClusterLiveHealthMeterRequest healthRequest) throws TException {
        return commandManager.getClusterLiveHealthMeter(healthRequest);
    }

    @Override
    public GetConfigResult getConfig(GetConfigRequest request) throws TException {
        // Returns an error result instead of throwing while the provider is missing or reports a
        // ConfigurationException; other exceptions still propagate.
        if (configurationProvider == null) {
            return new GetConfigResult().setError(NODE_NOT_READY_ERROR);
        }
        try {
            return configurationProvider.getConfig(request);
        } catch (ConfigurationException e) {
            return new GetConfigResult().setError(e.getMessage());
        }
    }

    @Override
    public SetConfigResult setConfig(SetConfigRequest request) throws TException {
        // Same pattern as getConfig, with a false result carrying the error.
        if (configurationProvider == null) {
            return new SetConfigResult(false).setError(NODE_NOT_READY_ERROR);
        }
        try {
            return configurationProvider.setConfig(request);
        } catch (ConfigurationException e) {
            return new SetConfigResult(false).setError(e.getMessage());
        }
    }

    @Override
    public SetNodeTypeResult setNodeType(SetNodeTypeRequest request) throws TException {
        try {
            // Worker setup is delegated to the worker manager; waiters are woken whatever its
            // result, since they recheck the node type themselves.
            if (request.getNodeType() == StrataNodeType.WORKER) {
                SetNodeTypeResult result = workerNodeManager.setNodeTypeOnWorker(request);
                notifyBootstrapped();
                return result;
            }
            // Only WORKER and STANDALONE are accepted; any other type gets a failed result with no
            // change made.
            if (request.getNodeType() != StrataNodeType.STANDALONE) {
                return new SetNodeTypeResult(false).setError("Wrong node type.");
            }
            DaemonInfo daemon = distributedConfig().getDaemonForCurrentHost();
            // The node keeps the identifier its saved settings already give it: a new one here would
            // differ from the settings saved next, and the node would then see itself as a peer.
            String token = StringUtils.notEmpty(daemon.getToken()) ? daemon.getToken() : UUID.randomUUID().toString();
            // The node describes itself as connected, with this build's version and the current
            // FIPS mode.
            StrataNodeInfo nodeInfo = new StrataNodeInfo(daemon.getHost(), daemon.getPort())
                    .setToken(token)
                    .setStatus(StrataNodeStatus.CONNECTED)
                    .setVersion(Version.getDefaultInstance().toString())
                    .setFips(FIPS.getInstance().isFIPSModeEnabled());
            // The settings are updated before the token is persisted and waiters are woken, so a
            // woken waitUntilBootstrapped sees the standalone type.
            distributedConfig().setDaemonOnCurrentHost(StrataNodeType.STANDALONE, nodeInfo, false);
            persistentNodeToken.writeNodeToken(token);
            notifyBootstrapped();
            return new SetNodeTypeResult(true).setWorkerInfo(nodeInfo);
        } catch (Exception e) {
            logger.error("Failed to set the node type", e);
            return new SetNodeTypeResult(false).setError(e.getMessage());
        }
    }

    @Override
    public SetTokenResult setTokenOnWorker(SetTokenRequest request) {
        return workerNodeManager.setTokenOnWorker(request);
    }

    @Override
    public boolean validateToken(String token) {
        return JoinTokenManager.getInstance().validateToken(token);
    }

    @Override
    public boolean isRestartRequired() {
        return false;
    }

    @Override
    public SetConfigResult setBootstrapped(SetConfigRequest seedConfig) throws TException {
        // Waiters are woken even when the seed config fails to save; they recheck isBootstrapped
        // and keep waiting if it is still false.
        SetConfigResult result = setConfig(seedConfig);
        notifyBootstrapped();
        return result;
    }

    @Override
    public UnbootstrapResult unbootstrap(UnbootstrapRequest request) {
        // The worker manager is unbootstrapped first, then each service; an exception from any of
        // them propagates instead of a failed result.
        workerNodeManager.unbootstrap();
        for (EmbeddedService service : services) {
            service.unbootstrap();
        }
        return new UnbootstrapResult(true);
    }

    /**
     * Reads the volatile field once, so the null check and the returned value are the same object.
     * Returns null on a worker, before onCassandraInitialized, or while the manager is
     * uninitialized.
     */
    private ClusterManager readyClusterManager() {
        return clusterManager != null && clusterManager.isInitialized() ? clusterManager : null;
    }

    @Override
    public JoinResult join(JoinRequest request) {
        ClusterManager manager = readyClusterManager();
        // Each membership call below uses this same readiness check and returns the not-ready
        // error when it gives null.
        return manager == null ? new JoinResult(false).setError(NODE_NOT_READY_ERROR) : manager.join(request);
    }

    @Override
    public ApplyMembershipResult applyMembership(ApplyMembershipRequest request) {
        ClusterManager manager = readyClusterManager();
        return manager == null ? new ApplyMembershipResult(false).setError(NODE_NOT_READY_ERROR) : manager.applyMembership(request);
    }

    @Override
    public ApproveMembershipResult approveMembership(ApproveMembershipRequest request) {
        ClusterManager manager = readyClusterManager();
        return manager == null ? new ApproveMembershipResult(false).setError(NODE_NOT_READY_ERROR) : manager.approveMembership(request);
    }

    @Override
    public RemoveMembershipResult removeMembership(RemoveMembershipRequest request) {
        ClusterManager manager = readyClusterManager();
        return manager == null ? new RemoveMembershipResult(false).setError(NODE_NOT_READY_ERROR) : manager.removeMembership(request);
    }

    @Override
    public SetMaintenanceModeResult setMaintenanceMode(SetMaintenanceModeRequest request) {
        ClusterManager manager = readyClusterManager();
        return manager == null ? new SetMaintenanceModeResult(false).setError(NODE_NOT_READY_ERROR) : manager.setMaintenanceMode(request);
    }

    @Override
    public GetMaintenanceNodesResult getMaintenanceNodes(GetMaintenanceNodesRequest request) {
        ClusterManager manager = readyClusterManager();
        return manager == null ? new GetMaintenanceNodesResult(false).setError(NODE_NOT_READY_ERROR) : manager.getMaintenanceNodes(request);
    }

    @Override
    public GetMembersResult getMembers() {
        ClusterManager manager = readyClusterManager();
        if (manager == null) {
            return new GetMembersResult(false).setError(NODE_NOT_READY_ERROR);
        }
        // Lists the master together with the member workers.
        return new GetMembersResult(true).setMaster(manager.getMaster()).setWorkers(manager.getMemberWorkers());
    }

    @Override
    public GetMembersResult getMembershipPendingWorkers() {
        ClusterManager manager = readyClusterManager();
        if (manager == null) {
            return new GetMembersResult(false).setError(NODE_NOT_READY_ERROR);
        }
        // Same shape as getMembers, but the workers are those still waiting for membership
        // approval.
        return new GetMembersResult(true).setMaster(manager.getMaster()).setWorkers(manager.getMembershipPendingWorkers());
    }

    @Override
    public GetNodeStatusResult getNodeStatus(GetNodeStatusRequest request) {
        ClusterManager manager = readyClusterManager();
        if (manager == null) {
            return new GetNodeStatusResult(false).setError(NODE_NOT_READY_ERROR);
        }
        // The status is looked up by the node token carried in the request.
        return new GetNodeStatusResult(true).setStatus(manager.getNodeStatus(request.getNodeToken()));
    }

    @Override
    public GetNodeIPsResult getNodeIPs() {
        // Each address is set only when one is found, so a node without IPv6 leaves that field
        // unset.
        GetNodeIPsResult result = new GetNodeIPsResult();
        NetUtils.findIPv4Address().ifPresent(result::setIpv4);
        NetUtils.findIPv6Address().ifPresent(result::setIpv6);
        return result;
    }

    @Override
    public AlertNotificationResult sendAlertNotification(AlertNotification alertNotification) throws TException {
        // The service instance is cast to AlertNotifierService, which is the type that provides
        // sendAlertNotification.
        return ((AlertNotifierService) AlertNotifierService.getServiceInstance()).sendAlertNotification(alertNotification);
    }

    @Override
    public RemoteUpgradeResult runRemoteUpgradeCommand(RemoteUpgradeCommand remoteUpgradeCommand) {
        return upgradeManager.runRemoteUpgradeCommand(remoteUpgradeCommand);
    }

    @Override
    public SetClusterSslCertResponse updateClusterSslCertificate(SetClusterSslCertRequest request) throws TException {
        // Any failure from the certificate manager becomes a TException that carries its message;
        // the next three certificate calls do the same.
        try {
            return SslCertificateManager.getInstance().updateClusterCertificate();
        } catch (Exception e) {
            throw new TException(e.getMessage(), e);
        }
    }

    @Override
    public GetClusterCertificateResponse getClusterCertificate() throws TException {
        try {
            return SslCertificateManager.getInstance().getClusterCertificate();
        } catch (Exception e) {
            throw new TException(e.getMessage(), e);
        }
    }

    @Override
    public SetClusterSslCertResponse restoreDefaultClusterSslCertificate() throws TException {
        try {
            return SslCertificateManager.getInstance().restoreDefaultClusterCertificate();
        } catch (Exception e) {
            throw new TException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isCustomCertificateUsed() throws TException {
        try {
            return SslCertificateManager.getInstance().isCustomCertificateUsed();
        } catch (Exception e) {
            throw new TException(e.getMessage(), e);
        }
    }

    @Override
    public AddCACertResponse addClusterCACertificate(AddCACertRequest request) {
        // Unlike the calls above, the CA certificate calls are not wrapped, so any exception they
        // throw propagates as is.
        return SslCertificateManager.getInstance().addClusterCACertificate(request.getCertBlob(), request.getCertAlias());
    }

    @Override
    public RemoveCACertResponse removeClusterCACertificate(RemoveCACertRequest request) {
        return SslCertificateManager.getInstance().removeClusterCACertificate(request.getThumbprint());
    }

    @Override
    public SetConfigResult repairCassandra(RepairRequest request) {
        return new SetConfigResult(false).setError(NODE_NOT_READY_ERROR);
    }

    @Override
    public PostUpgradeMigrationResult runPostUpgradeMigrations(PostUpgradeMigrationRequest request) throws TException {
        // Returns an empty result once ensurePostUpgradeUpToDate returns, and turns any failure
        // into a TException with its message.
        try {
            UpgradeManager.ensurePostUpgradeUpToDate();
            return new PostUpgradeMigrationResult();
        } catch (Exception e) {
            throw new TException(e.getMessage(), e);
        }
    }
}
