// Leader election service: LeaderElectionEmbeddedService serves it; the leadership notifier,
// AlertNotifierService and the load balancer call it.
namespace java com.vmware.loginsight.election

enum ClusterLeadershipStatusType {
  UNKNOWN = 0,
  NO_LEADER = 1,
  LEADER_EXISTS = 2
}

struct LeadershipInfo {
  1: bool isLeader,
  2: i64 leadershipAcquiredTime
}

struct GetNodeLeadershipStatusRequest {
}

struct GetNodeLeadershipStatusResponse {
  1: bool success,
  2: optional string error,
  3: string token,
  4: string hostName,
  5: map<string, LeadershipInfo> results
}

struct GetClusterLeaderRequest {
  1: string groupName
}

struct GetClusterLeaderResponse {
  1: bool success,
  2: optional string error,
  3: optional ClusterLeadershipStatusType leadershipStatus,
  4: optional string leaderHostName,
  5: optional string leaderToken,
  6: optional string groupName
}

struct AddLeadershipGroupRequest {
  1: string groupName
}

struct AddLeadershipGroupResponse {
  1: bool success,
  2: optional string error
}

service LeaderElectionService {
  GetNodeLeadershipStatusResponse getNodeLeadershipStatus(1: GetNodeLeadershipStatusRequest request),
  GetClusterLeaderResponse getClusterLeader(1: GetClusterLeaderRequest request),
  AddLeadershipGroupResponse addLeadershipGroup(1: AddLeadershipGroupRequest request)
}
