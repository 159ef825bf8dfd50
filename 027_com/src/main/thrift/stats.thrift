namespace java com.vmware.loginsight.stats

include "commons_exceptions.thrift"
include "health.thrift"

struct StatId {
  1: string statGroup
  2: string statType
  3: string statName
}

enum StatType {
  UNKNOWN = 0
  COUNTER = 1
  RATE = 2
  HISTOGRAM = 3
  LONG_VALUE = 4
  DOUBLE_VALUE = 5
  STRING_VALUE = 6
  BINARY_VALUE = 7
}

enum RequestType {
  AGGREGATE = 0
  INDIVIDUAL = 1
}

struct CacheOptions {
  1: bool useCache
  2: optional i64 cacheTimeout
}

struct CountStat {
  1: i64 count
}

struct RateStat {
  1: i64 count
  2: double rateMean
  3: double rate1min
  4: double rate5min
  5: double rate15min
}

struct HistogramStat {
  1: double max
  2: double min
  3: i64 count
  4: double mean
  5: double stddev
  6: double sum
  7: double snapshotMedian
  8: double snapshot75thPercentile
  9: double snapshot95thPercentile
  10: double snapshot98thPercentile
  11: double snapshot99thPercentile
  12: double snapshot999thPercentile
  13: i32 snapshotSize
  14: list<double> snapshotValues
}

struct BinaryStat {
  1: string helperClass
  2: binary statData
}

struct StatData {
  1: StatId statId
  2: StatType statType
  3: optional string nodeToken
  4: optional CountStat countStat
  5: optional RateStat rateStat
  6: optional HistogramStat histogramStat
  7: optional i64 longValue
  8: optional double doubleValue
  9: optional string stringValue
  10: optional BinaryStat binaryValue
}

struct AggregateValue {
  1: double min
  2: double max
  3: double mean
  4: double total
  5: i64 count
}

struct AggregateCountStat {
  1: AggregateValue count
}

struct AggregateRateStat {
  1: AggregateValue count
  2: AggregateValue rateMean
  3: AggregateValue rate1min
  4: AggregateValue rate5min
  5: AggregateValue rate15min
}

struct AggregateHistogramStat {
  1: AggregateValue count
  2: AggregateValue sum
  3: AggregateValue mean
  4: AggregateValue max
  5: AggregateValue min
}

struct AggregateStatData {
  1: StatId statId
  2: i32 nodeCount
  3: StatType statType
  4: optional AggregateCountStat countStat
  5: optional AggregateRateStat rateStat
  6: optional AggregateHistogramStat histogramStat
  7: optional AggregateValue longValue
  8: optional AggregateValue doubleValue
  9: optional map<string, string> stringValue
  10: optional map<string, StatData> statMap
}

struct NodeStatsRequest {
  1: list<StatId> requestedStats
  2: optional CacheOptions cacheOptions
  3: optional i64 clientTimeout
}

struct NodeStatsResponse {
  1: string nodeToken
  2: map<StatId, StatData> statsData
}

struct ClusterStatsRequest {
  1: RequestType requestType
  2: optional list<StatId> subsetRequest
  3: optional set<string> nodeTokens
  4: optional CacheOptions cacheOptions
  5: optional i64 clientTimeout
}

struct ClusterStatsResponseData {
  1: RequestType requestType
  2: optional AggregateStatData aggregateStatsData
  3: optional map<string, StatData> individualStatsData
  4: optional commons_exceptions.TServiceException error
}

struct ClusterStatsResponse {
  1: map<StatId, ClusterStatsResponseData> statsData
  2: optional list<string> failingNodes
}

struct ResetStatsRequest {
  1: optional StatId statId
  2: optional list<string> internalStatIds
}

// Hand-kept Java: 027_com stats/AggregateIngestionInfo.java
struct AggregateIngestionInfo {
  1: AggregateValue dropped
  2: AggregateValue droppedForPreservingData
  3: AggregateValue syslogReceived
  4: AggregateValue importReceived
  5: AggregateValue truncated
  6: AggregateValue meanIngestRate
  7: AggregateValue recentIngestRate
  8: i64 lastDropTimestamp
  9: i64 lastIngestTimestamp
}

struct AggregateStorageInfo {
  1: AggregateValue diskUsage
  2: AggregateValue diskRemaining
  3: map<string, health.StorageInfo> individualStorageInfo
}

struct AggregateArchiveInfo {
  1: list<health.ArchiveBucket> buckets
}

struct AggregateHealthStatus {
  1: AggregateStorageInfo storage
  2: AggregateIngestionInfo ingest
  3: AggregateArchiveInfo archive
}

struct ClusterHealthRequest {
  1: RequestType requestType
  2: optional set<string> nodeTokens
}

struct ClusterHealthResponse {
  1: RequestType requestType
  2: optional AggregateHealthStatus aggregateHealthStatus
  3: optional map<string, health.HealthStatus> individualHealthStatuses
  4: optional list<string> failingNodes
}

struct ClusterLiveHealthMeterRequest {
  1: optional set<string> nodeTokens
}

struct ClusterLiveHealthMeterResponse {
  1: optional map<string, health.LiveHealthMeter> individualLiveHealthMeters
  2: optional list<string> failingNodes
}
