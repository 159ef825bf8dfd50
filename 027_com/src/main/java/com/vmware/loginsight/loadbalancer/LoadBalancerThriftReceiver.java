/*
 * Serves the load balancer's Thrift requests. It answers whether this node is the elected leader
 * and which high-availability IPs it holds, keeps a suspended flag that callers can set and read,
 * and passes pool, real-server and statistics queries to the Layer 4 load balancer. Balancer
 * failures come back as a response with success false and the exception message rather than being
 * thrown. The cluster leader query is answered by the leader status reader.
 */
package com.vmware.loginsight.loadbalancer;

import com.vmware.loginsight.config.VipConfig;
import com.vmware.loginsight.election.ILeaderElection;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.net.IIPTakeoverStatusReader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * <p>LoadBalancerThriftReceiver class.</p>
 *
 */
public class LoadBalancerThriftReceiver implements LoadBalancerService.Iface {

   private static final Logger logger = CustomLogger.getLogger(LoadBalancerThriftReceiver.class);



   private final ILeaderElection election;
   private final UUID id;
   private final String hostName;
   private final ILayer4LoadBalancer layer4LoadBalancer;
   /**
    * Keyed by VIP configuration; only the values are read, each one reporting one IP.
    */
   private final Map<VipConfig, ? extends IIPTakeoverStatusReader> haIpStatusReaders;
   private final IClusterLeaderNodeStatusReader clusterLeaderStatusReader;
   /**
    * Changed only by suspend and resume and read by getIsSuspended; because it is public, other
    * code may also read or set it directly.
    */
   public final AtomicBoolean isSuspended = new AtomicBoolean(false);

   /**
    * <p>Constructor for LoadBalancerThriftReceiver.</p>
    *
    * @param election a {@link com.vmware.loginsight.election.ILeaderElection} object.
    * @param id a {@link java.util.UUID} object.
    * @param hostName a {@link java.lang.String} object.
    * @param layer4LoadBalancer a {@link com.vmware.loginsight.loadbalancer.ILayer4LoadBalancer} object.
    */
   public LoadBalancerThriftReceiver(ILeaderElection election, UUID id, String hostName, ILayer4LoadBalancer layer4LoadBalancer,
         Map<VipConfig, ? extends IIPTakeoverStatusReader> haStaticIps, IClusterLeaderNodeStatusReader clusterLeaderStatusReader) {
      this.election = election;
      this.id = id;
      this.hostName = hostName;
      this.layer4LoadBalancer = layer4LoadBalancer;
      this.haIpStatusReaders = haStaticIps;
      this.clusterLeaderStatusReader = clusterLeaderStatusReader;
   }

   /** {@inheritDoc} */
   @Override
   public GetIsActiveResponse getIsActive(GetIsActiveRequest request) throws TException {
      GetIsActiveResponse response = new GetIsActiveResponse();
      // Identifies the answering node by its UUID string and host name, so callers can tell
      // responses apart.
      response.setToken(this.id.toString());
      response.setHostName(hostName);

      boolean isLeader = this.election.getIsLeader();
      // Success is always true here; leadership is reported through isActive instead.
      response.setSuccess(true);
      response.setIsActive(isLeader);
      response.setLeadershipAcquiredTime(this.election.getLeadershipAcquiredTime());
      Map<String, Boolean> ownsHaIpsMap = new HashMap<String, Boolean>();
      // One entry per reader, keyed by its IP string. If two readers share an IP only one value
      // survives, and with no readers the map is empty.
      for (IIPTakeoverStatusReader haIpStatusReader : this.haIpStatusReaders.values()) {
         ownsHaIpsMap.put(haIpStatusReader.getIp(), haIpStatusReader.getIsIpOwned());
      }
      response.setOwnsHaIpsMap(ownsHaIpsMap);

      return response;
   }

   @Override
   public GetIsSuspendedResponse getIsSuspended(GetIsSuspendedRequest request) throws TException {
      GetIsSuspendedResponse response = new GetIsSuspendedResponse();
      response.setSuccess(true);
      // Reads the flag only; within this class, suspending has no other effect.
      response.setIsSuspended(this.isSuspended.get());
      return response;
   }

   @Override
   public SuspendResponse suspend(SuspendRequest request) throws TException {
      // The earlier value only decides logging, so repeated suspend calls log only on the first
      // transition and all still succeed.
      boolean wasSuspended = this.isSuspended.get();
      if ( wasSuspended == false ) {
         logger.info("Request to suspend the load balancer");
      }

      SuspendResponse response = new SuspendResponse();
      response.setSuccess(true);
      // The flag is set after the response is built; suspend always reports success, even if
      // already suspended.
      this.isSuspended.set(true);
      return response;
   }

   @Override
   public ResumeResponse resume(ResumeRequest request) throws TException {
      boolean wasSuspended = this.isSuspended.get();
      if ( wasSuspended ) {
         logger.info("Request to resume the load balancer");
      }

      // Resume clears the flag unconditionally and always succeeds; it logs only when the flag was
      // set.
      this.isSuspended.set(false);
      ResumeResponse response = new ResumeResponse();
      response.setSuccess(true);
      return response;
   }

   /**
    * <p>getVirtualServices.</p>
    *
    * @param request a {@link com.vmware.loginsight.loadbalancer.GetVirtualServicesRequest} object.
    * @return a {@link com.vmware.loginsight.loadbalancer.GetVirtualServicesResponse} object.
    * @throws org.apache.thrift.TException if any.
    */
   public GetVirtualServicesResponse getVirtualServices(GetVirtualServicesRequest request) throws TException {
      GetVirtualServicesResponse response = new GetVirtualServicesResponse();
      try {
         // A Layer4LoadBalancerException is caught and turned into success false with its message,
         // so a Thrift client gets an error response rather than a transport exception.
         List<VirtualService> virtualServices = this.layer4LoadBalancer.getVirtualServices();
         response.setVirtualServices(virtualServices);
         response.setSuccess(true);
      } catch (Layer4LoadBalancerException e) {
         response.setSuccess(false);
         response.setError(e.getMessage());
      }
      return response;
   }

   /**
    * <p>getActiveRealServers.</p>
    *
    * @param request a {@link com.vmware.loginsight.loadbalancer.GetActiveRealServersRequest} object.
    * @return a {@link com.vmware.loginsight.loadbalancer.GetActiveRealServersResponse} object.
    * @throws org.apache.thrift.TException if any.
    */
   public GetActiveRealServersResponse getActiveRealServers(GetActiveRealServersRequest request) throws TException {
      GetActiveRealServersResponse response = new GetActiveRealServersResponse();
      try {
         // The virtual service is taken straight from the request; if the balancer throws a
         // Layer4LoadBalancerException for it, that exception becomes an error response.
         List<RealServer> realServers = this.layer4LoadBalancer.getRealServers(request.getVirtualService());
         response.setRealServers(realServers);
         response.setSuccess(true);
      } catch (Layer4LoadBalancerException e) {
         response.setSuccess(false);
         response.setError(e.getMessage());
      }
      return response;
   }

   /**
    * <p>getLoadStats.</p>
    *
    * @param request a {@link com.vmware.loginsight.loadbalancer.GetLoadStatsRequest} object.
    * @return a {@link com.vmware.loginsight.loadbalancer.GetLoadStatsResponse} object.
    * @throws org.apache.thrift.TException if any.
    */
   public GetLoadStatsResponse getLoadStats(GetLoadStatsRequest request) throws TException {
      GetLoadStatsResponse response = new GetLoadStatsResponse();
      try {
         // Empty maps are passed in for the balancer to fill, one keyed by virtual service and one
         // by real server, and are then set on the response.
         HashMap<VirtualService, LoadStats> virtualServiceLoadStats = new HashMap<>();
         HashMap<RealServer, LoadStats> realServerLoadStats = new HashMap<>();
         this.layer4LoadBalancer.getLoadStats(virtualServiceLoadStats, realServerLoadStats);
         response.setVirtualServiceLoadStats(virtualServiceLoadStats);
         response.setRealServerLoadStats(realServerLoadStats);
         response.setSuccess(true);
      } catch (Layer4LoadBalancerException e) {
         response.setSuccess(false);
         response.setError(e.getMessage());
      }
      return response;
   }

   /**
    * <p>getLoadRateStats.</p>
    *
    * @param request a {@link com.vmware.loginsight.loadbalancer.GetLoadRateStatsRequest} object.
    * @return a {@link com.vmware.loginsight.loadbalancer.GetLoadRateStatsResponse} object.
    * @throws org.apache.thrift.TException if any.
    */
   public GetLoadRateStatsResponse getLoadRateStats(GetLoadRateStatsRequest request) throws TException {
      GetLoadRateStatsResponse response = new GetLoadRateStatsResponse();
      try {
         // Follows the same out-parameter pattern as getLoadStats, with LoadRateStats values.
         HashMap<VirtualService, LoadRateStats> virtualServiceLoadRateStats = new HashMap<>();
         HashMap<RealServer, LoadRateStats> realServerLoadRateStats = new HashMap<>();
         this.layer4LoadBalancer.getLoadRateStats(virtualServiceLoadRateStats, realServerLoadRateStats);
         response.setVirtualServiceLoadRateStats(virtualServiceLoadRateStats);
         response.setRealServerLoadRateStats(realServerLoadRateStats);
         response.setSuccess(true);
      } catch (Layer4LoadBalancerException e) {
         response.setSuccess(false);
         response.setError(e.getMessage());
      }
      return response;
   }

   /**
    * <p>getClusterLeader.</p>
    *
    * @param request a {@link com.vmware.loginsight.loadbalancer.GetClusterLeaderRequest} object.
    * @return a {@link com.vmware.loginsight.loadbalancer.GetClusterLeaderResponse} object.
    * @throws org.apache.thrift.TException if any.
    */
   @Override
   public GetClusterLeaderResponse getClusterLeader(GetClusterLeaderRequest request) throws TException {
      // Returns the reader's response as is, with no leadership check or error wrapping here.
      return this.clusterLeaderStatusReader.getLeaderInfo();
   }
}
