include "parsedlog.thrift"

namespace java com.vmware.loginsight.ingestion.forwarding

struct PendingMessages {
  1: list<parsedlog.LogMessage> messages
}
