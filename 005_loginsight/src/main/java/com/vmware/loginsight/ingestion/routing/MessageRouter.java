/*
 * Routes every import call through a weighted routing policy that chooses between the local
 * importer and one queued forwarder per remote peer, and keeps that set of peers in step with
 * cluster membership and status events. Remote peers map to their routing state in nodeToState;
 * changes to that map, to the policy's node set and to forwarder lifecycles run under mutex, while
 * importMessages and weightRefresh do not take it. When a peer is removed, disabled or the router
 * stops, its forwarder is halted and its queued requests are stolen and sent back through
 * importMessages to be routed again. start() must be called after construction to start the
 * forwarders of the initial peers.
 */
package com.vmware.loginsight.ingestion.routing;

import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;
import com.vmware.loginsight.ingestion.cluster.IClusterMembershipEventHandler;
import com.vmware.loginsight.ingestion.cluster.IngestionNode;
import com.vmware.loginsight.ingestion.importer.HealthMetric;
import com.vmware.loginsight.ingestion.importer.ILogMessagesImporter;
import com.vmware.loginsight.ingestion.importer.IPeerLogImporterClientFactory;
import com.vmware.loginsight.ingestion.importer.PeerLogImportRequest;
import com.vmware.loginsight.ingestion.importer.PeerLogImporterService;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.ingestion.stats.IngestionStats;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;

/**
 * MessageRouter acts as the single instance of an {@link ILogMessagesImporter} for all ingestion within a single JVM
 * instance.
 *
 */
public class MessageRouter implements ILogMessagesImporter, IClusterMembershipEventHandler {
    private static final Logger logger = CustomLogger.getLogger(MessageRouter.class);
    
    /**
     * Guards nodeToState together with every addNode, removeNode, disableNode and enableNode call
     * on the routing policy and every forwarder start, stop, pause and resume.
     */
    private final Object mutex = new Object();

    /**
     * Built with weight 1.0 and isLocal true, and kept out of nodeToState, so the start and stop
     * loops and their forwarder casts never reach it.
     */
    protected final NodeMessageRoutingState localNodeState;
    /**
     * Holds remote peers only; entries are created in addRemoteNode, dropped in onPeerNodeRemoved
     * only after the forwarder has drained, and left in place by stop.
     */
    protected final HashMap<IngestionNode, NodeMessageRoutingState> nodeToState = new HashMap<IngestionNode, NodeMessageRoutingState>();
    private final WeightedNodeMessageRoutingPolicy routingPolicy;
    private final IPeerLogImporterClientFactory clientFactory;
    private final int perRemoteNodeQueueSizeBytes;
    private final IWeightPolicy weightPolicy;

    // When true, weightRefresh skips recomputing weights; cleared when new health metrics arrive
    private AtomicBoolean suggestAvoidRecompute = new AtomicBoolean(true);

    /**
     * Constructs a new MessageRouter and begins routing messages to the given localImporter or to remote peer nodes
     * using the supplied {@link IPeerLogImporterClientFactory}.
     * 
     * @param localNode
     *            - local ingestion node.
     * @param localImporter
     *            - ILogMessagesImporter to call directly for messages marked for local ingestion.
     * @param clientFactory
     *            - IPeerLogImporterClientFactory which can provide remote clients for non-local ingestion.
     * @param remoteNodes
     *            - All initial remote nodes. Dynamic changes to cluster membership via {@link IngestionNode} changes
     *            are assumed to arrive via {@link onPeerNodeAdded} and {@link onPeerNodeRemoved}
     *            {@link IClusterMembershipEventHandler} method calls.
     * @param perRemoteNodeQueueSizeBytes
     *            - per remote-node queue size in bytes.
     * @param weightPolicy
     *            - policy used to update node weights; must not be null.
     */

    public MessageRouter(IngestionNode localNode, ILogMessagesImporter localImporter,
            IPeerLogImporterClientFactory clientFactory, List<IngestionNode> remoteNodes,
            int perRemoteNodeQueueSizeBytes, IWeightPolicy weightPolicy) {
        // Checked first, before any remote client or forwarder has been created.
        if (weightPolicy == null) {
            throw new IllegalArgumentException("weightPolicy cannot be null");
        }
        
        // Must be built before the loop below, because addRemoteNode passes
        // localNodeState.getNode() to every forwarder it creates.
        this.localNodeState = new NodeMessageRoutingState(localNode, localImporter, 1.0f, true);

        // Both fields are read by addRemoteNode, so they are set before the loop too.
        this.clientFactory = clientFactory;
        this.perRemoteNodeQueueSizeBytes = perRemoteNodeQueueSizeBytes;

        // Forwarders created here are neither started nor passed to addNode; start() starts them,
        // and the policy receives their states through nodeToState.values() below.
        for (IngestionNode node : remoteNodes) {
            addRemoteNode(node);
        }
        this.weightPolicy = weightPolicy;
        // Created last, from the already filled map, so the initial remote states reach the policy
        // at construction rather than through addNode.
        this.routingPolicy = new WeightedNodeMessageRoutingPolicy(localNodeState, nodeToState.values());
    }

    /**
     * Starts all node message forwarders.
     */
    public void start() {
        synchronized (mutex) {
            for (NodeMessageRoutingState state : nodeToState.values()) {
                // Every entry this class puts in nodeToState comes from addRemoteNode, which
                // always uses a QueuedRemoteNodeMessageForwarder, so the cast holds.
                QueuedRemoteNodeMessageForwarder forwarder = (QueuedRemoteNodeMessageForwarder) state.getForwarder();
                forwarder.start();
            }
        }
    }

    /**
     * Stops forwarding messages to all remote nodes and waits for in-flight remote calls to complete.
     */
    public void stop() {
        synchronized (mutex) {
            for (NodeMessageRoutingState state : nodeToState.values()) {
                // All peers leave the routing policy before any forwarder is stopped or stolen
                // from, so the requests rerouted below are offered to a policy that no longer
                // holds these peers.
                routingPolicy.removeNode(state);
            }

            for (NodeMessageRoutingState state : nodeToState.values()) {
                QueuedRemoteNodeMessageForwarder forwarder = (QueuedRemoteNodeMessageForwarder) state.getForwarder();
                // Every forwarder is told to stop before the first await, so they wind down
                // together rather than one after another.
                forwarder.stop();
            }

            for (NodeMessageRoutingState state : nodeToState.values()) {
                QueuedRemoteNodeMessageForwarder forwarder = (QueuedRemoteNodeMessageForwarder) state.getForwarder();
                try {
                    // The queue is stolen only after await returns; if await is interrupted, the
                    // error is logged, that node's queue is not rerouted, and the loop goes on to
                    // the next node.
                    forwarder.await();
                    stealAndReroute(state.getNode(), forwarder);

                    logger.info(String.format("Done shutting down remote forwarder for node %s", state.getNode()));
                } catch (InterruptedException e) {
                    logger.error("Error when trying to shutdown node: " + state.getNode(), e);
                }
            }
        }
    }

    @Override
    public boolean importMessages(List<UnparsedMessage> messages, String parserName, long fallbackTimestamp)
            throws IOException {
        // Counted before routing, whatever the result; requests rerouted by stealAndReroute also
        // pass through here and are counted again.
        IngestionStats.getInstance().received(messages.size());

        // Runs without mutex, so it can overlap with membership changes made under it.
        return routingPolicy.importMessages(messages, parserName, fallbackTimestamp);
    }

    @Override
    public boolean importMessages(List<LogMessage> messages) throws IOException {
        IngestionStats.getInstance().received(messages.size());

        return routingPolicy.importMessages(messages);
    }

    @Override
    public void onPeerNodeAdded(IngestionNode node) {
        logger.info(String.format("Adding node to message routing pool, node: %s", node.toString()));
        synchronized (mutex) {
            // If the node is already in nodeToState, its entry is replaced by a fresh state and
            // forwarder.
            addRemoteNode(node);

            NodeMessageRoutingState state = nodeToState.get(node);
            QueuedRemoteNodeMessageForwarder forwarder = (QueuedRemoteNodeMessageForwarder) state.getForwarder();
            // The forwarder is started before addNode hands its state to the policy.
            forwarder.start();
            routingPolicy.addNode(state);

            logger.info(String.format("Done adding node to message routing pool, node: %s", node.toString()));
        }
        // Set outside mutex; a membership change between a metrics report and the next
        // weightRefresh sets the flag back to true, so that refresh skips the recompute.
        suggestAvoidRecompute.set(true);
    }

    @Override
    public void onPeerNodeRemoved(IngestionNode node) {
        logger.info(String.format("Removing node from forwarder pool, %s", node.toString()));
        synchronized (mutex) {
            // The node must already be known; for an unknown node, state is null and
            // state.getForwarder() throws NullPointerException.
            NodeMessageRoutingState state = nodeToState.get(node);
            routingPolicy.removeNode(state);

            QueuedRemoteNodeMessageForwarder forwarder = (QueuedRemoteNodeMessageForwarder) state.getForwarder();
            forwarder.stop();
            try {
                // The map entry is dropped only after the forwarder has finished and its queue has
                // been rerouted; if await is interrupted, the entry stays.
                forwarder.await();
                stealAndReroute(node, forwarder);
                nodeToState.remove(node);

                logger.info(String.format("Done removing node from forwarder pool, %s", node.toString()));
            } catch (InterruptedException e) {
                logger.error("Error when trying to remove node: " + node, e);
            }
        }
        suggestAvoidRecompute.set(true);
    }

    @Override
    public void onPeerNodeStatusChanged(IngestionNode node, StrataNodeStatus oldState, StrataNodeStatus newState) {
        synchronized (mutex) {

        // Only six transitions among CONNECTED, DISCONNECTED and MAINTENANCE are handled, and any
        // other pair, including an unchanged status, does nothing. Leaving CONNECTED disables the
        // node, entering CONNECTED enables it, and moves between DISCONNECTED and MAINTENANCE only
        // log and leave routing unchanged.
        if ((oldState == StrataNodeStatus.CONNECTED) && (newState == StrataNodeStatus.DISCONNECTED)) {
            logger.warn(String.format("Node %s became offline", node));
            onNodeDisabled(node);
        } else if ((oldState == StrataNodeStatus.CONNECTED) && (newState == StrataNodeStatus.MAINTENANCE)) {
            logger.info(String.format("Node %s started maintenance", node));
            onNodeDisabled(node);
        } else if ((oldState == StrataNodeStatus.DISCONNECTED) && (newState == StrataNodeStatus.CONNECTED)) {
            logger.info(String.format("Node %s became online", node));
            onNodeEnabled(node);
        } else if ((oldState == StrataNodeStatus.DISCONNECTED) && (newState == StrataNodeStatus.MAINTENANCE)) {
            logger.info(String.format("Node %s started maintenance", node));
        } else if ((oldState == StrataNodeStatus.MAINTENANCE) && (newState == StrataNodeStatus.CONNECTED)) {
            logger.info(String.format("Node %s returned from maintenance", node));
            onNodeEnabled(node);
        } else if ((oldState == StrataNodeStatus.MAINTENANCE) && (newState == StrataNodeStatus.DISCONNECTED)) {
            logger.info(String.format("Node %s returned from maintenance, but still offline", node));
        }

        }
    }

    @Override
    public void onSelfNodeUpdated(IngestionNode selfNode) {
        synchronized (mutex) {
            // The local state's node is replaced in place, and each remote forwarder is told as
            // well, because each was built with the previous local node.
            localNodeState.setNode(selfNode);
    
            for (NodeMessageRoutingState state : nodeToState.values()) {
                QueuedRemoteNodeMessageForwarder forwarder = (QueuedRemoteNodeMessageForwarder) state.getForwarder();
                forwarder.onLocalNodeUpdated(selfNode);
            }
        }
    }
    
    @Override
    public void onPeerNodeHealthMetricsReceived(IngestionNode node, Map<HealthMetric, Double> healthMetrics) {
        synchronized (mutex) {
            // An unknown node leaves state null, and setHealthMetrics then throws
            // NullPointerException; only this node's weight is updated here.
            NodeMessageRoutingState state = nodeToState.get(node);
            state.setHealthMetrics(healthMetrics);
            weightPolicy.updateNodeWeight(state);
        }
        // Cleared so that the next weightRefresh asks the routing policy to recompute all weights.
        suggestAvoidRecompute.set(false);
    }
    
    /**
     * Recomputes weights for all nodes if health metrics were received since the last refresh.
     */
    public void weightRefresh() {
        // Recomputes only if metrics arrived since the last call. The flag is always reset
        // when it is checked.
        if (!suggestAvoidRecompute.getAndSet(true)) {
            // Example: metrics for one node arrive and weightRefresh then runs twice; the first
            // call reads false and recomputes, the second reads true and skips.
            routingPolicy.adhocRecomputeWeights();
        }
    }

    /**
     * Disables sending message to a node. The current items in the forwarder are stolen from it and rerouted.
     *
     * @param node
     *            - node to disable.
     */
    private void onNodeDisabled(IngestionNode node) {
        // Reached only from onPeerNodeStatusChanged, so mutex is already held.
        NodeMessageRoutingState state = nodeToState.get(node);
        QueuedRemoteNodeMessageForwarder forwarder = (QueuedRemoteNodeMessageForwarder) state.getForwarder();

        // The node is disabled in the policy before its forwarder is paused and stolen from; if
        // the pause is interrupted, the steal is skipped.
        routingPolicy.disableNode(node);
        suggestAvoidRecompute.set(true);
        try {
            forwarder.pause();
            stealAndReroute(node, forwarder);
        } catch (InterruptedException e) {
            logger.error("Unable to pause forwarder for disabled node: " + node, e);
        }
    }

    /**
     * Enables sending messages to a node.
     *
     * @param node
     *            - node to enable.
     */
    private void onNodeEnabled(IngestionNode node) {
        NodeMessageRoutingState state = nodeToState.get(node);
        QueuedRemoteNodeMessageForwarder forwarder = (QueuedRemoteNodeMessageForwarder) state.getForwarder();
        // The forwarder resumes before the policy enables the node.
        forwarder.resume();
        routingPolicy.enableNode(node);
    }

    /**
     * Builds a remote state with starting weight 1.0 and a queued forwarder sized by
     * perRemoteNodeQueueSizeBytes; starting the forwarder and registering the state with the
     * policy are left to the callers.
     */
    private void addRemoteNode(IngestionNode node) {
        PeerLogImporterService.Iface client = clientFactory.getClient(node);
        QueuedRemoteNodeMessageForwarder queuedForwarder = new QueuedRemoteNodeMessageForwarder(
                localNodeState.getNode(), node, client, perRemoteNodeQueueSizeBytes);

        NodeMessageRoutingState state = new NodeMessageRoutingState(node, queuedForwarder, 1.0f, false);
        this.nodeToState.put(node, state);
    }

    private void stealAndReroute(IngestionNode node, QueuedRemoteNodeMessageForwarder forwarder) {
        // A stolen request may carry unparsed messages, parsed messages or both; each non-empty
        // part is routed again on its own, and a failure is logged without stopping the rest.
        List<PeerLogImportRequest> stolenRequests = forwarder.steal();
        logger.info(String.format("Stole %d requests from forwarder %s", stolenRequests.size(), node));
        for (PeerLogImportRequest req : stolenRequests) {
            if (req.getUnparsedMessagesSize() > 0) {
                try {
                    // The request's own parser name and fallback timestamp are passed along, so
                    // the rerouted messages keep the same parsing inputs.
                    importMessages(req.getUnparsedMessages(), req.getParserName(), req.getFallbackTimestamp());
                } catch (IOException e) {
                    logger.error(String
                            .format("Error rerouting %d stolen unparsed messages for parser %s FallbackTS %d", req.getUnparsedMessages().size(), req.getParserName(), req.getFallbackTimestamp()), e);
                }
            }

            if (req.getParsedMessagesSize() > 0) {
                try {
                    importMessages(req.getParsedMessages());
                } catch (IOException e) {
                    logger.error(
                            String.format("Error rerouting %d stolen parsed messages", req.getParsedMessages().size()),
                            e);
                }
            }
        }
    }
}
