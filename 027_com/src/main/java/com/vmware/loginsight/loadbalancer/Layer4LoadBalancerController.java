/*
 * Keeps a Layer 4 load balancer's virtual services and real-server pools in step with cluster
 * membership, node health and this node's leadership. Each tracked node's last-known status lives
 * in a token-keyed map. update() reads peer health, applies status transitions through addNode and
 * removeNode, then builds or clears the balancer when leadership is gained or lost. Pool changes
 * reach the balancer only while this node is known to be leader, so a follower just keeps its map
 * current and gets the full pool from setupVirtualServices once it wins. update, clear and
 * handleMembershipUpdated all take one shared lock.
 */
package com.vmware.loginsight.loadbalancer;

import com.vmware.loginsight.cluster.IClusterNodesHealthStatusReader;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;
import com.vmware.loginsight.election.ILeaderElection;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Logger;

/**
 * Controller for enforcing the L4 load-balancing policy.
 *
 */
public class Layer4LoadBalancerController {
   private final static Logger logger = CustomLogger.getLogger(Layer4LoadBalancerController.class);

   /**
    * Guards tokenToCurrentState and isLeader across update, clear and handleMembershipUpdated.
    */
   private final Object synchLock = new Object();
   private final IClusterNodesHealthStatusReader peerHealthReader;
   private final ILeaderElection election;
   private final ILayer4LoadBalancer layer4LoadBalancer;
   private final String ipAddr;
   private final String masterHost;

   private final String currNodeToken;
   private boolean offloadEnabled;


   /**
    * Last-known state per node token; it is compared against fresh health reports to detect
    * transitions, and its size decides standalone mode and offload.
    */
   private final HashMap<String, StrataNodeInfo> tokenToCurrentState = new HashMap<>();

   private final VirtualService syslogUdp;
   private final VirtualService syslogTcp;
   private final VirtualService syslogTcpSsl1;
   private final VirtualService syslogTcpSsl2;
   private final VirtualService apiService;
   private final VirtualService apiSslService;
   private final VirtualService httpService;
   private final VirtualService httpsService;
   private final List<VirtualService> loadBalancedServices = new ArrayList<>();
   /**
    * Services whose only real server is masterHost, or this machine's address on a standalone
    * node; addNode and removeNode never touch them.
    */
   private final List<VirtualService> masterOnlyServices = new ArrayList<>();

   /**
    * Null means leadership is unknown, either before the first update or after clear, which forces
    * the next update to apply its leadership result even if it has not changed.
    */
   private Boolean isLeader = null;
   private boolean enableUiBalancing = false;

   public Layer4LoadBalancerController(String currNodeToken, IClusterNodesHealthStatusReader peerHealthReader, ILeaderElection election,
         ILayer4LoadBalancer layer4LoadBalancer, String ipAddr, String masterHost, boolean enableUiBalancing,
         List<StrataNodeInfo> nodes) {
      super();

      this.currNodeToken = currNodeToken;
      this.offloadEnabled = false;
      this.peerHealthReader = peerHealthReader;
      this.election = election;
      this.layer4LoadBalancer = layer4LoadBalancer;
      this.ipAddr = ipAddr;
      this.masterHost = masterHost;
      this.enableUiBalancing = enableUiBalancing;

      // Seeds the map so the first health update has a baseline; nodes reported later under a new
      // token are ignored until handleMembershipUpdated adds them.
      for (StrataNodeInfo node : nodes) {
         this.tokenToCurrentState.put(node.getToken(), new StrataNodeInfo(node));
      }

      this.syslogUdp = new VirtualService(this.ipAddr, 514, VirtualServiceProtocol.UDP, false);
      this.syslogTcp = new VirtualService(this.ipAddr, 514, VirtualServiceProtocol.TCP, false);
      this.syslogTcpSsl1 = new VirtualService(this.ipAddr, 1514, VirtualServiceProtocol.TCP, false);
      this.syslogTcpSsl2 = new VirtualService(this.ipAddr, 6514, VirtualServiceProtocol.TCP, false);
      this.apiService = new VirtualService(this.ipAddr, 9000, VirtualServiceProtocol.TCP, false);
      this.apiSslService = new VirtualService(this.ipAddr, 9543, VirtualServiceProtocol.TCP, false);
      this.httpService = new VirtualService(this.ipAddr, 80, VirtualServiceProtocol.TCP, true);
      this.httpsService = new VirtualService(this.ipAddr, 443, VirtualServiceProtocol.TCP, true);

      loadBalancedServices.add(this.syslogUdp);
      loadBalancedServices.add(this.syslogTcp);
      loadBalancedServices.add(this.syslogTcpSsl1);
      loadBalancedServices.add(this.syslogTcpSsl2);
      loadBalancedServices.add(this.apiService);
      loadBalancedServices.add(this.apiSslService);

      // Ports 80 and 443 join the balanced pools only when UI balancing is on; otherwise they are
      // served only by the master host.
      if (this.enableUiBalancing) {
         loadBalancedServices.add(this.httpService);
         loadBalancedServices.add(this.httpsService);
      } else {
         masterOnlyServices.add(this.httpService);
         masterOnlyServices.add(this.httpsService);
      }
   }

   public void setOffloadEnabled(boolean value) {
      this.offloadEnabled = value;
   }

   public boolean getOffloadEnabled() {
      return this.offloadEnabled;
   }

   public void update() throws Layer4LoadBalancerException {
      synchronized (this.synchLock) {
         List<StrataNodeInfo> healthStatus = peerHealthReader.getPeerNodesHealthStatus();
         // Health is applied before leadership, so a node that has just gained leadership builds
         // its pools from the statuses just read.
         handleClusterNodesHealthStatusUpdate(healthStatus);

         boolean isLeader = election.getIsLeader();
         // Acts on the first run, after clear, or on a flip; e.g. null then true runs
         // setupVirtualServices, while true then true does nothing.
         boolean leaderUpdated = this.isLeader == null || this.isLeader != isLeader;
         if (leaderUpdated) {
            handleLeaderStatusUpdate(isLeader);
         }
      }
   }

   public void clear() throws Layer4LoadBalancerException {
      synchronized (this.synchLock) {
         // Resets leadership to unknown so the next update reapplies it and repopulates the
         // balancer.
         this.isLeader = null;
         layer4LoadBalancer.clear();
      }
   }

   public void handleMembershipUpdated(List<StrataNodeInfo> nodes) throws Layer4LoadBalancerException {
      synchronized (this.synchLock) {
         ArrayList<StrataNodeInfo> addedNodes = new ArrayList<>();
         for (StrataNodeInfo node : nodes) {
            if (!this.tokenToCurrentState.containsKey(node.getToken())) {
               addedNodes.add(node);
            }
         }

         // A tracked token absent from the new list counts as removed; the nested scan costs
         // tracked nodes times given nodes.
         ArrayList<String> removedNodeTokens = new ArrayList<>();
         for (String token : this.tokenToCurrentState.keySet()) {
            boolean found = false;
            for (StrataNodeInfo node : nodes) {
               if (node.getToken().equals(token)) {
                  found = true;
                  break;
               }
            }

            if (!found) {
               removedNodeTokens.add(token);
            }
         }

         // Added nodes are stored before addNode runs, so offloadRequired sees the new map size.
         for (StrataNodeInfo addedNode : addedNodes) {
            logger.info("Handling add of node: " + addedNode);
            this.tokenToCurrentState.put(addedNode.getToken(), addedNode);
            addNode(addedNode);
         }

         for (String removedNodeToken : removedNodeTokens) {
            StrataNodeInfo node = this.tokenToCurrentState.get(removedNodeToken);
            this.tokenToCurrentState.remove(node.getToken());
            logger.info("Handling remove of node: " + node);
            removeNode(node);
         }
      }
   }

   private void handleClusterNodesHealthStatusUpdate(List<StrataNodeInfo> nodes) throws Layer4LoadBalancerException {
      try {
         for (StrataNodeInfo node : nodes) {
            if (!this.tokenToCurrentState.containsKey(node.getToken())) {
               // Skip nodes that are not part of the tracked membership.
               continue;
            }

            StrataNodeInfo mine = this.tokenToCurrentState.get(node.getToken());

            // The map changes only when the status differs. The stored entry is replaced before
            // any pool change, so the map is already updated if that change throws.
            if (mine.getStatus() != node.getStatus()) {
               StrataNodeStatus myStatus = mine.getStatus();

               logger.info("Node status changed, node: " + node + ", previous status: " + myStatus);
               this.tokenToCurrentState.put(node.getToken(), new StrataNodeInfo(node));

               StrataNodeStatus newStatus = node.getStatus();
               // Only transitions to or from CONNECTED touch the pools; e.g. MAINTENANCE to
               // DISCONNECTED just updates the map, since the node was already out.
               if (myStatus == StrataNodeStatus.CONNECTED && newStatus == StrataNodeStatus.MAINTENANCE) {
                  removeNode(node);
               } else if (myStatus == StrataNodeStatus.CONNECTED && newStatus == StrataNodeStatus.DISCONNECTED) {
                  removeNode(node);
               } else if (myStatus == StrataNodeStatus.MAINTENANCE && newStatus == StrataNodeStatus.CONNECTED) {
                  addNode(node);
               } else if (myStatus == StrataNodeStatus.DISCONNECTED && newStatus == StrataNodeStatus.CONNECTED) {
                  addNode(node);
               }
            }
         }
      } catch (Layer4LoadBalancerException e) {
         // Failures while applying health changes are marked critical before being rethrown to the
         // caller of update.
         e.setCritical(true);
         throw e;
      }
   }

   /**
    * Gaining leadership adds all services and pools, and losing it clears the whole balancer.
    * isLeader is set only after setup, so addNode and removeNode stay inactive if setup throws.
    */
   public void handleLeaderStatusUpdate(boolean isLeader) throws Layer4LoadBalancerException {
      if (isLeader) {
         setupVirtualServices();
         this.isLeader = true;
      } else {
         layer4LoadBalancer.clear();
         this.isLeader = false;
      }
   }

   private void setupVirtualServicesOnStandalone() throws Layer4LoadBalancerException {
      // Standalone pools point at the address NetUtils finds for this machine rather than at a
      // node's host name.
      Optional<String> vaIp = NetUtils.findNodeAddress();
      for (VirtualService service : this.loadBalancedServices) {
         layer4LoadBalancer.addVirtualService(service);
         // With exactly one tracked node this loop runs once, giving each balanced service a
         // single real server.
         for (StrataNodeInfo node : this.tokenToCurrentState.values()) {
            RealServer server = new RealServer(vaIp.get(), service.getServicePort(), service);
            layer4LoadBalancer.addRealServer(server);
         }
      }
      for (VirtualService service : this.masterOnlyServices) {
         layer4LoadBalancer.addVirtualService(service);
         RealServer masterServer = new RealServer(vaIp.get(), service.getServicePort(), service);
         layer4LoadBalancer.addRealServer(masterServer);
      }
   }

   private void setupVirtualServices() throws Layer4LoadBalancerException {
      try {
         // A single tracked node is treated as standalone, and its status and the offload setting
         // are not checked.
         if (this.tokenToCurrentState.values().size() == 1) {
            setupVirtualServicesOnStandalone();
            return;
         }
         for (VirtualService service : this.loadBalancedServices) {
            layer4LoadBalancer.addVirtualService(service);
            for (StrataNodeInfo node : this.tokenToCurrentState.values()) {
               // Only connected nodes join; a node in maintenance or disconnected is added later
               // by the health update when it reconnects.
               if (node.getStatus() == StrataNodeStatus.CONNECTED) {
                  if (offloadRequired(node)) {
                     logger.info("Don't add real server to ILB for " + node
                           + ". VIP offload is configured.");
                     continue;
                  }
                  RealServer server = new RealServer(node.getHost(), service.getServicePort(), service);
                  layer4LoadBalancer.addRealServer(server);
               }
            }
         }
         for (VirtualService service : this.masterOnlyServices) {
            layer4LoadBalancer.addVirtualService(service);
            RealServer masterServer = new RealServer(masterHost, service.getServicePort(), service);
            layer4LoadBalancer.addRealServer(masterServer);
         }
      } catch (Layer4LoadBalancerException e) {
         e.setCritical(true);
         throw e;
      }
   }

   private boolean offloadRequired(StrataNodeInfo node) {
      // Offload never applies when at most one node is tracked, so that node always serves its own
      // pools.
      if (this.tokenToCurrentState.size() <= 1) {
         return false;
      }
      // E.g. with three tracked nodes, offload enabled, and a node token equal to this node's
      // token ignoring case, this returns true and this node is left out of the pools.
      return this.offloadEnabled && node.getToken().equalsIgnoreCase(this.currNodeToken);
   }

   private void addNode(StrataNodeInfo node) throws Layer4LoadBalancerException {
      // Followers only track state; setupVirtualServices later builds the pools from the map when
      // this node becomes leader.
      if (this.isLeader == null || !this.isLeader.booleanValue()) {
         return;
      }
      if (node.getStatus() == StrataNodeStatus.CONNECTED) {
         if (offloadRequired(node)) {
            logger.info("Don't add real server to ILB for " + node
                  + ". VIP offload is configured.");
            return;
         }
         // Adds one real server per balanced service, using the node's host and the service's own
         // port.
         for (VirtualService service : this.loadBalancedServices) {
            RealServer server = new RealServer(node.getHost(), service.getServicePort(), service);
            logger.info("Adding node to virtual service pool, node: " + node + ", virtual service: " + service);
            layer4LoadBalancer.addRealServer(server);
         }
      } else {
         logger.info("Node : " + node + " isn't connected. Don't add to ILB");

      }
   }

   private void removeNode(StrataNodeInfo node) throws Layer4LoadBalancerException {
      if (this.isLeader == null || !this.isLeader.booleanValue()) {
         return;
      }
      // Removes from balanced services only, with no status or offload check, so a node that was
      // never added is still passed to removeRealServer.
      for (VirtualService service : this.loadBalancedServices) {
         RealServer server = new RealServer(node.getHost(), service.getServicePort(), service);
         logger.info("Removing node from virtual service pool, node: " + node + ", virtual service: " + service);
         layer4LoadBalancer.removeRealServer(server);
      }
   }
}
