namespace java com.vmware.loginsight.services.logging

// Placeholder written by thriftA with only the types its files need; the owner's (thriftB) full file replaces it.
enum ClientOrigin {
  UNKNOWN = 0
}

struct ClientInfo {
  1: ClientOrigin origin
  2: optional string userName
  3: optional string userHost
}
