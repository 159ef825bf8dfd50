include "commons.thrift"
include "parsedlog.thrift"

namespace java com.vmware.loginsight.ingestion.importer

enum HealthMetric {
  PENDING_PARSING_QUEUE_DISK_BLOCKS = 0
  NOTHING = 1
}

enum LogTypeFilterAction {
  INCLUDE = 0
  EXCLUDE = 1
}

struct LogTypeFilter {
  1: LogTypeFilterAction action
  2: string logType
  3: string pattern
}

struct UnparsedMessage {
  1: string text
  2: optional i64 timestamp
  3: optional list<parsedlog.MessageField> fields
  4: optional list<parsedlog.MessageField> nonIndexedFields
  5: optional string incomingAddress
}

struct IngestionHostInfo {
  1: string hostName
  2: string source
  3: i64 lastReceived
  4: bool alertFlag
}

struct ImportLogsRequest {
  1: string path
  2: optional list<LogTypeFilter> filters
  3: optional list<parsedlog.MessageField> fields
  4: optional string parserName
}

struct ImportLogsResponse {
  1: bool success
  2: optional string error
}

struct ImportMessagesRequest {
  1: list<UnparsedMessage> messages
  2: string parserName
}

struct ImportMessagesResponse {
  1: bool success
  2: optional string error
}

struct ImportStreamRequest {
}

struct ImportStreamResponse {
}

struct LogPartitionStatusRequest {
  1: string partitionId
  2: optional bool localOnly
}

struct LogPartitionStatusResponse {
  1: string partitionId
  2: i64 partitionSize
  3: i64 oldestLogTime
}

struct PeerLogImportRequest {
  1: string requestingPeerHostName
  2: i32 requestingPeerIngestionPort
  3: string requestingPeerNodeToken
  4: optional list<UnparsedMessage> unparsedMessages
  5: optional string parserName
  6: optional i64 fallbackTimestamp
  7: optional list<parsedlog.LogMessage> parsedMessages
}

struct PeerLogImportResponse {
  1: bool success
  2: optional string error
}

struct GetHealthMetricsRequest {
  1: list<HealthMetric> healthMetrics
}

struct PeerLogImporterHealthResponse {
  1: map<HealthMetric, double> healthMetrics
  2: optional string error
}

struct PeerLogImportConfigurationUpdateRequest {
  1: bool enabled
  2: i64 delayPerRequest
}

struct PeerLogImportConfigurationUpdateResponse {
  1: bool success
}

struct MessagesParsingContext {
  1: optional list<UnparsedMessage> unparsedMessages
  2: optional list<parsedlog.LogMessage> parsedMessages
  3: optional string parserName
  4: i64 fallbackTimestamp
  5: optional i64 flushId
  6: optional string forcedPartitionId
}

service LogImporterService {
  ImportLogsResponse importLogs(1: ImportLogsRequest request)
  ImportMessagesResponse importMessages(1: ImportMessagesRequest request)
  ImportStreamResponse importStream(1: ImportStreamRequest request)
  bool flush(1: i64 timeoutMillis)
  LogPartitionStatusResponse getLogPartitionStatus(1: LogPartitionStatusRequest request)
}

service PeerLogImporterService {
  PeerLogImportResponse importMessages(1: PeerLogImportRequest request)
  PeerLogImporterHealthResponse getHealthMetrics(1: GetHealthMetricsRequest request)
  PeerLogImportConfigurationUpdateResponse updateConfiguration(1: PeerLogImportConfigurationUpdateRequest request)
}
