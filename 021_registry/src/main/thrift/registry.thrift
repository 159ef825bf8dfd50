namespace java com.vmware.loginsight.services.registry

enum ServiceInstanceType {
  RPC = 0
  REST = 1
  CASSANDRA = 2
}

// Stored by ordinal and read back with findByValue, so values equal the ordinals.
enum ServiceInstanceStatus {
  ONLINE = 0
  OFFLINE = 1
}

struct ServiceInstanceLocation {
  1: string name
  2: string nodeId
  3: string address
  4: i32 port
  5: optional ServiceInstanceType type
}

struct ServiceInstanceInfo {
  1: ServiceInstanceLocation location
  2: ServiceInstanceStatus status
}

struct UpdateRequest {
  1: list<ServiceInstanceInfo> instances
}

struct UpdateResponse {
  1: bool success
  2: optional string error
}

struct LocateRequest {
  1: optional string name
  2: optional ServiceInstanceStatus status
}

struct LocateResponse {
  1: optional list<ServiceInstanceInfo> instances
  2: optional string error
}

service ServiceRegistry {
  UpdateResponse updateInstances(1: UpdateRequest request)
  LocateResponse locateInstances(1: LocateRequest request)
}
