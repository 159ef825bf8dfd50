/*
 * Turns this daemon into a worker of a cluster master and keeps watching that master afterwards.
 * setNodeTypeOnWorker builds the worker's identity and registers it with the master in one of two
 * ways: through a join token, or through a membership application that waits for approval.
 * setTokenOnWorker then stores the accepted token and starts the heartbeat prober, and
 * initOnRestart starts the prober again from saved configuration. The fields myself and master are
 * shared between these methods and the inner prober. configure must run before any method that
 * reads DistributedConfig from the holder.
 */
package com.vmware.loginsight.daemon;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.jointoken.JoinWithTokenRequest;
import com.vmware.loginsight.commons.jointoken.JoinWithTokenResult;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.commons.security.FIPS;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.PersistentNodeToken;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.daemon.protocol.commands.ApplyMembershipRequest;
import com.vmware.loginsight.daemon.protocol.commands.ApplyMembershipResult;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.SetNodeTypeRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetNodeTypeResult;
import com.vmware.loginsight.daemon.protocol.commands.SetTokenRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetTokenResult;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeType;
import com.vmware.loginsight.firewall.PortManager;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.stats.CacheOptions;
import com.vmware.loginsight.stats.NodeStatsRequest;
import com.vmware.loginsight.stats.NodeStatsResponse;
import com.vmware.loginsight.stats.StatId;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Serves as a Configurable, so the daemon's configuration calls reach the holder, and through it
 * the prober and port manager.
 */
public class WorkerNodeManager implements Configurable {

    private static final Logger logger = CustomLogger.getLogger(WorkerNodeManager.class);

    /**
     * Holds the DistributedConfig section and the registered prober and port manager, so one
     * configure or reconfigure call reaches all of them.
     */
    private final ConfigurationHolder configurationHolder;

    /**
     * Keeps the node token outside memory: setTokenOnWorker writes it and unbootstrap deletes it.
     */
    private final PersistentNodeToken persistentNodeToken = new PersistentNodeToken();

    /**
     * Is null until the master accepts a join or membership request in this process; while it is
     * null, setTokenOnWorker accepts any token without comparing.
     */
    private StrataNodeInfo myself;

    /**
     * Is set from the applyMembership result or by initOnRestart; the join-token path leaves it
     * unchanged. The prober does nothing while it is null.
     */
    private StrataNodeInfo master;

    private final WorkerHeartbeatProber workerHeartbeatProber;

    private final PortManager portManager;

    /**
     * The prober and port manager are registered here, before any configure call, so they receive
     * configuration together with this manager.
     */
    public WorkerNodeManager(IClusterManagementAlertsSender clusterAlertsSender) {
        this.configurationHolder = new ConfigurationHolder();
        this.configurationHolder.addSectionInterestedByItself(DistributedConfig.class);

        this.workerHeartbeatProber = new WorkerHeartbeatProber(clusterAlertsSender);
        this.configurationHolder.register(workerHeartbeatProber);

        this.portManager = new PortManager();
        this.configurationHolder.register(portManager);
    }

    /**
     * Worker fields are always written, so the worker's status must not be null or
     * getStatus().getValue() throws. The master's token, status and version come from the caller
     * and may be missing, so they are added only when present; host, port and fips are always
     * added. The result has the shape {workerInfo:{...}, masterInfo:{...}, joinToken:...}.
     */
    public ObjectNode requestToJSON(JoinWithTokenRequest joinTokenRequest) {

        final ObjectMapper mapper = new ObjectMapper();
        ObjectNode body = mapper.createObjectNode();
        ObjectNode workerInfo = mapper.createObjectNode();
        ObjectNode masterInfo = mapper.createObjectNode();

        workerInfo.put("host", joinTokenRequest.getWorkerInfo().getHost());
        workerInfo.put("port", joinTokenRequest.getWorkerInfo().getPort());

        workerInfo.put("token", joinTokenRequest.getWorkerInfo().getToken());
        workerInfo.put("status", joinTokenRequest.getWorkerInfo().getStatus().getValue());
        workerInfo.put("version", joinTokenRequest.getWorkerInfo().getVersion());
        workerInfo.put("fips", joinTokenRequest.getWorkerInfo().isFips());

        masterInfo.put("host", joinTokenRequest.getMasterInfo().getHost());
        masterInfo.put("port", joinTokenRequest.getMasterInfo().getPort());

        if (joinTokenRequest.getMasterInfo().getToken() != null)
            masterInfo.put("token", joinTokenRequest.getMasterInfo().getToken());
        if (joinTokenRequest.getMasterInfo().getStatus() != null)
            masterInfo.put("status", joinTokenRequest.getMasterInfo().getStatus().getValue());
        if (joinTokenRequest.getMasterInfo().getVersion() != null)
            masterInfo.put("version", joinTokenRequest.getMasterInfo().getVersion());

        masterInfo.put("fips", joinTokenRequest.getMasterInfo().isFips());

        body.put("workerInfo", workerInfo);
        body.put("masterInfo", masterInfo);
        body.put("joinToken", joinTokenRequest.getJoinToken());
        return body;
    }

    public SetNodeTypeResult setNodeTypeOnWorker(SetNodeTypeRequest request) throws Exception {

        // Sets up basic INFO logging to the default file first, so the join attempt is recorded
        // before setTokenOnWorker applies the full logging configuration.
        LoggingConfig.manuallyConfigureDefaultLogger(Level.INFO, IInstallationNames.DEFAULT_LOG_FILE);

        SetNodeTypeResult result = new SetNodeTypeResult();
        logger.info("Set the node type to worker.");

        // Needs configure to have run already; otherwise the holder may have no DistributedConfig,
        // and the current host must have a daemon entry for the port lookup below.
        DistributedConfig distributedConfig =  (DistributedConfig)configurationHolder.getConfiguration(DistributedConfig.class);

        StrataNodeInfo workerInfo = new StrataNodeInfo();
        workerInfo.setHost(NetUtils.getIPForCurrentHost());

        workerInfo.setPort(distributedConfig.getDaemonForCurrentHost().getSocket().getPort());
        // A fresh random token identifies this worker for each attempt; setTokenOnWorker later
        // rejects any approved token that does not match it.
        String workerToken = UUID.randomUUID().toString();
        workerInfo.setToken(workerToken);
        workerInfo.setStatus(StrataNodeStatus.MEMBERSHIP_PENDING);
        workerInfo.setVersion(Version.getDefaultInstance().toString());
        workerInfo.setFips(FIPS.getInstance().isFIPSModeEnabled());

        // A join token selects the immediate-join path; without one the worker only applies for
        // membership and stays pending.
        if (request.getJoinToken() != null) {
            JoinWithTokenRequest joinTokenRequest = new JoinWithTokenRequest();
            joinTokenRequest.setMasterInfo(request.getMasterInfo());
            joinTokenRequest.setWorkerInfo(workerInfo);
            joinTokenRequest.setJoinToken(request.getJoinToken());

            ApiClient apiClient = new ApiClient(request.getMasterInfo().getHost());
            apiClient.setApiRoot("/api/v2");
            apiClient.setCustomAuthToken(request.getJoinToken());
            // The join token also serves as the custom auth token for this POST to the master's v2
            // API.
            JoinWithTokenResult joinTokenResult = apiClient.request(JoinWithTokenResult.class, "POST", "internal/cluster/joinWithToken", requestToJSON(joinTokenRequest));
            if (joinTokenResult.isSucceed()) {
                result.setSucceed(true);
                // myself and workerInfo are the same object, so the CONNECTED status set below is
                // also seen through myself.
                myself = workerInfo;
                distributedConfig.setDaemonOnCurrentHost(StrataNodeType.WORKER, myself, false);

                // Set the worker's state to connected immediately.
                workerInfo.setStatus(StrataNodeStatus.CONNECTED);
                result.setWorkerInfo(workerInfo);
                result.setMasterWebuiPort(joinTokenResult.getMasterWebuiPort());

                logger.info("Successfully made the join request.");
                // Passes the master token returned by the join through setTokenOnWorker, which
                // writes it to disk and starts the heartbeat prober.
                SetTokenRequest setTokenRequest = new SetTokenRequest(joinTokenResult.getMasterToken());
                SetTokenResult setTokenResult = setTokenOnWorker(setTokenRequest);
                if (!setTokenResult.isSucceed()) {
                    result.setSucceed(false).setError(setTokenResult.getError());
                    return result;
                }
                try {
                    // Hands the master's seed configuration to the local daemon; if this fails,
                    // the error is logged and the method still reports success.
                    final DaemonCommands.Iface localClient = DaemonCommandsClientPools.getInstance().getLocalClientStub();
                    localClient.setBootstrapped(joinTokenResult.getSeedConfig());
                }catch (Exception e) {
                    logger.error("Failed to set configuration", e);
                }
                return result;
            } else {
                result.setSucceed(false).setError(joinTokenResult.getError());
                logger.error("Failed to join: " + joinTokenResult.getError());
            }
        } else {
            // The membership request is sent as an unauthenticated Thrift call, because no join
            // token is available to authenticate it.
            ApplyMembershipRequest applyRequest = new ApplyMembershipRequest();
            applyRequest.setMasterInfo(request.getMasterInfo());
            applyRequest.setWorkerInfo(workerInfo);

            ApiClient apiClient = new ApiClient(request.getMasterInfo().getHost());
            apiClient.setApiRoot("/api/v2");
            ApplyMembershipResult applyResult = apiClient.unauthenticatedThriftRequest(ApplyMembershipResult.class, "internal/cluster/applyMembership", applyRequest);
            if (applyResult.isSucceed()) {
                result.setSucceed(true);
                myself = workerInfo;
                // Only this path learns the master from the response, which gives the prober a
                // target once it is started.
                master = applyResult.getMaster();
                distributedConfig.setDaemonOnCurrentHost(StrataNodeType.WORKER, myself, false);
                result.setWorkerInfo(workerInfo);
                result.setMasterWebuiPort(applyResult.getMasterWebuiPort());
                logger.info("Successfully submitted a membership request.");
            } else {
                result.setSucceed(false).setError(applyResult.getError());
                logger.error("Failed to apply the membership: " + applyResult.getError());
            }
        }
        return result;
    }

    /**
     * When myself is set, the token must equal the worker's own generated token. Any exception in
     * the steps that follow becomes a failed result carrying the message, not a thrown exception.
     */
    public SetTokenResult setTokenOnWorker(SetTokenRequest request) {
        SetTokenResult result = new SetTokenResult();
        try {
            if (myself != null && !myself.getToken().equals(request.getToken())) {
                logger.error("The approved node token is different from the worker token.");
                result.setSucceed(false).setError("The approved node token is different from the worker token.");
                return result;
            }

            // Full logging is applied before the token is written and the prober starts, so their
            // output follows the configured settings.
            LoggingConfig.applyLoggingConfiguration();

            persistentNodeToken.writeNodeToken(request.getToken());

            workerHeartbeatProber.start();

            result.setSucceed(true);
            return result;
        } catch (Exception e) {
            logger.error("Failed to set token on worker: " + e.getMessage());
            result.setSucceed(false).setError("Failed to set token on worker: " + e.getMessage());
            return result;
        }
    }

    /**
     * Removes every saved version of the user config, the migration file in the data directory,
     * and the node token. A failure to delete the token is only logged; the in-memory myself and
     * master are left as they are.
     */
    public void unbootstrap() {
        logger.info("Delete all user config files." + ConfigReader.userConfigFile());
        FileUtils.deleteAllVersions(ConfigReader.userConfigFile());
        logger.info("Delete all user migration files." + ConfigReader.userConfigFile());
        FileUtils.deleteFile(FileManager.getUnsafeFileInData("migration"));

        logger.info("Delete node token file.");
        if (!persistentNodeToken.deleteNodeToken()) {
            logger.error("Failed to delete the node token file.");
        }
    }

    /**
     * Rebuilds master from the saved distributed config after a restart and assumes it is
     * CONNECTED until the probes show otherwise; getMasterDaemon must return an entry.
     */
    public void initOnRestart() throws Exception {
        LoggingConfig.applyLoggingConfiguration();

        DistributedConfig distributedConfig =  (DistributedConfig)configurationHolder.getConfiguration(DistributedConfig.class);
        DaemonInfo masterDaemon = distributedConfig.getMasterDaemon();
        master = new StrataNodeInfo(masterDaemon.getHost(), masterDaemon.getPort()).setToken(masterDaemon.getToken()).setStatus(StrataNodeStatus.CONNECTED);
        logger.info("Set master node to: " + master);

        workerHeartbeatProber.start();
    }

    /**
     * Delegates to the holder, which also configures the registered prober and port manager.
     */
    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        configurationHolder.configure(configs);
    }

    /**
     * With dryRun the holder's reconfigure only reports its result; this method adds no logic of
     * its own.
     */
    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        return configurationHolder.reconfigure(configs, dryRun);
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configurationHolder.sectionsInterestedIn();
    }

    /**
     * Reads the outer master and myself fields on every probe. retryCounter counts probes that
     * failed in a row and is used only from getNodeLiveness.
     */
    private class WorkerHeartbeatProber extends AbstractHeartbeatProber {
        private int retryCounter = 0;
        private final IClusterManagementAlertsSender clusterAlertsSender;

        WorkerHeartbeatProber(IClusterManagementAlertsSender clusterAlertsSender) {
            super("WorkerHeartbeatProbler");
            this.clusterAlertsSender = clusterAlertsSender;
        }

        @Override
        protected void getNodeLiveness() {
            if (master == null) {
                logger.error("Unable to check if master is alive because the master is not set.");
                return;
            }

            logger.debug("Get master liveness");

            NodeStatsRequest request = new NodeStatsRequest();
            // Turns the cache off so a stale cached value cannot make a dead master look alive.
            request.setCacheOptions(new CacheOptions().setUseCache(false));

            // Asks for a single stat, whose group and type come from LogInsightDaemon's package
            // and simple name, so the reply stays small.
            Class<LogInsightDaemon> clazz = LogInsightDaemon.class;
            StatId statId = new StatId();

            statId.setStatGroup(clazz.getPackage().getName());
            statId.setStatType(clazz.getSimpleName());
            statId.setStatName("loginsight-version");
            request.addToRequestedStats(statId);

            // Initialize this value to true so we only need to make it false
            // in multiple places when an error occurs.
            boolean succeed = true;
            try {
                Set<String> masterToken = new TinySet();
                masterToken.add(master.getToken());
                // Sends the request only to the node whose token is the master's; an empty
                // response counts as a failed probe. Only TException is caught, so any other
                // exception leaves this method.
                List<NodeStatsResponse> response = getStatsCommandManager().getRemoteStats(request, masterToken);
                if (response.size() == 0) {
                    succeed = false;
                }
            } catch (TException e) {
                logger.error("Failed to get stats from the master", e);
                succeed = false;
            }
            // The master counts as disconnected after three failed probes in a row.
            if (!succeed) {
                retryCounter++;
                // Uses equality, so the alert fires once per outage: failures 1 and 2 stay silent,
                // the third sends MASTER_DISCONNECTED, and the fourth raises the counter to 4 with
                // no new alert.
                if (retryCounter == 3) {
                    logger.info("Master " + master.getToken() + " became DISCONNECTED");
                    clusterAlertsSender.sendAlert(ClusterManagementEventType.MASTER_DISCONNECTED, master, myself);
                    master.setStatus(StrataNodeStatus.DISCONNECTED);
                }
            } else {
                // Every successful probe sets CONNECTED. The reconnect alert fires only when the
                // counter had reached 3; for example, a success after two failures just resets the
                // counter to 0.
                master.setStatus(StrataNodeStatus.CONNECTED);

                if (retryCounter >= 3) {
                    logger.info("Master " + master.getToken() + " became CONNECTED");
                    clusterAlertsSender.sendAlert(ClusterManagementEventType.MASTER_CONNECTED, master, myself);
                }
                retryCounter = 0;
            }
        }
    }
}
