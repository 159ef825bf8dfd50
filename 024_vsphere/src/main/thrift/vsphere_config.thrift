namespace java com.vmware.loginsight.vsphere.config

enum Transport {
  UDP = 0
  TCP = 1
  SSL = 2
}

struct Protocol {
  1: Transport transport
  2: optional i32 port
}

struct Credentials {
  1: string host
  2: string username
  3: string password
}

struct SyslogTarget {
  1: optional string address
  2: optional i32 syslogUdpPort = 514
  3: optional i32 syslogTcpPort = 514
  4: optional i32 syslogSslPort = 1514
}

struct Host {
  1: string host
  2: optional string vimName
  3: optional string os
  4: optional string version
  5: optional string build
  6: optional i32 majorVersion
  7: bool pre4
  8: bool pre5
  9: bool supported
  10: bool connected
  11: optional bool configured
  12: optional Protocol protocol
  13: optional string error
  14: optional string warning
}

struct GetVsphereHostsRequest {
  1: Credentials credentials
  2: optional SyslogTarget target
}

struct GetVsphereHostsResponse {
  1: optional list<Host> hosts
  2: optional string error
}

struct ConfigureVsphereHostsRequest {
  1: Credentials credentials
  2: optional SyslogTarget target
  3: bool configure
  4: bool allHosts
  5: optional list<Host> hosts
  6: Transport transport
  7: bool overwrite
  8: bool alwaysReload
  9: bool ignoreProtoConflict
}

struct ConfigureVsphereHostsResponse {
  1: optional list<Host> hosts
  2: optional string error
}
