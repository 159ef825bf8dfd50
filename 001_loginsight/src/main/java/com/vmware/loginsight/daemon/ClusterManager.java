/*
 * Runs the master side of cluster membership. It keeps the master node and a token-keyed map of
 * worker nodes with their statuses, handles membership traffic (apply, approve or reject, remove,
 * join with a token, rejoin after restart or an address change, maintenance mode), and writes each
 * change into the distributed configuration through the configuration provider. A nested prober
 * runs rounds that ask the cluster for every member's config-version stat and move workers between
 * CONNECTED and DISCONNECTED. Configuration edits and saves are serialized on one static mutex,
 * while a node's status is read and changed under a lock on that node's own object. initOnRestart
 * expects configure to have run first, so the configuration sections exist before nodes are loaded
 * and the prober starts.
 */
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.jointoken.JoinWithTokenRequest;
import com.vmware.loginsight.commons.jointoken.JoinWithTokenResult;
import com.vmware.loginsight.commons.license.SystemLicenseState;
import com.vmware.loginsight.commons.security.FIPS;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.IConfigurationProvider;
import com.vmware.loginsight.config.InvalidMasterHostException;
import com.vmware.loginsight.config.Log4JConfig;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.SecurityConfig;
import com.vmware.loginsight.config.ServiceRegistryConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.ApplyMembershipRequest;
import com.vmware.loginsight.daemon.protocol.commands.ApplyMembershipResult;
import com.vmware.loginsight.daemon.protocol.commands.ApproveMembershipRequest;
import com.vmware.loginsight.daemon.protocol.commands.ApproveMembershipResult;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigResult;
import com.vmware.loginsight.daemon.protocol.commands.GetMaintenanceNodesRequest;
import com.vmware.loginsight.daemon.protocol.commands.GetMaintenanceNodesResult;
import com.vmware.loginsight.daemon.protocol.commands.JoinRequest;
import com.vmware.loginsight.daemon.protocol.commands.JoinResult;
import com.vmware.loginsight.daemon.protocol.commands.RemoveMembershipRequest;
import com.vmware.loginsight.daemon.protocol.commands.RemoveMembershipResult;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.daemon.protocol.commands.SetMaintenanceModeRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetMaintenanceModeResult;
import com.vmware.loginsight.daemon.protocol.commands.SetTokenResult;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeType;
import com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager;
import com.vmware.loginsight.database.cache.LicenseCheck;
import com.vmware.loginsight.database.dao.CACertificateDO;
import com.vmware.loginsight.firewall.PortManager;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.stats.CacheOptions;
import com.vmware.loginsight.stats.ClusterStatsRequest;
import com.vmware.loginsight.stats.ClusterStatsResponse;
import com.vmware.loginsight.stats.ClusterStatsResponseData;
import com.vmware.loginsight.stats.RequestType;
import com.vmware.loginsight.stats.StatData;
import com.vmware.loginsight.stats.StatId;

import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Implements Configurable so the configuration system can hand over the sections named in the
 * constructor. Every method here then reads those sections back from the same holder.
 */
public class ClusterManager implements Configurable {
    private static final Logger logger = CustomLogger.getLogger(ClusterManager.class);

    //Dummy request; we need this just to get the current config generation.
    private final GetConfigRequest dummyGetConfigRequest = new GetConfigRequest();

    /**
     * Compared by plain string equality with the version a worker reports, so any difference at
     * all rejects the worker in applyMembership and checkWorkerCompatibility.
     */
    private final String masterVersion = Version.getDefaultInstance().toString();

    /**
     * Stays null until initFromDistributedConfig finds the daemon flagged as master.
     * getNodeStatus, removeMembership and the membership handlers dereference it, so they rely on
     * that initialization having run.
     */
    private StrataNodeInfo master;

    /**
     * Holds pending applicants as well as members, keyed by token, so each reader filters by
     * status. A concurrent map lets the prober thread iterate while request handlers add and
     * remove entries.
     */
    private ConcurrentHashMap<String, StrataNodeInfo> workers = new ConcurrentHashMap<String, StrataNodeInfo>();

    private final ConfigurationHolder configurationHolder;

    /**
     * Serializes every read-modify-save of DistributedConfig and the related sections, so two
     * handlers never interleave edits of the shared configuration objects. Being static, it is
     * shared by every instance that createInstance builds.
     */
    private static final Object setConfigMutex = new Object();

    private final IClusterManagementAlertsSender clusterAlertsSender;

    private final IClusterClientCommandExecutor clusterCommandExecutor;

    private final IConfigurationProvider configurationProvider;

    /**
     * Package-visible so code in this package can reach the prober; setMaintenanceMode and join
     * call it directly.
     */
    final MasterHeartbeatProber masterHeartbeatProber;

    /**
     * Registered with the configuration holder in the constructor, so it is configured from the
     * same sections this class asks for.
     */
    final PortManager portManager;

    /**
     * Five minutes expressed in milliseconds (300000). joinWithToken casts it to int when it asks
     * for stubs of the other daemons.
     */
    private static final long RPC_TIMEOUT = TimeUnit.MINUTES.toMillis(5);

    /**
     * Becomes true only at the end of initFromDistributedConfig, after the nodes are loaded and
     * the prober is started.
     */
    private boolean configuredAndInitialized = false;

    /**
     * Replaced on every createInstance call and null before the first one; getInstance simply
     * returns whatever was stored last.
     */
    private static ClusterManager instance = null;

    /**
     * A prober used for probing heartbeats of nodes. It is activated only on
     * master. Normal workers do not use this prober.
     */
    class MasterHeartbeatProber extends AbstractHeartbeatProber {
        /**
         * Counts consecutive failed probes per worker token. It is a plain HashMap, so every
         * access synchronizes on the map itself, because both the prober thread and request
         * handlers such as join reset entries.
         */
        private Map<String, Integer> retryCounters = new HashMap<String, Integer>();

        MasterHeartbeatProber() {
            super("MasterHeartbeatProber");
        }

        /**
         * Removing the entry, rather than storing zero, makes the next failure start again at 1 in
         * handleFailingNodes.
         */
        void resetRetryCounter(String token) {
            synchronized (retryCounters) {
                retryCounters.remove(token);
            }
        }

        /**
         * Worked example: a CONNECTED worker that misses three rounds in a row goes through
         * counter values 1, 2 and 3. On the third it is swapped to DISCONNECTED and one alert is
         * sent. Later misses push the counter to 4, 5 and so on, and send nothing more, because
         * only the value 3 triggers the swap.
         */
        void handleFailingNodes(List<String> failingNodesTokens) {
            if (failingNodesTokens.size() > 0) {
                logger.info("Disconnected nodes detected: " + failingNodesTokens);
            }
            for (String failingNodeToken : failingNodesTokens) {
                StrataNodeInfo s = workers.get(failingNodeToken);
                // A token no longer in the map, or a worker in MAINTENANCE, has its counter
                // cleared, so a node under maintenance never builds up misses toward a disconnect.
                if (s == null || isStatus(s, StrataNodeStatus.MAINTENANCE)) {
                    resetRetryCounter(failingNodeToken);
                    continue;
                }
                synchronized (retryCounters) {
                    if (!retryCounters.containsKey(s.getToken())) {
                        retryCounters.put(s.getToken(), 1);
                    } else {
                        int counter = retryCounters.get(s.getToken());
                        counter++;
                        retryCounters.put(s.getToken(), counter);
                        // the worker is marked disconnected on its third consecutive failed probe
                        if (counter == 3) {
                            // The compare-and-swap fires only from CONNECTED. A worker that is
                            // already DISCONNECTED, or was moved to another status meanwhile, is
                            // left as it is and no alert is sent.
                            if (compareAndSwap(s, StrataNodeStatus.CONNECTED, StrataNodeStatus.DISCONNECTED)) {
                                logger.info("Worker " + s.getToken() + " became DISCONNECTED.");
                                clusterAlertsSender.sendAlert(ClusterManagementEventType.WORKER_DISCONNECTED,
                                        master, s);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Holds setConfigMutex so the configuration generation read here matches the member list
         * while no other handler is editing and saving the configuration.
         */
        void handleLiveNodes(Map<String, StatData> individualStatsData) {
            synchronized (setConfigMutex) {
                int currentVersion = -1;
                try {
                    // Only the generation of the result is used. If the provider fails, the whole
                    // round of live-node handling is skipped.
                    currentVersion = configurationProvider.getConfig(dummyGetConfigRequest).
                            getConfigGeneration();
                } catch (ConfigurationException e) {
                    logger.error("Error trying to get config version from config provider", e);
                    return;
                }

                // Walks the current members instead of the response map, so pending applicants are
                // ignored even if they answered the stats request.
                for (StrataNodeInfo worker : getMemberWorkers()) {
                    StrataNodeInfo s = workers.get(worker.getToken());
                    if (s == null || isStatus(s, StrataNodeStatus.MAINTENANCE)) {
                        resetRetryCounter(worker.getToken());
                        continue;
                    }
                    // Members missing from the stats map are not touched here; the failing-nodes
                    // list delivered to handleFailingNodes accounts for them.
                    if (individualStatsData.containsKey(s.getToken())) {

                        // Only a DISCONNECTED worker is promoted back, which resets its counter
                        // and sends one alert. A worker that is already CONNECTED passes through
                        // with no alert.
                        if (compareAndSwap(s, StrataNodeStatus.DISCONNECTED, StrataNodeStatus.CONNECTED)) {
                            logger.info("Worker " + s.getToken() + " became CONNECTED.");
                            resetRetryCounter(s.getToken());
                            clusterAlertsSender.sendAlert(ClusterManagementEventType.WORKER_CONNECTED,
                                    master, s);
                        }
                        // The stat's long value is narrowed to an int generation. For example, a
                        // worker reporting 7 while the provider is at 9 is only logged as out of
                        // date; nothing is pushed to it here.
                        int version = (int) individualStatsData.get(s.getToken()).getLongValue();
                        if (version < currentVersion) {
                            logger.info("Worker " + s.getToken() + " has out-of-date config.");
                        }
                    }
                }
            }
        }

        /**
         * Drops counters for tokens that are no longer in the workers map, so removed or rejected
         * workers do not leave entries behind. Using the iterator's remove lets entries go during
         * the walk.
         */
        private void handleRemovedNodes() {
            synchronized (retryCounters) {
                Iterator<Map.Entry<String, Integer>> it = retryCounters.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Integer> pairs = it.next();
                    if (!workers.containsKey(pairs.getKey())) {
                        it.remove(); // avoids a ConcurrentModificationException
                    }
                }
            }
        }

        /**
         * One probe round: build an uncached INDIVIDUAL stats request for the member tokens,
         * asking for a single stat, then pass the failing nodes and the live nodes to their
         * handlers, and finally prune counters. If the stats call fails, the round ends early and
         * no status or counter changes.
         */
        @Override
        protected void getNodeLiveness() {
            // No need to query if no workers have been added.
            if (workers.size() == 0)
                return;

            logger.debug("Get worker liveness and its configuration version");

            ClusterStatsRequest request = new ClusterStatsRequest();

            request.setRequestType(RequestType.INDIVIDUAL);
            // Caching is turned off so each round reflects the workers' present state and not an
            // earlier answer.
            request.setCacheOptions(new CacheOptions().setUseCache(false));
            request.setNodeTokens(getWorkerTokens());

            Class<LogInsightDaemon> clazz = LogInsightDaemon.class;

            // The stat id is built from LogInsightDaemon's package name and simple class name plus
            // "config-version". The same object is later used as the key for reading the response.
            StatId statId = new StatId();
            statId.setStatGroup(clazz.getPackage().getName());
            statId.setStatType(clazz.getSimpleName());
            statId.setStatName("config-version");

            request.addToSubsetRequest(statId);

            ClusterStatsResponse response = null;
            try {
                response = getStatsCommandManager().getClusterStats(request);
            } catch (DistributedConfigException | MissingConfigurationException | TException e) {
                logger.error("Failed to get cluster status", e);
                return;
            }

            // Failures are handled before live nodes, so in one round a node reported in both
            // places first counts a miss and is then checked for promotion.
            if (response.isSetFailingNodes()) {
                handleFailingNodes(response.getFailingNodes());
            }
            // Live-node handling runs only when the response carries individual data for the
            // requested stat.
            if (response.isSetStatsData()
                    && response.getStatsData().get(statId).isSetIndividualStatsData()) {
                handleLiveNodes(response.getStatsData().get(statId).getIndividualStatsData());
            }

            handleRemovedNodes();
        }
    }

    // To create an instance, use createInstance() method.
    public ClusterManager(IClusterClientCommandExecutor clusterCommandExecutor,
            IClusterManagementAlertsSender clusterAlertsSender, IConfigurationProvider configurationProvider) {
        // The holder learns the seven sections this class reads or saves, so sectionsInterestedIn
        // reports them all and configure delivers them here.
        configurationHolder = new ConfigurationHolder();

        configurationHolder.addSectionInterestedByItself(DistributedConfig.class);
        configurationHolder.addSectionInterestedByItself(LogUiConfig.class);
        configurationHolder.addSectionInterestedByItself(Log4JConfig.class);
        configurationHolder.addSectionInterestedByItself(ServiceRegistryConfig.class);
        configurationHolder.addSectionInterestedByItself(ApiServerConfig.class);
        configurationHolder.addSectionInterestedByItself(SecurityConfig.class);
        configurationHolder.addSectionInterestedByItself(LogImporterConfig.class);

        this.clusterCommandExecutor = clusterCommandExecutor;
        this.clusterAlertsSender = clusterAlertsSender;
        this.masterHeartbeatProber = new MasterHeartbeatProber();
        // The prober and the port manager are registered with the same holder after the sections
        // are declared, so they are configured together with this class.
        configurationHolder.register(masterHeartbeatProber);
        this.portManager = new PortManager();
        configurationHolder.register(portManager);
        this.configurationProvider = configurationProvider;
    }

    /**
     * Synchronized with getInstance, so readers see the newest instance. Each call builds a fresh
     * manager and replaces the stored one, whose workers map and prober are no longer reachable
     * through getInstance.
     */
    public static synchronized ClusterManager createInstance(IClusterClientCommandExecutor clusterCommandExecutor,
                                                             IClusterManagementAlertsSender clusterAlertsSender,
                                                             IConfigurationProvider configurationProvider) {
        instance = new ClusterManager(clusterCommandExecutor, clusterAlertsSender, configurationProvider);
        return instance;
    }

    public static synchronized ClusterManager getInstance() {
        return instance;
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        // Delegates to the holder, which stores the sections that the getConfiguration calls below
        // read back.
        configurationHolder.configure(configs);
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        // The dryRun flag is passed straight through; the holder alone decides what a dry run
        // changes.
        return configurationHolder.reconfigure(configs, dryRun);
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configurationHolder.sectionsInterestedIn();
    }

    public boolean isInitialized() {
        return configuredAndInitialized;
    }

    public StrataNodeInfo getMaster() {
        return master;
    }

    /**
     * Members are workers in CONNECTED, DISCONNECTED or MAINTENANCE; MEMBERSHIP_PENDING and any
     * other status are excluded. Each call returns a new list, a snapshot taken under each node's
     * lock.
     */
    public List<StrataNodeInfo> getMemberWorkers() {
        List<StrataNodeInfo> memberWorkers = new ArrayList<StrataNodeInfo>();
        for (StrataNodeInfo worker : workers.values()) {
            if (isStatus(worker, StrataNodeStatus.CONNECTED, StrataNodeStatus.DISCONNECTED, StrataNodeStatus.MAINTENANCE)) {
                memberWorkers.add(worker);
            }
        }
        return memberWorkers;
    }

    /**
     * Always reports success; the request carries nothing that is used. The result lists workers
     * whose status is MAINTENANCE at the moment of the walk.
     */
    public GetMaintenanceNodesResult getMaintenanceNodes(GetMaintenanceNodesRequest request) {
        List<StrataNodeInfo> maintWorkers = new ArrayList<StrataNodeInfo>(workers.size());
        for (StrataNodeInfo worker : workers.values()) {
            if (isStatus(worker, StrataNodeStatus.MAINTENANCE)) {
                maintWorkers.add(worker);
            }
        }
        return new GetMaintenanceNodesResult().setSucceed(true).setMaintenanceNodes(maintWorkers);
    }

    /**
     * Builds the SetConfigRequest a new worker is seeded with. It asks the provider for the
     * configuration on behalf of the worker's token with last known generation 0, copies the
     * master token, generation and blob, and then adds the cluster certificate. Callers run it
     * outside setConfigMutex.
     */
    private SetConfigRequest prepareSeedConfig(String workerToken) throws ConfigurationException {
        GetConfigRequest getRequest = new GetConfigRequest();
        getRequest.setWorkerToken(workerToken);
        getRequest.setLastKnownConfigGeneration(0);

        GetConfigResult getResult = configurationProvider.getConfig(getRequest);

        SetConfigRequest setRequest = new SetConfigRequest();
        // the master's token
        setRequest.setMasterToken(getResult.getMasterToken());
        setRequest.setConfigGeneration(getResult.getConfigGeneration());
        setRequest.setConfigBlob(getResult.getConfigBlob());

        // A failure to read the certificate is only logged. The request is still returned, just
        // without a certificate blob.
        try {
            SslCertificateManager sslCertificateManager = SslCertificateManager.getInstance();
            byte[] certificateBlob = sslCertificateManager.getClusterKeystoreBlob();
            setRequest.setKeystoreBlob(certificateBlob);
        } catch (Exception e) {
            logger.error("Error getting cluster certificate from the certificate manager", e);
        }

        return setRequest;
    }

    /**
     * Uses the same status filter as getMemberWorkers, but collects only tokens, in the set type
     * the stats request takes.
     */
    private Set<String> getWorkerTokens() {
        Set<String> workerTokens = new TinySet<String>();
        for (StrataNodeInfo worker : workers.values()) {
            if (isStatus(worker, StrataNodeStatus.CONNECTED, StrataNodeStatus.DISCONNECTED, StrataNodeStatus.MAINTENANCE)) {
                workerTokens.add(worker.getToken());
            }
        }
        return workerTokens;
    }

    /**
     * Returns a fresh list of applicants still waiting for approval. approveMembership acts only
     * on these entries.
     */
    public List<StrataNodeInfo> getMembershipPendingWorkers() {
        List<StrataNodeInfo> membershipPendingWorkers = new ArrayList<StrataNodeInfo>();
        for (StrataNodeInfo worker : workers.values()) {
            if (isStatus(worker, StrataNodeStatus.MEMBERSHIP_PENDING)) {
                membershipPendingWorkers.add(worker);
            }
        }
        return membershipPendingWorkers;
    }

    /**
     * The master's token is checked first, so it must already be set. Tokens unknown to the map
     * give NON_MEMBER; that is the value join treats as rejected.
     */
    public StrataNodeStatus getNodeStatus(String token) {
        if (token.equals(master.getToken())) {
            return master.getStatus();
        }

        StrataNodeInfo worker = workers.get(token);
        if (worker == null) {
            return StrataNodeStatus.NON_MEMBER;
        } else {
            return getStatus(worker);
        }
    }

    /**
     * Hosts match case-insensitively and ports exactly. Workers are checked before the master, and
     * the first match in the map's iteration order wins.
     */
    public StrataNodeStatus getNodeStatus(String host, int port) {
        for (StrataNodeInfo worker : workers.values()) {
            if (worker.getHost().equalsIgnoreCase(host) && worker.getPort() == port) {
                return getStatus(worker);
            }
        }

        if (master.getHost().equalsIgnoreCase(host) && master.getPort() == port) {
            return master.getStatus();
        } else {
            return StrataNodeStatus.NON_MEMBER;
        }
    }

    /**
     * Rewrites the master's address. It canonicalizes the given host, points the existing master
     * entry at its resolved IP, and then, under the mutex, writes the master daemon entry as
     * STANDALONE on the current host and saves only the distributed section. An unresolvable host
     * is rethrown to the caller.
     */
    protected void updateMasterInfo(StrataNodeInfo masterInfo) throws Exception {

        // resolve the master node, since the caller might have provided an
        // ip-based fqdn of the node
        masterInfo.setHost(NetUtils.canonicalizeIp(masterInfo.getHost()));
        logger.info(String.format("Updating master with info: %s", masterInfo));

        // determine the master's IP address

        if (master != null) {
            // The resolved IP text, not the hostname, is what the in-memory master entry keeps.
            try {
                InetAddress masterAddr = InetAddress.getByName(masterInfo.getHost());
                String masterIP = masterAddr.getHostAddress();
                master.setHost(masterIP);
            } catch (UnknownHostException e) {
                logger.error("The master's hostname cannot be resolved", e);
                throw e;
            }
        }

        synchronized (setConfigMutex) {
            List<IConfigSectionHandler> configsToSave = new ArrayList<IConfigSectionHandler>();

            logger.info("Set the master's hostname: " + masterInfo.getHost());
            DistributedConfig distributedConfig = (DistributedConfig) configurationHolder
                    .getConfiguration(DistributedConfig.class);
            distributedConfig.setDaemonOnCurrentHost(StrataNodeType.STANDALONE, masterInfo, true);
            configsToSave.add(distributedConfig);

            SetConfigResult result = setConfigOnStandalone(configsToSave);
            // An error that comes with a failed-workers list does not abort here; only an error
            // with no failed workers throws.
            if (result.isSetError() && !result.isSetFailedWorkers()) {
                logger.error("Failed to save configs on master.");
                throw new Exception("Failed to save configs on master");
            }
        }
    }

    /**
     * Checks whether the configured master host resolves to an address of the
     * current host. If it does not, an alert is sent and false is returned.
     */
    public boolean validateMasterHostConfiguration() throws Exception {
        DaemonInfo masterDaemon = null;
        // The master daemon is read under the mutex so the read does not overlap a handler that is
        // editing the distributed configuration.
        synchronized (setConfigMutex) {
            DistributedConfig distrConfig = (DistributedConfig) (Object) configurationHolder
                    .getConfiguration(DistributedConfig.class);
            masterDaemon = distrConfig.getMasterDaemon();
        }

        // When no master daemon is configured, or StringUtils.empty reports its host empty, the
        // cluster counts as unconfigured and the check passes.
        if (masterDaemon == null || StringUtils.empty(masterDaemon.getHost())) {
            logger.info("Cluster not configured, skipping host check.");
            return true;
        }

        String configuredHost = masterDaemon.getHost();
        InetAddress address = null;
        try {
            // An unresolvable name leaves address null, which skips both checks below and ends in
            // the error log and alert.
            address = InetAddress.getByName(configuredHost);
        } catch (UnknownHostException ee) {
            logger.error("Could not resolve master address.", ee);
        }

        if (address != null && NetUtils.isCurrentHostAddress(address)) {
            return true;
        }

        // When the configured value is a name, the resolved IP is appended in parentheses so the
        // log and the alert show both. When the configured value already equals that IP text,
        // nothing is added.
        if (address != null && !configuredHost.equals(address.getHostAddress()))
            configuredHost = configuredHost + " (currently resolves to " + address.getHostAddress() + ")";

        String error = String.format(
                "The configured host is invalid. Either the hostname could not be resolved" +
                " or the current IP does not match configuration." + " Configured address: %s." +
                " Please make sure the master is configured using a fully qualified domain name as required.",
                configuredHost);
        logger.error(error);

        // The alert carries the possibly annotated host text along with the configured port and
        // token of the master daemon.
        StrataNodeInfo info = new StrataNodeInfo();
        info.setHost(configuredHost);
        info.setPort(masterDaemon.getPort());
        info.setToken(masterDaemon.getToken());

        clusterAlertsSender.sendAlert(ClusterManagementEventType.MASTER_ADDRESS_CHANGED, info, null);
        return false;
    }

    /**
     * Checks run in a fixed order: license, duplicate host and port, FIPS mode, version present,
     * version equal, master reached through a virtual address, IP family. The first failure
     * returns an encoded error key. Only an applicant that passes every check is stored, with the
     * master info updated if needed, and an alert is sent.
     */
    public ApplyMembershipResult applyMembership(ApplyMembershipRequest request) {
        ApplyMembershipResult result = new ApplyMembershipResult();
        try {
            StrataNodeInfo workerInfo = request.getWorkerInfo();
            logger.info("Received a membership request from " + workerInfo);

            SystemLicenseState licenseState = LicenseCheck.getInstance().getSystemLicenseState();
            if (!licenseState.isLicensedFor(SystemLicenseState.LicenseCapability.CLUSTER)) {
                logger.error("Not licensed for adding workers to cluster");
                result.setSucceed(false).setError(
                        I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.notLicensedForAcceptingWorker")
                );
                return result;
            }


            // check if this request is an existing pending request
            // check if the worker is already a member
            for (StrataNodeInfo worker : workers.values()) {
                if (!worker.getHost().equalsIgnoreCase(workerInfo.getHost()) || worker.getPort() != workerInfo.getPort()) {
                    continue;
                }

                // Determines whether this is a duplicate pending request
                // or a duplicate request from an existing member.
                if (isStatus(worker, StrataNodeStatus.MEMBERSHIP_PENDING)) {
                    logger.error("Duplicate pending requests");
                    result.setSucceed(false).setError(
                            I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.duplicatePendingRequests")
                    );
                    return result;
                } else {
                    logger.error("This node is already a member. Please remove the node first.");
                    result.setSucceed(false).setError(
                            I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.isAlreadyAMember")
                    );
                    return result;
                }
            }


            //check if the worker FIPS mode is compatible
            if (workerInfo.isFips() != FIPS.getInstance().isFIPSModeEnabled()) {
                logger.info("Worker node's fips mode doesn't match master's FIPS mode");
                if (FIPS.getInstance().isFIPSModeEnabled()) {
                    result.setSucceed(false).setError(I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.membershipMustBeFipsEnabled"));
                } else {
                    result.setSucceed(false).setError(I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.membershipMustBeFipsDisabled"));
                }
                return result;
            }

            //check if the worker node version matches with master version
            if (!workerInfo.isSetVersion()) {
                logger.info("Worker did not set version number in its membership application");
                result.setSucceed(false).setError(I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.membershipApplicationNoVersion"));
                return result;
            }

            if (!workerInfo.getVersion().equals(masterVersion)) {
                logger.info("Worker with different version number than master tried to apply for membership");
                result.setSucceed(false).setError(I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.membershipApplicationDifferentVersion"));
                return result;
            }

            // The host checked here is the master address the worker used to reach this node, as
            // carried in the request.
            if (NetUtils.isAddressVirtual(request.getMasterInfo().getHost())) {
                logger.info("Unable to join cluster through virtual IP/FQDN");
                result.setSucceed(false).setError(I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.membershipApplicationCannotJoinThroughVirtualAddress"));
                return result;
            }

            //check whether the master is IPv6 favored and the master address is IPv4, or vice versa
            if (NetUtils.isIPv6Favored() && NetUtils.isIPv4(request.getMasterInfo().getHost())) {
                logger.info("Unable to join cluster through IPv4");
                result.setSucceed(false).setError(I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.membershipApplicationCannotJoinThroughIPv4"));
                return result;
            } else if (!NetUtils.isIPv6Favored() && NetUtils.isIPv6(request.getMasterInfo().getHost())) {
                logger.info("Unable to join cluster through IPv6");
                result.setSucceed(false).setError(I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.membershipApplicationCannotJoinThroughIPv6"));
                return result;
            }

            // add a request to workers
            workers.put(workerInfo.getToken(), new StrataNodeInfo(workerInfo));

            // When the stored master host is a wildcard local address, it is replaced with the
            // address the worker used, so the reply below carries a master address the worker can
            // reach.
            if (NetUtils.isAnyLocalAddress(master.getHost())) {
                updateMasterInfo(request.getMasterInfo());
            }

            LogUiConfig logUiConfig = (LogUiConfig) (Object) configurationHolder.getConfiguration(LogUiConfig.class);

            result.setMaster(master);
            // The web UI port comes from the LogUiConfig section held by this class.
            result.setMasterWebuiPort(logUiConfig.getWebuiPort());
            result.setSucceed(true);

            logger.info("Membership application request was successfully submitted");

            clusterAlertsSender.sendAlert(ClusterManagementEventType.WORKER_MEMBERSHIP_REQUEST_RECEIVED,
                    master, workerInfo);
        } catch (Exception e) {
            logger.error("Failed to apply for membership: ", e);
            result.setSucceed(false).setError(I18nUtil.encodeKey(
                    "com.vmware.loginsight.daemon.upgrade.ClusterManager.failedToApplyMembership", e.toString()));
        }
        return result;
    }

    /**
     * Drives approval of a pending applicant. It rejects or enforces the allowed-node limit, sets
     * the token on the worker, records and saves the daemon under the mutex, sends the seed
     * configuration, and finally swaps the entry from MEMBERSHIP_PENDING to CONNECTED. Each
     * failure path drops the pending entry except the one for a failed config save.
     */
    public ApproveMembershipResult approveMembership(ApproveMembershipRequest request) {
        ApproveMembershipResult result = new ApproveMembershipResult();
        result.setSucceed(true);
        StrataNodeInfo worker = workers.get(request.getWorkerInfo().getToken());
        // Approval requires an entry that is still MEMBERSHIP_PENDING; a member or an unknown
        // token gets notRequestedMembership.
        if (worker == null || !isStatus(worker, StrataNodeStatus.MEMBERSHIP_PENDING)) {
            logger.error("The worker has not requested membership.");
            result.setSucceed(false).setError(I18nUtil.encodeKey(
                    "com.vmware.loginsight.daemon.upgrade.ClusterManager.notRequestedMembership"));
        } else {
            try {
                // A rejection removes the pending entry, still reports success, and sends a denied
                // alert.
                if (!request.isApproved()) {
                    logger.info("The admin rejects a pending request: " + request.getWorkerInfo());
                    workers.remove(worker.getToken());
                    result.setSucceed(true);
                    clusterAlertsSender.sendAlert(ClusterManagementEventType.WORKER_MEMBERSHIP_REQUEST_DENIED, master,
                            request.getWorkerInfo());
                    return result;
                }

                // if we have already reached the allowed limit of nodes, then don't admit
                if ((getMemberWorkers().size() + 1) >= maxNodesAllowed()) {
                    String message = "The maximal number of allowed nodes (" + maxNodesAllowed() + ") has been reached. No more nodes can be admitted.";
                    logger.info(message);
                    workers.remove(worker.getToken());
                    result.setSucceed(false).setError(message);
                    clusterAlertsSender.sendAlert(ClusterManagementEventType.ALLOWED_CLUSTER_NODE_COUNT_EXCEEDED, master,
                            request.getWorkerInfo());
                    return result;
                }

                logger.info("The admin approves a pending request: " + request.getWorkerInfo());
                StrataNodeInfo workerInfo = request.getWorkerInfo();
                // The worker's token is set on the worker before any configuration is touched.
                // Only when that call succeeds is the daemon written into the saved configuration.
                SetTokenResult setTokenResult = clusterCommandExecutor
                        .setTokenOnWorker(workerInfo.getHost(), workerInfo.getPort(), workerInfo.getToken());
                if (setTokenResult.isSucceed()) {
                    logger.info("Set the worker's token succeeded (" + request + ")");

                    synchronized (setConfigMutex) {
                        // update configuration file
                        DistributedConfig distributedConfig = (DistributedConfig) configurationHolder
                                .getConfiguration(DistributedConfig.class);
                        distributedConfig.addDaemonOnCurrentHost(StrataNodeType.WORKER, workerInfo);
                        SetConfigResult setConfigResult = updateRequiredConfigOnStandalone();
                        // If saving fails, the daemon just added is removed again from the
                        // in-memory DistributedConfig, so the in-memory list matches what was last
                        // saved.
                        if (setConfigResult.isSetError()) {
                            logger.info("Set configuration file failed: " + setConfigResult.getError());
                            result.setSucceed(false).setError(setConfigResult.getError());
                            DaemonInfo daemon = distributedConfig.getDaemonForToken(workerInfo.getToken());
                            distributedConfig.getDaemons().remove(daemon);
                            return result;
                        }
                        logger.info("Set configuration file successfully");
                    }

                    // The seed configuration reflects the save just made, because it is read back
                    // from the provider after the daemon was added.
                    SetConfigRequest seedConfig = prepareSeedConfig(workerInfo.getToken()); //This is not in lock
                    SetConfigResult setSeedConfigResult = clusterCommandExecutor
                            .setWorkerBootstrapped(workerInfo.getHost(), workerInfo.getPort(), seedConfig);

                    // A failed seed push removes the pending entry from the map and returns the
                    // worker's error text.
                    if (setSeedConfigResult.isSetError()) {
                        logger.error(
                                "Setting worker seed configuration failed: " + setSeedConfigResult.getError());
                        logger.error("Bootstrap aborted due to failed seed config on " + workerInfo.getHost()
                                + ":" + workerInfo.getPort());
                        result.setSucceed(false).setError(setSeedConfigResult.getError());
                        workers.remove(worker.getToken());
                        return result;
                    } else  {
                        logger.info("Set seed configuration successfully");
                    }

                    // If another thread already moved the entry out of MEMBERSHIP_PENDING, the
                    // call still reports success but sends neither the limit alert nor the
                    // approval alert.
                    if (!compareAndSwap(worker, StrataNodeStatus.MEMBERSHIP_PENDING,
                            StrataNodeStatus.CONNECTED)) {
                        result.setSucceed(true);
                        return result;
                    }

                    //check if the number of supported nodes has been exceeded
                    if ((getMemberWorkers().size() + 1) > maxNodesSupported()) {
                        String message = "The maximal number of supported nodes (" + maxNodesSupported() + ") has been exceeded.";
                        logger.info(message);
                        clusterAlertsSender.sendAlert(ClusterManagementEventType.SUPPORTED_CLUSTER_NODE_COUNT_EXCEEDED, master,
                                worker);
                    }


                    clusterAlertsSender.sendAlert(ClusterManagementEventType.WORKER_MEMBERSHIP_REQUEST_APPROVED,
                            master, worker);
                } else {
                    logger.error(
                            "Set the worker's token failed (" + request + "):" + setTokenResult.getError());
                    result.setSucceed(false).setError(setTokenResult.getError());
                    workers.remove(worker.getToken());
                }
            } catch (Exception e) {
                // Any exception in the approval steps drops the pending entry and returns an
                // encoded failure with the exception message.
                workers.remove(worker.getToken());
                logger.error("Failed to grant the membership to a cluster", e);
                result.setSucceed(false).setError(I18nUtil.encodeKey(
                        "com.vmware.loginsight.daemon.upgrade.ClusterManager.failedToGrant", e.getMessage()));
            }
        }
        return result;
    }

    /**
     * Removes a member. The master's own token is refused and unknown tokens are rejected. Under
     * the mutex the daemon is removed from the configuration and the required sections are saved,
     * and the daemon is put back if the save fails. After that the worker is told to unbootstrap
     * and shut down, dropped from the map, announced in an alert, and removed from Cassandra by
     * host.
     */
    public RemoveMembershipResult removeMembership(RemoveMembershipRequest request) {
        RemoveMembershipResult result = new RemoveMembershipResult();

        try {
            // remove the worker and update the config file
            if (master.getToken().equals(request.getToken())) {
                result.setSucceed(false).setError(I18nUtil.encodeKey(
                        "com.vmware.loginsight.daemon.upgrade.ClusterManager.cannotRemoveStandaloneNode"));
                return result;
            }

            logger.info("Remove a worker:" + request);

            if (!workers.containsKey(request.getToken())) {
                logger.error("There is no such member.");
                result.setSucceed(false)
                        .setError(I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.noSuchMember"));
                return result;
            }

            synchronized (setConfigMutex) {
                // update configuration file
                DistributedConfig distributedConfig = (DistributedConfig) configurationHolder
                        .getConfiguration(DistributedConfig.class);
                DaemonInfo daemon = distributedConfig.getDaemonForToken(request.getToken());
                // The entry is removed from the in-memory list before saving, because the save
                // serializes that same object.
                distributedConfig.getDaemons().remove(daemon);

                SetConfigResult setConfigResult = updateRequiredConfigOnStandalone();
                if (setConfigResult.isSetError()) {
                    logger.info("Set configuration file failed: " + setConfigResult.getError());
                    result.setSucceed(false).setError(setConfigResult.getError());
                    // Rollback appends the daemon back, so its position in the list may differ
                    // from before.
                    distributedConfig.getDaemons().add(daemon);
                    return result;
                }
                logger.info("Set configuration file successfully");
            }

            // Host and port are captured before the entry leaves the map, because the shutdown
            // call and the Cassandra cleanup that follow still need them.
            StrataNodeInfo worker = workers.get(request.getToken());
            String host = worker.getHost();
            int port = worker.getPort();

            // The worker is contacted only after the configuration without it has been saved. An
            // exception from here on lands in the catch and is reported as a failure.
            clusterCommandExecutor.unbootstrapAndShutdownWorker(host, port, request.getToken(),
                    master.getToken());
            workers.remove(request.getToken());
            logger.info("Remove a worker successfully:" + request);

            result.setSucceed(true);
            clusterAlertsSender.sendAlert(ClusterManagementEventType.WORKER_MEMBERSHIP_REVOKED, master, worker);

            // Tell cassandra to forget about the removed host
            CassandraUtil.instance().assassinateNode(host);


        } catch (Exception e) {
            logger.error("Failed to remove the node membership", e);
            result.setSucceed(false)
                    .setError(I18nUtil
                            .encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.failedToRemoveNode",
                                    e.getMessage()));
        }

        return result;
    }

    /**
     * Handles a known worker reconnecting. Non-members and pending applicants are refused with an
     * alert. A changed address is persisted when host auto-detection is on, and then the worker is
     * marked CONNECTED and its miss counter is cleared.
     */
    public JoinResult join(JoinRequest request) {
        JoinResult result = new JoinResult();

        try {
            StrataNodeStatus status = getNodeStatus(request.getWorkerInfo().getToken());
            // Pending applicants count as non-members, so a worker cannot bypass approval by
            // sending a join.
            boolean nonMember = (status == StrataNodeStatus.NON_MEMBER || status == StrataNodeStatus.MEMBERSHIP_PENDING);

            if (nonMember) {
                logger.warn("Join request received from " + request.getWorkerInfo() + ": the worker is not a member of the cluster.");
                result.setSucceed(false).setError(I18nUtil
                        .encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.invalidIdentifier"));
                clusterAlertsSender.sendAlert(ClusterManagementEventType.UNKNOWN_WORKER_JOIN_REJECTED,
                        master, request.getWorkerInfo());
                return result;
            }

            StrataNodeInfo worker = workers.get(request.getWorkerInfo().getToken());
            logger.warn("Join request received from " + request.getWorkerInfo() + ": the worker is admitted.");

            String newAddress = request.getWorkerInfo().getHost();
            String oldAddress = worker.getHost();

            // If we've been notified about an IP address change, update it
            if (!NetUtils.equalIPs(newAddress, oldAddress)) {
                synchronized (setConfigMutex) {
                    DistributedConfig distributedConfig = (DistributedConfig) configurationHolder
                            .getConfiguration(DistributedConfig.class);

                    // Never overwrite static IPs
                    if (distributedConfig.isAutoDetectHost()) {
                        // update configuration file
                        distributedConfig.setDaemonForToken(StrataNodeType.WORKER, request.getWorkerInfo(), true);

                        logger.info("Worker IP changed from " + oldAddress + " to " + newAddress);

                        SetConfigResult setConfigResult = updateRequiredConfigOnStandalone();
                        if (setConfigResult.isSetError()) {
                            logger.info("Set configuration file failed: " + setConfigResult.getError());
                            result.setSucceed(false).setError(setConfigResult.getError());
                            // Rollback writes back the old StrataNodeInfo, whose host has not yet
                            // been changed, because the in-memory update below happens only after
                            // a successful save.
                            distributedConfig.setDaemonForToken(StrataNodeType.WORKER, worker, true); // rollback
                            return result;
                        }
                        logger.info("Set configuration file successfully");

                        // The map entry takes the new address only after the configuration holding
                        // it has been saved.
                        workers.get(request.getWorkerInfo().getToken()).setHost(newAddress);
                    }
                }
            }

            // The status is set without a compare, so even a worker that was in MAINTENANCE or
            // DISCONNECTED becomes CONNECTED on joining.
            setStatus(worker, StrataNodeStatus.CONNECTED);

            // Clearing the counter stops misses recorded before the rejoin from counting toward
            // the next disconnect.
            masterHeartbeatProber.resetRetryCounter(request.getWorkerInfo().getToken());

            result.setSucceed(true);
            result.setMaster(master);

            clusterAlertsSender.sendAlert(ClusterManagementEventType.WORKER_CONNECTED,
                    master, request.getWorkerInfo());

            logger.info("Worker successfully joined the cluster.");
        } catch (MissingConfigurationException e) {
            result.setSucceed(false).setError(I18nUtil.encodeKey(
                    "com.vmware.loginsight.daemon.upgrade.ClusterManager.failedToMissingSection"));
            logger.error("Failed to admit worker due to a missing section: " + e);
        } catch (Exception e) {
            result.setSucceed(false).setError(I18nUtil
                    .encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.failedToAdmitWorker", e.getMessage()));
            logger.error("Failed to admit a worker: " + e);
        }

        return result;
    }

    /**
     * Startup order matters. The master host is validated first; on failure the method waits one
     * minute and then throws. Only a valid host leads on to loading the nodes, starting the
     * prober, and making sure the API session keys exist.
     */
    public void initOnRestart() throws Exception {
        if (!this.validateMasterHostConfiguration()) {
            Thread.sleep(TimeUnit.MINUTES.toMillis(1));
            throw new InvalidMasterHostException("The configured host is invalid. Either the hostname could not be resolved"
                    + " or the current IP does not match configuration. Shutting down.");
        }
        initFromDistributedConfig();
        ensureAPISessionKeyExists();
    }

    /**
     * Saves four sections together: distributed, API server, log importer and security. Callers
     * that hold setConfigMutex therefore persist membership changes and key material in one write.
     */
    private SetConfigResult updateRequiredConfigOnStandalone() throws Exception {
        DistributedConfig distributedConfig = (DistributedConfig) configurationHolder
                .getConfiguration(DistributedConfig.class);

        List<IConfigSectionHandler> configsToSave = new ArrayList<IConfigSectionHandler>();

        configsToSave.add(distributedConfig);

        configsToSave.add(configurationHolder.getConfiguration(ApiServerConfig.class));

        configsToSave.add(configurationHolder.getConfiguration(LogImporterConfig.class));

        configsToSave.add(configurationHolder.getConfiguration(SecurityConfig.class));

        return setConfigOnStandalone(configsToSave);
    }

    /**
     * Generates the API session encryption and HMAC keys if they are missing
     * and saves the configuration when anything was generated.
     */
    protected void ensureAPISessionKeyExists() throws Exception {
        ApiServerConfig apiServerConfig = (ApiServerConfig) (Object) configurationHolder.getConfiguration(ApiServerConfig.class);
        boolean updated = false;
        if (StringUtils.empty(apiServerConfig.getSessionEncryptionKey())) {
            logger.info("Generating new API encryption key...");
            apiServerConfig.generateSessionEncryptionKey();
            updated = true;
        }
        if (StringUtils.empty(apiServerConfig.getSessionHmacKey())) {
            logger.info("Generating new API HMAC key...");
            apiServerConfig.generateSessionHmacKey();
            updated = true;
        }
        // A save failure is only logged as a warning. The generated keys stay in the in-memory
        // ApiServerConfig either way.
        if (updated) {
            SetConfigResult res = updateRequiredConfigOnStandalone();
            if (res.isSetError()) {
                logger.warn("Unable to save API encryption key settings to config, reason = " + res.getError());
            }
        }
    }

    /**
     * Serializes the given sections into one configuration XML blob and hands it to the provider
     * with the fixed generation value -42. The provider's result is returned unchanged, and each
     * caller decides which errors are fatal.
     */
    private SetConfigResult setConfigOnStandalone(List<IConfigSectionHandler> configs) throws Exception {
        String configBlob = ConfigWriter.generateConfigXml(configs, (Reader) null, false);
        SetConfigRequest r = new SetConfigRequest().setConfigBlob(configBlob).setConfigGeneration(-42);
        SetConfigResult result = configurationProvider.setConfig(r);

        return result;
    }

    /**
     * The node's host is the IP text of the daemon's socket address, not the configured name. Its
     * status is whatever the caller passes in.
     */
    private StrataNodeInfo inferNodeFromDaemon(DaemonInfo daemon, StrataNodeStatus status) {
        StrataNodeInfo node = new StrataNodeInfo();
        node.setHost(daemon.getSocket().getAddress().getHostAddress());
        node.setPort(daemon.getSocket().getPort());
        node.setToken(daemon.getToken());
        node.setStatus(status);
        return node;
    }

    /**
     * Every configured daemon starts out CONNECTED; the prober's rounds later demote unreachable
     * workers. The daemon flagged as master becomes master, and if several are flagged, the last
     * one in the list wins.
     */
    private void initFromDistributedConfig() throws MissingConfigurationException {
        DistributedConfig distributedConfig = (DistributedConfig) configurationHolder
                .getConfiguration(DistributedConfig.class);

        List<DaemonInfo> daemons = distributedConfig.getDaemons();

        for (DaemonInfo daemon : daemons) {
            StrataNodeInfo node = inferNodeFromDaemon(daemon, StrataNodeStatus.CONNECTED);
            if (daemon.getIsMaster()) {
                master = node;
            } else {
                workers.put(node.getToken(), node);
            }
        }

        // start the heartbeat prober
        masterHeartbeatProber.start();

        configuredAndInitialized = true;
    }

    /**
     * Puts a worker into MAINTENANCE or takes it out. Turning maintenance on is refused for
     * pending applicants, and asking again for a worker already in maintenance succeeds quietly
     * without an alert. Turning it off works only from MAINTENANCE, returns the worker to
     * CONNECTED, and then runs a probe round at once.
     */
    public SetMaintenanceModeResult setMaintenanceMode(SetMaintenanceModeRequest request) {
        SetMaintenanceModeResult result = new SetMaintenanceModeResult();

        if (!workers.containsKey(request.getToken())) {
            logger.error("No such a worker " + request.getToken());
            result.setSucceed(false)
                    .setError(
                            I18nUtil.encodeKey(
                                    "com.vmware.loginsight.daemon.upgrade.ClusterManager.noSuchWorker",
                                    request.getToken()));
            return result;
        }

        StrataNodeInfo s = workers.get(request.getToken());
        if (request.isOn()) {
            // The entry can still be null here because another handler may remove it between the
            // containsKey check and this get.
            if (s == null || isStatus(s, StrataNodeStatus.MEMBERSHIP_PENDING)) {
                logger.error("Failed to set the node into the MAINTENANCE mode because the node "
                        + request.getToken() + " is not a member");
                result.setSucceed(false).setError(I18nUtil.encodeKey(
                        "com.vmware.loginsight.daemon.upgrade.ClusterManager.failedToSetNode", request.getToken()));
            } else {
                if (isStatus(s, StrataNodeStatus.MAINTENANCE)) {
                    logger.warn(String.format(
                            "Received request to set node %s into MAINTENANCE, but it already was.",
                            request.getToken()));
                    result.setSucceed(true);
                } else {
                    // This is a plain set, not a swap, so both a CONNECTED and a DISCONNECTED
                    // worker enter MAINTENANCE.
                    setStatus(s, StrataNodeStatus.MAINTENANCE);
                    clusterAlertsSender.sendAlert(ClusterManagementEventType.WORKER_MAINTENANCE_STARTED,
                            master, s);
                    result.setSucceed(true);
                }
            }
        } else {
            // The compare-and-swap makes turning maintenance off apply only to a worker that is
            // really in MAINTENANCE; any other status falls through to the error.
            if (s != null && compareAndSwap(s, StrataNodeStatus.MAINTENANCE, StrataNodeStatus.CONNECTED)) {
                logger.info("Remove the node " + request.getToken() + " from the MAINTENANCE mode.");
                clusterAlertsSender.sendAlert(ClusterManagementEventType.WORKER_MAINTENANCE_ENDED, master, s);
                // The probe round runs synchronously on the caller's thread, so an unreachable
                // worker starts counting misses at once instead of waiting for the next scheduled
                // round.
                masterHeartbeatProber.getNodeLiveness();
                CACertificateDO.checkAndRestoreTruststore();
                result.setSucceed(true);
            } else {
                logger.error(
                        "Failed to remove the node from the MAINTENANCE mode because the node "
                                + request.getToken() + " was not in the MAINTENANCE mode");
                result.setSucceed(false).setError(
                        I18nUtil.encodeKey(
                                "com.vmware.loginsight.daemon.upgrade.ClusterManager.failedToRemoveNodeMaintenance",
                                request.getToken()));
            }
        }
        return result;
    }

    /**
     * Read again on every call, so a reconfigured limit applies to the next request.
     * approveMembership treats it as an alert-only limit, while addWorkerDaemon treats it as a
     * refusal.
     */
    private int maxNodesSupported() throws MissingConfigurationException {
        ServiceRegistryConfig config = (ServiceRegistryConfig) (Object) configurationHolder
                .getConfiguration(ServiceRegistryConfig.class);

        return config.getMaxSupportedNodes();
    }

    /**
     * The hard limit: approveMembership and joinWithToken read it again on every call and refuse
     * workers once it is reached.
     */
    private int maxNodesAllowed() throws MissingConfigurationException {
        ServiceRegistryConfig config = (ServiceRegistryConfig) (Object) configurationHolder
                .getConfiguration(ServiceRegistryConfig.class);

        return config.getMaxAllowedNodes();
    }

    /**
     * Checks under the node's lock whether its status equals any of the given values. Called with
     * no values, it returns false.
     */
    private boolean isStatus(StrataNodeInfo nodeInfo, StrataNodeStatus... values) {
        synchronized (nodeInfo) {
            for (int i = 0; i < values.length; ++i) {
                if (nodeInfo.getStatus().equals(values[i])) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reads under the same per-node lock that setStatus and compareAndSwap use.
     */
    private StrataNodeStatus getStatus(StrataNodeInfo nodeInfo) {
        synchronized (nodeInfo) {
            return nodeInfo.getStatus();
        }
    }

    /**
     * Takes the node's lock so the write does not interleave with compareAndSwap on the same node.
     */
    private void setStatus(StrataNodeInfo nodeInfo, StrataNodeStatus value) {
        synchronized (nodeInfo) {
            nodeInfo.setStatus(value);
        }
    }

    /**
     * Admits a worker that presents a join token. It applies the hard node limit, validates the
     * token here or, failing that, on the other daemons, runs the compatibility checks, fixes a
     * wildcard master address, and records and saves the worker. On success the result carries the
     * seed configuration the worker needs to bootstrap.
     */
    public JoinWithTokenResult joinWithToken(JoinWithTokenRequest request) {
        JoinWithTokenResult result = new JoinWithTokenResult();
        try {
            //if we have already reached the allowed limit of nodes, then don't admit
            if ((getMemberWorkers().size() + 1) >= maxNodesAllowed()) {
                String message = "The maximal number of allowed nodes (" + maxNodesAllowed() + ") has been reached. No more nodes can be admitted.";
                logger.info(message);
                result.setSucceed(false).setError(message);
                return result;
            }
            DistributedConfig distributedConfig = (DistributedConfig) configurationHolder
                    .getConfiguration(DistributedConfig.class);

            StrataNodeInfo workerInfo = request.getWorkerInfo();
            logger.info(workerInfo + " is trying to connect to master.");

            if (!request.isSetJoinToken()) {
                logger.error("The token has not been set");
                result.setSucceed(false).setError(
                        I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.tokenNotSet"));
                return result;
            }

            // The token is first checked against this node's own JoinTokenManager; the other
            // daemons are asked only when that check fails.
            Boolean isValidToken = JoinTokenManager.getInstance().validateToken(request.getJoinToken());
            if (!isValidToken) {
                //Check if token validates broadcast-ing to other workers

                DaemonClientStubManager manager = DaemonClientStubManager.getInstance();
                List<CompletableFuture<Boolean>> futures = new ArrayList<CompletableFuture<Boolean>>();
                // Each other daemon gets its own asynchronous check. A TException from one stub
                // counts as a false answer, so one unreachable daemon cannot reject the token by
                // itself.
                for(DaemonCommands.Iface stub : manager.getOtherDaemonStubs((int) RPC_TIMEOUT)) {
                    CompletableFuture<Boolean> future = CompletableFuture.supplyAsync(() -> {
                        try {
                            if (stub.validateToken(request.getJoinToken())) {
                                return true;
                            }
                        } catch (TException te) {
                            logger.warn(String.format("ValidateToken failed"), te);
                        }
                        return false;
                    });
                    futures.add(future);
                }
                // Waits for every check to finish before deciding. The token is valid if any
                // daemon accepted it. With no other daemons, allOf over an empty array completes
                // at once and the token stays invalid.
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                isValidToken = futures.stream().
                    anyMatch(e -> {
                        try {
                            return e.get();
                        } catch (InterruptedException | ExecutionException ignore) {}
                        return false;
                    });
            }

            if (isValidToken) {
                // Returns null when the worker is compatible, or the encoded error key of the
                // first failed check.
                String error = checkWorkerCompatibility(request);
                if (error != null) {
                    result.setSucceed(false).setError(error);
                    return result;
                }

                // As in applyMembership, a wildcard master host is replaced with the address the
                // worker used before the reply is built.
                if (NetUtils.isAnyLocalAddress(master.getHost())) {
                    updateMasterInfo(request.getMasterInfo());
                }

                LogUiConfig logUiConfig = (LogUiConfig) (Object) configurationHolder.getConfiguration(LogUiConfig.class);
                result.setMasterWebuiPort(logUiConfig.getWebuiPort());
                logger.info("Join request has successfully reached the master");

                // addWorkerDaemon returns null on success or an error message. Only on success is
                // the seed configuration built, after the save, so it includes the new worker.
                error = addWorkerDaemon(workerInfo, distributedConfig);
                if (error == null) {
                    SetConfigRequest seedConfig = prepareSeedConfig(workerInfo.getToken()); //This is not in lock

                    result.setSeedConfig(seedConfig);
                    result.setMasterToken(workerInfo.getToken());
                    result.setSucceed(true);
                    // Whichever way the swap turns out, the same successful result is returned,
                    // either here or at the end of the method.
                    if (compareAndSwap(workers.get(workerInfo.getToken()), StrataNodeStatus.MEMBERSHIP_PENDING,
                            StrataNodeStatus.CONNECTED)) {
                        return result;
                    }
                } else {
                    result.setSucceed(false).setError(error);
                    return result;
                }
            } else {
                logger.error("The token is incorrect.");
                result.setSucceed(false).setError(
                        I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.incorrectToken"));
            }
        } catch (TException ex) {
            logger.error(String.format("ValidateToken failed"), ex);
            result.setSucceed(false).setError(
                    I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.validateTokenFailed",
                            ex.toString()));
        } catch (Exception e) {
            logger.error("Failed to join with token: ", e);
            result.setSucceed(false).setError(
                    I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.failedToJoinWithToken", e.toString()));
        }
        return result;
    }

    /**
     * Runs entirely under setConfigMutex. Unlike approval, the supported limit here refuses: with
     * maxNodesSupported 3 and 3 member workers, 3+1 > 3 returns the message. Otherwise the worker
     * is stored, added to the distributed configuration, saved on its own, and then saved again
     * with the other required sections.
     */
    private String addWorkerDaemon(StrataNodeInfo workerInfo, DistributedConfig distributedConfig) throws Exception {
        synchronized (setConfigMutex) {
        //check if the number of supported nodes has been exceeded
        if ((getMemberWorkers().size() + 1) > maxNodesSupported()) {
                return "The maximal number of supported nodes (" + maxNodesSupported() + ") has been exceeded.";
            }

        // The map gets a copy of the request's worker info, which is the entry getMemberWorkers
        // and the prober see from then on.
        workers.put(workerInfo.getToken(), new StrataNodeInfo(workerInfo));

        // update configuration file
        distributedConfig.addDaemonOnCurrentHost(StrataNodeType.WORKER, workerInfo);
        List<IConfigSectionHandler> configsToSave = new ArrayList<IConfigSectionHandler>();
        configsToSave.add(distributedConfig);
        SetConfigResult res = setConfigOnStandalone(configsToSave);
        // As in updateMasterInfo, an error with a failed-workers list is tolerated, while any
        // other error throws to joinWithToken's catch.
        if (res.isSetError() && !res.isSetFailedWorkers()) {
            logger.error("Failed to save configs on master.");
            throw new Exception("Failed to save configs on master");
        }

            SetConfigResult setConfigResult = updateRequiredConfigOnStandalone();
        if (!setConfigResult.isSetError()) {
            logger.info("Set configuration file successfully");
            } else {
                logger.info("Set configuration file failed: " + setConfigResult.getError());
                DaemonInfo daemon = distributedConfig
                        .getDaemonForToken(workerInfo.getToken());
                distributedConfig.getDaemons().remove(daemon);
                return setConfigResult.getError();
            }
        }


        return null;
    }

    /**
     * Runs the same checks as applyMembership except the duplicate host-and-port check, in the
     * same order, and returns the first failure's encoded key or null.
     */
    private String checkWorkerCompatibility(JoinWithTokenRequest request) throws Exception {
        StrataNodeInfo workerInfo = request.getWorkerInfo();
        SystemLicenseState licenseState = LicenseCheck.getInstance().getSystemLicenseState();
        if (!licenseState.isLicensedFor(SystemLicenseState.LicenseCapability.CLUSTER)) {
            logger.error("Not licensed for adding workers to cluster");
            return I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.notLicensedForAcceptingWorker");
        }

        // check if the worker FIPS mode is compatible
        if (workerInfo.isFips() != FIPS.getInstance().isFIPSModeEnabled()) {
            logger.info("Worker node's fips mode doesn't match master's FIPS mode");
            if (FIPS.getInstance().isFIPSModeEnabled()) {
                return I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.membershipMustBeFipsEnabled");
            } else {
                return I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.membershipMustBeFipsDisabled");
            }
        }

        // Check if the worker node version matchs with master version
        if (!workerInfo.isSetVersion()) {
            logger.info("Worker did not set version number in join request");
            return I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.membershipApplicationNoVersion");
        }

        if (!workerInfo.getVersion().equals(masterVersion)) {
            logger.info("Worker has a different version number than master");
            return I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.membershipApplicationDifferentVersion");
        }


              // The host checked is the master address from the request, which is the address the
              // worker used.
              if (NetUtils.isAddressVirtual(request.getMasterInfo().getHost())) {
            logger.info("Unable to join cluster through virtual IP/FQDN");
            return I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.membershipApplicationCannotJoinThroughVirtualAddress");
        }

        if (NetUtils.isIPv6Favored() && NetUtils.isIPv4(request.getMasterInfo().getHost())) {
            logger.info("Unable to join cluster through IPv4");
            return I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.membershipApplicationCannotJoinThroughIPv4");
        } else if (!NetUtils.isIPv6Favored() && NetUtils.isIPv6(request.getMasterInfo().getHost())) {
            logger.info("Unable to join cluster through IPv6");
            return I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.ClusterManager.membershipApplicationCannotJoinThroughIPv6");
        }

        return null;
    }

    /**
     * Changes the status only if it still equals the expected one, all under the node's lock.
     * Example: two threads each try MEMBERSHIP_PENDING to CONNECTED; the first returns true, and
     * the second sees CONNECTED and returns false.
     */
    private boolean compareAndSwap(StrataNodeInfo nodeInfo, StrataNodeStatus from, StrataNodeStatus to) {
        synchronized (nodeInfo) {
            StrataNodeStatus current = nodeInfo.getStatus();
            if (!current.equals(from)) {
                return false;
            }
            nodeInfo.setStatus(to);
            return true;
        }
    }

}
