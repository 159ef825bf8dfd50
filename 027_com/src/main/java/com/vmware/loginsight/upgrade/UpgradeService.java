package com.vmware.loginsight.upgrade;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.api.ApiException;
import com.vmware.loginsight.api.CassandraVersionRequestResponse;
import com.vmware.loginsight.api.VersionResponse;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.CassandraServerController;
import com.vmware.loginsight.cassandra.FailureTolerantCassandraServerController;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.RetryableOperation;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.config.SystemAlertsEnum;
import com.vmware.loginsight.config.UpgradeConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.SetMaintenanceModeRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetMaintenanceModeResult;
import com.vmware.loginsight.daemon.upgrade.PostUpgradeMigrationRequest;
import com.vmware.loginsight.daemon.upgrade.RemoteUpgradeCommand;
import com.vmware.loginsight.daemon.upgrade.RemoteUpgradeCommandType;
import com.vmware.loginsight.daemon.upgrade.RemoteUpgradeResult;
import com.vmware.loginsight.database.dao.upgrade.UpgradeDAO;
import com.vmware.loginsight.database.dao.upgrade.UpgradeException;
import com.vmware.loginsight.database.dao.upgrade.UpgradeStatus;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.notifications.SystemAlert;
import com.vmware.loginsight.rbac.Capability;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class UpgradeService implements Configurable {
    protected static final Logger logger = CustomLogger.getLogger(UpgradeService.class);
    public static final String SCRIPTS_DIR = "scripts";
    public static final String SNAPSHOT_DATA_FILE = "snapshot-data";
    public static final String RPM_DIR = "rpms";


    private static final String SERVICES_SNAPSHOT_PATH = "services";
    private static final String VERSION = "version";
    private static final String SUCCESS = "success";
    private static final String ERROR = "error";
    private static final String ERROR_HTML = "errMsgHtml";
    private static final String STATUS = "status";
    private static final String TIMESTAMP = "timestamp";
    private static final String BACKUP_APPLICATION_PATH = "path";
    private static final String RESTORE_APPLICATION = "restoreApplication";

    /**
     * Process-wide instance stored by setInstance; getInstance returns null until setInstance has
     * been called.
     */
    private static UpgradeService sharedInstance;

    /**
     * Receives upgradeCompleted once the last node has reached Complete and the cluster record is
     * marked Complete.
     */
    private ServiceUpgrader.UpgradableServiceProvider provider;
    /**
     * Runs the per-service checks behind verifyUpgrade and supplies the local service names.
     */
    private ServiceUpgrader serviceUpgrader;
    /**
     * The constructor registers the DistributedConfig, UpgradeConfig and ApiServerConfig sections
     * here, and every UpgradeDAO in this class is configured from its current configurations.
     */
    private ConfigurationHolder configurationHolder;
    /**
     * Cached from the holder by configure and by a non-dry-run reconfigure; it and upgradeConfig
     * are null until configure runs, so any method that reads them needs configure first.
     */
    private DistributedConfig distributedConfig;
    private UpgradeConfig upgradeConfig;

    public static UpgradeService getInstance() {
        return sharedInstance;
    }
    public static void setInstance(UpgradeService instance) {
        sharedInstance = instance;
    }

    private Set<String> restoredServices = new TinySet<>();
    /**
     * Only one worker thread, so PAK transfer loops, node status polls and scheduled timeout
     * checks never run in parallel with each other; each task waits for the one before it to
     * return.
     */
    private ScheduledThreadPoolExecutor upgradeExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("upgrade-executor"));

    /**
     * Maps a node token to its pending Restarting or Verifying timeout. On the master,
     * updateNodeStatus removes and cancels the previous entry before it stores a new one. The map
     * is concurrent because both executor tasks and callers reach updateNodeStatus.
     */
    private Map<String, ScheduledFuture> statusTimeoutMonitors = new ConcurrentHashMap<>();

    /**
     * Only registers the configuration sections this service reads; configure must still be called
     * before any upgrade method.
     */
    public UpgradeService(ServiceUpgrader serviceUpgrader, ServiceUpgrader.UpgradableServiceProvider provider) {
        this.serviceUpgrader = serviceUpgrader;
        configurationHolder = new ConfigurationHolder();
        configurationHolder.addSectionInterestedByItself(DistributedConfig.class);
        configurationHolder.addSectionInterestedByItself(UpgradeConfig.class);
        configurationHolder.addSectionInterestedByItself(ApiServerConfig.class);
        this.provider = provider;
    }

    /**
     * This host's token in the distributed configuration; it is compared with the record's master
     * token to decide whether a status change is applied here or forwarded.
     */
    protected String getLocalNodeToken() throws DistributedConfigException {
        return distributedConfig.getDaemonForCurrentHost().getToken();
    }

    /**
     * Marker holding the version this node is upgrading to; writeUpgradeData creates it, and it is
     * removed once verifyExpectedVersion reads it or when the local node is marked Failed.
     */
    protected File getUpgradeDataFile() {
        return FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.UPGRADE_DATA);
    }

    /**
     * Numeric form of the running build's version, used as the key of this boot's upgrade record.
     */
    public String getCurrentVersion() {
        return Version.getDefaultInstance().numericVersion();
    }

    public static File getLastUpgradeDoneFile() {
        return getLastUpgradeDoneFile(new File(System.getProperty("java.io.tmpdir")));
    }

    /**
     * Finds the latest upgrade completion marker, a file named li-upgrade-output*.json.done, in
     * tmpDir. The comparator puts the newest lastModified first, so index 0 is the latest, and
     * equal timestamps fall back to reverse path order. Returns null when no file matches.
     */
    public static File getLastUpgradeDoneFile(File tmpDir) {
        File[] doneFiles = FileUtils.listFiles(tmpDir, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                if (name.startsWith("li-upgrade-output") && name.endsWith(".json.done")) {
                    return true;
                } else {
                    return false;
                }
            }
        }, new Comparator<File>() {
            private long getTimestamp(File file) {
                return file.lastModified();
            }
            @Override
            public int compare(File o1, File o2) {
                // o2 minus o1 gives descending order: with o1 at 2000 ms and o2 at 1000 ms the
                // difference is -1000, so compare returns -1 and the newer o1 sorts first.
                long comparison = getTimestamp(o2) - getTimestamp(o1);
                if (comparison > 0) {
                    return 1;
                } else if (comparison < 0) {
                    return -1;
                } else {
                    //tie breaker for files created in the same millisecond
                    return o2.compareTo(o1);
                }
            }
        });

        if (doneFiles.length == 0) {
            return null;
        }

        return doneFiles[0];
    }

    /**
     * Maps a .done marker to the output JSON next to it; returns null for a null marker or when
     * that JSON file does not exist.
     */
    public static File getUpgradeOutputFile(File doneFile) {
        if (doneFile == null) {
            return null;
        }
        String lastUpgradeDoneFilename = doneFile.getName();
        //The output file has the same name without the ".done" suffix
        File lastUpgradeFile = new File(doneFile.getParentFile(), lastUpgradeDoneFilename.substring(0, lastUpgradeDoneFilename.length() - 5));
        if (lastUpgradeFile.exists()) {
            return lastUpgradeFile;
        } else {
            return null;
        }

    }

    /**
     * Verify that the version we're booting is the expected version.
     * @param currentVersion The current version
     * @return true if upgrade handling should continue for the current version
     */
    protected boolean verifyExpectedVersion(String currentVersion) throws ConfigurationException, CassandraException, UpgradeException {
        // There are two sources of the expected version: the upgrade data file when present,
        // otherwise the newest upgrade output file. A false result tells continueActiveUpgrade to
        // stop without touching the local node further.
        File upgradeData = getUpgradeDataFile();
        if (upgradeData.exists()) {
            try {
                try {
                    // The data file's version field is the version this node was told to upgrade
                    // to; a read failure lands in the IOException branch below.
                    String expectedVersion = JsonUtils.parseToObject(FileUtils.getFileAsString(upgradeData)).get(VERSION).asText();

                    UpgradeDAO upgrade = new UpgradeDAO(expectedVersion);
                    upgrade.configure(configurationHolder.currentConfigurations());

                    // A mismatch means the node booted a different version from the one it was
                    // upgraded to. Unless the cluster upgrade has already finished, the local node
                    // is marked Failed and handling stops.
                    if (!expectedVersion.equals(currentVersion)) {
                        logger.info(String.format("Restarted with version %s, expected %s", currentVersion, expectedVersion));
                        try {
                            // A finished cluster upgrade needs no failure report; a lookup error
                            // is only logged and falls through to marking the node Failed.
                            if (upgrade.getClusterStatus().isFinished()) {
                                return false;
                            }
                        } catch (UpgradeException e) {
                            logger.error("Error verifying upgrade status.", e);
                        }
                        String failureReason = String.format("Restarted with version %s, expected %s", currentVersion, expectedVersion);
                        // The default reason is replaced by the errMsgHtml text of the latest
                        // output file, but only when that file's version equals this upgrade's
                        // version, so output left by an older upgrade is not reported.
                        File outputFile = getUpgradeOutputFile(getLastUpgradeDoneFile());
                        if (outputFile != null) {
                            ObjectNode output = JsonUtils.parseToObject(FileUtils.getFileAsString(outputFile));
                            if (output.get(VERSION) == null) {
                                logger.error("outputFile "+ outputFile.getAbsolutePath() + " doesn't contain version");
                            } else if (upgrade.getVersion().equals(output.get(VERSION).asText())) {
                                failureReason = output.get(ERROR_HTML) != null ? output.get(ERROR_HTML).asText() : "No field " + ERROR_HTML + " in file " + outputFile.getAbsolutePath();
                                logger.error("Upgrade error: " + failureReason);
                            }
                        }

                        updateNodeStatus(expectedVersion, getLocalNodeToken(), UpgradeStatus.Failed, failureReason);
                        return false;
                    }

                    // The versions match, so handling continues only while the cluster upgrade is
                    // still open; a missing record is treated as a manual upgrade and ends
                    // handling.
                    try {
                        if (!upgrade.getClusterStatus().isFinished()) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (UpgradeException e) {
                        logger.info("No upgrade found matching upgrade file. Assuming manual upgrade.");
                        return false;
                    }
                } catch (IOException e) {
                    logger.error("Found invalid upgrade data file. Cannot determine which version to mark as failed.", e);
                    // The data file could not be read, so no version can be marked failed and
                    // handling continues.
                    return true;
                }

            } finally {
                // Deleting in finally makes the data file single-use: every path through this
                // branch consumes it, including the returns and thrown exceptions, so the next
                // boot uses the output-file branch instead.
                upgradeData.delete();
            }
        } else {
            // Without a data file the newest output file is the only evidence; a start with
            // neither file is an ordinary launch.
            File lastUpgradeDoneFile = getLastUpgradeDoneFile();
            File lastUpgradeFile = getUpgradeOutputFile(lastUpgradeDoneFile);
            if (lastUpgradeFile != null) {
                try {
                    ObjectNode statusData = JsonUtils.parseToObject(FileUtils.getFileAsString(lastUpgradeFile));

                    // An output file without a version field gives nothing to compare, so handling
                    // continues.
                    if (!statusData.has(VERSION)) {
                        return true;
                    }

                    // Only an unsuccessful run is examined further; a successful one lets handling
                    // continue.
                    if (!statusData.get(SUCCESS).asBoolean()) {
                        String expectedVersion = statusData.get(VERSION).asText();
                        // Same handling as a data-file mismatch: the local node is marked Failed
                        // unless the cluster upgrade for that version has already finished.
                        if (!expectedVersion.equals(currentVersion)) {
                            logger.info(String.format("Restarted with version %s, last upgrade output file shows %s", currentVersion, expectedVersion));
                            try {
                                UpgradeDAO upgrade = new UpgradeDAO(expectedVersion);
                                upgrade.configure(configurationHolder.currentConfigurations());
                                if (upgrade.getClusterStatus().isFinished()) {
                                    return false;
                                }
                            } catch (UpgradeException e) {
                                logger.error("Error verifying upgrade status.", e);
                            }
                            updateNodeStatus(expectedVersion, getLocalNodeToken(), UpgradeStatus.Failed, String.format("Restarted with version %s, expected %s", currentVersion, expectedVersion));
                            return false;
                        } else {
                            // The expected version booted despite the failed output. If the stored
                            // cluster upgrade is complete, or no record can be read, handling
                            // continues; otherwise the local node is marked Failed with the output
                            // file's error text.
                            UpgradeDAO upgrade = new UpgradeDAO(expectedVersion);
                            upgrade.configure(configurationHolder.currentConfigurations());

                            try {
                                UpgradeDAO.ClusterUpgradeStatus upgradeStatus = upgrade.getClusterStatus();

                                if (upgradeStatus.isComplete()) {
                                    return true;
                                }
                            } catch (UpgradeException e) {
                                return true;
                            }

                            updateNodeStatus(expectedVersion, getLocalNodeToken(), UpgradeStatus.Failed, statusData.get(ERROR).asText());
                            return false;
                        }
                    } else {
                        return true;
                    }
                } catch (IOException e) {
                    // Unlike an unreadable data file, a failure to read the output file is raised
                    // rather than passed over.
                    logger.error("Missing upgrade output file. Cannot determine which version to mark as failed. " + e.getMessage(), e);
                    throw new UpgradeException("Missing upgrade output file.", e);
                }
            } else {
                //No status file exists, and no upgrade file exists, so this is a normal launch with no upgrade active
                return true;
            }
        }
    }

    /**
     * Called at startup once verifyExpectedVersion approves. Loads the record keyed by the running
     * version and then takes one of three paths. It records a first deployment, or it builds a
     * record from the stored PAK token data when none exists, or it moves the local node through
     * Verifying to Complete or Failed. firstRun separates a new deployment from a boot that simply
     * finds no record.
     */
    public void continueActiveUpgrade(boolean firstRun) throws UpgradeException, CassandraException, ConfigurationException {
        String currentVersion = getCurrentVersion();
        if (!verifyExpectedVersion(currentVersion)) {
            return;
        }

        UpgradeDAO upgrade = new UpgradeDAO(currentVersion);
        upgrade.configure(configurationHolder.currentConfigurations());

        UpgradeDAO.ClusterUpgradeStatus clusterUpgradeStatus = null;

        // A missing record surfaces as UpgradeException and is treated as a null status below.
        try {
            clusterUpgradeStatus = upgrade.getClusterStatus();
        } catch (UpgradeException e) {
            //No upgrade recorded for this version; handled below
        }

        if (clusterUpgradeStatus == null) {
            if (firstRun) {
                //This is a new deployment; record the version
                logger.info(String.format("Setting first run: %s", upgrade.getVersion()));
                setFirstRun(upgrade.getVersion());
                return;
            } else {
                // With automated upgrade disabled, a missing record on a later boot is left alone.
                if (!upgradeConfig.isAutomatedUpgradeEnabled()) {
                    logger.info("Automated upgrade disabled.");
                    return;
                }

                logger.info("No upgrade found for current version, assuming upgrade in progress.");

                //Create the upgrade in DB now
                PakUpgrade.TokenData tokenData = PakUpgrade.getTokenData();
                if (StringUtils.empty(tokenData.pakFileName)) {
                    logger.error("No PAK upgrade data found. Cannot continue upgrade.");
                    return;
                }
                // The record is created with the cluster Upgrading and this node Restarting,
                // written directly through UpgradeDAO, so no Restarting timeout is scheduled. The
                // status is then reloaded so the checks below see it.
                upgrade.initializeUpgrade(getLocalNodeToken(), tokenData.pakFileName, PakUpgrade.currentPakDownloadURL());
                upgrade.setClusterUpgradeStatusWithRetry(UpgradeStatus.Upgrading);
                upgrade.setNodeUpgradeStatusWithRetry(getLocalNodeToken(), UpgradeStatus.Restarting);
                clusterUpgradeStatus = upgrade.getClusterStatus();
            }
        } else if (clusterUpgradeStatus.isFinished()) {
            logger.info("No active upgrade found.");
            return;
        }

        UpgradeDAO.NodeUpgradeStatus localNodeStatus = clusterUpgradeStatus.getNodeStatus(getLocalNodeToken());

        logger.info("Current upgrade status: " + clusterUpgradeStatus.toString());

        // Verification runs for a node that was Restarting, or for the master if it is still
        // Upgrading. Moving to Verifying first lets the master schedule a verification timeout,
        // which the later Complete or Failed cancels.
        if (localNodeStatus.getStatus() == UpgradeStatus.Restarting || (localNodeStatus.getStatus() == UpgradeStatus.Upgrading && clusterUpgradeStatus.getMasterToken().equals(getLocalNodeToken()))) {
            updateNodeStatus(clusterUpgradeStatus.getVersion(),localNodeStatus.getToken(), UpgradeStatus.Verifying);
            try {
                logger.info("Verifying upgrade");
                verifyUpgrade(upgrade.getVersion());
            } catch (ServiceUpgradeException e) {
                logger.error("Service verification failed", e);
                updateNodeStatus(clusterUpgradeStatus.getVersion(), localNodeStatus.getToken(), UpgradeStatus.Failed, e.getMessage());
                return;
            }

            // On the master, Complete either starts the next node or ends the whole upgrade inside
            // updateNodeStatus.
            updateNodeStatus(clusterUpgradeStatus.getVersion(), localNodeStatus.getToken(), UpgradeStatus.Complete);

        }
    }

    /**
     * Runs the post-upgrade migrations for the initial version before stamping its record
     * NewDeployment. If a migration throws, no NewDeployment status is written and a later
     * first-run boot finds no record again.
     */
    protected void setFirstRun(String version) throws CassandraException, UpgradeException {
        postUpgrade(version);
        UpgradeDAO upgrade = new UpgradeDAO(version);
        try {
            upgrade.configure(configurationHolder.currentConfigurations());
        } catch (ConfigurationException e) {
            throw new UpgradeException(e);
        }
        upgrade.setClusterUpgradeStatusWithRetry(UpgradeStatus.NewDeployment);
    }

    public void verifyUpgrade(String version) throws ServiceUpgradeException {
        serviceUpgrader.verifyUpgrade(version);
    }

    /**
     * Asks the local daemon, through its RPC client stub, to run the migrations for version;
     * transport and distributed-configuration errors are rethrown as UpgradeException.
     */
    public void postUpgrade(String version) throws UpgradeException {
        try {
            distributedConfig.getDaemonForCurrentHost().getClientStub().runPostUpgradeMigrations(new PostUpgradeMigrationRequest(version));
        } catch (TException | DistributedConfigException e) {
            throw new UpgradeException(e);
        }
    }

    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        configurationHolder.configure(configs);
        distributedConfig = configurationHolder.getConfiguration(DistributedConfig.class);
        upgradeConfig = configurationHolder.getConfiguration(UpgradeConfig.class);
    }

    /**
     * On a dry run the cached sections keep their current values; the returned restart flag comes
     * from the holder either way.
     */
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        boolean restartNeeded = configurationHolder.reconfigure(configs, dryRun);
        if (!dryRun) {
            distributedConfig = configurationHolder.getConfiguration(DistributedConfig.class);
            upgradeConfig = configurationHolder.getConfiguration(UpgradeConfig.class);
        }
        return restartNeeded;

    }

    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configurationHolder.sectionsInterestedIn();
    }

    /**
     * Reports the finished upgrade in three steps. It sends an alert naming the version and the
     * master's host, falling back to this host's IP when that host is empty. It then sends an
     * upgrade email, and finally calls the provider.
     */
    private void handleUpgradeComplete(UpgradeDAO.ClusterUpgradeStatus status) throws DistributedConfigException {
        String hostOrIP = this.distributedConfig.getMasterDaemon().getHost();
	logger.info("In Upgrade Complete");
        if(StringUtils.empty(hostOrIP)){
            hostOrIP = NetUtils.getIPForCurrentHost();
        }
        AlertNotifier.getSharedInstance().sendAlertNotification(SystemAlert.createFromConfiguration(configurationHolder.currentConfigurations(), SystemAlertsEnum.UPGRADE_COMPLETED_ALERT.getSystemAlertName(),
                String.format("Your upgrade to version %s for vRLI Cluster at %s has completed.", status.getVersion(),hostOrIP)));

        // Email settings come from APIConfigManager rather than this service's holder; any
        // exception here is only logged, so the provider callback below still runs.
        try{
            AlertsConfig alertsConfig =APIConfigManager.getInstance().getAlertsConfig();
            DistributedConfig distributedConfig =APIConfigManager.getInstance().getDistributedConfig();
            LogUiConfig uiConfig =APIConfigManager.getInstance().getLogUiConfig();
            SmtpConfig smtpConfig =APIConfigManager.getInstance().getSmtpConfig();
            SystemAlert.sendAutomatedEmail(smtpConfig,uiConfig,alertsConfig,distributedConfig, SystemAlert.EmailType.UPGRADE);
        } catch (Exception e) {
            logger.warn("Failed to send mail after completing the Upgrade. ",e);
        }

        provider.upgradeCompleted();
    }

    /**
     * Alerts and logs which node caused the failure; token must be present in the cluster status,
     * because its daemon info supplies the host shown.
     */
    private void handleUpgradeFailed(UpgradeDAO.ClusterUpgradeStatus status, String token, String message) throws DistributedConfigException {
        DaemonInfo nodeInfo = status.getNodeStatus(token).getDaemonInfo();
        AlertNotifier.getSharedInstance().sendAlertNotification(SystemAlert.createFromConfiguration(configurationHolder.currentConfigurations(), SystemAlertsEnum.UPGRADE_FAILED_ALERT.getSystemAlertName(),
                String.format("Your upgrade to version %s has failed.%n%nThe failure was caused by node %s (%s):%n%n%s",
                        status.getVersion(), token, nodeInfo.getHost(), message)));
        logger.error(String.format("Upgrade to version %s failed. Node %s (%s) failed with %s",
                status.getVersion(), token, nodeInfo.getHost(), message));
    }

    /**
     * If this host's daemon info cannot be found, only a log entry is written and no alert goes
     * out. The alert text uses the exception's message, or its toString when the message is null.
     */
    public void sendContinueUpgradeFailedNotification(Exception e) {
        DaemonInfo nodeInfo;
        try {
            nodeInfo = distributedConfig.getDaemonForCurrentHost();
        } catch (DistributedConfigException e1) {
            logger.error("Failed to retrieve node info for current host.", e);
            return;
        }
        AlertNotifier.getSharedInstance().sendAlertNotification(SystemAlert.createFromConfiguration(configurationHolder.currentConfigurations(), SystemAlertsEnum.UPGRADE_VERIFY_STATUS_FAILURE.getSystemAlertName(),
                String.format("%s was unable to verify the current upgrade status for node %s (%s). If an upgrade is in progress the node may need to be manually restarted:%n%n%s",
                        "Log Insight", nodeInfo.getToken(), nodeInfo.getHost(), e.getMessage() != null ? e.getMessage() : e.toString())));
    }

    /**
     * Starts the upgrade of one node through the local daemon. It then polls on the executor until
     * the node goes offline or reports an end state, and returns right after the start succeeds or
     * fails.
     */
    protected void upgradeNode(UpgradeDAO.ClusterUpgradeStatus clusterUpgradeStatus, String token) throws UpgradeException {
        RemoteUpgradeCommand remoteUpgradeCommand = new RemoteUpgradeCommand().setCommandType(RemoteUpgradeCommandType.UPGRADE)
                .setFileName(clusterUpgradeStatus.getPakFileName()).setNodeToken(token);

        // The data file is written on the calling node before the command is sent;
        // verifyExpectedVersion reads it on this node's next boot.
        writeUpgradeData(clusterUpgradeStatus.getVersion());

        logger.info("Beginning upgrade for node " + token);

        try {
            // The start is retried, and an unsuccessful result is turned into an exception so it
            // is retried too. Once retries run out, the node is marked Failed with the decoded
            // message and no polling starts.
            new com.vmware.loginsight.commons.RetryableOperation.WithCallable<>("Upgrade remote node", () -> {
                RemoteUpgradeResult
                        result = DaemonCommandsClientPools.getInstance().getLocalClientStub().runRemoteUpgradeCommand(remoteUpgradeCommand);
                if (!result.isSuccess()) {
                    throw new UpgradeException("Failed to initiate upgrade for node " + token);
                }
                return null;
            }).run();
        } catch (Exception e) {
            logger.error("Remote upgrade error", e);
            updateNodeStatus(clusterUpgradeStatus.getVersion(), token, UpgradeStatus.Failed, I18nUtil.decodeKey(e.toString()));
            return;
        }

        // Upgrading has no timeout monitor; the polling task below is what moves the node on.
        updateNodeStatus(clusterUpgradeStatus.getVersion(), token, UpgradeStatus.Upgrading);

        // The same command object is switched to STATUS and resent every 500 ms until a terminal
        // reply arrives.
        upgradeExecutor.execute(() -> {
            try {
                new RetryableOperation<Void>("Check node upgrade status") {
                    @Override
                    protected Void call() throws Exception {
                        while (true) {
                            remoteUpgradeCommand.setCommandType(RemoteUpgradeCommandType.STATUS);
                            RemoteUpgradeResult result = DaemonCommandsClientPools.getInstance().getLocalClientStub().runRemoteUpgradeCommand(remoteUpgradeCommand);

                            // OFFLINE means the node has gone down to restart; it is recorded as
                            // Restarting, which starts the restart timeout. FINISHED or ERROR
                            // while the node is still reachable is recorded as a failure with the
                            // node's message.
                            switch (result.getStatus()) {
                                case FINISHED:
                                    logger.error("Upgrade command call status is FINISHED.");
                                    updateNodeStatus(clusterUpgradeStatus.getVersion(), token, UpgradeStatus.Failed, "Failed to upgrade node: "
                                            + result.getMessage());
                                    return null;
                                case OFFLINE:
                                    updateNodeStatus(clusterUpgradeStatus.getVersion(), token, UpgradeStatus.Restarting);
                                    return null;
                                case ERROR:
                                    logger.error("Upgrade command call status is ERROR.");
                                    updateNodeStatus(clusterUpgradeStatus.getVersion(), token, UpgradeStatus.Failed, "Failed to upgrade node: "
                                            + result.getMessage());
                                    return null;
                                default:
                                    // Each in-progress reply resets the retry counter, so only
                                    // consecutive call failures use up the retries, however long
                                    // the upgrade takes.
                                    resetFailureCount();
                                    Thread.sleep(500);
                            }
                        }
                    }
                }.run();
            } catch (Exception e) {
                // Polling gave up after repeated errors, so the node is marked Failed. If even
                // that cannot be stored, an alert is sent instead.
                try {
                    updateNodeStatus(clusterUpgradeStatus.getVersion(), token, UpgradeStatus.Failed, "Failed to retrieve upgrade status: " + e.getMessage());
                } catch (UpgradeException updateException) {
                    logger.error("Failed to update node status", updateException);
                    sendNodeUpdateFailedNotification(token, updateException);
                }
            }
        });
    }

    /**
     * Alert sent when a node's status could not be stored or forwarded. Its alert name is literal
     * text, while the other alerts here take a SystemAlertsEnum name.
     */
    private void sendNodeUpdateFailedNotification(String token, Exception e) {
        AlertNotifier.getSharedInstance().sendAlertNotification(SystemAlert.createFromConfiguration(configurationHolder.currentConfigurations(), "Failed to update node upgrade status",
                    String.format("Log Insight was unable to update the upgrade status for node %s%n%n%s", token, e.toString())));

    }

    /**
     * Sends the PAK to a node and, once the transfer finishes, starts that node's upgrade. All of
     * this runs on the executor, so the caller returns at once. Each attempt puts the node into
     * maintenance mode, starts a DOWNLOAD_PAK from the recorded PAK URL, and polls every 500 ms.
     */
    protected void transferPak(UpgradeDAO.ClusterUpgradeStatus clusterUpgradeStatus, String token) throws ConfigurationException, UpgradeException, CassandraException {
        logger.info("Transferring PAK file to node " + token);

        upgradeExecutor.execute(() -> {
            try {
                new RetryableOperation<Void>("Transfer PAK and check PAK transfer status") {
                    @Override
                    public Void call() throws Exception {
                        // The command is built inside call, so a retry after OFFLINE, ERROR or an
                        // unsuccessful start issues a fresh maintenance and download request
                        // rather than resuming the poll.
                        RemoteUpgradeCommand remoteUpgradeCommand = new RemoteUpgradeCommand().setCommandType(RemoteUpgradeCommandType.DOWNLOAD_PAK)
                                .setFileName(clusterUpgradeStatus.getPakFileName()).setNodeToken(token).setRequestPath(clusterUpgradeStatus.getPakFileUrl());
                        DaemonCommands.Iface stub = DaemonCommandsClientPools.getInstance().getLocalClientStub();
                        stub.setMaintenanceMode(new SetMaintenanceModeRequest().setToken(token).setOn(true));
                        RemoteUpgradeResult result = stub.runRemoteUpgradeCommand(remoteUpgradeCommand);
                        if (!result.isSuccess()) {
                            String errorMsg = "Failed to initiate PAK file transfer: " + result.getStatus().toString() + "  " + result.getMessage();
                            logger.error(errorMsg);
                            throw new UpgradeException(errorMsg);
                        }

                        while (true) {
                            remoteUpgradeCommand.setCommandType(RemoteUpgradeCommandType.STATUS);
                            result = DaemonCommandsClientPools.getInstance().getLocalClientStub().runRemoteUpgradeCommand(remoteUpgradeCommand);

                            switch (result.getStatus()) {
                                case FINISHED:
                                    // upgradeNode submits its polling task to this same
                                    // single-thread executor, so that task starts only after this
                                    // one returns.
                                    upgradeNode(clusterUpgradeStatus, token);
                                    return null;
                                case OFFLINE:
                                    String errorMsg = "Failed to transfer PAK file, node offline: " + result.getMessage();
                                    logger.error(errorMsg);
                                    throw new UpgradeException(errorMsg);
                                case ERROR:
                                    errorMsg = "Failed to transfer PAK file: " + result.getStatus().toString() + " " + result.getMessage();
                                    logger.error(errorMsg);
                                    throw new UpgradeException(errorMsg);
                                default:
                                    // An in-progress reply clears the failure count, so a long
                                    // transfer does not use up the retries.
                                    resetFailureCount();
                                    Thread.sleep(500);
                            }
                        }
                    }
                }.run();

            } catch (Exception e) {
                // Retries are exhausted, so the node is marked Failed; if that write also fails,
                // an alert is sent.
                try {
                    updateNodeStatus(clusterUpgradeStatus.getVersion(), token, UpgradeStatus.Failed, "Failed to transfer PAK: " + e.getMessage());
                } catch (UpgradeException updateException) {
                    logger.error("Failed to update node status", updateException);
                    sendNodeUpdateFailedNotification(token, updateException);
                }

            }
        });

    }

    /**
     * Same as the four-argument form with no message.
     */
    public void updateNodeStatus(String version, String token, UpgradeStatus status) throws UpgradeException {
        updateNodeStatus(version, token, status, null);
    }

    /**
     * Used by non-master nodes. Sends the change as PUT upgrades/<version>/nodes/<token> over
     * https to the master's host on this node's configured secure API port. For version 2.0 and
     * token abc, the path is upgrades/2.0/nodes/abc. Retries follow the configured count and
     * interval, and a final failure becomes ApiException, which updateNodeStatus logs and alerts
     * on.
     */
    protected void updateNodeStatusOnMaster(UpgradeDAO.ClusterUpgradeStatus clusterUpgradeStatus, String token, UpgradeStatus status, String message) throws DistributedConfigException, MissingConfigurationException, ApiException, UpgradeException {
        DaemonInfo masterDaemon = clusterUpgradeStatus.getMasterDaemonInfo();
        ApiServerConfig apiServerConfig = configurationHolder.getConfiguration(ApiServerConfig.class);
        String apiClientURL;
        try
        {
            apiClientURL = NetUtils.httpsURL(masterDaemon.getHost(), apiServerConfig.getServerSecurePort());
        }
        catch (MalformedURLException e)
        {
            // A URL that cannot be built is reported as a distributed-configuration error.
            throw new DistributedConfigException(e.getMessage());
        }
        ApiClient apiClient = new ApiClient(apiServerConfig, Capability.fromId("INTERNAL"), apiClientURL);
        logger.info(String.format("Requesting upgrade status change for node %s to %s", token, status));
        try {
            new RetryableOperation.WithCallable<>("Update status on master", upgradeConfig.getUpgradeStatusUpdateRetryCount(), upgradeConfig.getUpgradeStatusUpdateIntervalMillis(), () -> {
                apiClient.request(Void.class, "PUT", String.format("upgrades/%s/nodes/%s", clusterUpgradeStatus.getVersion(), token), new UpgradeSetStatusRequest(status, message));
                return null;
            }).run();
        } catch (Exception e) {
            throw new ApiException("Failed to update node status on master.", e);
        }
    }

    /**
     * With no default response, any node that fails all retries aborts the whole request.
     */
    protected <T> Map<String, T> workerApiRequest(Capability capability, Class<T> responseType, String method, String path, Object bodyData) throws MissingConfigurationException, DistributedConfigException, UpgradeException {
        return workerApiRequest(capability, responseType, method, path, bodyData, null);
    }

    /**
     * Sends the same request to every daemon except this one, one node after another, each with
     * retries, and collects the replies by node token. With a defaultResponse, an unreachable node
     * gets that value and the loop goes on. Without one, the first failure throws and the replies
     * gathered so far are lost. A single-node cluster yields an empty map.
     */
    protected <T> Map<String, T> workerApiRequest(Capability capability, Class<T> responseType, String method, String path, Object bodyData, T defaultResponse) throws MissingConfigurationException, DistributedConfigException, UpgradeException {
        ApiServerConfig apiServerConfig = configurationHolder.getConfiguration(ApiServerConfig.class);
        List<DaemonInfo> remoteDaemons = getRemoteDaemons();
        Map<String, T> responses = new HashMap<>(remoteDaemons.size());
        for (DaemonInfo workerDaemon : remoteDaemons) {
            ApiClient apiClient = ApiClient.forDaemon(apiServerConfig, capability, workerDaemon);
            logger.info(String.format("Requesting %s %s for node %s (%s)", method, path, workerDaemon.getToken(), workerDaemon.getHost()));
            try {
                T response = new com.vmware.loginsight.commons.RetryableOperation.WithCallable<>(String.format("Requesting %s %s for node %s (%s)", method, path, workerDaemon.getToken(), workerDaemon.getHost()), () -> {
                    return apiClient.request(responseType, method, path, bodyData);
                }).run();
                responses.put(workerDaemon.getToken(), response);
            } catch (Exception e) {
                if (defaultResponse != null) {
                    responses.put(workerDaemon.getToken(), defaultResponse);
                } else {
                    throw new UpgradeException(String.format("Request %s %s failed for node %s", method, path, workerDaemon.getToken()), e);
                }
            }
        }
        return responses;
    }

    /**
     * Central status transition, applied only on the master named in the cluster record; any other
     * node forwards it and stops. On the master, the node's pending timeout is cancelled, the
     * status is stored, and a follow-up is chosen. Complete moves to the next node or ends the
     * upgrade, Failed fails the cluster upgrade, and Restarting and Verifying start a timeout.
     * API, Cassandra and configuration errors are logged and alerted rather than thrown.
     */
    public void updateNodeStatus(String version, String token, UpgradeStatus status, String message) throws UpgradeException {
        // Stays null if the token lookup fails, so the cleanup in finally does not delete the data
        // file for that call.
        String localNodeToken = null;
        try {
            localNodeToken = getLocalNodeToken();

            logger.info(String.format("Changing upgrade status for node %s to %s", token, status));

            UpgradeDAO upgrade = new UpgradeDAO(version);
            UpgradeDAO.ClusterUpgradeStatus clusterUpgradeStatus;
            try {
                upgrade.configure(configurationHolder.currentConfigurations());

                //For failure status, we want to be a lot more persistent in retrieving upgrade status from Cassandra
                //so if we are submitting fail upon failure to retrieve status we are more likely to have the proper status.
                if (status == UpgradeStatus.Failed) {
                    clusterUpgradeStatus = new com.vmware.loginsight.commons.RetryableOperation.WithCallable<>("Load cluster upgrade status", -1, () -> {
                        return upgrade.getClusterStatus();
                    }).run();

                } else {
                    clusterUpgradeStatus = upgrade.getClusterStatus();
                }
            } catch (Exception e) {
                // Any failure to load the record, including running out of retries, is rethrown as
                // UpgradeException, which the catch below does not handle.
                throw new UpgradeException("Failed to retrieve upgrade status", e);
            }

            // Only the master applies status changes and chooses the next node; any other node
            // hands the change over and returns, though finally still runs.
            if (!clusterUpgradeStatus.getMasterToken().equals(localNodeToken)) {
                logger.info(String.format("Forwarding upgrade status change for node %s (%s) to master node %s", token, status,
                        clusterUpgradeStatus.getMasterToken()));
                updateNodeStatusOnMaster(clusterUpgradeStatus, token, status, message);
                return;
            }

            // A newer status replaces whatever timeout was pending for this node. cancel(false)
            // does not interrupt a monitor that is already running, which is the case when a
            // TimeoutMonitor reports Failed through this method.
            ScheduledFuture timeoutMonitor = statusTimeoutMonitors.remove(token);
            if (timeoutMonitor != null) {
                timeoutMonitor.cancel(false);
            }

            if (status == UpgradeStatus.Failed) {
                upgrade.setNodeUpgradeStatusWithRetry(token, status, message, -1, upgradeConfig.getUpgradeStatusUpdateIntervalMillis());
            } else {
                upgrade.setNodeUpgradeStatusWithRetry(token, status, message);
            }

            if (status == UpgradeStatus.Complete) {
                //Remove node from maintenance
                removeFromMaintenance(token);

                // The record is read again after Complete is stored, so the pending-node lookup
                // reflects this node's new status.
                String nextNodeToken = upgrade.getClusterStatus().getPendingNodeToken();
                if (nextNodeToken == null) {
                    //No nodes left, do post-upgrade migrations and complete upgrade
                    postUpgrade(upgrade.getVersion());

                    // Migrations run before the cluster is marked Complete; if they throw, the
                    // cluster status stays as it was and the error reaches the caller.
                    upgrade.setClusterUpgradeStatusWithRetry(UpgradeStatus.Complete);
                    handleUpgradeComplete(upgrade.getClusterStatus());
                } else {
                    // The next node is marked TransferringPak before its transfer begins;
                    // transferPak returns immediately, and the transfer itself runs on the
                    // executor.
                    upgrade.setNodeUpgradeStatusWithRetry(nextNodeToken, UpgradeStatus.TransferringPak);
                    transferPak(upgrade.getClusterStatus(), nextNodeToken);
                }
            } else if (status == UpgradeStatus.Failed) {
                // One failed node fails the whole cluster upgrade.
                upgrade.setClusterUpgradeStatusWithRetry(UpgradeStatus.Failed, -1, upgradeConfig.getUpgradeStatusUpdateIntervalMillis());
                handleUpgradeFailed(upgrade.getClusterStatus(), token, message);
            } else if (status == UpgradeStatus.Restarting) {
                // The monitor fires after the configured restart delay and fails the node if it is
                // still Restarting.
                TimeoutMonitor monitor = new TimeoutMonitor(upgrade, token, UpgradeStatus.Restarting,
                        upgradeConfig.getRestartConfirmationDelay());
                statusTimeoutMonitors.put(token,
                        upgradeExecutor.schedule(monitor, upgradeConfig.getRestartConfirmationDelay(), TimeUnit.MILLISECONDS));
            } else if (status == UpgradeStatus.Verifying) {
                // Same as Restarting, but using the verification delay.
                TimeoutMonitor monitor = new TimeoutMonitor(upgrade, token, UpgradeStatus.Verifying,
                        upgradeConfig.getVerificationConfirmationDelay());
                statusTimeoutMonitors.put(token,
                        upgradeExecutor.schedule(monitor, upgradeConfig.getVerificationConfirmationDelay(), TimeUnit.MILLISECONDS));
            }
        } catch (ApiException | CassandraException | ConfigurationException e) {
            // These errors end in a log entry and an alert instead of reaching the caller.
            logger.error("Failed to update node upgrade status.", e);
            sendNodeUpdateFailedNotification(token, e);
        } finally {
            //Reset upgrade file to prevent trying to restore upgrade
            if (status == UpgradeStatus.Failed && token.equals(localNodeToken)) {
                // Runs even when the status was forwarded to the master or storing it failed, as
                // long as the local token was resolved.
                getUpgradeDataFile().delete();
            }
        }
    }

    /**
     * Turns maintenance mode off for the node through the local daemon, with retries. A refusal
     * for the local node is accepted without retrying. Any other failure that remains is only
     * logged, so completing a node is never held up by it.
     */
    protected void removeFromMaintenance(String token) {
        try {
            new com.vmware.loginsight.commons.RetryableOperation.WithCallable<>("Remove from maintenance", () -> {
                SetMaintenanceModeResult result = DaemonCommandsClientPools.getInstance().getLocalClientStub()
                        .setMaintenanceMode(new SetMaintenanceModeRequest().setToken(
                                token).setOn(false));
                if (!result.isSucceed() && !token.equals(
                        getLocalNodeToken())) {
                    //A failure for the local node is ignored
                    throw new Exception(result.getError());
                }
                return null;
            }).run();
        } catch (Exception e) {
            logger.error(String.format("Failed to remove node %s from maintenance mode.", token), e);
        }
    }

    /**
     * Reads the PAK's EULA, which also supplies the target version; an unsuccessful EULA stops
     * before anything is stored. The PAK then becomes the current one, and the upgrade record is
     * created with this node's token, the file name and the download URL. beginUpgrade needs this
     * record.
     */
    public PakUpgrade.PakEula initializeUpgrade(PakUpgrade pakUpgrade) throws UpgradeException, CassandraException, ConfigurationException {
        PakUpgrade.PakEula eula = pakUpgrade.getEula();
        if (!eula.getSuccess()) {
            throw new UpgradeException(eula.getError());
        }
        pakUpgrade.setAsCurrentPakFile();

        UpgradeDAO upgrade = new UpgradeDAO(eula.getVersion());
        upgrade.configure(configurationHolder.currentConfigurations());
        upgrade.initializeUpgrade(getLocalNodeToken(), pakUpgrade.getPakFileName(), PakUpgrade.currentPakDownloadURL());

        return eula;
    }

    /**
     * Writes a JSON object whose only field is version, such as {"version":"2.0"};
     * verifyExpectedVersion reads it on the next boot.
     */
    protected void writeUpgradeData(String version) throws UpgradeException {
        File upgradeData = getUpgradeDataFile();

        try {
            FileUtils.writeStringToFile(JsonUtils.newObject().put(VERSION, version).toString(), upgradeData);
        } catch (IOException e) {
            throw new UpgradeException("Failed to write upgrade data.", e);
        }
    }

    /**
     * Needs the record created by initializeUpgrade for version, because getClusterStatus fails
     * otherwise. Marks the cluster Upgrading and upgrades this node first; the other nodes follow
     * one at a time as each reports Complete.
     */
    public void beginUpgrade(String version) throws Exception {
        UpgradeDAO upgrade = new UpgradeDAO(version);
        upgrade.configure(configurationHolder.currentConfigurations());

        UpgradeDAO.ClusterUpgradeStatus clusterUpgradeStatus = upgrade.getClusterStatus();

        upgrade.setClusterUpgradeStatusWithRetry(UpgradeStatus.Upgrading);

        upgradeNode(clusterUpgradeStatus, getLocalNodeToken());
    }

    /**
     * Only the stored cluster status is changed here.
     */
    public void cancelUpgrade(String version) throws ConfigurationException, CassandraException, UpgradeException {
        UpgradeDAO upgrade = new UpgradeDAO(version);
        upgrade.configure(configurationHolder.currentConfigurations());
        upgrade.setClusterUpgradeStatusWithRetry(UpgradeStatus.Cancelled);
    }

    /**
     * Snapshot location for a version, under the data root at snapshot/<version>.
     */
    protected File getSnapshotDirectory(String version) {
        return FileManager.getUnsafeFileInData(FileUtils.join("snapshot", version));
    }

    protected File getServiceDirectory(File directory) {
        return new File(directory, SERVICES_SNAPSHOT_PATH);
    }

    public Set<String> getLocalServices() {
        return serviceUpgrader.getRegisteredServiceNames();
    }

    /**
     * Every configured daemon whose token differs from this host's, in configuration order.
     */
    private List<DaemonInfo> getRemoteDaemons() throws DistributedConfigException {
        List<DaemonInfo> daemons = new ArrayList<>();
        for (DaemonInfo daemonInfo : distributedConfig.getDaemons()) {
            if (!daemonInfo.getToken().equals(getLocalNodeToken())) {
                daemons.add(daemonInfo);
            }
        }
        return daemons;
    }

    /**
     * Combines this node's version with each remote node's reply to GET upgrades/local.
     * Unreachable nodes appear as VersionResponse.offline() instead of failing the call.
     */
    public VersionResponse getVersion() throws DistributedConfigException, MissingConfigurationException, UpgradeException {
        VersionResponse response = new VersionResponse();
        response.addNode(getLocalNodeToken(), new VersionResponse(getCurrentVersion(), Version.getDefaultInstance().version()));

        Map<String, VersionResponse> responses = workerApiRequest(Capability.fromPermission("CLUSTER", Capability.Access.VIEW), VersionResponse.class, "GET", String.format("upgrades/local"), null, VersionResponse.offline());
        for (Map.Entry<String, VersionResponse> nodeResponse : responses.entrySet()) {
            response.addNode(nodeResponse.getKey(), nodeResponse.getValue());
        }

        return response;
    }

    public VersionResponse getLocalVersion() throws DistributedConfigException {
        return new VersionResponse(getCurrentVersion(), Version.getDefaultInstance().version());
    }

    /**
     * Scheduled by updateNodeStatus for Restarting and Verifying. When it runs, it reads the
     * node's status again. If the node is still in the watched phase, it is marked Failed, which
     * also fails the cluster upgrade. Returns true when it timed out.
     */
    public class TimeoutMonitor implements Callable<Boolean> {

        private final UpgradeDAO upgrade;
        private final String token;
        private final UpgradeStatus upgradeStatus;
        private final long timeout;

        public TimeoutMonitor(UpgradeDAO upgrade, String token, UpgradeStatus upgradeStatus, long timeout) {
            this.upgrade = upgrade;
            this.token = token;
            this.upgradeStatus = upgradeStatus;
            this.timeout = timeout;
        }

        @Override
        public Boolean call() throws Exception {
            boolean noChange = upgrade.getClusterStatus().getNodeStatus(token).getStatus() == upgradeStatus;
            // toMinutes truncates, so a 600000 ms timeout reads "more than 10 minutes" while 90000
            // ms reads "more than 1 minutes".
            if (noChange) {
                //Timeout status change
                updateNodeStatus(upgrade.getVersion(), token, UpgradeStatus.Failed, String.format("Node remained in \"%s\" phase for more than %d minutes.", upgradeStatus, TimeUnit.MILLISECONDS.toMinutes(timeout)));
            }
            return noChange;
        }
    }

    /**
     * Asks UpgradeDAO for the active upgrade; none means nothing is in progress, otherwise the
     * upgrade is in progress while its cluster status is not finished.
     */
    public boolean isUpgradeInProgress() throws Exception {
        UpgradeDAO upgrade = UpgradeDAO.getActiveUpgrade();
        if (null == upgrade) {
            logger.info("Couldn't find any active upgrade");
            return false;
        }
        upgrade.configure(configurationHolder.currentConfigurations());
        return !upgrade.getClusterStatus().isFinished();
    }

    /**
     * Only writes a reset-data.sh script into the snapshot of the running version and does not run
     * it; without such a snapshot nothing happens.
     */
    public void upgradeLocalCassandraVersion() throws Exception {
        CassandraServerController cassandraServerController = (CassandraServerController) FailureTolerantCassandraServerController.getServiceInstance();

        File snapshot = getSnapshotDirectory(getCurrentVersion());

        if (snapshot.exists()) {
            // The script goes to snapshot/<version>/scripts/services/<controller class canonical
            // name>/reset-data.sh, and mkdirs creates any missing directories.
            File scriptsDir = getServiceDirectory(new File(snapshot, SCRIPTS_DIR));
            File cassandraScriptsDir = new File(scriptsDir, FailureTolerantCassandraServerController.class.getCanonicalName());
            cassandraScriptsDir.mkdirs();

            // The snapshot's copy of the Cassandra data is kept under services/<controller class
            // canonical name>/data.
            File snapshotDataDir = new File(new File(getServiceDirectory(snapshot), FailureTolerantCassandraServerController.class.getCanonicalName()),
                    "data");

            // The script echoes and removes directories reported by the running controller, then
            // copies the snapshot data directory onto the controller's data directory.
            FileUtils.writeStringToFile(String.format(
                    "echo 'Clearing Cassandra commitlog from %1$s.'\n"
                            + "rm -r %1$s\n"
                            + "echo 'Clearing Cassandra caches from %1$s'\n"
                            + "rm -r %1$s\n"
                            + "echo 'Clearing Cassandra data from %2$s'\n"
                            + "rm -r %2$s\n"
                            + "echo 'Clearing Cassandra data from %3$s'\n"
                            + "rm -r %3$s\n"
                            + "echo 'Restoring Cassandra data from %4$s to %3$s'\n"
                            + "cp -r %4$s %3$s\n",
                    cassandraServerController.getCommitLogDir(),
                    cassandraServerController.getSavedCachesDir(),
                    cassandraServerController.getDataDir(),
                    snapshotDataDir), new File(cassandraScriptsDir, "reset-data.sh"));
        }
    }

    /**
     * Writes the local script first, then sends PUT cassandra/version to each remote node with the
     * internal capability. With no default response, any node that fails its retries makes the
     * whole call throw.
     */
    public void upgradeCassandraClusterVersion() throws Exception {
        upgradeLocalCassandraVersion();

        workerApiRequest(Capability.fromId("INTERNAL"), Void.class, "PUT", "cassandra/version",
                new CassandraVersionRequestResponse("3.11.11"));
    }
}
