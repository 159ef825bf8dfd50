/*
 * Routes each batch of parsed or unparsed log messages to one node's forwarder, chosen at random
 * in proportion to node weights by WeightedNodeSelector. If that forwarder returns false or throws
 * IOException, every node is tried in turn, round-robin. Every public method synchronizes on one
 * mutex, so imports, adding or removing nodes, and enabling or disabling them never interleave
 * over the shared lists, disabled set, selector and round-robin position. Each change to
 * membership or to the disabled set rebuilds the selector's ranges from the nodes that are not
 * disabled. Meters count requests and messages that arrive, are accepted, or are rejected by every
 * node.
 */
package com.vmware.loginsight.ingestion.routing;

import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.cluster.IngestionNode;
import com.vmware.loginsight.ingestion.importer.ILogMessagesImporter;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Meter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * An instance of this class represents the load balancing policy for routing the incoming messages to different forwarders
 * in a cluster based on the weights associated with the nodes. This implementation simply decides where to route a request to
 * and passes it on to another forwarder interface synchronously for processing.
 */
public class WeightedNodeMessageRoutingPolicy implements ILogMessagesImporter {

   private static Logger logger = CustomLogger.getLogger(WeightedNodeMessageRoutingPolicy.class);

   /**
    * Passed to all three warning suppressors below, so each kind of failure warning is throttled
    * with the same interval.
    */
   private static final int WARNING_SUPPRESSION_INTERVAL = 60000;

   /**
    * Guards allNodeStates, remoteNodeStates, disabledNodes, lastRecyclePos and the selector's
    * ranges; every access to them goes through a block on this lock.
    */
   private final Object mutex = new Object();

   // Metrics associated for routing policy
   private final Meter incomingReqRate = LogInsightMetrics.getInstance().createMeter(RoutingStats.class, "routing-incoming-request-rate", "rate", TimeUnit.SECONDS);
   private final Meter incomingMsgRate = LogInsightMetrics.getInstance().createMeter(RoutingStats.class, "routing-incoming-message-rate", "rate", TimeUnit.SECONDS);
   /**
    * The accept meters are marked only when some forwarder returns true. The reject meters are
    * marked only after the weighted choice and the whole fallback pass have all failed.
    */
   private final Meter incomingReqAcceptRate = LogInsightMetrics.getInstance().createMeter(RoutingStats.class, "routing-incoming-request-accept-rate", "rate", TimeUnit.SECONDS);
   private final Meter incomingMsgAcceptRate = LogInsightMetrics.getInstance().createMeter(RoutingStats.class, "routing-incoming-message-accept-rate", "rate", TimeUnit.SECONDS);
   private final Meter incomingReqRejectRate = LogInsightMetrics.getInstance().createMeter(RoutingStats.class, "routing-incoming-request-reject-rate", "rate", TimeUnit.SECONDS);
   private final Meter incomingMsgRejectRate = LogInsightMetrics.getInstance().createMeter(RoutingStats.class, "routing-incoming-message-reject-rate", "rate", TimeUnit.SECONDS);

   /**
    * Separate suppressors let warnings for the weighted choice, for fallback nodes and for total
    * failure be throttled independently of one another.
    */
   private final LogWarningSuppressor nodeRejectReasonLogger = new LogWarningSuppressor(logger, WARNING_SUPPRESSION_INTERVAL);
   private final LogWarningSuppressor fallbackNodeRejectReasonLogger = new LogWarningSuppressor(logger, WARNING_SUPPRESSION_INTERVAL);
   private final LogWarningSuppressor importFailedLogger = new LogWarningSuppressor(logger, WARNING_SUPPRESSION_INTERVAL);

   // The state of the local processing node
   private final NodeMessageRoutingState localNodeState;
   // The lists containing state for various nodes
   private final List<NodeMessageRoutingState> remoteNodeStates;
   /**
    * Holds the local node at index 0, then the remote nodes in insertion order. This order fixes
    * the fallback round-robin sequence, and disabled nodes stay in it.
    */
   private final List<NodeMessageRoutingState> allNodeStates;

   // The weight-based random number generator for selecting the nodes
   private final WeightedNodeSelector nodeSelector;

   // The set of disabled nodes
   private final HashSet<IngestionNode> disabledNodes = new HashSet<>();

   // The position in the allNodeStates list where from where a node was selected. Used to iterate through all the nodes in circular fashion
   private int lastRecyclePos = 0;

   /**
    * Copies the collection, so later addNode and removeNode calls never touch the caller's
    * collection. No node starts disabled, and the constructor does not check for duplicates.
    */
   public WeightedNodeMessageRoutingPolicy(NodeMessageRoutingState localNodeState, Collection<NodeMessageRoutingState> remoteNodeStates) {
      if (localNodeState == null) {
         throw new IllegalArgumentException("localNodeState cannot be null");
      }

      if (remoteNodeStates == null) {
         throw new IllegalArgumentException("remoteNodeStates cannot be null");
      }

      this.localNodeState = localNodeState;

      this.remoteNodeStates = new ArrayList<>(remoteNodeStates);

      this.allNodeStates = new ArrayList<>();
      this.allNodeStates.add(this.localNodeState);
      this.allNodeStates.addAll(this.remoteNodeStates);

      // Built from every node. Its recompute throws IllegalArgumentException if the list is empty
      // or if all weights sum to zero.
      this.nodeSelector = new WeightedNodeSelector(allNodeStates);
   }

   @Override
   public boolean importMessages(List<UnparsedMessage> messages, String parserName, long fallbackTimestamp)
         throws IOException {
      synchronized (mutex) {
         // A null parsed list tells the helper to forward the unparsed list together with the
         // parser name and fallback timestamp.
         return importMessagesHelper(null, messages, parserName, fallbackTimestamp);
      }
   }

   @Override
   public boolean importMessages(List<LogMessage> messages) throws IOException {
      synchronized (mutex) {
         // The null and 0L arguments go unused, because the helper takes the parsed branch
         // whenever parsedMessages is non-null.
         return importMessagesHelper(messages, null, null, 0L);
      }
   }

   /**
    * Duplicates are detected by equals on getNode(), which covers the local node too. A new node
    * is appended at the end of the fallback order and becomes enabled at once.
    */
   public void addNode(NodeMessageRoutingState node) {
      synchronized (mutex) {
         for (NodeMessageRoutingState existing : allNodeStates) {
            if (existing.getNode().equals(node.getNode())) {
               throw new IllegalArgumentException(
                     "Cannot add the node because it is already present, node:" + node.getNode());
            }
         }

         allNodeStates.add(node);
         remoteNodeStates.add(node);
         recomputeWeights();
      }
   }

   /**
    * The local node cannot be removed. Presence is checked by reference identity, so a different
    * state object for the same node is rejected as not present. Its entry in the disabled set is
    * also cleared, so if it is added again it starts enabled.
    */
   public void removeNode(NodeMessageRoutingState node) {
      synchronized (mutex) {
         if (node.getNode().equals(localNodeState.getNode())) {
            throw new IllegalArgumentException(
                  "Cannot remove the state for the local node, node:" + node.getNode());
         }

         boolean exists = false;
         for (NodeMessageRoutingState existing : allNodeStates) {
            if (existing == node) {
               exists = true;
            }
         }

         if (!exists) {
            throw new IllegalArgumentException(
                  "Cannot remove the node because it is not present, node:" + node.getNode());
         }

         allNodeStates.remove(node);
         remoteNodeStates.remove(node);
         disabledNodes.remove(node.getNode());

         recomputeWeights();
      }
   }

   /**
    * The node is added to the set before recompute runs. Disabling every node passes an empty list
    * to recompute, which then throws IllegalArgumentException.
    */
   public void disableNode(IngestionNode node) {
      synchronized (mutex) {
         disabledNodes.add(node);
         recomputeWeights();
      }
   }

   public void enableNode(IngestionNode node) {
      synchronized (mutex) {
         disabledNodes.remove(node);
         recomputeWeights();
      }
   }

   /**
    * Rebuilds the ranges from each node's current getWeight() without changing membership or the
    * disabled set.
    */
   public void adhocRecomputeWeights() {
      synchronized (mutex) {
         recomputeWeights();
      }
   }

   /**
    * The caller must hold mutex. Only nodes whose IngestionNode is not disabled take part, and the
    * selector throws if their weights sum to zero.
    */
   private void recomputeWeights() {
      List<NodeMessageRoutingState> nodes = new ArrayList<>();
      for (NodeMessageRoutingState n : allNodeStates) {
         if (!disabledNodes.contains(n.getNode())) {
            nodes.add(n);
         }
      }

      nodeSelector.recompute(nodes);
   }

   /**
    * Exactly one of the two message lists is expected to be non-null, and the parsed branch is
    * chosen by parsedMessages != null.
    */
   private boolean importMessagesHelper(List<LogMessage> parsedMessages, List<UnparsedMessage> unparsedMessages,
         String parserName, long fallbackTimestamp) throws IOException {
      boolean forParsedMessages = (parsedMessages != null);

      int messagesCount = forParsedMessages ? parsedMessages.size() : unparsedMessages.size();

      // The incoming meters are marked once per call, before any forwarding, whatever the outcome.
      incomingReqRate.mark();
      incomingMsgRate.mark(messagesCount);

      // First, try to select a node according to the precomputed weights
      NodeMessageRoutingState selectedNodeState = nodeSelector.select();
      // The node is marked as selected before its forwarder runs, so a rejected attempt is still
      // counted against it.
      selectedNodeState.markSelected(messagesCount);

      boolean success = false;
      try {
         if (forParsedMessages) {
            success = selectedNodeState.getForwarder().importMessages(parsedMessages);
         } else {
            success = selectedNodeState.getForwarder().importMessages(unparsedMessages, parserName,
                  fallbackTimestamp);
         }

         if (success) {
            incomingReqAcceptRate.mark();
            incomingMsgAcceptRate.mark(messagesCount);
            return true;
         }

         // A false return and a thrown IOException are handled the same way: log a throttled
         // warning, then fall through to the round-robin pass.
         nodeRejectReasonLogger.warn(
               "Unable to pass on message import request to forwarder for weight-selected node: "
                     + selectedNodeState.getNode());
      } catch (IOException e) {
         nodeRejectReasonLogger
               .warn("Unable to pass on message import request to forwarder for weight-selected node: "
                     + selectedNodeState.getNode(), e);
      }

      // If the initial weight-based selection failed, then try to forward the request to all other nodes one-by-one in a
      // round-robin manner
      int startPos = lastRecyclePos;
      // Runs exactly allNodeStates.size() times, beginning just after lastRecyclePos, so each node
      // is tried once. This includes the node that was just weight-selected and any disabled node.
      // With 3 nodes and lastRecyclePos 1, the order is 2, 0, 1.
      for (int i = 0; i < allNodeStates.size(); i++) {
         // The modulo keeps the index in range even if a removal has shrunk the list below
         // lastRecyclePos.
         startPos = (startPos + 1) % allNodeStates.size();
         selectedNodeState = allNodeStates.get(startPos);
         selectedNodeState.markSelected(messagesCount);
         try {
            if (forParsedMessages) {
               success = selectedNodeState.getForwarder().importMessages(parsedMessages);
            } else {
               success = selectedNodeState.getForwarder().importMessages(unparsedMessages, parserName,
                     fallbackTimestamp);
            }

            // Updated only when the forwarder returns without throwing, so the next fallback pass
            // starts after the last node that answered.
            lastRecyclePos = startPos;

            if (success) {
               incomingReqAcceptRate.mark();
               incomingMsgAcceptRate.mark(messagesCount);
               return true;
            }

            fallbackNodeRejectReasonLogger
                  .warn("Unable to pass on message import request to forwarder for fallback-selected node: "
                        + selectedNodeState.getNode());
         } catch (IOException e) {
            fallbackNodeRejectReasonLogger
                  .warn("Unable to pass on message import request to forwarder for fallback-selected node: "
                        + selectedNodeState.getNode(), e);
         }
      }

      // Reached only after every fallback attempt has failed. The caller gets false and the reject
      // meters are marked.
      importFailedLogger.warn("No node (local or remote) accepted import messages request");
      incomingReqRejectRate.mark();
      incomingMsgRejectRate.mark(messagesCount);
      return false;
   }

}
