/*
 * Runs the periodic vSphere work of a cluster node: a license entitlement check, automatic
 * configuration of new ESXi hosts, vCenter event and WCP event collection, and inventory source
 * updates. All four jobs run as fixed-rate tasks on the two-thread scheduled executor owned by the
 * inner ScheduledPluginServiceImpl. They read the VsphereConfig, TaggingConfig and
 * LoadBalancerConfig fields that configureItself loads and reconfigureItself replaces before it
 * rebuilds the executor and reschedules. Collection fans out one callable per credential, plus one
 * WCP callable when enabled, and caches a VimEventMonitor per credential across runs. Consecutive
 * failures are counted per credential and raise a system alert at three. On the leader,
 * credentials can be spread across connected cluster nodes and the vSphere config section is
 * written back through the local daemon.
 */
package com.vmware.loginsight.scheduled;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cluster.services.LeaderBasedEmbeddedService;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.cache.InetAddressCache;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.enums.TaggingRuleType;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.commons.tagging.TagUtils;
import com.vmware.loginsight.commons.tagging.TaggingRule;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.SystemAlertsEnum;
import com.vmware.loginsight.config.TaggingConfig;
import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.config.VsphereCredential;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.GetMembersResult;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;
import com.vmware.loginsight.database.dao.ServiceContextDAO;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.inventory.Inventory;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.notifications.SystemAlert;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.registry.RegistryUtils;
import com.vmware.loginsight.services.registry.ServiceInstanceType;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;
import com.vmware.loginsight.vsphere.events.VimEventMonitor;
import com.vmware.loginsight.web.settings.VsphereEsxiConfigParams;
import com.vmware.loginsight.web.settings.VsphereEsxiHost;
import com.vmware.loginsight.web.utilities.ConfigureEsxiHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Leader-aware embedded service. start schedules the periodic tasks and then registers the
 * service, and stop shuts the scheduled executor down and then deregisters, both using
 * mainAddress.
 */
public class ScheduledPluginService extends LeaderBasedEmbeddedService {
    private static final Logger logger = CustomLogger.getLogger(ScheduledPluginService.class);

    private static final String PLUGIN_EXECUTABLES = FileManager
            .getUnsafeLocationInApplication(IInstallationNames.PLUGINS_EXECUTABLE_PATH);
    private static final String PLUGIN_METADATA = FileManager
            .getUnsafeLocationInProjectsRoot(FileUtils.join("var", "plugins"));

    private static final String VSPHERE_NAME = "vsphere";
    /**
     * Directory handed to every VimEventMonitor as its state location. The constructor creates it
     * on startup.
     */
    public static final String VSPHERE_METADATA = FileUtils.join(PLUGIN_METADATA, VSPHERE_NAME);
    private static final String VSPHERE_EXECUTABLES = FileUtils.join(PLUGIN_EXECUTABLES, VSPHERE_NAME);
    private static final String VSPHERE_CLASSPATH = FileUtils.join(VSPHERE_EXECUTABLES, "*");

    private static final String JAVA = FileManager.getUnsafeLocationInInstallationRoot(IInstallationNames.JAVA_PATH);

    /**
     * Wildcard address with port 0, built in the constructor. It is used only as the address
     * passed to the registry in start and stop.
     */
    private InetSocketAddress mainAddress;
    /**
     * Null until configureItself runs. schedulePeriodicTasks reads its frequencies, so
     * configuration must be loaded before start.
     */
    private VsphereConfig vsphereConfig = null;
    /**
     * Read only by addVsphereKey to pick incoming-address tagging rules for a new monitor.
     */
    private TaggingConfig taggingConfig = null;
    /**
     * Read only by addVsphereKey to turn a credential's target FQDN into the IP it compares
     * against tagging rules.
     */
    private LoadBalancerConfig loadBalancerConfig = null;
    /**
     * Created once in the constructor. restart and schedulePeriodicTasks act on this same
     * instance, so its executor fields are replaced rather than the object itself.
     */
    private ScheduledPluginServiceImpl pluginService = null;

    // Collector main class
    private static final String VSPHERE_MAIN_CLASS = "com.vmware.loginsight.vsphere.events.VimEventMonitor";
    // Collector memory size
    private static final String MEMORY = "-Xmx1024M";

    /**
     * The value passed to raiseFailureAlert selects both the i18n message key and the system alert
     * id.
     */
    public static enum vSphereAlertTypes {
        VSPHERE_COLLECTION_FAILED,
        WCP_COLLECTION_FAILED,
        VSPHERE_AUTO_CONFIGURATION_FAILED,
        VSPHERE_UPDATE_INVENTORY_FAILED;
    }

    /**
     * Key-value store shared by reader and writer. Rows live under "VimEventMonitor" with keys
     * "<hostname>-connectionStatus", written by setSinglevCenterCollectionStatus and read by
     * getVsphereConnectionStatus.
     */
    private static final ServiceContextDAO serviceContext = new ServiceContextDAO("logdb", "vimevent_context");
    /**
     * Lazily created by the synchronized getServiceInstance and never reset afterwards.
     */
    private static ScheduledPluginService instance;

    public ScheduledPluginService() {
        super(ScheduledPluginService.class.getName());
        logger.info("Launching Scheduled Plugin Service");
        mainAddress = new InetSocketAddress(0);
        // Declaring interest in these three sections is what makes them show up in the collection
        // that reconfigureItself receives when they change.
        configurationHolder
                .addSectionInterestedByItself(VsphereConfig.class)
                .addSectionInterestedByItself(TaggingConfig.class)
                .addSectionInterestedByItself(LoadBalancerConfig.class);

        File parent = new File(VSPHERE_METADATA);
        // mkdirs also creates missing parents and returns false when the directory already exists.
        // The result is ignored, so an existing directory is not an error.
        parent.mkdirs();

        pluginService = new ScheduledPluginServiceImpl();
    }

    /**
     * Static reader for the status persisted per vCenter hostname. A missing row, an empty value
     * or a database error all give UNKNOWN, so callers never see null from this path.
     */
    public static VimEventMonitor.vSphereConnectionStatus getVsphereConnectionStatus(String hostname) {
        VimEventMonitor.vSphereConnectionStatus connectionStatus = VimEventMonitor.vSphereConnectionStatus.UNKNOWN;

        try {
            String key = hostname + "-connectionStatus";
            String connectionStatusStr = serviceContext.getKeyValue("VimEventMonitor", key);

            if (connectionStatusStr == null || StringUtils.empty(connectionStatusStr)) {
                return connectionStatus;
            }

            // Turns the stored text, written with toString by setSinglevCenterCollectionStatus,
            // back into an enum value through vSphereConnectionStatus.get.
            connectionStatus = VimEventMonitor.vSphereConnectionStatus.get(connectionStatusStr);
        } catch (CassandraException ex) {
            logger.error("Caught an exception while trying to get vCenter connection state for " + hostname
                    + " Exception content: " + ex.getMessage());
        }

        return connectionStatus;
    }

    /**
     * Only stops the scheduled executor. Cached monitors and the fetching pool are left untouched.
     */
    private void shutdown() {
        logger.info("Preparing to shutdown Scheduled Plugin Service");
        pluginService.shutdown();
        logger.info("Scheduled Plugin Service shutting down");
    }

    /**
     * Maps a connection status to a pair of i18n message keys: the status key first, then an error
     * key. The error key stays empty for COLLECTING, IDLE and UNKNOWN. Every other status gets
     * StatusError plus a cause-specific key, with StatusUnknownFailureMsg for statuses that are
     * not listed.
     */
    public static Pair<String, String> getVSphereConnectionStatusInfo(
            VimEventMonitor.vSphereConnectionStatus vcConnectionStatus,
            String hostname, Boolean verifySslCertificate) {
        String connectionStatusStr = "";
        String connectionErrorMsg = "";

        if (vcConnectionStatus == VimEventMonitor.vSphereConnectionStatus.COLLECTING) {
            connectionStatusStr = "com.vmware.loginsight.web.actions.settings.VsphereConfigurationActionBean.StatusCollecting";
        } else if (vcConnectionStatus == VimEventMonitor.vSphereConnectionStatus.IDLE) {
            connectionStatusStr = "com.vmware.loginsight.web.actions.settings.VsphereConfigurationActionBean.StatusDisabled";
        } else if (vcConnectionStatus == VimEventMonitor.vSphereConnectionStatus.UNKNOWN) {
            connectionStatusStr = "com.vmware.loginsight.web.actions.settings.VsphereConfigurationActionBean.StatusUnknown";
        } else {
            connectionStatusStr = "com.vmware.loginsight.web.actions.settings.VsphereConfigurationActionBean.StatusError";
            switch (vcConnectionStatus) {
            case ERROR_CONNECTION_FAILURE:
                connectionErrorMsg = "com.vmware.loginsight.web.actions.settings.VsphereConfigurationActionBean.StatusConnectionFailureMsg";
                break;
            case ERROR_COLLECTION_INTERRUPTED:
                connectionErrorMsg = "com.vmware.loginsight.web.actions.settings.VsphereConfigurationActionBean.StatusCollectionInterruptedMsg";
                break;
            case ERROR_CONFIG_SETUP_FAILURE:
                connectionErrorMsg = "com.vmware.loginsight.web.actions.settings.VsphereConfigurationActionBean.StatusConfigSetupFailureMsg";
                break;
            case ERROR_INVALID_LOGIN:
                connectionErrorMsg = "com.vmware.loginsight.web.actions.settings.VsphereConfigurationActionBean.StatusLoginFailureMsg";
                break;
            case ERROR_VIMEVENT_COLLECTION_FAILED:
                connectionErrorMsg = "com.vmware.loginsight.web.actions.settings.VsphereConfigurationActionBean.StatusVimEventCollectionFailureMsg";
                break;
            case ERROR_VSPHERE_TIMEOUT:
                connectionErrorMsg = "com.vmware.loginsight.web.actions.settings.VsphereConfigurationActionBean.StatusVcenterTimeoutFailureMsg";
                break;
            default:
                connectionErrorMsg = "com.vmware.loginsight.web.actions.settings.VsphereConfigurationActionBean.StatusUnknownFailureMsg";
                break;
            }
        }

        // The certificate check runs after the status mapping and overrides it. For example, a
        // COLLECTING vCenter whose certificate on port 443 is not trusted still comes back as
        // StatusError with unknownCertificate.
        try {
            // verifySslCertificate is unboxed here, so callers must pass a non-null value.
            if (verifySslCertificate) {
                UrlConnectionManager.checkSslCertificate(hostname, 443);
            }
        } catch (CustomCertificateException ex) {
            logger.info("Not trusted certificate is found for vCenter Server: " + hostname);
            connectionStatusStr = "com.vmware.loginsight.web.actions.settings.VsphereConfigurationActionBean.StatusError";
            connectionErrorMsg = "com.vmware.loginsight.web.actions.settings.VsphereConfigurationActionBean.unknownCertificate";
        }

        return new Pair<String, String>(connectionStatusStr, connectionErrorMsg);
    }

    /**
     * Holds every piece of mutable collection state: the two executors, the monitor cache and the
     * three failure counters. All scheduled jobs run through its methods.
     */
    class ScheduledPluginServiceImpl {
        /**
         * Two threads serve four periodic tasks, so a long collection run can delay the start of
         * other tasks that are due.
         */
        private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2,
                new NamedThreadFactory("ScheduledPluginServiceScheduledTask"));
        /**
         * Runs the per-credential collection callables. It is created lazily in
         * executeVsphereCollection and replaced only when the computed pool size changes.
         */
        private ExecutorService fetchingExecutorService;
        /**
         * The 0 start value can never equal a computed size, because executeVsphereCollection only
         * sizes the pool when there is at least one task. The first collection run therefore
         * always creates the pool.
         */
        private int fetchingExecutorServicePoolSize = 0;

        // Vsphere Cache
        private Map<VsphereCredential, VimEventMonitor> vimClientCache = new ConcurrentHashMap<>();
        private VSphereWCPConnector wcpConnector;

        // vSphere Collection and Auto-configuration Failure Alert Variables
        private static final int VSPHERE_FAILURE_ALERT_RATE = 3;
        /**
         * Each map counts consecutive failing runs per credential for one kind of job. Credentials
         * that succeed are removed, and the whole map is cleared on a run with no failures.
         */
        private Map<VsphereCredential, Integer> vSphereCollectionFailureCount = new ConcurrentHashMap<>();
        private Map<VsphereCredential, Integer> wcpCollectionFailureCount = new ConcurrentHashMap<>();
        private Map<VsphereCredential, Integer> vSphereAutoConfigFailureCount = new ConcurrentHashMap<>();

        /**
         * Orderly shutdown first, so running tasks may finish. After 10 seconds the remaining
         * tasks are cancelled with shutdownNow. When interrupted, the executor is forced down and
         * the thread's interrupt flag is restored for the caller.
         */
        void shutdown() {
            logger.info("Stopping scheduled tasks");
            scheduledExecutorService.shutdown();
            try {
                if (!scheduledExecutorService.awaitTermination(10, TimeUnit.SECONDS)) {
                    List<Runnable> droppedTasks = scheduledExecutorService.shutdownNow();
                    logger.warn("Executor service did not complete all tasks before shutting down and was shut down abruptly, number of dropped tasks: "
                            + droppedTasks.size());
                }
            } catch (InterruptedException e) {
                logger.error("InterruptedException while waiting for scheduledExecutorService to terminate", e);
                scheduledExecutorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        /**
         * A shut-down ScheduledExecutorService rejects new tasks, so the executor is shut down
         * through the outer field, which refers to this same instance, and then replaced. Only
         * after that can schedulePeriodicTasks register tasks again.
         */
        void restart() {
            ScheduledPluginService.this.pluginService.shutdown();
            scheduledExecutorService = Executors.newScheduledThreadPool(2,
                    new NamedThreadFactory("ScheduledPluginServiceScheduledTask"));
        }

        /**
         * Schedules four fixed-rate tasks with no initial delay on the current executor. Each
         * period is read from vsphereConfig at scheduling time, so new frequencies take effect
         * only through a reschedule. Every task body catches Exception, because an exception
         * escaping a scheduleAtFixedRate task would stop all of its later runs.
         */
        void schedulePeriodicTasks() {
            logger.info("Scheduling periodic tasks for ScheduledPluginService");
            // A new connector is created on every (re)schedule. It is shared by all WCP callables
            // of later collection runs.
            wcpConnector = new VSphereWCPConnector();

            try {
                // Has no leader check, so the entitlement check runs on every node.
                scheduledExecutorService.scheduleAtFixedRate(() -> {
                    try {
                        long startTime = System.currentTimeMillis();
                        EntitlementManager em = new EntitlementManager();
                        em.executeVsphereLicenseCollection();
                        long runtime = System.currentTimeMillis() - startTime;
                        logger.info("vSphere entitlement check completed in '" + runtime + " milliseconds");
                    } catch (Exception e) {
                        logger.error("Error running vSphere entitlement check", e);
                    }
                }, 0, vsphereConfig.getAutoEntitlementCheckFrequencyMillis(), TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e) {
                logger.error("Rejected to complete vSphere entitlement check: " + e.getMessage());
            }

            try {
                scheduledExecutorService.scheduleAtFixedRate(() -> {
                    // Leadership is checked on every run rather than at scheduling time, because
                    // leadership can change while the tasks stay scheduled.
                    if (!isLeader()) {
                        logger.info("Not running vSphere auto configuration on non leader node");
                        return;
                    }
                    try {
                        long startTime = System.currentTimeMillis();
                        executeVsphereAutoConfiguration();
                        long runtime = System.currentTimeMillis() - startTime;
                        logger.info("vSphere auto configuration completed in '" + runtime + " milliseconds");
                        ScheduledPluginServiceStats.vsphereAutoConfigureOpHistogram.update(runtime);
                        // Persists the status of every cached monitor after each successful
                        // auto-configuration run.
                        setvCenterConnectionStatusInfo();
                    } catch (Exception e) {
                        logger.error("Error running vSphere auto configuration", e);
                    }
                }, 0, vsphereConfig.getAutoConfigureUpdateFrequencyMillis(), TimeUnit.MILLISECONDS);
                logger.info("Scheduled vSphere auto configuration task to run every "
                        + vsphereConfig.getAutoConfigureUpdateFrequencyMillis() + " milliseconds");
            } catch (RejectedExecutionException e) {
                logger.error("Rejected to schedule vSphere auto configuration task: " + e.getMessage());
            }

            try {
                scheduledExecutorService.scheduleAtFixedRate(() -> {
                    // A non-leader collects only when distribution is on. In that case
                    // executeVsphereCollection restricts it to the credentials assigned to its own
                    // node token.
                    if (!isLeader() && !vsphereConfig.getDistributionFlag()) {
                        logger.info("Not running vSphere event collection on non leader node");
                        // This node collects nothing, so drop all cached vSphere connections
                        disconnectFromUnusedVspheres(new ArrayList<>());
                        return;
                    }

                    // Check if register node data distribution is enabled and review nodes assignment
                    if (isLeader() && vsphereConfig.getDistributionFlag()) {
                        reviewVsphereNodeRelationship(vsphereConfig.getCredentials());
                    }

                    try {
                        long startTime = System.currentTimeMillis();
                        executeVsphereCollection();
                        long runtime = System.currentTimeMillis() - startTime;
                        logger.info("vSphere collection completed in '" + runtime + " milliseconds");
                        ScheduledPluginServiceStats.vsphereEventCollectionOpHistogram.update(runtime);
                        // Writes the latest status of every cached monitor to the database, where
                        // getVsphereConnectionStatus can read it.
                        setvCenterConnectionStatusInfo();
                    } catch (Exception e) {
                        logger.error("Error running vSphere collection", e);
                    }
                }, 0, vsphereConfig.getEventCollectionFrequencyMillis(), TimeUnit.MILLISECONDS);
                logger.info("Scheduled vSphere collection task to run every "
                        + vsphereConfig.getEventCollectionFrequencyMillis() + " milliseconds");
            } catch (RejectedExecutionException e) {
                logger.error("Rejected to schedule vSpheres collection task: " + e.getMessage());
            }

            try {
                // Inventory updates run only on the leader and at their own frequency.
                scheduledExecutorService.scheduleAtFixedRate(() -> {
                    if (!isLeader()) {
                        logger.info("Not running vSphere update inventory on non leader node");
                        return;
                    }
                    try {
                        long startTime = System.currentTimeMillis();
                        updateVsphereInventory();
                        long runtime = System.currentTimeMillis() - startTime;
                        logger.info("vSphere update inventory completed in '" + runtime + " milliseconds");
                        ScheduledPluginServiceStats.vsphereInventoryUpdateOpHistogram.update(runtime);
                    } catch (Exception e) {
                        logger.error("Error updating vSphere inventory", e);
                    }
                }, 0, vsphereConfig.getInventoryUpdateFrequencyMillis(), TimeUnit.MILLISECONDS);
                logger.info("Scheduled  vSphere inventory update task to run every "
                        + vsphereConfig.getInventoryUpdateFrequencyMillis() + " milliseconds");
            } catch (RejectedExecutionException e) {
                logger.error("Rejected to schedule vSphere inventory update task: " + e.getMessage());
            }
        }

        /**
         * Only vCenters that have a cached monitor are written here. Credentials with event
         * collection disabled get IDLE directly in executeVsphereCollection instead.
         */
        public void setvCenterConnectionStatusInfo() {
            vimClientCache.forEach(
                    (vc, vimEventMonitor) -> setSinglevCenterCollectionStatus(vimEventMonitor.getHostname(),
                            vimEventMonitor.getConnectionStatus()));
        }

        /**
         * Both exception handlers only log. A failed write for one vCenter therefore never stops
         * the forEach in setvCenterConnectionStatusInfo or a collection run.
         */
        public void setSinglevCenterCollectionStatus(String vcHostname,
                VimEventMonitor.vSphereConnectionStatus connectionStatus) {
            try {
                String key = vcHostname + "-connectionStatus";
                serviceContext.setKeyValue("VimEventMonitor", key, connectionStatus.toString());
            } catch (CassandraException e) {
                logger.error("Failed to write '" + vcHostname + "' vCenter connection status to DB: " + e.getMessage());
            } catch (Exception e) {
                logger.error("Error in setting '" + vcHostname + "' vCenter connection status: " + e.getMessage());
            }
        }

        /**
         * Handles only credentials whose ESXi hosts were configured before and that ask for new
         * hosts to be configured automatically. It works on a copy of the credential list, so a
         * config swap during the loop does not affect the iteration.
         */
        private void executeVsphereAutoConfiguration() throws Exception {
            List<VsphereCredential> failed = new ArrayList<>();
            List<VsphereCredential> creds = new ArrayList<>(vsphereConfig.getCredentials());
            // Keeps only the message of the last failing vCenter. That text is appended to the
            // auto-configuration alert.
            String errorStr = "";

            for (VsphereCredential vc : creds) {
                if (vc.getEsxiHostsWereConfigured() && vc.getConfigureNewEsxiHostsAutomatically()) {
                    long startTime = System.currentTimeMillis();
                    logger.info("vCenter host " + vc.getHostname() + " auto-configure unconfigured ESXi hosts");
                    try {
                        VsphereEsxiConfigParams configParams = new VsphereEsxiConfigParams();
                        configParams.setConfigureAllHosts(true);
                        configParams.setConfigure(true);
                        configParams.setCredential(vc);
                        List<VsphereEsxiHost> hosts = ConfigureEsxiHelper.configureVcenters(configParams, true, true);
                        logger.info("Auto-configuration of vCenter host " + vc.getHostname() + " ran "
                                + (System.currentTimeMillis() - startTime) + " ms. " + hosts.size()
                                + " ESXi hosts configured: " + StringUtils.join(hosts, ","));
                    } catch (Exception ex) {
                        failed.add(vc);
                        errorStr = ex.getMessage();
                        logger.error("Failed to auto-configure vCenter " + vc.getHostname(), ex);
                    }
                }
            }

            // A run with no failures clears every counter, which makes the failure counts
            // consecutive rather than cumulative.
            if (failed.isEmpty()) {
                vSphereAutoConfigFailureCount.clear();
            } else {
                logger.info("Auto-configuration has failed for following vCenters: " + failed
                        + ". Checking whether auto-configuration failure alert should be sent.");
                checkForConsecutiveAutoConfigFailures(failed, errorStr);
            }

        }

        /**
         * Builds a client for the local API server on its secure port with the INVENTORY
         * capability. A malformed URL is rethrown as DistributedConfigException so callers handle
         * a single checked type.
         */
        private ApiClient createApiClient() throws MissingConfigurationException, DistributedConfigException {
            ApiServerConfig apiServerConfig = configurationHolder.getConfiguration(ApiServerConfig.class);
            String apiClientURL;
            try {
                apiClientURL = NetUtils.httpsURL(NetUtils.LOCALHOST, apiServerConfig.getServerSecurePort());
            } catch (MalformedURLException e) {
                throw new DistributedConfigException(e.getMessage());
            }
            return new ApiClient(apiServerConfig, Capability.fromId("INVENTORY"), apiClientURL);
        }

        /**
         * Builds every candidate inventory client key for an ESXi host by pairing each known
         * address with each known name. For example, a host "esx1" that resolves to one address A
         * gives the aliases [A, esx1] and the four keys (A,A), (A,esx1), (esx1,A) and (esx1,esx1).
         * The TreeSet drops duplicates when the resolved list already contains the hostname.
         */
        private Set<String> createClientIds(VsphereEsxiHost host) {
            String esxiHostname = host.getHostname();
            InetAddressCache cache = InetAddressCache.getInstance();
            List<String> aliases = cache.enumerateAddress(esxiHostname);
            aliases.add(esxiHostname);
            Set<String> ids = new TreeSet<>();
            for (String address : aliases) {
                for (String hostname : aliases) {
                    ids.add(Inventory.getClientKey("", address, hostname));
                }
            }
            return ids;
        }

        /**
         * Registers the vCenter's inventory source and then tries to attach it to every candidate
         * client key of every ESXi host the vCenter reports. A failed request for a single key is
         * logged and skipped, but failures to load hosts, register the source or build the client
         * propagate to the caller.
         */
        private void updateVsphereInventory(VsphereCredential vc, int index) throws Exception {
            long startTime = System.currentTimeMillis();
            logger.info("vCenter host " + vc.getHostname() + " update inventory for ESXi hosts: " + vc.getUserTags());
            List<VsphereEsxiHost> hosts = ConfigureEsxiHelper.loadHosts(vc);
            logger.info("Load list of ESXi hosts for vCenter host " + vc.getHostname() + " ran "
                    + (System.currentTimeMillis() - startTime) + " ms. " + hosts.size() + " ESXi hosts: "
                    + StringUtils.join(hosts, ","));

            ObjectMapper mapper = new ObjectMapper();
            JsonNode requestNewSource = mapper.readTree(String.format(
                    "{\"id\":\"%s\", \"indexName\":\"user_tags_key_placeholder\"}",
                    vc.getVSphereSourceId()));
            ApiClient apiClient = createApiClient();
            apiClient.jsonRequest("POST", "inventory/source", requestNewSource);

            // One shared request body is sent for every item update.
            JsonNode requestSourceItemUpdate = mapper.readTree("{\"remoteId\":\"\"}");

            for (VsphereEsxiHost host : hosts) {
                Set<String> clientIds = createClientIds(host);
                for (String clientId : clientIds) {
                    String command = String.format("inventory/item/%s/%s", clientId, vc.getVSphereSourceId());
                    try {
                        apiClient.jsonRequest("POST", command, requestSourceItemUpdate);
                    } catch (Exception ex) {
                        // item was not found, this is not an error - just update next one
                        logger.info("Client Id  " + clientId + " not found. Can't execute command " + command);
                    }
                }
            }

            logger.info("Update Inventory for vCenter host " + vc.getHostname() + " ran "
                    + (System.currentTimeMillis() - startTime) + " ms. ");
        }

        /**
         * For each credential, either refreshes its inventory source, when its ESXi hosts were
         * configured and it has user tags, or deletes the source, ignoring errors from the delete.
         * Any other exception marks the credential as failed. Unlike the other jobs there is no
         * consecutive-failure counting: one failing run raises the alert right away.
         */
        private void updateVsphereInventory() {
            List<VsphereCredential> failed = new ArrayList<>();
            int idx = -1;
            List<VsphereCredential> creds = new ArrayList<>(vsphereConfig.getCredentials());
            for (VsphereCredential vc : creds) {
                ++idx;
                try {
                    if (vc.getEsxiHostsWereConfigured() && StringUtils.notEmpty(vc.getUserTags())) {
                        updateVsphereInventory(vc, idx);
                    } else {
                        ApiClient apiClient = createApiClient();
                        try {
                            apiClient.request(Void.class, "DELETE", "inventory/source/" + vc.getVSphereSourceId());
                        } catch (Exception ex) {
                            // item was not found, this is not an error
                        }
                    }
                } catch (Exception ex) {
                    failed.add(vc);
                    logger.error("Failed to update inventory for vCenter " + vc.getHostname(), ex);
                }
            }

            raiseFailureAlert(failed, vSphereAlertTypes.VSPHERE_UPDATE_INVENTORY_FAILED, "");
        }

        /**
         * String.replace swaps every literal occurrence of value, not only the first, and trim
         * removes surrounding whitespace from the result.
         */
        private String redactedString(String input, String value) {
            // Replace (case-sensitively) the password in the collector output.
            return input.replace(value, "<redacted>").trim();
        }

        /**
         * Runs one collection cycle. It picks this node's credentials, drops monitors for
         * credentials no longer in the list, and sizes the pool. It then runs every task with one
         * shared timeout through invokeAll and afterwards turns timeouts and recorded failures
         * into counter updates and alerts.
         */
        private void executeVsphereCollection() throws Exception {
            List<VsphereCredential> creds;
            if (vsphereConfig.getDistributionFlag()) {
                // Get the vSphere collectors assigned to this node
                creds = getOwnVsphereCredentials(vsphereConfig.getCredentials());
            } else {
                creds = vsphereConfig.getCredentials();
            }

            // Returns before disconnectFromUnusedVspheres, so an empty credential list leaves the
            // monitor cache as it is.
            if (creds.size() == 0) {
                return;
            }

            logger.debug("Starting new cycle of vSphere collection.");
            // Synchronized because callables on several pool threads add failures to these lists
            // at the same time.
            List<VsphereCredential> failedVcenters = Collections.synchronizedList(new ArrayList<>());
            List<VsphereCredential> failedWcps = Collections.synchronizedList(new ArrayList<>());

            disconnectFromUnusedVspheres(creds);

            // Counts one event task per credential and two when WCP collection is on. For example,
            // 3 credentials with WCP enabled give 6 tasks, and a 4-CPU host then gets a pool of 4.
            int taskNumber = creds.size();

            if (vsphereConfig.getWcpCollectionEnabled()) {
                taskNumber *= 2;
            }

            int poolSize = calculateThreadPoolSize(taskNumber);

            logger.info("Executing vSphere event collection on thread pool of size " + poolSize);

            logger.info("WCP collection enabled");

            if (fetchingExecutorServicePoolSize != poolSize) {
                if (fetchingExecutorService != null) {
                    fetchingExecutorService.shutdown();
                }
                fetchingExecutorServicePoolSize = poolSize;
                fetchingExecutorService = Executors.newFixedThreadPool(fetchingExecutorServicePoolSize);
            }

            // These three lists stay index-aligned: entry i of each describes the same task.
            // invokeAll returns its futures in task order, so a failed future at index i maps back
            // to its credential and its WCP flag.
            List<Callable<VsphereCredential>> callableTasks = new ArrayList<>();
            List<Boolean> callableTasksWCPFlag = new ArrayList<>();
            List<VsphereCredential> callableTasksCreds = new ArrayList<>();
            for (VsphereCredential vc : creds) {
                if (!vc.getVsphereEventsEnabled()) {
                    // Acknowledge event collection disabled
                    setSinglevCenterCollectionStatus(vc.getHostname(), VimEventMonitor.vSphereConnectionStatus.IDLE);
                    continue;
                }

                // Exceptions from fetchEventsFromVsphere are only logged here. Only the failures
                // that method records itself in failedVcenters count toward alerts.
                callableTasks.add(() -> {
                    try {
                        fetchEventsFromVsphere(failedVcenters, vc);
                    } catch (Exception e) {
                        logger.error("Error running vSphere collection", e);
                    }
                    return vc;
                });

                callableTasksWCPFlag.add(false);
                callableTasksCreds.add(vc);

                logger.info("Event collection added for " + vc.toString());

                // The version gate applies only to a credential whose monitor is already cached.
                // For a new credential the WCP task is added anyway, and fetchEventsFromWCP
                // repeats the checks once it has created the monitor.
                if (vsphereConfig.getWcpCollectionEnabled()) {
                    if (vimClientCache.containsKey(vc)) {
                        VimEventMonitor vimEventMonitor = vimClientCache.get(vc);
                        String version = vimEventMonitor.getVersion();
                        if (version == null) {
                            logger.error("Failed to retrieve vCenter version for " + vc.getHostname());
                            // Skips only the WCP task. The event task for this credential was
                            // already added above.
                            continue;
                        }
                        if (!VSphereWCPConnector.checkValidVersion(version)) {
                            logger.warn(String.format("vCenter %s doesn't support WCP.", vc.getHostname()));
                            continue;
                        }
                    }

                    callableTasks.add(() -> {
                        try {
                            fetchEventsFromWCP(vc);
                        } catch (WCPForbiddenUserException e) {
                            logger.error(
                                    "Forbidden user to check vCenter version in order to proceed WCP events collection.");
                            failedWcps.add(vc);
                        } catch (Exception e) {
                            logger.error("Unable to collect vSphere WCP events", e);
                            failedWcps.add(vc);
                        }
                        return vc;
                    });

                    callableTasksWCPFlag.add(true);
                    callableTasksCreds.add(vc);

                    logger.info("WCP collection added for " + vc.toString());
                }
            }

            // invokeAll waits until all tasks finish or the timeout elapses. Tasks still running
            // at that point are cancelled, and calling get on them throws CancellationException.
            List<Future<VsphereCredential>> futureList = fetchingExecutorService.invokeAll(callableTasks,
                    vsphereConfig.getEventCollectionTimeoutMillis(), TimeUnit.MILLISECONDS);

            for (int i = 0; i < futureList.size(); ++i) {
                try {
                    futureList.get(i).get();
                } catch (InterruptedException | ExecutionException | CancellationException e) {
                    VsphereCredential vc = callableTasksCreds.get(i);
                    logger.info(String.format("TASK %d has credentials %s", i, vc.toString()));
                    if (callableTasksWCPFlag.get(i) == false) {
                        failedVcenters.add(vc);
                        logger.error(
                                "Timeout while waiting for events from '" + vc.getHostname() + "', timeout="
                                        + vsphereConfig.getEventCollectionTimeoutMillis()
                                        + " millis. vCenter can't complete requested range in time. Increasing vsphere's config event-collection-timeout-millis"
                                        + " may mitigate the problem but that may introduce delays to other vCenter collectors.",
                                e);
                        handleVcCollectionTaskFailure(vc);
                    } else {
                        failedWcps.add(vc);
                        logger.error("Timeout while waiting for WCP events from '" + vc.getHostname() + "', timeout="
                                + vsphereConfig.getEventCollectionTimeoutMillis()
                                + " millis. vCenter can't complete requested range in time. Increasing vsphere's config event-collection-timeout-millis"
                                + " may mitigate the problem but that may introduce delays to other vCenter collectors.",
                                e);
                        handleWcpCollectionTaskFailure(vc);
                    }

                }
            }

            // Each counter map is cleared on a clean cycle or updated from this cycle's failures,
            // so streaks reset after any fully successful run.
            if (failedVcenters.isEmpty()) {
                vSphereCollectionFailureCount.clear();
            } else {
                logger.warn("Event collection has failed for following vCenters: [" + getVcenterDetails(failedVcenters)
                        + "]. Checking whether collection failure alert should be sent.");
                checkForConsecutiveEventCollectionFailures(failedVcenters);
            }

            if (failedWcps.isEmpty()) {
                wcpCollectionFailureCount.clear();
            } else {
                logger.warn("WCP collection has failed for following vCenters: [" + getVcenterDetails(failedWcps)
                        + "]. Checking whether collection failure alert should be sent.");
                checkForConsecutiveWcpCollectionFailures(failedWcps);
            }
        }

        /**
         * Marks the vCenter as timed out in the database. The collector state is reset only when a
         * monitor exists, so the next run polls only new data.
         */
        private void handleVcCollectionTaskFailure(VsphereCredential vc) {
            setSinglevCenterCollectionStatus(vc.getHostname(),
                    VimEventMonitor.vSphereConnectionStatus.ERROR_VSPHERE_TIMEOUT);
            if (vimClientCache.containsKey(vc)) {
                logger.info("Resetting state for vCenter " + vc.getHostname()
                        + ". Collector will start polling only new data on the next iteration.");
                // Ask a collector to clean state
                VSphereStateFileManager.resetEventCollectionState(vc.getHostname(),
                        VSphereStateFileManager.VCenterServiceIds.VIM_EVENT_MONITOR);
            }
        }

        /**
         * Same reset as for event tasks, but for the WCP state, and without a status write.
         */
        private void handleWcpCollectionTaskFailure(VsphereCredential vc) {
            if (vimClientCache.containsKey(vc)) {
                logger.info("Resetting state for vCenter " + vc.getHostname()
                        + ". Collector will start polling only new data on the next iteration.");
                // Ask a collector to clean state
                VSphereStateFileManager.resetEventCollectionState(vc.getHostname(),
                        VSphereStateFileManager.VCenterServiceIds.VIM_EVENT_MONITOR_WCP);
            }
        }

        /**
         * Formats credentials as "hostname: h, username: u" entries separated by " | ". An empty
         * list gives an empty string.
         */
        private String getVcenterDetails(List<VsphereCredential> vcCredentials) {
            String vCenterList = "";
            boolean addSeparator = false;

            for (VsphereCredential vc : vcCredentials) {
                if (addSeparator) {
                    vCenterList += " | ";
                }
                vCenterList += "hostname: " + vc.getHostname() + ", username: " + vc.getUsername();
                addSeparator = true;
            }

            return vCenterList;
        }

        /**
         * Same format as getVcenterDetails, with ", failure_count: n" added to each entry.
         */
        private String getVcenterFailureCountDetails(Map<VsphereCredential, Integer> failedVcenters) {
            String vCenterList = "";
            boolean addSeparator = false;

            for (Map.Entry<VsphereCredential, Integer> vc : failedVcenters.entrySet()) {
                if (addSeparator) {
                    vCenterList += " | ";
                }
                vCenterList += "hostname: " + vc.getKey().getHostname() + ", username: " + vc.getKey().getUsername()
                        + ", failure_count: "
                        + vc.getValue();
                addSeparator = true;
            }

            return vCenterList;
        }

        /**
         * Disconnects and evicts cached monitors whose credential is not in vcList, matched with
         * List.contains. Entries are collected first and removed after the forEach. If a
         * disconnect throws, the entry stays cached and is tried again on a later call. An empty
         * list evicts every monitor.
         */
        private void disconnectFromUnusedVspheres(List<VsphereCredential> vcList) {
            List<VsphereCredential> toDelete = new ArrayList<>();
            vimClientCache.forEach((vc, vim) -> {
                if (!vcList.contains(vc)) {
                    try {
                        if (vim.sessionIsActive()) {
                            vim.disconnect();
                        }
                        toDelete.add(vc);
                    } catch (Exception e) {
                        logger.error("Unable to disconnect from vSphere: " + vc.getHostname());
                    }
                }
            });
            toDelete.forEach(vc -> {
                vimClientCache.remove(vc);
            });
        }

        /**
         * Keeps the credentials whose assigned cluster node equals this node's daemon token. Any
         * exception returns an empty list, so this node collects nothing in that cycle.
         */
        private List<VsphereCredential> getOwnVsphereCredentials(List<VsphereCredential> credentials) {
            try {
                DistributedConfig distributedConfig = configurationHolder.getConfiguration(DistributedConfig.class);
                String localNodeToken = distributedConfig.getDaemonForCurrentHost().getToken();
                return credentials.stream().filter(conf -> localNodeToken.equals(conf.getClusterNode()))
                        .collect(Collectors.toList());
            } catch (Exception e) {
                logger.warn("Could not get the token of the local node");
                return new ArrayList<>();
            }
        }

        /**
         * Returns the live concurrent map, not a copy.
         */
        public Map<VsphereCredential, VimEventMonitor> getVimClientCache() {
            return vimClientCache;
        }

        /**
         * Uses the smaller of the task count and the available processors. For example, 6 tasks on
         * 4 CPUs give 4, and 2 tasks give 2.
         */
        private int calculateThreadPoolSize(int numberOfTasks) {
            int countOfAvailableProcessor = Runtime.getRuntime().availableProcessors();
            return (numberOfTasks < countOfAvailableProcessor) ? numberOfTasks : countOfAvailableProcessor;
        }

        /**
         * Creates the monitor on first use. A missing version or an unsupported vCenter ends the
         * task quietly without counting a failure. Tags that cannot be parsed leave tagsMap null,
         * so WCP events are still fetched but without tags.
         */
        private void fetchEventsFromWCP(VsphereCredential vc) throws Exception {
            if (!vimClientCache.containsKey(vc)) {
                addVsphereKey(vc);
            }

            VimEventMonitor vimEventMonitor = vimClientCache.get(vc);
            String version = vimEventMonitor.getVersion();
            if (version == null) {
                logger.error("Failed to retrieve vCenter version for " + vc.getHostname());
                return;
            }

            if (!wcpConnector.validateVCenterVersion(vc)) {
                logger.info(vc.getHostname() + " vCenter doesn't support vSphere Kubernetes event collection");
                return;
            }

            String tags = vimEventMonitor.getTags();
            Map<String, String> tagsMap = null;

            if (!StringUtils.empty(tags)) {
                try {
                    tagsMap = TagUtils.tagsStringToTagsMap(tags);
                } catch (Exception e) {
                    logger.error("[" + vc.getHostname() + "] Could not parse tags", e);
                }
            }

            wcpConnector.fetchEvents(vc, vsphereConfig.getEventCollectionTimeoutMillis(), tagsMap);
        }

        /**
         * Runs one event collection for a credential. It loads the collector state from the
         * database into the state files, collects, and writes the state back only on success. On
         * any failure the state is reset and the method returns early, so the write-back never
         * happens for a failed run.
         */
        private void fetchEventsFromVsphere(List<VsphereCredential> failed, VsphereCredential vc) throws Exception {
            logger.info("Starting new task to fetch events from vsphere.");
            if (!vimClientCache.containsKey(vc)) {
                addVsphereKey(vc);
            }

            VimEventMonitor vimEventMonitor = vimClientCache.get(vc);

            // Must happen before collectEvents so the collector resumes from the stored position
            // rather than a stale local file.
            VSphereStateFileManager.syncVsphereEventStateFromDB(vimEventMonitor.getHostname(),
                    VSphereStateFileManager.VCenterServiceIds.VIM_EVENT_MONITOR);

            try (
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    PrintStream outPrinter = new PrintStream(out);
                    ByteArrayOutputStream err = new ByteArrayOutputStream();) {
                try (PrintStream errPrinter = new PrintStream(err);) {

                    VimEventMonitor.vSphereCollectionExitCode exitCode = vimEventMonitor.collectEvents();
                    if (exitCode != VimEventMonitor.vSphereCollectionExitCode.COLLECTION_SUCCESS) {
                        // Ask a collector to clean state
                        if (vimClientCache.containsKey(vc)) {
                            VSphereStateFileManager.resetEventCollectionState(vc.getHostname(),
                                    VSphereStateFileManager.VCenterServiceIds.VIM_EVENT_MONITOR);
                        }

                        // An interrupted collection resets state but is not added to failed, so it
                        // never counts toward the alert threshold.
                        if (exitCode == VimEventMonitor.vSphereCollectionExitCode.COLLECTION_THREAD_INTERRUPTED) {
                            logger.warn("[" + vc.getHostname()
                                    + "] event collection stopped due to collection interruption. Cleaning vCenter collection state.");
                            return;
                        }

                        logger.error("Failed to run vSphere collection exitCode=" + exitCode.getExitCode() + " stdout='"
                                + redactedString(out.toString(), vc.getEncryptedPassword()) + "' stderr='"
                                + redactedString(err.toString(), vc.getEncryptedPassword())
                                + "'");

                        // A failure seen after the scheduled executor was shut down is not
                        // counted, so stopping the service does not produce a failure alert.
                        if (scheduledExecutorService.isShutdown()) {
                            logger.warn(
                                    "Suppressing 'vSphere collection failed' alert creation, because ScheduledPluginService service has been shutdown during collection run.");
                            return;
                        }

                        failed.add(vc);
                        return;
                    } else {
                        logger.info("vCenter task and event collection successful for host " + vc.getHostname());
                        vimEventMonitor.setConnectionStatus(VimEventMonitor.vSphereConnectionStatus.COLLECTING);
                    }
                }

                VSphereStateFileManager.syncVsphereEventStateToDB(vimEventMonitor.getHostname(),
                        VSphereStateFileManager.VCenterServiceIds.VIM_EVENT_MONITOR);
            }
        }

        /**
         * Builds a monitor for a credential and stores it in the cache. Rule tags come from the
         * incoming-address rule whose identifier matches the target FQDN or its IP, ignoring case,
         * and the credential's user tags are appended after them. Tags are computed only here, so
         * a cached monitor keeps them until it is evicted.
         */
        private void addVsphereKey(VsphereCredential vc) throws Exception {
            VimEventMonitor vimEventMonitor = new VimEventMonitor(vc.getHostname(), vc.getUsername(),
                    VSPHERE_METADATA, vsphereConfig.isVerifySslCertificate());
            vimEventMonitor.setEncryptedPassword(vc.getEncryptedPassword());

            String allTags = "";
            if (StringUtils.notEmpty(vc.getTarget())) {
                String fqdn = vc.getTarget();
                String ip = loadBalancerConfig.getIPByFQDN(fqdn);
                for (Map.Entry<TaggingRuleType, List<TaggingRule>> tagRules : taggingConfig.getTaggingRules()
                        .entrySet()) {
                    if (tagRules.getKey() != TaggingRuleType.INCOMING_ADDRESS_BASED_TAGGING) {
                        continue;
                    }

                    for (TaggingRule rule : tagRules.getValue()) {
                        if (!StringUtils.empty(rule.getTags())) {
                            if (rule.getIndentifier().equalsIgnoreCase(fqdn)
                                    || rule.getIndentifier().equalsIgnoreCase(ip)) {
                                allTags = rule.getTags();
                                // Ends the rule search after the first matching rule that has
                                // tags.
                                break;
                            }
                        }
                    }
                }
            }
            if (StringUtils.notEmpty(vc.getUserTags())) {
                if (!allTags.isEmpty()) {
                    allTags += ",";
                }
                allTags += vc.getUserTags();
            }
            // Example: rule tags "env=prod,site=a" plus user tags "env=dev" give the joined string
            // "env=prod,site=a,env=dev", which is then merged by key so env takes the user value.
            if (StringUtils.notEmpty(allTags)) {
                // resolve potential conflict between vCenter user tag and rule tag, where
                // user tags takes over the value for the key
                TreeMap<String, String> mergedTags = TagUtils.tagsStringToTagsMap(allTags, true);
                vimEventMonitor.setTags(TagUtils.tagsMapToTagsString(mergedTags, true));
            }

            vimClientCache.put(vc, vimEventMonitor);
        }

        /**
         * First drops credentials that did not fail this run, ending their streak, then adds one
         * to each failing credential's count. Counts of three or more become alertable. For
         * example, a vCenter failing three runs in a row alerts on the third run and again on
         * every later failing run until a success removes it.
         */
        private void checkForConsecutiveAutoConfigFailures(List<VsphereCredential> failedVcenters, String errorStr) {
            // removeIf must run before the increments. Otherwise a credential that failed earlier,
            // succeeded, and then failed again would continue its old count.
            vSphereAutoConfigFailureCount.entrySet().removeIf(entry -> !failedVcenters.contains(entry.getKey()));

            for (VsphereCredential vc : failedVcenters) {
                if (vSphereAutoConfigFailureCount.containsKey(vc)) {
                    logger.debug("Increasing auto-configuration failure count for already failed vCenter: "
                            + vc.getHostname());
                    vSphereAutoConfigFailureCount.put(vc, vSphereAutoConfigFailureCount.get(vc) + 1);
                } else {
                    logger.debug("Adding new auto-configuration failure for vCenter: " + vc.getHostname());
                    vSphereAutoConfigFailureCount.put(vc, 1);
                }
            }

            logger.warn("Recent auto-configuration failure count per vCenter: ["
                    + getVcenterFailureCountDetails(vSphereAutoConfigFailureCount) + "]");

            List<VsphereCredential> alertableVcenters = Collections.synchronizedList(new ArrayList<>());

            for (Map.Entry<VsphereCredential, Integer> vc : vSphereAutoConfigFailureCount.entrySet()) {
                int failureCount = vc.getValue();
                if (failureCount >= VSPHERE_FAILURE_ALERT_RATE) {
                    alertableVcenters.add(vc.getKey());
                } else {
                    logger.info("[" + vc.getKey().getHostname() + "] auto-configuration has failed " + failureCount
                            + " times. vSphere auto-configuration failure alert will be raised once it reaches to "
                            + VSPHERE_FAILURE_ALERT_RATE);
                }
            }

            if (!alertableVcenters.isEmpty()) {
                logger.warn(
                        "Auto-configuration has failed consecutively for following vCenters: [" +
                                getVcenterDetails(alertableVcenters) + "]");
            }
            // raiseFailureAlert returns without sending anything when no credential has reached
            // the threshold.
            raiseFailureAlert(alertableVcenters, vSphereAlertTypes.VSPHERE_AUTO_CONFIGURATION_FAILED, errorStr);
        }

        /**
         * Same streak logic as checkForConsecutiveAutoConfigFailures, applied to event collection
         * counts and without extra error text.
         */
        private void checkForConsecutiveEventCollectionFailures(List<VsphereCredential> failedVcenters) {
            vSphereCollectionFailureCount.entrySet().removeIf(entry -> !failedVcenters.contains(entry.getKey()));

            for (VsphereCredential vc : failedVcenters) {
                if (vSphereCollectionFailureCount.containsKey(vc)) {
                    logger.debug("Increasing event collection failure count for already failed vCenter: "
                            + vc.getHostname());
                    vSphereCollectionFailureCount.put(vc, vSphereCollectionFailureCount.get(vc) + 1);
                } else {
                    logger.debug("Adding new event collection failure for vCenter: " + vc.getHostname());
                    vSphereCollectionFailureCount.put(vc, 1);
                }
            }

            logger.warn("Recent event collection failure count per vCenter: ["
                    + getVcenterFailureCountDetails(vSphereCollectionFailureCount) + "]");

            List<VsphereCredential> alertableVcenters = Collections.synchronizedList(new ArrayList<>());

            for (Map.Entry<VsphereCredential, Integer> vc : vSphereCollectionFailureCount.entrySet()) {
                int failureCount = vc.getValue();
                if (failureCount >= VSPHERE_FAILURE_ALERT_RATE) {
                    alertableVcenters.add(vc.getKey());
                } else {
                    logger.info("[" + vc.getKey().getHostname() + "] event collection has failed " + failureCount
                            + " times. Collection failure alert will be raised once it reaches to "
                            + VSPHERE_FAILURE_ALERT_RATE);
                }
            }

            if (!alertableVcenters.isEmpty()) {
                logger.info("Event collection has failed consecutively for following vCenters: " + alertableVcenters);
            }
            raiseFailureAlert(alertableVcenters, vSphereAlertTypes.VSPHERE_COLLECTION_FAILED, "");
        }

        /**
         * Same streak logic, applied to WCP collection counts.
         */
        private void checkForConsecutiveWcpCollectionFailures(List<VsphereCredential> failedWcps) {
            wcpCollectionFailureCount.entrySet().removeIf(entry -> !failedWcps.contains(entry.getKey()));

            for (VsphereCredential vc : failedWcps) {
                if (wcpCollectionFailureCount.containsKey(vc)) {
                    logger.debug("Increasing wcp collection failure count for already failed vCenter: "
                            + vc.getHostname());
                    wcpCollectionFailureCount.put(vc, wcpCollectionFailureCount.get(vc) + 1);
                } else {
                    logger.debug("Adding new wcp collection failure for vCenter: " + vc.getHostname());
                    wcpCollectionFailureCount.put(vc, 1);
                }
            }

            logger.warn("Recent WCP collection consecutive failure count per vCenter is: ["
                    + getVcenterFailureCountDetails(wcpCollectionFailureCount) + "]");

            List<VsphereCredential> alertableVcenters = Collections.synchronizedList(new ArrayList<>());

            for (Map.Entry<VsphereCredential, Integer> vc : wcpCollectionFailureCount.entrySet()) {
                int failureCount = vc.getValue();
                if (failureCount >= VSPHERE_FAILURE_ALERT_RATE) {
                    alertableVcenters.add(vc.getKey());
                } else {
                    logger.info("[" + vc.getKey().getHostname() + "] wcp collection has failed " + failureCount
                            + " times. Collection failure alert will be raised once it reaches to "
                            + VSPHERE_FAILURE_ALERT_RATE);
                }
            }

            if (!alertableVcenters.isEmpty()) {
                logger.info("Event collection has failed consecutively for following vCenters: " + alertableVcenters);
            }
            raiseFailureAlert(alertableVcenters, vSphereAlertTypes.WCP_COLLECTION_FAILED, "");
        }
    }

    /**
     * Sends a single alert that covers every given credential. The i18n template is formatted with
     * the singular or plural host word and the hostnames joined by newlines, and additionalInfo,
     * when non-empty, is added on a new line. An empty credential list sends nothing.
     */
    private static void raiseFailureAlert(List<VsphereCredential> credentials, vSphereAlertTypes alertType,
            String additionalInfo) {
        if (credentials.isEmpty()) {
            return;
        }

        List<String> hosts = new ArrayList<>(credentials.size());
        for (VsphereCredential credential : credentials) {
            hosts.add(credential.getHostname());
        }

        String alertMsg;
        String alertId;
        switch (alertType) {
        case VSPHERE_COLLECTION_FAILED:
            alertMsg = "com.vmware.loginsight.scheduled.ScheduledPluginService.vCenterTaskEventCollectionFailed";
            alertId = SystemAlertsEnum.VCENTER_COLLECTION_FAILED_ALERT.getSystemAlertName();
            break;
        case WCP_COLLECTION_FAILED:
            alertMsg = "com.vmware.loginsight.scheduled.ScheduledPluginService.vCenterWcpEventCollectionFailed";
            alertId = SystemAlertsEnum.VCENTER_WCP_COLLECTION_FAILED_ALERT.getSystemAlertName();
            break;
        case VSPHERE_AUTO_CONFIGURATION_FAILED:
            alertMsg = "com.vmware.loginsight.scheduled.ScheduledPluginService.vCenterTaskEventAutoConfigurationFailed";
            alertId = SystemAlertsEnum.VCENTER_AUTO_CONFIGURATION_FAILED_ALERT.getSystemAlertName();
            break;
        case VSPHERE_UPDATE_INVENTORY_FAILED:
            alertMsg = "com.vmware.loginsight.scheduled.ScheduledPluginService.vCenterTaskEventUpdateInventoryFailed";
            alertId = SystemAlertsEnum.VCENTER_UPDATE_INVENTORY_FAILED_ALERT.getSystemAlertName();
            break;
        default:
            logger.error("Failed to generate failure alert for vCenters " + hosts
                    + ". An unidentified alert type " + alertType + " was received.");
            return;
        }

        String message = String.format(I18nUtil.getMessage(alertMsg), credentials.size() == 1 ? I18nUtil.getMessage(
                "com.vmware.loginsight.scheduled.ScheduledPluginService.host") : I18nUtil.getMessage(
                        "com.vmware.loginsight.scheduled.ScheduledPluginService.hosts"),
                StringUtils.join(hosts, "\n"));

        if (!additionalInfo.isEmpty()) {
            message = message.concat("\n" + additionalInfo);
        }

        // The alert is built from the notifier's current configurations, so the alert id chosen
        // above determines how it is delivered.
        SystemAlert systemAlert = SystemAlert.createFromConfiguration(
                AlertNotifier.getSharedInstance().currentConfigurations(),
                alertId, message);

        AlertNotifier.getSharedInstance().sendAlertNotification(systemAlert);
    }

    @Override
    protected void start(ServiceRegistryClient registry) throws Exception {
        pluginService.schedulePeriodicTasks();
        if (registry != null) {
            registry.registerInstance(
                    RegistryUtils.serviceRegisterRequest(
                            registry,
                            mainAddress,
                            ServiceName.SCHEDULED_PLUGIN_SERVICE.getInternalName(),
                            ServiceInstanceType.REST));
        }
    }

    @Override
    protected void stop(ServiceRegistryClient registry) throws Exception {
        shutdown();
        if (registry != null) {
            registry.deregisterInstance(
                    RegistryUtils.serviceRegisterRequest(
                            registry,
                            mainAddress,
                            ServiceName.SCHEDULED_PLUGIN_SERVICE.getInternalName(),
                            ServiceInstanceType.REST));
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static EmbeddedService getServiceInstance() {
        if (instance == null) {
            logger.info("Initializing plugin service...");
            instance = new ScheduledPluginService();
        }
        return instance;
    }

    @Override
    protected void configureItself() throws ConfigurationException {
        vsphereConfig = configurationHolder.getConfiguration(VsphereConfig.class);
        taggingConfig = configurationHolder.getConfiguration(TaggingConfig.class);
        loadBalancerConfig = configurationHolder.getConfiguration(LoadBalancerConfig.class);
    }

    @Override
    protected boolean reconfigureItself(Collection<IConfigSectionHandler> current, boolean dryRun)
            throws ConfigurationException {
        if (dryRun) {
            return false;
        }
        logger.debug("reconfigureItself begin");
        new Thread(() -> {
            logger.debug("reconfigureItself thread begin");
            boolean reconfigured = false;
            if (ConfigurationHolder.getConfiguration(current, VsphereConfig.class) != null) {
                // The old executor is stopped before vsphereConfig is swapped, so the tasks
                // scheduled afterwards read the new frequencies.
                pluginService.restart();
                vsphereConfig = ConfigurationHolder.getConfiguration(current, VsphereConfig.class);
                reconfigured = true;
            }
            if (ConfigurationHolder.getConfiguration(current, TaggingConfig.class) != null) {
                taggingConfig = ConfigurationHolder.getConfiguration(current, TaggingConfig.class);
                reconfigured = true;
            }
            if (ConfigurationHolder.getConfiguration(current, LoadBalancerConfig.class) != null) {
                loadBalancerConfig = ConfigurationHolder.getConfiguration(current, LoadBalancerConfig.class);
                reconfigured = true;
            }

            // Rescheduling happens after all sections are swapped, and each task starts
            // immediately with zero delay.
            if (reconfigured) {
                logger.info("Running as soon as possible due to configuration change");
                pluginService.schedulePeriodicTasks();
            }
            logger.debug("reconfigureItself thread end");
        }).start();
        logger.debug("reconfigureItself end");
        return false;
    }

    @Override
    protected void leadershipStatusUpdated(boolean isLeader) {
        logger.info("Leadership status changed to '" + isLeader + "'");
    }

    /**
     * Reviews the assigned node for each vSphere integration and modifies, if necessary, the assignment to valid
     * cluster nodes
     */
    private void reviewVsphereNodeRelationship(List<VsphereCredential> vcCredentials) {
        try {
            if (distributeVcIntegrationsToNodes(vcCredentials, APIConfigManager.getInstance().getDistributedConfig())) {
                logger.info("Updating vSphere section of XML config with reassigned cluster nodes");
                updateAssigneeNpdesInXML();
            }
        } catch (MissingConfigurationException e) {
            logger.error("Could not get the distributed config", e);
        }
    }

    /**
     * Distributes vSphere integrations to connected nodes in the cluster
     * 
     * @param vcCredentials
     * @param distributedConfig
     * @return boolean telling whether assignments were changed or not
     */
    public static boolean distributeVcIntegrationsToNodes(List<VsphereCredential> vcCredentials,
            DistributedConfig distributedConfig) {
        List<String> connectedNodesTokens;
        try {
            connectedNodesTokens = getConnectedNodeTokens(distributedConfig);
        } catch (Exception e) {
            logger.error("Could not get the connected cluster nodes to reassign vSphere integrations to them");
            // To make sure not to reassign integrations wrongly when the connected nodes are unknown
            return false;
        }
        return distributeVcIntegrationsToNodes(vcCredentials, connectedNodesTokens);
    }

    /**
     * Distributes vSphere integrations to connected nodes in the cluster
     * 
     * @param vcCredentials
     * @param connectedNodesTokens
     * @return boolean telling whether assignments were changed or not
     */
    public static boolean distributeVcIntegrationsToNodes(List<VsphereCredential> vcCredentials,
            List<String> connectedNodesTokens) {
        // The empty check on nodes also keeps checkBalance from dividing by zero.
        if (vcCredentials.isEmpty() || connectedNodesTokens.isEmpty()) {
            // Leave the assignments unchanged if no vCenter or node is connected
            return false;
        }

        List<VsphereCredential> toReassign = new ArrayList<>();

        // HashMap data structure to keep track of each valid node ID and list of assigned vSphere Integrations
        Map<String, List<VsphereCredential>> mapValidNodeToVcs = new HashMap<>();

        // Distribute vSphere collectors with existing valid nodes to the hash map
        vcCredentials.forEach(vc -> {
            if ((vc.getClusterNode() != null) && connectedNodesTokens.contains(vc.getClusterNode())) {
                // assigned node exists and is valid
                if (!mapValidNodeToVcs.containsKey(vc.getClusterNode())) {
                    mapValidNodeToVcs.put(vc.getClusterNode(), new ArrayList<>());
                }
                mapValidNodeToVcs.get(vc.getClusterNode()).add(vc);
            } else {
                // assigned node does not exist or is invalid
                toReassign.add(vc);
            }
        });

        // In some cases (e.g., new node added), we need to adjust the balance of collections across nodes
        toReassign.addAll(checkBalance(mapValidNodeToVcs, vcCredentials.size(),
                connectedNodesTokens.size()));

        if (toReassign.isEmpty()) {
            logger.info("All vSphere integrations are assigned to correct nodes");
            return false;
        }

        logger.info(toReassign.size() + " vSphere integrations need to be reassigned to valid cluster nodes: "
                + toReassign);

        // Orders nodes by the number of credentials they hold. A node is polled before its list
        // grows and added back afterwards, because changing a list while it sits in the heap would
        // leave the order stale.
        Comparator<Pair<String, List<VsphereCredential>>> nodesVcCountComparator = (obj1,
                obj2) -> obj1.getSecond().size() - obj2.getSecond().size();
        // PriorityQueue, the head of which is one of the elements with the smallest number of assigned vCenters
        PriorityQueue<Pair<String, List<VsphereCredential>>> pQueue = new PriorityQueue<Pair<String, List<VsphereCredential>>>(
                connectedNodesTokens.size(), nodesVcCountComparator);
        mapValidNodeToVcs.forEach((k, v) -> pQueue.add(new Pair<String, List<VsphereCredential>>(k, v)));

        /**
         * Add nodes that have no assigned vCenter. For instance, the case that a new node is added, so that it
         * should have
         * initially no vCenter.
         */
        connectedNodesTokens.forEach(nodeId -> {
            if (!mapValidNodeToVcs.containsKey(nodeId)) {
                pQueue.add(new Pair<String, List<VsphereCredential>>(nodeId, new ArrayList<>()));
            }
        });

        // Distribute evenly vCenters to be re-assigned to valid nodes
        toReassign.forEach(vc -> {
            Pair<String, List<VsphereCredential>> headElement = pQueue.poll();
            if (headElement != null) {
                headElement.getSecond().add(vc);
                pQueue.add(headElement);
            }
        });

        // Re-assign valid nodes to each vCenter, and put it in the list of actual vCenters
        while (pQueue.peek() != null) {
            final Pair<String, List<VsphereCredential>> headElement = pQueue.poll();
            headElement.getSecond().forEach(vc -> {
                if (vc.getClusterNode() == null || !vc.getClusterNode().equals(headElement.getFirst())) {
                    vc.setClusterNode(headElement.getFirst());
                    logger.info("Assigning the vSphere integration '" + vc.getHostname()
                            + "' to the cluster node '" + headElement.getFirst() + "'");
                }
            });
        }
        return true;
    }

    /**
     * Gets the token of each connected node in the cluster.
     * 
     * @throws TException
     * @throws Exception
     */
    public static List<String> getConnectedNodeTokens(DistributedConfig distributedConfig) throws Exception {
        String masterNodeHostname = distributedConfig.getMasterDaemon().getHost();
        int masterNodePort = distributedConfig.getMasterDaemon().getPort();

        DaemonCommandsClientPools dccp = DaemonCommandsClientPools.getInstance();
        DaemonCommands.Iface masterStub;

        if (masterNodeHostname != null) {
            logger.info("Getting the stub for master node: " + masterNodeHostname + " : " + masterNodePort);
            dccp.create(masterNodeHostname, masterNodePort);
            masterStub = dccp.getClientStub(masterNodeHostname, masterNodePort);
        } else {
            masterStub = dccp.getLocalClientStub();
        }

        GetMembersResult members = masterStub.getMembers();

        if (!members.succeed) {
            String errorMsg = "Could not get cluster nodes information.";
            logger.error(errorMsg + " " + members.getError());
            throw new TException(errorMsg);
        }

        // get only connected nodes
        List<String> connectedNodeTokens = new ArrayList<>();
        // add master node
        if (members.getMaster().getStatus() == StrataNodeStatus.CONNECTED) {
            connectedNodeTokens.add(members.getMaster().getToken());
        }
        for (StrataNodeInfo workerInfo : members.getWorkers()) {
            if (workerInfo.getStatus() == StrataNodeStatus.CONNECTED) {
                connectedNodeTokens.add(workerInfo.getToken());
            }
        }

        return connectedNodeTokens;
    }

    /**
     * Checks whether the assigned collections are evenly balanced between connected nodes.
     * 
     * @param mapValidNodeToVcs
     */
    private static List<VsphereCredential> checkBalance(Map<String, List<VsphereCredential>> mapValidNodeToVcs,
            int vcCount, int nodeCount) {
        int fraction = vcCount % nodeCount;
        int balance = (vcCount / nodeCount) + 1;
        List<VsphereCredential> toReassign = new ArrayList<>();
        int count = 0;
        boolean alreadyRan = false;

        for (Map.Entry<String, List<VsphereCredential>> entry : mapValidNodeToVcs.entrySet()) {
            List<VsphereCredential> vcList = entry.getValue();
            if (fraction == count && !alreadyRan) {
                --balance;
                alreadyRan = true;
            }
            if (vcList.size() > balance) {
                toReassign.addAll(vcList.subList(balance, vcList.size()));
                // The trimmed node keeps its first balance credentials as a subList view.
                entry.setValue(vcList.subList(0, balance));
                ++count;
            } else if (vcList.size() == balance && !alreadyRan) {
                ++count;
            }
        }
        return toReassign;
    }

    /**
     * Calls the daemon to write config.xml file in the environment
     */
    private void updateAssigneeNpdesInXML() {
        try {
            // Replace the vSphere section of config.xml with the current config of vsphereConfig
            SetConfigRequest setConfigRequest = new SetConfigRequest()
                    .setConfigBlob(ConfigWriter.generateConfigXml(Arrays.asList(vsphereConfig), (Reader) null, true))
                    .setConfigGeneration(-42);
            DaemonCommandsClientPools.getInstance().getLocalClientStub().setConfig(setConfigRequest);
            logger.info("vSphere section of XML config has been updated successfully");
        } catch (Exception e) {
            logger.error("Could not update vSphere sectison of XML config:" + e.getMessage());
        }
    }
}
