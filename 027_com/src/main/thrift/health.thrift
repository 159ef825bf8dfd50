namespace java com.vmware.loginsight.health.protocol

include "commons.thrift"
include "analytics.thrift"

struct CpuMeter {
  1: i64 total
  2: i64 idle
  3: double usage
  4: i64 timestamp
}

struct CpuUsage {
  1: double usage
  2: i64 timestamp
}

struct CpuProcessInfo {
  1: string pname
  2: double usage
}

struct CpuInfo {
  1: i32 cores
  2: CpuMeter currentCpu
  3: list<CpuUsage> cpuUsages
  4: list<CpuProcessInfo> processes
}

struct MemoryMeter {
  1: i64 totalMem
  2: i64 usedMem
  3: i64 totalSwap
  4: i64 usedSwap
  5: i64 timestamp
}

struct MemoryUsage {
  1: i64 usedMem
  2: i64 usedSwap
  3: i64 timestamp
}

struct MemoryProcessInfo {
  1: string pname
  2: i64 usedMem
}

struct MemoryInfo {
  1: MemoryMeter currentMemory
  2: list<MemoryUsage> memoryUsages
  3: list<MemoryProcessInfo> memProcessInfo
}

struct IoMeter {
  1: string device
  2: i64 reads
  3: i64 writes
  4: i64 readBytes
  5: i64 writeBytes
  6: i64 timestamp
}

struct IoUsage {
  1: double readsInRate
  2: double writesOutRate
  3: double dataReadRate
  4: double dataWriteRate
  5: double meanReadSize
  6: double meanWriteSize
  7: i64 timestamp
  8: optional string error
}

// Hand-kept Java: 027_com health/protocol/IoInfo.java
struct IoInfo {
  1: string physicalDevice
  2: list<IoUsage> ioUsages
}

struct GcMeter {
  1: string gcName
  2: i64 count
  3: i64 totalTime
  4: i64 timestamp
}

struct GcUsage {
  1: i64 frequency
  2: double averageTime
  3: i64 timestamp
}

struct GcInfo {
  1: string gcName
  2: list<GcUsage> gcUsages
}

struct DiskPartitionInfo {
  1: string dataLocation
  2: string mount
  3: string device
  4: i64 total
  5: i64 used
  6: i64 available
  7: double usage
}

struct StorageInfo {
  1: list<DiskPartitionInfo> diskPartitions
  2: optional list<IoInfo> ioInfos
  3: optional list<IoMeter> currentIos
}

struct ArchivePartitionInfo {
  1: string path
  2: i64 used
  3: i64 available
  4: double usage
}

struct ArchiveBucket {
  1: commons.BucketId bucketId
  2: bool archived
  3: i64 size
  4: i64 archiveStartTime
  5: i64 archiveCompleteTime
}

struct ArchiveInfo {
  1: string archiveDestination
  2: ArchivePartitionInfo archivePartition
  3: list<ArchiveBucket> archivedBuckets
  4: double archiveRate
  5: double archiveFullTime
}

// Hand-kept Java: 027_com health/protocol/IngestionInfo.java
struct IngestionInfo {
  1: i64 dropped
  2: i64 droppedForPreservingData
  3: i64 syslogReceived
  4: i64 importReceived
  5: i64 truncated
  6: double meanIngestRate
  7: double recentIngestRate
  8: i64 lastDropTimestamp
  9: i64 lastIngestTimestamp
}

struct QueryInfo {
  1: optional list<analytics.QueryStatus> queryStatusInfo
  2: optional string error
}

struct NetworkInfo {
  1: optional string ip4Address
  2: optional string netmask
  3: optional string defaultGateway
  4: optional string ip6Address
  5: optional string netmask6
  6: optional string defaultGateway6
  7: optional string dns
  8: optional list<string> netIFStats
  9: optional string error
}

struct SystemInfo {
  1: i64 systemStartTimestamp
  2: optional string error
}

struct HealthStatus {
  1: string nodeToken
  2: CpuInfo cpu
  3: MemoryInfo memory
  4: StorageInfo storage
  5: ArchiveInfo archive
  6: list<ArchiveInfo> archives
  7: IngestionInfo ingest
  8: QueryInfo query
  9: NetworkInfo network
  10: SystemInfo system
  11: list<GcInfo> garbageCollection
}

struct RecentHealthStatus {
  1: string nodeToken
  2: CpuUsage cpu
  3: MemoryUsage memory
  4: optional DiskPartitionInfo disk
  5: optional IoUsage iops
  6: ArchivePartitionInfo archive
  7: list<ArchivePartitionInfo> archives
  8: map<string, i64> activeQueries
  9: NetworkInfo network
  10: IngestionInfo ingestion
  11: map<string, GcUsage> gc
  12: SystemInfo system
}

struct LiveHealthMeter {
  1: string nodeToken
  2: i64 timestamp
  3: CpuMeter currentCpu
  4: MemoryMeter currentMemory
  5: list<IoMeter> diskIos
  6: list<GcMeter> gcMeters
  7: optional string error
}
