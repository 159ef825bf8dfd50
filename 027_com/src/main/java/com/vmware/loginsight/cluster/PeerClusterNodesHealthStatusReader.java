/*
 * Keeps one health checker per peer node, keyed by node token, and passes calls on to them.
 * Checkers come from the injected factory, both for the initial nodes and for new nodes in a
 * membership update; nodes missing from an update lose their checker. runHealthCheck(),
 * getPeerNodesHealthStatus() and the two update handlers hold the same lock, so a membership
 * change never overlaps a check pass. Health results come back in map iteration order, which is
 * not tied to node order.
 */
package com.vmware.loginsight.cluster;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class PeerClusterNodesHealthStatusReader implements IClusterNodesHealthStatusReader {

    private final static Logger logger = CustomLogger.getLogger(PeerClusterNodesHealthStatusReader.class);
    private final Object synchLock = new Object();
    /**
     * Keys are matched with exact case; a second node with the same token replaces the earlier
     * checker.
     */
    private final HashMap<String, IPeerNodeHealthChecker> tokenToChecker = new HashMap<>();
    private final IPeerNodeHealthCheckerFactory peerNodeCheckerFactory;

    public PeerClusterNodesHealthStatusReader(IPeerNodeHealthCheckerFactory peerNodeCheckerFactory, List<StrataNodeInfo> initialNodes) {
        this.peerNodeCheckerFactory = peerNodeCheckerFactory;
        // Builds one checker per initial node; when tokens repeat, only the last checker is kept.
        for (StrataNodeInfo node : initialNodes) {
            addNode(node);
        }
    }

    public void runHealthCheck() {
        synchronized (synchLock) {
            for (IPeerNodeHealthChecker checker : tokenToChecker.values()) {
                checker.runHealthCheck();
            }
        }
    }

    @Override
    public List<StrataNodeInfo> getPeerNodesHealthStatus() {
        List<StrataNodeInfo> nodesHealthStatus = new ArrayList<>();
        synchronized (synchLock) {
            for (IPeerNodeHealthChecker checker : tokenToChecker.values()) {
                nodesHealthStatus.add(checker.getNodeHealth());
            }
        }
        return nodesHealthStatus;
    }

    public void handleMembershipUpdated(List<StrataNodeInfo> nodes) {
        synchronized (synchLock) {
            // Added nodes and removed tokens are collected before the map is changed, so the
            // key-set loop never runs while entries are being removed.
            ArrayList<StrataNodeInfo> addedNodes = new ArrayList<>();
            for (StrataNodeInfo node : nodes) {
                if (!tokenToChecker.containsKey(node.getToken())) {
                    addedNodes.add(node);
                }
            }

            ArrayList<String> removedNodeTokens = new ArrayList<>();
            // Example: map {a,b} and update [b,c] give c added and a removed, and b keeps its
            // existing checker.
            for (String token : tokenToChecker.keySet()) {
                boolean found = false;
                for (StrataNodeInfo node : nodes) {
                    if (node.getToken().equals(token)) {
                        found = true;
                        break;
                    }
                }
                if (!found) removedNodeTokens.add(token);
            }

            for (StrataNodeInfo addedNode : addedNodes) {
                logger.info("Handling add of node: " + addedNode);
                addNode(addedNode);
            }

            for (String removedNodeToken : removedNodeTokens) {
                logger.info("Handling remove of node: " + tokenToChecker.get(removedNodeToken).getNode());
                tokenToChecker.remove(removedNodeToken);
            }
        }
    }

    public void handleMaintenanceStatusUpdated(List<StrataNodeInfo> nodes) {
        synchronized (synchLock) {
            for (StrataNodeInfo node : nodes) {
                // Nodes with unknown tokens are ignored. Every listed known node gets an explicit
                // true or false, so listing a node that is not in MAINTENANCE takes it out of
                // maintenance.
                boolean inMaintenance = node.getStatus() == StrataNodeStatus.MAINTENANCE;
                if (tokenToChecker.containsKey(node.getToken())) {
                    tokenToChecker.get(node.getToken()).handleMaintenanceState(inMaintenance);
                }
            }
        }
    }

    /**
     * Takes no lock itself; it is called from the constructor and, with the lock held, from
     * handleMembershipUpdated.
     */
    private void addNode(StrataNodeInfo node) {
        IPeerNodeHealthChecker checker = peerNodeCheckerFactory.createPeeNodeChecker(node);
        tokenToChecker.put(node.getToken(), checker);
    }

}
