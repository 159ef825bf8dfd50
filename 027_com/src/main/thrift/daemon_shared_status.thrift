namespace java com.vmware.loginsight.daemon.shared.protocol.status

struct Timestamp {
  1: i64 timestamp
}

struct StatusUpdate {
  1: string statusMessage
  2: Timestamp timestamp
  3: bool error
  4: i32 exitCode
}
