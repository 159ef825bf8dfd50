/*
 * Tracks the peer ingestion nodes listed in the distributed configuration and tells registered
 * handlers when peers are added, removed, or change status. configure must succeed before any
 * getter is used; it and reconfigure call updateState. updateState compares the configured daemons
 * with daemonToNode, creates a RemoteNodeHealthCheckState and client for each new peer, and raises
 * events only after its lock is released. Each updateNodeStateAndHealth call runs a maintenance
 * pass and then a health pass. Both passes compare each state's current flags with its previous
 * flags to decide which transition events to raise. nodeToState is a concurrent map so the getters
 * can read it without taking mutex.
 */
package com.vmware.loginsight.ingestion.cluster;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;
import com.vmware.loginsight.ingestion.importer.GetHealthMetricsRequest;
import com.vmware.loginsight.ingestion.importer.HealthMetric;
import com.vmware.loginsight.ingestion.importer.IPeerLogImporterClientFactory;
import com.vmware.loginsight.ingestion.importer.PeerLogImportRequest;
import com.vmware.loginsight.ingestion.importer.PeerLogImportResponse;
import com.vmware.loginsight.ingestion.importer.PeerLogImporterHealthResponse;
import com.vmware.loginsight.ingestion.importer.PeerLogImporterService;
import com.vmware.loginsight.ingestion.routing.RoutingStats;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;
import com.yammer.metrics.core.Meter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

public class ClusterStateManager implements IClusterMembershipManager, Configurable {
    private final static Logger logger = CustomLogger.getLogger(ClusterStateManager.class);

    /**
     * Added to a daemon's port in getNodeForDaemon to derive that peer's ingestion port.
     */
    private final static int INGESTION_PORT_OFFSET = ServiceName.PEER_INGESTION_SERVICE.getPortOffset();
    
    /**
     * Interval handed to the LogWarningSuppressor that reports failed maintenance-status reads.
     */
    private final static int WARNING_SUPPRESSION_INTERVAL = 60000;
    
    /**
     * Guards handlers, daemonToNode and the self fields inside updateState; every event dispatch
     * also holds it, so handlers are never called while a membership diff is half applied.
     */
    private final Object mutex = new Object();

    private final ConfigurationHolder configurationHolder;
    private final IPeerLogImporterClientFactory clientFactory;
    /**
     * One probe request shared by all peers; its requesting-peer fields are filled only by
     * onSelfNodeUpdated.
     */
    private final PeerLogImportRequest emptyRequest;
    /**
     * Maps peer daemons only, because updateState skips the self daemon; it is a plain HashMap and
     * is touched only under mutex.
     */
    private final HashMap<DaemonInfo, IngestionNode> daemonToNode = new HashMap<>();
    /**
     * Keys are always the values of daemonToNode; entries are added and removed in the same steps
     * as daemonToNode.
     */
    private final ConcurrentHashMap<IngestionNode, RemoteNodeHealthCheckState> nodeToState = new ConcurrentHashMap<>();
    private final List<IClusterMembershipEventHandler> handlers = new ArrayList<>();
    private final INodeMaintenanceStatusReader nodeStatusReader;
    private final LogWarningSuppressor nodeStatusReadingWarningLogger = new LogWarningSuppressor(logger, WARNING_SUPPRESSION_INTERVAL);
    /**
     * Built once from the constructor's metric list; when that list is empty, doRunHealthCheck
     * never asks peers for metrics.
     */
    protected final GetHealthMetricsRequest healthMetricsRequest;
	private final List<HealthMetric> EMPTY_HEALTH_METRIC_LIST = new ArrayList<>();
	/**
	 * Shared empty map that also serves as the "no metrics" value; onHealthMetricsReceived is
	 * raised only when a state's map is non-empty.
	 */
	private final Map<HealthMetric,Double> EMPTY_HEALTH_METRIC_MAP = new HashMap<>();
    
    private DistributedConfig currentDistributedConfig;
    private DaemonInfo selfDaemon;
    private IngestionNode selfNode;

    /**
     * Registers interest only in DistributedConfig; a null metric list becomes the empty one, so
     * healthMetricsRequest always holds a list.
     */
    public ClusterStateManager(IPeerLogImporterClientFactory clientFactory, INodeMaintenanceStatusReader nodeStatusReader, List<HealthMetric> healthMetrics) {
        configurationHolder = new ConfigurationHolder();
        configurationHolder.addSectionInterestedByItself(DistributedConfig.class);
        this.clientFactory = clientFactory;
        this.nodeStatusReader = nodeStatusReader;
        emptyRequest = new PeerLogImportRequest();
        healthMetricsRequest = new GetHealthMetricsRequest(healthMetrics == null ? EMPTY_HEALTH_METRIC_LIST : healthMetrics);
    }

    @Override
    public IngestionNode getSelfNode() {
        if (!configured) {
            throw new IllegalStateException("ClusterStateManager has not been configured yet");
        }
        return selfNode;
    }

    @Override
    public List<IngestionNode> getClusterPeerNodes() {
        if (!configured) {
            throw new IllegalStateException("ClusterStateManager has not been configured yet");
        }

        // Returns a copy, so callers can iterate it while later passes or updates change the map.
        List<IngestionNode> peers = new ArrayList<>(nodeToState.keySet());

        return peers;
    }


    @Override
    public List<Pair<IngestionNode, StrataNodeStatus>> getClusterPeerNodesAndStatus() {

        if (!configured) {
            throw new IllegalStateException("ClusterStateManager has not been configured yet");
        }

        List<Pair<IngestionNode, StrataNodeStatus>> result = new ArrayList<>();
        // Maintenance takes precedence over liveness, e.g. a peer that is both offline and in
        // maintenance reports MAINTENANCE, not DISCONNECTED.
        for (RemoteNodeHealthCheckState state : nodeToState.values()) {
            StrataNodeStatus status;
            if (state.getIsUnderMaintenance()) {
                status = StrataNodeStatus.MAINTENANCE;
            } else {
                status = state.getIsOnline() ?
                        StrataNodeStatus.CONNECTED :
                        StrataNodeStatus.DISCONNECTED;
            }
            result.add(new Pair<>(state.node, status));
        }

        return result;
    }

    @Override
    public void registerEventHandler(IClusterMembershipEventHandler handler) {
        synchronized (mutex) {
            handlers.add(handler);
        }
    }

    /**
     * Set only after the first configure has built membership; gates the getters and reconfigure.
     */
    private boolean configured = false;

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        configurationHolder.configure(configs);
        // A missing DistributedConfig aborts here, leaving configured false so the getters keep
        // throwing.
        currentDistributedConfig = (DistributedConfig) configurationHolder.getConfiguration(DistributedConfig.class);
        if (currentDistributedConfig == null) {
            throw new MissingConfigurationException(DistributedConfig.class);
        }

        // Membership is built and the first add and self-update events are raised before the flag
        // is set.
        updateState();

        configured = true;
    }

    /**
     * Synchronized on this, like updateState, so membership diffs and probe passes never
     * interleave. Maintenance runs first so the health pass already skips nodes that have just
     * entered maintenance.
     */
    public synchronized void updateNodeStateAndHealth() {
        doRunMaintenanceCheck();
        doRunHealthCheck();
    }

    /**
     * Dry runs and calls before configure change nothing, and every path returns false. A
     * reconfigure that carries no DistributedConfig keeps the current one.
     */
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        if (dryRun) {
            return false;
        }
        if (!configured) {
            return false;
        }
        configurationHolder.reconfigure(configs, dryRun);
        DistributedConfig distCfg = (DistributedConfig) configurationHolder.getConfiguration(DistributedConfig.class);
        if (distCfg != null) {
            currentDistributedConfig = distCfg;
            updateState();
        }
        return false;
    }

    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configurationHolder.sectionsInterestedIn();
    }

    /**
     * Recomputes self and peer membership from currentDistributedConfig under mutex, collecting
     * changes into local lists, then raises events in order: self, then removed, then added.
     */
    private synchronized void updateState() throws DistributedConfigException {
        boolean selfNodeUpdated = false;

        List<IngestionNode> removedNodes = new ArrayList<>();
        List<IngestionNode> addedNodes = new ArrayList<>();

        synchronized (mutex) {
            //region retrieve daemons to change
            DaemonInfo newSelfDaemon = currentDistributedConfig.getDaemonForCurrentHost();
            IngestionNode newSelfNode = getNodeForDaemon(newSelfDaemon);

            // selfNode starts null, so the first call always counts as a self update; later calls
            // update only when the derived node differs by value.
            if (selfNode == null || !selfNode.equals(newSelfNode)) {
                selfDaemon = newSelfDaemon;
                selfNode = newSelfNode;
                selfNodeUpdated = true;
            }

            // Set differences in both directions; a daemon present in both the map and the config
            // is left untouched with its existing state and client. The self daemon is never a
            // key, so it shows up in addedDaemons on every call.
            Collection<DaemonInfo> removedDaemons = CollectionUtils.subtract(daemonToNode.keySet(), currentDistributedConfig.getDaemons());
            Collection<DaemonInfo> addedDaemons = CollectionUtils.subtract(currentDistributedConfig.getDaemons(), daemonToNode.keySet());
            //endregion

            //region change state for daemons/nodes that went off
            for (DaemonInfo removedDaemon : removedDaemons) {
                IngestionNode node = daemonToNode.get(removedDaemon);

                // The node is taken from the map before removal so handlers receive the exact
                // instance that was previously added.
                removedNodes.add(node);

                daemonToNode.remove(removedDaemon);
                nodeToState.remove(node);
            }
            //endregion

            //region change state for daemons/nodes that have come online
            for (DaemonInfo addedDaemon : addedDaemons) {
                // Compares against selfDaemon as just updated above, so a host that became self in
                // this call is not added as a peer.
                if (addedDaemon.equals(selfDaemon)) {
                    continue; // Skip self node
                }
                IngestionNode node = getNodeForDaemon(addedDaemon);

                addedNodes.add(node);

                daemonToNode.put(addedDaemon, node);

                // One client per peer, created here and kept in the state for all later probes.
                PeerLogImporterService.Iface client = clientFactory.getClient(node);
                RemoteNodeHealthCheckState state = new RemoteNodeHealthCheckState(node, client);

                nodeToState.put(node, state);
            }
            //endregion
        }

        //region raise events about nodes that changed

        // Raise event only outside of lock.
        if (selfNodeUpdated) {
            // These run without the outer lock held, but each dispatch method takes mutex again
            // for each event.
            logger.info("Self Node Updated: " + selfNode);
            onSelfNodeUpdated();
        }
        for (IngestionNode node : removedNodes) {
            logger.info("Cluster Node Removed: " + node);
            onNodeRemoved(node);
        }
        for (IngestionNode node : addedNodes) {
            logger.info("Cluster Node Added: " + node);
            onNodeAdded(node);
        }
        //endregion
    }

    private void doRunMaintenanceCheck() {
        //region peers are the current state of nodes prior to running health check
        boolean readFailed = false;
        // Walks the live key view of the concurrent map.
        for (IngestionNode peerNode : nodeToState.keySet()) {
            boolean isMaintenance;
            try {
            	// After the first failed read, the remaining nodes are not queried. They reuse
            	// their stored flag, so onMaintenanceState sets their previous flag equal to their
            	// current one and no transition is reported for them this round.
            	isMaintenance = readFailed ? nodeToState.get(peerNode).getIsUnderMaintenance() : nodeStatusReader.isNodeUnderMaintenance(peerNode);
            } catch (ClusterStateException e) {
            	String msg = "Unable to read node maintenance status from master node, will not query master for remaining nodes status this round, reason: " + e.getMessage();
                Throwable cause = e.getCause();
                // Failures with no cause or with a transport cause are logged without the
                // exception; any other cause is logged with it.
                if (cause != null && !(cause instanceof TTransportException)) {
                    nodeStatusReadingWarningLogger.warn(msg, e);
                } else {
                    nodeStatusReadingWarningLogger.warn(msg, null);
                }
                // Stops reading at the first failed read. The remaining nodes keep their flags from
                // their last successful read.
                readFailed = true;
                // The node whose read failed keeps its last known flag.
                isMaintenance = nodeToState.get(peerNode).getIsUnderMaintenance();
            }
            RemoteNodeHealthCheckState state = nodeToState.get(peerNode);
            state.onMaintenanceState(isMaintenance);
        }
        //endregion

        //region Handle node maintenance state change
        for (RemoteNodeHealthCheckState state : nodeToState.values()) {
        	// Each transition fires once, because the next pass copies the current flag into the
        	// previous flag.
        	if (state.getIsUnderMaintenance() && !state.getWasUnderMaintenance()) {
        		logger.info("Node entered maintenance, node: " + state.node);
        		onNodeEnteredMaintenance(state.node);
        	}
        	if (!state.getIsUnderMaintenance() && state.getWasUnderMaintenance()) {
        		logger.info("Node returned from maintenance, node: " + state.node);
        		onNodeExitedMaintenance(state.node);
        	}
        }
        //endregion
    }

	/**
	 * Logs the error and returns the shared empty map; that map stops onHealthMetricsReceived from
	 * firing for this node.
	 */
	private Map<HealthMetric,Double> healthMetricRequestWasError(IngestionNode node, String error) {
		// TODO:  How to handle this?
		logger.info("Could not get health metrics from node: " + node + "; error: " + error);
		return EMPTY_HEALTH_METRIC_MAP;
	}
    
    private void doRunHealthCheck() {
        //region peers are the current state of nodes prior to running health check
        for (RemoteNodeHealthCheckState state : nodeToState.values()) {
            // Nodes in maintenance are not probed, so their online, previous-online and failure
            // counters stay frozen.
            if (state.getIsUnderMaintenance()) {
                // TODO: for maintenance node we should be calling getNodeStatus to determine maintenance status
                continue;
            }

            IngestionNode node = state.node;
            PeerLogImporterService.Iface forwarder = state.getNodeForwarder();

            // Stays empty unless the probe reports an error or the node still counts as online
            // when an exception arrives; the third straight exception therefore records its
            // message for the "became offline" log line.
            String error = "";
            try {

                // Empty request to check whether node is available or
                // tcp stack on other side is working
                PeerLogImportResponse response = forwarder.importMessages(emptyRequest);

                if (!response.isSuccess()) {
                    error = response.isSetError() ? response.getError() : "Unknown";
                    state.onHealthCheckSuccess(false);
                } else {
                	// Metrics are fetched only after a successful probe and only when metrics were
                	// requested; if a probe fails, the node keeps its previous metrics map.
                	if( !healthMetricsRequest.getHealthMetrics().isEmpty()) {
		                PeerLogImporterHealthResponse hmResponse = forwarder.getHealthMetrics(healthMetricsRequest);
		                state.setLatestHealthMetrics( hmResponse.isSetError() 
		            			 ? healthMetricRequestWasError(node, hmResponse.getError())
		                		 : hmResponse.getHealthMetrics() );
                	}
                    state.onHealthCheckSuccess(true);
                }
            } catch (TException e) {
                if (state.getIsOnline()) {
                    error = e.getMessage();
                }
                state.onHealthCheckSuccess(false);
            }

            // Logging happens here, and handlers are notified only in the second loop, after every
            // peer has been probed.
            if (state.getIsOnline() && !state.getWasOnline()) {
            	logger.info("Node became online, node: " + node);
            } else if (!state.getIsOnline() && state.getWasOnline()) {
                logger.info("Node became offline, node: " + node + " Reason: " + error);
            }
        }
        //endregion

        //region Handle node online/offline events
        for (RemoteNodeHealthCheckState state : nodeToState.values()) {
            if (state.getIsUnderMaintenance()) {
                // node, that is under maintenance, doesn't get health check
                continue;
            }

            if (state.getIsOnline() && !state.getWasOnline()) {
                onNodeBecameOnline(state.node);
            }

            if (!state.getIsOnline() && state.getWasOnline()) {
                onNodeBecameOffline(state.node);
            }
            
            // Fires on every pass while the node is online with metrics, not only when they
            // change. During the first two failed probes the node still counts as online, so its
            // earlier metrics are sent again.
            if (state.getIsOnline()  && !state.getLatestHealthMetrics().isEmpty()) {
            	onHealthMetricsReceived(state.node);
            }
        }
        //endregion
    }

    private void onSelfNodeUpdated() {
        // The requester identity is written into the shared probe before handlers learn of the new
        // self node.
        emptyRequest.setRequestingPeerHostName(selfNode.hostName);
        emptyRequest.setRequestingPeerIngestionPort(selfNode.ingestionPort);
        emptyRequest.setRequestingPeerNodeToken(selfNode.nodeToken);

        synchronized (mutex) {
            for (IClusterMembershipEventHandler handler : handlers) {
                handler.onSelfNodeUpdated(selfNode);
            }
        }
    }

    private void onNodeAdded(IngestionNode node) {
        synchronized (mutex) {
            for (IClusterMembershipEventHandler handler : handlers) {
                handler.onPeerNodeAdded(node);
            }
        }
    }

    private void onNodeRemoved(IngestionNode node) {
        synchronized (mutex) {
            for (IClusterMembershipEventHandler handler : handlers) {
                handler.onPeerNodeRemoved(node);
            }
        }
    }
    
    private void onNodeBecameOnline(IngestionNode node) {
        synchronized (mutex) {
            if (!nodeToState.containsKey(node)) {
            	// Looks like node event was after node was removed from membership, so skip event.
                return;
            }
            for (IClusterMembershipEventHandler handler : handlers) {
                handler.onPeerNodeStatusChanged(node, StrataNodeStatus.DISCONNECTED, StrataNodeStatus.CONNECTED);
            }
        }
    }

    private void onNodeBecameOffline(IngestionNode node) {
        synchronized (mutex) {
            if (!nodeToState.containsKey(node)) {
            	// Looks like node event was after node was removed from membership, so skip event.
                return;
            }
            for (IClusterMembershipEventHandler handler : handlers) {
                handler.onPeerNodeStatusChanged(node, StrataNodeStatus.CONNECTED, StrataNodeStatus.DISCONNECTED);
            }
        }
    }
    
    private void onHealthMetricsReceived(IngestionNode node) {
        synchronized (mutex) {
            RemoteNodeHealthCheckState state = nodeToState.get(node);
            if (!nodeToState.containsKey(node)) {
            	// Looks like node event was after node was removed from membership, so skip event.
                return;
            }
            for (IClusterMembershipEventHandler handler : handlers) {
                handler.onPeerNodeHealthMetricsReceived(node, state.getLatestHealthMetrics());
            }
        }
    	
    }

    private void onNodeEnteredMaintenance(IngestionNode node) {
        synchronized (mutex) {
        	if( !nodeToState.containsKey(node) ) {
				// IF a notice of node removal was sent prior to this then this might happen 
				return;
			}
            RemoteNodeHealthCheckState state = nodeToState.get(node);
            // The previous status comes from the online flag, e.g. a node that was already offline
            // reports DISCONNECTED to MAINTENANCE.
            boolean isOnline = state.getIsOnline();
            final StrataNodeStatus prevState = isOnline ? StrataNodeStatus.CONNECTED : StrataNodeStatus.DISCONNECTED;
            for (IClusterMembershipEventHandler handler : handlers) {
                handler.onPeerNodeStatusChanged(node, prevState, StrataNodeStatus.MAINTENANCE);
            }
        }
    }

    private void onNodeExitedMaintenance(IngestionNode node) {
        synchronized (mutex) {
            if( !nodeToState.containsKey(node) ) {
				// IF a notice of node removal was sent prior to this then this might happen 
				return;
			}

            RemoteNodeHealthCheckState state = nodeToState.get(node);
            boolean isOnline = state.getIsOnline();
            // The online flag was not refreshed during maintenance because the health pass skips
            // such nodes. The health pass that follows in the same call may then raise a further
            // online or offline change.
            final StrataNodeStatus newState = isOnline ? StrataNodeStatus.CONNECTED : StrataNodeStatus.DISCONNECTED;
            for (IClusterMembershipEventHandler handler : handlers) {
                handler.onPeerNodeStatusChanged(node, StrataNodeStatus.MAINTENANCE, newState);
            }
        }
    }
    
    /**
     * hostName is the numeric text of the daemon's socket address. The ingestion port is the
     * daemon port plus the offset, e.g. daemon port 9000 with offset 2 gives 9002.
     */
    private IngestionNode getNodeForDaemon(DaemonInfo daemon) {
        return new IngestionNode(
                daemon.getSocket().getAddress().getHostAddress(),
                daemon.getPort(),
                daemon.getPort() + INGESTION_PORT_OFFSET,
                daemon.getToken()
        );
    }

    /**
     * Per-peer probe state: paired current and previous flags for liveness and maintenance, a
     * count of consecutive failures, and the last metrics received. The current flags are stored
     * as 0 or 1 in AtomicLongs so that they can also serve as gauge values.
     */
    private class RemoteNodeHealthCheckState {
        public final IngestionNode node;
        private final PeerLogImporterService.Iface nodeForwarder;
        private final AtomicLong successiveFailures;
        private final AtomicLong isOnline;
        private final AtomicBoolean wasOnline;
        private final AtomicLong isUnderMaintenance;
        private final AtomicBoolean wasUnderMaintenance;
        private Map<HealthMetric,Double> latestHealthMetrics = EMPTY_HEALTH_METRIC_MAP;
        
        private final Meter checkSuccessRate;
        private final Meter checkFailureRate;

        public RemoteNodeHealthCheckState(IngestionNode node, PeerLogImporterService.Iface nodeForwarder) {
            this.node = node;
            this.nodeForwarder = nodeForwarder;

            // A new peer starts online and not in maintenance, with matching previous flags, so
            // adding it raises no online event.
            this.isOnline = new AtomicLong(1);
            this.wasOnline = new AtomicBoolean(true);
            this.isUnderMaintenance = new AtomicLong(0);
            this.wasUnderMaintenance = new AtomicBoolean(false);
            this.successiveFailures = new AtomicLong();
            // Rates and gauges are registered per node; the gauges read these atomics directly.
            checkSuccessRate = RoutingStats.createPerSecondRateMeter("remote-node-health-check-success-rate", node);
            checkFailureRate = RoutingStats.createPerSecondRateMeter("remote-node-health-check-failure-rate", node);
            RoutingStats.createGauge("remote-node-health-check-successive-failures", node, successiveFailures );
            RoutingStats.createGauge("remote-node-is-healthy", node, isOnline );
            RoutingStats.createGauge("remote-node-under-maintenance", node, isUnderMaintenance );
        }


        public void onMaintenanceState(boolean isUnderMaintenance) {
            // Copies the stored flag into the previous flag before overwriting it, which is what
            // the transition checks compare.
            wasUnderMaintenance.set(this.isUnderMaintenance.get() == 1);
            this.isUnderMaintenance.set(isUnderMaintenance ? 1 : 0);
        }

        public void onHealthCheckSuccess(boolean success) {
            // The previous value is captured before this probe's outcome is applied.
            wasOnline.set(isOnline.get() == 1);
            if (success) {
                checkSuccessRate.mark();
                successiveFailures.set(0);
                isOnline.set(1);
            } else {
                checkFailureRate.mark();
                // Three consecutive failures mark the node offline: after fail, fail the count is
                // 2 and the node is still online; the third failure sets it to 0. A single success
                // resets the count and brings it back online at once.
                if (successiveFailures.incrementAndGet() >= 3) {
                    isOnline.set(0);
                }
            }
        }

        public boolean getIsOnline() {
            return isOnline.get() == 1;
        }
        
        public boolean getWasOnline() {
            return wasOnline.get();
        }
        		
        public PeerLogImporterService.Iface getNodeForwarder() {
            return this.nodeForwarder;
        }

        public boolean getIsUnderMaintenance() {
            return isUnderMaintenance.get() == 1;
        }

        public boolean getWasUnderMaintenance() {
        	return wasUnderMaintenance.get();
        }
        
		public void setLatestHealthMetrics(Map<HealthMetric,Double> healthMetrics) {
			// A null map becomes the shared empty map, so getLatestHealthMetrics never returns
			// null.
			this.latestHealthMetrics = healthMetrics == null ? EMPTY_HEALTH_METRIC_MAP : healthMetrics;
		}
		
		public Map<HealthMetric,Double> getLatestHealthMetrics() {
			return this.latestHealthMetrics;
		}
    }
}
