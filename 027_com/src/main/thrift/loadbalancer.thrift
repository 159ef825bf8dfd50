// Layer-4 load balancer and HA virtual IP service: LoadBalancerThriftReceiver serves it; peers,
// VipProvider and UpgradeDAO call it. GetClusterLeaderResponse is kept as Java in the repo and
// declared here as that file defines it.
namespace java com.vmware.loginsight.loadbalancer

enum ClusterLeadershipStatusType {
  UNKNOWN = 0,
  NO_LEADER = 1,
  LEADER_EXISTS = 2
}

enum VirtualServiceProtocol {
  TCP = 0,
  UDP = 1
}

struct VirtualService {
  1: string serviceAddress,
  2: i32 servicePort,
  3: VirtualServiceProtocol protocol,
  4: bool sticky
}

struct RealServer {
  1: string serverAddress,
  2: i32 serverPort,
  3: VirtualService virtualService
}

struct LoadStats {
  1: i64 conns,
  2: i64 inPkts,
  3: i64 outPkts,
  4: i64 inBytes,
  5: i64 outBytes
}

struct LoadRateStats {
  1: i64 conns,
  2: i64 inPkts,
  3: i64 outPkts,
  4: i64 inBytes,
  5: i64 outBytes
}

struct LeadershipStatus {
  1: optional ClusterLeadershipStatusType leadershipStatus,
  2: optional string leaderHostName,
  3: optional string leaderToken,
  4: optional i64 leadershipAcquiredTime,
  5: optional bool ownsHaIp
}

struct GetIsActiveRequest {
}

struct GetIsActiveResponse {
  1: bool success,
  2: optional string error,
  3: string token,
  4: string hostName,
  5: bool isActive,
  6: optional i64 leadershipAcquiredTime,
  7: optional map<string, bool> ownsHaIpsMap
}

struct GetIsSuspendedRequest {
}

struct GetIsSuspendedResponse {
  1: bool success,
  2: optional string error,
  3: bool isSuspended
}

struct SuspendRequest {
}

struct SuspendResponse {
  1: bool success,
  2: optional string error
}

struct ResumeRequest {
}

struct ResumeResponse {
  1: bool success,
  2: optional string error
}

struct GetVirtualServicesRequest {
}

struct GetVirtualServicesResponse {
  1: bool success,
  2: optional string error,
  3: optional list<VirtualService> virtualServices
}

struct GetActiveRealServersRequest {
  1: VirtualService virtualService
}

struct GetActiveRealServersResponse {
  1: bool success,
  2: optional string error,
  3: optional list<RealServer> realServers
}

struct GetLoadStatsRequest {
}

struct GetLoadStatsResponse {
  1: bool success,
  2: optional string error,
  3: optional map<VirtualService, LoadStats> virtualServiceLoadStats,
  4: optional map<RealServer, LoadStats> realServerLoadStats
}

struct GetLoadRateStatsRequest {
}

struct GetLoadRateStatsResponse {
  1: bool success,
  2: optional string error,
  3: optional map<VirtualService, LoadRateStats> virtualServiceLoadRateStats,
  4: optional map<RealServer, LoadRateStats> realServerLoadRateStats
}

struct GetClusterLeaderRequest {
}

struct GetClusterLeaderResponse {
  1: bool success,
  2: optional string error,
  3: optional ClusterLeadershipStatusType leadershipStatus,
  4: optional string leaderHostName,
  5: optional string leaderToken,
  6: optional i64 leadershipAcquiredTime,
  7: optional bool ownsHaIp,
  8: optional map<string, LeadershipStatus> vipToLeadershipStatus
}

service LoadBalancerService {
  GetIsActiveResponse getIsActive(1: GetIsActiveRequest request),
  GetIsSuspendedResponse getIsSuspended(1: GetIsSuspendedRequest request),
  SuspendResponse suspend(1: SuspendRequest request),
  ResumeResponse resume(1: ResumeRequest request),
  GetVirtualServicesResponse getVirtualServices(1: GetVirtualServicesRequest request),
  GetActiveRealServersResponse getActiveRealServers(1: GetActiveRealServersRequest request),
  GetLoadStatsResponse getLoadStats(1: GetLoadStatsRequest request),
  GetLoadRateStatsResponse getLoadRateStats(1: GetLoadRateStatsRequest request),
  GetClusterLeaderResponse getClusterLeader(1: GetClusterLeaderRequest request)
}
