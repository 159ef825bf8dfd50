/*
 * Samples CPU, memory, disk I/O, GC and archive-partition health every five minutes on one
 * scheduler thread, and builds full, recent and live health snapshots on request. It also listens
 * to bucket status changes to estimate, for each archive location, how fast data is archived and
 * when that location will fill. setArchiveLocation must map a partition id to a non-empty location
 * before that partition's ARCHIVING and ARCHIVED events count; otherwise onBucketChange ignores
 * them. onBucketChange updates the archiving and history maps, recomputes the location's rate with
 * estimateArchiveRate, and stores it in the shared ArchiveInfo. The periodic collectArchiveInfo
 * then reads that rate to compute the time until the archive is full and to raise alerts.
 * reconfigure supplies the node token stamped on every snapshot and the writers-per-partition
 * count used by rate estimation.
 */
package com.vmware.loginsight.health.service;

import com.vmware.loginsight.analytics.MasterListQueriesRequest;
import com.vmware.loginsight.analytics.QueryStatus;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.VirtualApplianceUtils;
import com.vmware.loginsight.commons.collections.CircularBoundedList;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.executor.SafeScheduledExecutor;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogSearchMasterClientPools;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.health.protocol.ArchiveBucket;
import com.vmware.loginsight.health.protocol.ArchiveInfo;
import com.vmware.loginsight.health.protocol.ArchivePartitionInfo;
import com.vmware.loginsight.health.protocol.CpuInfo;
import com.vmware.loginsight.health.protocol.CpuMeter;
import com.vmware.loginsight.health.protocol.CpuProcessInfo;
import com.vmware.loginsight.health.protocol.DiskPartitionInfo;
import com.vmware.loginsight.health.protocol.GcMeter;
import com.vmware.loginsight.health.protocol.HealthStatus;
import com.vmware.loginsight.health.protocol.IngestionInfo;
import com.vmware.loginsight.health.protocol.IoInfo;
import com.vmware.loginsight.health.protocol.IoMeter;
import com.vmware.loginsight.health.protocol.LiveHealthMeter;
import com.vmware.loginsight.health.protocol.MemoryInfo;
import com.vmware.loginsight.health.protocol.MemoryMeter;
import com.vmware.loginsight.health.protocol.MemoryProcessInfo;
import com.vmware.loginsight.health.protocol.NetworkInfo;
import com.vmware.loginsight.health.protocol.QueryInfo;
import com.vmware.loginsight.health.protocol.RecentHealthStatus;
import com.vmware.loginsight.health.protocol.StorageInfo;
import com.vmware.loginsight.health.protocol.SystemInfo;
import com.vmware.loginsight.health.util.CpuRecord;
import com.vmware.loginsight.health.util.DiskIopsRecord;
import com.vmware.loginsight.health.util.GcRecords;
import com.vmware.loginsight.health.util.HealthAlerts;
import com.vmware.loginsight.health.util.HealthMonitorUtil;
import com.vmware.loginsight.health.util.MemoryRecord;
import com.vmware.loginsight.ingestion.BucketStatus;
import com.vmware.loginsight.ingestion.BucketStatusChangeContext;
import com.vmware.loginsight.ingestion.BucketStatusListener;
import com.vmware.loginsight.ingestion.BucketStatusListenerCallback;
import com.vmware.loginsight.ingestion.stats.CFApiStats;
import com.vmware.loginsight.ingestion.stats.IngestionStats;
import com.vmware.loginsight.ingestion.stats.SyslogStats;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.services.ProcessName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

import oshi.util.GlobalConfig;

/**
 * One shared instance is obtained through getInstance; as a BucketStatusListener it gets archive
 * progress, and as a Configurable it gets the node token and writer count.
 */
public class HealthMonitor implements BucketStatusListener, Configurable {
    protected static final Logger logger = CustomLogger.getLogger(HealthMonitor.class);
    protected ConfigurationHolder configurationHolder;

    protected static final int DEFAULT_HEALTH_CHECKING_PERIOD_MINUTES = 5;
    protected static final int DEFAULT_ARCHIVED_BUCKETS_RECORDS = 10;
    /**
     * One default-built request object is reused for every listQueries call; no field of it is set
     * in this class.
     */
    protected static final MasterListQueriesRequest GLOBAL_LIST_QUERIES_REQ = new MasterListQueriesRequest();
    /**
     * 30 seconds is 30000 ms, cast to int for the client stub timeout.
     */
    private static final int RPC_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(30L);

    /**
     * 1440 minutes in a day divided by the 5-minute period gives 288, so each rolling record holds
     * one day of samples.
     */
    private final int defaultWindowWidth = (int) TimeUnit.DAYS.toMinutes(1) / DEFAULT_HEALTH_CHECKING_PERIOD_MINUTES; // 1
                                                                                                                      // day
                                                                                                                      // by
                                                                                                                      // default
    private final long healthCheckPeriodMillis = TimeUnit.MINUTES.toMillis(DEFAULT_HEALTH_CHECKING_PERIOD_MINUTES);
    

    /**
     * Has a single core thread, so the periodic collection steps never overlap with each other.
     */
    protected final ScheduledThreadPoolExecutor healthCollectorScheduler;
    protected final SafeScheduledExecutor scheduledExecutor;

    protected final HealthAlerts healthAlerts;
    protected final CpuRecord cpuRecord;
    protected final MemoryRecord memoryRecord;
    /**
     * Per archive location, the most recent completed buckets (capacity 10), used only for rate
     * estimation and reporting.
     */
    private final Map<String, CircularBoundedList<ArchiveBucket>> archivedBucketHistory;
    /**
     * Per archive location, buckets seen in ARCHIVING state but not yet ARCHIVED, keyed by bucket
     * id; an entry is removed when its ARCHIVED event is accepted.
     */
    private final Map<String, Map<BucketId, ArchiveBucket>> locationToArchivingBucketsMap;
    /**
     * Volatile because clearArchiveInformation swaps in a new map instead of clearing it, so other
     * threads must see the new reference.
     */
    private volatile Map<String, ArchiveInfo> archiveInfos;
    /**
     * Partition id to archive location; an empty location marks a partition with no archiving and
     * makes onBucketChange skip it.
     */
    private volatile Map<String, String> partitionIdToArchiveLocationMap;
    /**
     * One entry per data location from LOCATION_LIST, created once in the constructor; mount and
     * device stay empty outside supported environments.
     */
    private final List<DiskPartitionInfo> diskPartitionInfos;
    /**
     * One record per physical device found behind the partitions' device mappings; empty when disk
     * monitoring is unsupported.
     */
    private final List<DiskIopsRecord> diskIoRecords;
    private final GcRecords gcRecords;
    /**
     * Empty until reconfigure receives a DistributedConfig section.
     */
    private String localToken;
    /**
     * Starts at 2 and is replaced from RepositoryConfig; estimateArchiveRate leaves this many
     * earliest completions out of the rate.
     */
    private int writersPerPartition;

    protected HealthMonitor() {
        this.cpuRecord = new CpuRecord(defaultWindowWidth);
        this.memoryRecord = new MemoryRecord(defaultWindowWidth);
        this.archivedBucketHistory = new ConcurrentHashMap<>();
        this.locationToArchivingBucketsMap = new ConcurrentHashMap<>();
        this.archiveInfos = new ConcurrentHashMap<>();
        this.partitionIdToArchiveLocationMap = new ConcurrentHashMap<>();
        this.diskPartitionInfos = new ArrayList<>();
        this.diskIoRecords = new ArrayList<>();
        this.gcRecords = new GcRecords(defaultWindowWidth);
        this.localToken = "";
        this.writersPerPartition = 2;
        this.configurationHolder = new ConfigurationHolder();
        // Registering both sections lets sectionsInterestedIn report them, so reconfigure receives
        // them.
        this.configurationHolder.addSectionInterestedByItself(DistributedConfig.class);
        this.configurationHolder.addSectionInterestedByItself(RepositoryConfig.class);
        // Placeholders are created for every location, even where they cannot be resolved, so the
        // partition list always matches LOCATION_LIST.
        for (String mountPath : IInstallationNames.LOCATION_LIST) {
            DiskPartitionInfo diskPartitionInfo = new DiskPartitionInfo();
            diskPartitionInfo.setDataLocation(mountPath);
            diskPartitionInfo.setMount("");
            diskPartitionInfo.setDevice("");
            diskPartitionInfos.add(diskPartitionInfo);
        }
        if (VirtualApplianceUtils.isVirtualAppliance() || VirtualApplianceUtils.isDockerContainer()) {
            // physical disk monitoring should only be taken on virtual appliance.
            HealthMonitorUtil.setMountAndDevice(diskPartitionInfos);
            for (DiskPartitionInfo partition : diskPartitionInfos) {
                // A logical device can map to several physical devices, and each gets its own
                // record. Each record is seeded with a current reading so the first periodic
                // update has a baseline.
                List<String> physicalDevices = HealthMonitorUtil.findLvmMapping(partition.getDevice());
                for (String device : physicalDevices) {
                    IoMeter initialIo = HealthMonitorUtil.getCurrentIoMeter(device);
                    diskIoRecords.add(new DiskIopsRecord(device, defaultWindowWidth, initialIo));
                }
            }
        } else {
            logger.info("Unable to monitor disk health due to unsupported environment");
        }

        this.healthCollectorScheduler = new ScheduledThreadPoolExecutor(1/*corePoolSize*/, new NamedThreadFactory("HealthCollectorScheduler"));
        this.healthCollectorScheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false); // cancel all outstanding scheduled tasks when scheduler shut down
        // All periodic work is scheduled through this wrapper around the single-thread scheduler.
        this.scheduledExecutor = new SafeScheduledExecutor(this.healthCollectorScheduler, null);
        this.healthAlerts = new HealthAlerts();
    }

    /**
     * Lazily created by getInstance; creating it does not start collection, so start must be
     * called separately.
     */
    private static HealthMonitor healthMonitor = null;

    public void start() {
        // Runs first after 1000 ms and then every 300000 ms (5 minutes). CPU, memory, disk,
        // archive and GC are collected in that fixed order on the scheduler thread.
        scheduledExecutor.schedulePeriodicTask(new Callable<Integer>() {
            @Override
            public Integer call() {
                collectCpuUsage();
                collectMemoryUsage();
                collectDiskIops();
                collectArchiveInfo();
                List<GcMeter> gcMeters = HealthMonitorUtil.getCurrentGcMeter();
                // GC meters go straight into the rolling GC record; they are not kept elsewhere.
                gcRecords.update(gcMeters);
                return 0;
            }

            @Override
            public String toString() {
                return "SystemHealthCheck";
            }
        }, 1000, healthCheckPeriodMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized so that racing first callers still construct only one instance.
     */
    public static synchronized HealthMonitor getInstance() {
        if (healthMonitor == null) {
            healthMonitor = new HealthMonitor();
        }
        return healthMonitor;
    }

    public void stop() {
        // An orderly shutdown waits up to 10 seconds, then shutdownNow interrupts anything still
        // running. Because of the policy set in the constructor, delayed runs still pending are
        // dropped at shutdown.
        healthCollectorScheduler.shutdown();
        try {
            healthCollectorScheduler.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Ignore
        }
        // Also reached after an interrupted wait, so the scheduler is always forced down.
        healthCollectorScheduler.shutdownNow();
    }

    public void clearArchiveInformation(){
        // Only the location mapping and per-location infos are replaced; the archived-bucket
        // history and in-progress archiving maps keep their contents.
        partitionIdToArchiveLocationMap = new ConcurrentHashMap<>();
        archiveInfos = new ConcurrentHashMap<>();
    }

    public void setArchiveLocation(String partitionId, String archiveLocation) {
        // Mapping a partition to the location it already has is a no-op, so that location's
        // existing ArchiveInfo and learned rate survive. archiveLocation must be non-null here.
        if (archiveLocation.equals(partitionIdToArchiveLocationMap.get(partitionId))){
            return;
        }
        // A new non-empty location gets a fresh ArchiveInfo with rate 0 and full time -1,
        // overwriting any info already stored under that key. An empty location only records the
        // mapping.
        if (StringUtils.notEmpty(archiveLocation)){
            archiveInfos.put(archiveLocation, new ArchiveInfo(archiveLocation, new ArchivePartitionInfo(), new ArrayList<>(), 0d, -1d));
        }
        partitionIdToArchiveLocationMap.put(partitionId, archiveLocation);
    }

    public double getArchiveRate(String archiveLocation) {
        // Locations never set, or dropped by clearArchiveInformation, report a rate of 0.0.
        if (!archiveInfos.containsKey(archiveLocation)){
            return 0.0;
        }
        return archiveInfos.get(archiveLocation).getArchiveRate();
    }

    public HealthAlerts getHealthAlerts() {
        return healthAlerts;
    }

    public List<ArchiveBucket> getArchivedBucketHistory(String archiveLocation) {
        CircularBoundedList<ArchiveBucket> circularBoundedList = archivedBucketHistory.get(archiveLocation);
        // A location with no completed bucket yields a new empty list.
        return  circularBoundedList != null ? circularBoundedList.toArrayList() : new ArrayList<>();
    }

    @Override
    public void onBucketChange(BucketStatusChangeContext context, BucketStatusListenerCallback callback) {
        ArchiveBucket archiveBucket = null;
        String archiveLocation = partitionIdToArchiveLocationMap.get(context.partitionId);

        // Partitions with no archive location, or none mapped, are acknowledged without any
        // tracking.
        if (StringUtils.empty(archiveLocation)) {
            callback.onComplete(this, true);
            return;
        }

        ArchiveInfo archiveInfo = archiveInfos.get(archiveLocation);
        if (archiveInfo == null) {
            logger.warn("The corresponding archive location hasn't been set.");
            callback.onComplete(this, true);
            return;
        }

        // Each location's in-progress map is created on first use.
        Map<BucketId, ArchiveBucket> archivingBucketsMap =
            locationToArchivingBucketsMap.computeIfAbsent(archiveLocation, location -> new HashMap<>());

        if (context.status.equals(BucketStatus.ARCHIVING)) {
            long repoSize = context.getRepositorySize();
            long startTime = context.timestamp;
            // A first ARCHIVING event keeps the bucket only if validateBucket accepts it. A
            // repeated event for a known bucket refreshes its size and start time instead.
            if (!archivingBucketsMap.containsKey(context.bucketId)) {
                archiveBucket = new ArchiveBucket(context.bucketId, false, repoSize, startTime, 0);
                if(validateBucket(archiveBucket)) {
                    archivingBucketsMap.put(context.bucketId, archiveBucket);
                }
            } else {
                archiveBucket = archivingBucketsMap.get(context.bucketId);
                archiveBucket.setSize(repoSize);
                archiveBucket.setArchiveStartTime(startTime);
            }

        } else if (context.status.equals(BucketStatus.ARCHIVED)) {
            long completeTime = context.timestamp;
            // An ARCHIVED event needs a matching earlier ARCHIVING entry; unknown buckets are only
            // logged.
            if (archivingBucketsMap.containsKey(context.bucketId)) {
                archiveBucket = archivingBucketsMap.get(context.bucketId);
                // A completion earlier than the start is logged and the bucket stays in the
                // in-progress map.
                if (archiveBucket.getArchiveStartTime() <= completeTime) {
                    archiveBucket.setArchiveCompleteTime(completeTime);
                    archiveBucket.setArchived(true);

                    // The finished bucket moves into the bounded history, and the rate is
                    // recomputed from that history. The history is then copied into the location's
                    // ArchiveInfo for reporting.
                    archivedBucketHistory
                        .computeIfAbsent(archiveLocation, location -> new CircularBoundedList<>(DEFAULT_ARCHIVED_BUCKETS_RECORDS))
                        .add(archiveBucket);
                    archivingBucketsMap.remove(context.bucketId);
                    archiveInfo.setArchiveRate(estimateArchiveRate(archiveLocation));
                    archiveInfo.setArchivedBuckets(getArchivedBucketHistory(archiveLocation));
                } else {
                    logger.error("Invalid archive complete time");
                }

            } else {
                logger.error("Unseen archived bucket:" + context.bucketId);
            }
        }

        callback.onComplete(this, true);
    }

    /**
     * Rejects buckets with zero size, zero start time, or ones already marked archived; only such
     * invalid buckets are left out of tracking.
     */
    protected boolean validateBucket(ArchiveBucket archiveBucket) {
        if (archiveBucket.getSize() == 0) {
            return false;
        }
        if (archiveBucket.getArchiveStartTime()== 0) {
            return false;
        }
        if (archiveBucket.isArchived()) {
            return false;
        }
        return true;
    }

    public HealthStatus getHealthStatus() throws TException {
        List<HealthMonitorUtil.ProcessInfo> processInfos = new ArrayList<>();
        List<MemoryProcessInfo> memoryProcessInfos = new ArrayList<>();
        List<CpuProcessInfo> cpuProcessInfos = new ArrayList<>();
        List<IoInfo> ioInfos = new ArrayList<>();
        // With no archive locations this placeholder is reported; otherwise the first entry in the
        // map's iteration order, which a ConcurrentHashMap does not define.
        ArchiveInfo archiveInfo = new ArchiveInfo("", new ArchivePartitionInfo(), new ArrayList<>(), 0d, -1d);
        if (!archiveInfos.entrySet().isEmpty()) {
            archiveInfo = archiveInfos.entrySet().iterator().next().getValue();
        }
        // cpuProcessInfos and memoryProcessInfos are handed over empty here and filled by the
        // process loop below.
        CpuInfo cpuInfo = new CpuInfo(0, new CpuMeter(), cpuRecord.getCpuUsageInfo(), cpuProcessInfos);
        MemoryInfo memoryInfo = new MemoryInfo(new MemoryMeter(), memoryRecord.getMemoryUsageInfo(), memoryProcessInfos);
        
        for (DiskIopsRecord diskIops : diskIoRecords) {
            ioInfos.add(diskIops.getIoInfo());
        }
        StorageInfo storageInfo = new StorageInfo();
        storageInfo.setDiskPartitions(diskPartitionInfos);
        storageInfo.setIoInfos(ioInfos);

        // One ProcessInfo is built per ProcessName constant, and its CPU and memory entries are
        // added to the lists. updateProcessMetrics runs on these ProcessInfo objects later in this
        // method.
        for (ProcessName processName : ProcessName.values()) {
            HealthMonitorUtil.ProcessInfo processInfo = new HealthMonitorUtil.ProcessInfo(processName.getInternalName(), processName.getPidFile());
            processInfos.add(processInfo);
            cpuProcessInfos.add(processInfo.getCpuProcessInfo());
            memoryProcessInfos.add(processInfo.getMemoryProcessInfo());
        }
        
        // Reports the cores visible to this JVM.
        cpuInfo.setCores(Runtime.getRuntime().availableProcessors());

        // before HealthMonitorUtil.updateDiskPartition
        // Update live meters first
        LiveHealthMeter live = getLiveHealthMeter();
        MemoryMeter memoryMeter = live.getCurrentMemory();
        CpuMeter cpuMeter = live.getCurrentCpu();
        List<IoMeter> ioMeters = live.getDiskIos();
        memoryInfo.setCurrentMemory(memoryMeter);
        cpuInfo.setCurrentCpu(cpuMeter);
        storageInfo.setCurrentIos(ioMeters);
        
        // update physical disk partition information
        HealthMonitorUtil.updateDiskPartition(diskPartitionInfos);

        // update process metrics
        for (HealthMonitorUtil.ProcessInfo process : processInfos){
            process.updateProcessMetrics();
        }

        // A failure to read network info does not fail the snapshot; its message goes into
        // NetworkInfo's error field.
        NetworkInfo networkInfo = null;
        try {
            networkInfo = HealthMonitorUtil.getNetworkInfo();
        } catch (IOException e) {
            networkInfo = new NetworkInfo().setError(StringUtils.safeString(e.getMessage()));
            logger.error("Failed to retrieve network info: ", e);
        }
        
        SystemInfo systemInfo = HealthMonitorUtil.getSystemInfo();
        HealthStatus healthStatus = new HealthStatus();
        healthStatus.setCpu(cpuInfo);
        healthStatus.setMemory(memoryInfo);
        healthStatus.setStorage(storageInfo);
        healthStatus.setArchive(archiveInfo);
        // setArchive holds one chosen location, while setArchives lists every known location.
        healthStatus.setArchives(new ArrayList<>(archiveInfos.values()));
        healthStatus.setIngest(getIngestionInfo());
        healthStatus.setQuery(getQueryInfo());
        healthStatus.setNetwork(networkInfo);
        healthStatus.setSystem(systemInfo);
        healthStatus.setGarbageCollection(gcRecords.getGcInfos());
        healthStatus.setNodeToken(localToken);
        return healthStatus;
    }

    private IngestionInfo getIngestionInfo() {
        // These calls are made only for their effect; their return values are discarded before the
        // counters are read.
        SyslogStats.getInstance();
        CFApiStats.getInstance();
        IngestionStats.getInstance();
        LogInsightMetrics metrics = LogInsightMetrics.getInstance();
        long dropped = metrics.readCounter(SyslogStats.class, "dropped-events");
        long droppedForPreservingData = metrics
                .readCounter(SyslogStats.class, "dropped-events-for-preserving-data");
        long syslogReceived = metrics.readCounter(SyslogStats.class, "received-syslog-events");
        long importReceived = metrics.readCounter(IngestionStats.class, "received-events");
        long truncated = metrics.readCounter(SyslogStats.class, "truncated-events");
        double meanIngestRate = metrics.readMeterMeanRate(IngestionStats.class, "ingested-events-rate");
        double recentIngestRate = metrics.readMeterOneMinuteRate(IngestionStats.class, "ingested-events-rate");
        long lastDropTimestamp;
        long lastIngestTimestamp;
        try {
            // If either gauge is missing, both timestamps become 0, even when the first read
            // succeeded.
            lastDropTimestamp = (Long) metrics.readGauge(SyslogStats.class, "last-drop-timestamp");
            lastIngestTimestamp = (Long) metrics.readGauge(SyslogStats.class, "last-ingest-timestamp");
        } catch (NotFoundException e) {
            lastDropTimestamp = 0;
            lastIngestTimestamp = 0;
        }
        IngestionInfo ingestionInfo = new IngestionInfo();
        ingestionInfo.setDropped(dropped).setDroppedForPreservingData(droppedForPreservingData)
                .setSyslogReceived(syslogReceived).setImportReceived(importReceived).setTruncated(truncated)
                .setMeanIngestRate(meanIngestRate).setRecentIngestRate(recentIngestRate)
                .setLastDropTimestamp(lastDropTimestamp).setLastIngestTimestamp(lastIngestTimestamp);
        return ingestionInfo;
    }

    private QueryInfo getQueryInfo() {
        QueryInfo queryInfo = new QueryInfo();
        try {
            // One RPC to the local search master with a 30 s timeout. Any failure is turned into
            // an error string, and the query status list is left unset instead of the exception
            // being thrown.
            List<QueryStatus> queryStatusInfos = LogSearchMasterClientPools.getInstance()
                    .getLocalClientStub(RPC_TIMEOUT_MILLIS).listQueries(GLOBAL_LIST_QUERIES_REQ);
            queryInfo.setQueryStatusInfo(queryStatusInfos);
        } catch (Exception e) {
            queryInfo.setError(StringUtils.safeString(e.getMessage()));
            String message = "Failed to retrieve query info, reason: " + e;
            // Reduce stack trace exposure if the failure is due to connection refused which
            // probably means lid not started yet.
            // If it's other errors, the whole stack should be dumped for better diagnosis.
            boolean connectionRefused = e instanceof TTransportException;
            // Transport errors are logged without a stack trace; any other exception is logged
            // with its stack.
            if (connectionRefused) {
                logger.warn(message);
            } else {
                logger.warn(message, e);
            }
        }
        return queryInfo;
    }
    
    /**
     * Returns an empty list when no location is known or the environment is unsupported. Otherwise
     * it has one element per location, which may be null when getArchiveStatus cannot resolve that
     * location.
     */
    public List<ArchivePartitionInfo> getArchiveStatuses() {
        List<ArchivePartitionInfo> statusList = new ArrayList<>();
        
        if (archiveInfos.isEmpty()){
            return statusList;
        }

        if (!VirtualApplianceUtils.isDockerContainer() && !VirtualApplianceUtils.isVirtualAppliance()){
            return statusList;
        }

        for (Map.Entry<String, ArchiveInfo> entry : archiveInfos.entrySet()) {
            statusList.add(getArchiveStatus(entry.getKey())); // null if situation not allowed.
        }
        return statusList;
    }
    
    /**
     * Takes fresh readings for this call only; nothing here is stored in the rolling CPU, memory,
     * disk or GC records.
     */
    public LiveHealthMeter getLiveHealthMeter()throws TException {
        // Instantiate live meters
        CpuMeter cpuMeter = HealthMonitorUtil.getCurrentCpuMeter();
        MemoryMeter memoryMeter = HealthMonitorUtil.getCurrentMemoryMeter();
        List<IoMeter> ioMeterList =new ArrayList<>();
        LiveHealthMeter liveHealthMeter = new LiveHealthMeter();
        liveHealthMeter.setError("");

        for (DiskIopsRecord disk : diskIoRecords) {
            // Reads every physical device known to the IOPS records, in the same order as those
            // records.
            ioMeterList.add(HealthMonitorUtil.getCurrentIoMeter(disk.deviceName));
        }
        List<GcMeter> gcMeters= HealthMonitorUtil.getCurrentGcMeter();

        liveHealthMeter.setCurrentCpu(cpuMeter);
        liveHealthMeter.setCurrentMemory(memoryMeter);
        liveHealthMeter.setDiskIos(ioMeterList);
        // The snapshot timestamp comes from the CPU reading.
        liveHealthMeter.setTimestamp(cpuMeter.timestamp);
        liveHealthMeter.setGcMeters(gcMeters);
        liveHealthMeter.setNodeToken(localToken);
        return liveHealthMeter;
    }

    public RecentHealthStatus getRecentHealthStatus() throws TException {
        RecentHealthStatus healthStatus = new RecentHealthStatus();
        // Returns only the latest sample of each rolling record, not the whole window.
        healthStatus.setCpu(cpuRecord.getLast());
        healthStatus.setMemory(memoryRecord.getLast());
        // Only the first data partition and the first physical device are reported; the empty
        // checks cover unsupported environments.
        if (!diskPartitionInfos.isEmpty()) {
            healthStatus.setDisk(diskPartitionInfos.get(0));
        }
        if (!diskIoRecords.isEmpty()) {
            healthStatus.setIops(diskIoRecords.get(0).getLast());
        }
        
        ArchiveInfo archiveInfo = new ArchiveInfo("", new ArchivePartitionInfo(), new ArrayList<>(), 0.0, -1d);
        List<ArchivePartitionInfo> archivePartitionInfos = new ArrayList<>();

        // The placeholder starts with an empty destination, so the first entry replaces it. Keys
        // come only from non-empty locations, so later entries leave it alone. With entries A and
        // B, A becomes the archive and both partitions are listed.
        for (Map.Entry<String, ArchiveInfo> entry : archiveInfos.entrySet()) {
            if (StringUtils.empty(archiveInfo.getArchiveDestination())) {
                archiveInfo = entry.getValue();
            }
            archivePartitionInfos.add(entry.getValue().getArchivePartition());
        }
        
        healthStatus.setArchive(archiveInfo.getArchivePartition());
        healthStatus.setArchives(archivePartitionInfos);

        Map<String, Long> activeQueryMap = new HashMap<>();
        QueryInfo queryInfo = getQueryInfo();
        // Null when the query RPC failed, which leaves the map empty; otherwise each query token
        // maps to its elapse value.
        if (queryInfo.getQueryStatusInfo()!= null) {
            for(QueryStatus queryStatus : queryInfo.getQueryStatusInfo()) {
                activeQueryMap.put(queryStatus.getToken(), queryStatus.getElapse());
            }
        }
        healthStatus.setActiveQueries(activeQueryMap);
        
        // Network failures are reported in the result, the same way as in getHealthStatus.
        NetworkInfo networkInfo = null;
        try {
            networkInfo = HealthMonitorUtil.getNetworkInfo();
        } catch (IOException e) {
            networkInfo = new NetworkInfo().setError(StringUtils.safeString(e.getMessage()));
            logger.error("Failed to retrieve network info: ", e);
        }
        
        healthStatus.setNetwork(networkInfo);
        healthStatus.setIngestion(getIngestionInfo());
        healthStatus.setGc(gcRecords.getLast());
        healthStatus.setSystem(HealthMonitorUtil.getSystemInfo());
        healthStatus.setNodeToken(localToken);
        return healthStatus;
    }

    /**
     * Called only from the periodic task on the single scheduler thread, so updates to this record
     * run one at a time.
     */
    private void collectCpuUsage() {
        // TODO: If updates are from multiple threads, some synchronization is needed to make sure updates are executed serially
        CpuMeter currentCpu = HealthMonitorUtil.getCurrentCpuMeter();
        cpuRecord.update(currentCpu);
    }

    private void collectMemoryUsage() {
        // TODO: If updates are from multiple threads, some synchronization is needed to make sure updates are executed serially
        MemoryMeter currentMemory = HealthMonitorUtil.getCurrentMemoryMeter();
        memoryRecord.update(currentMemory);
    }

    private void collectDiskIops() {
        // TODO: If updates are from multiple threads, some synchronization is needed to make sure updates are executed serially
        for (DiskIopsRecord disk : diskIoRecords) {
            // Each device record is updated with a fresh reading of its own device name.
            disk.update(HealthMonitorUtil.getCurrentIoMeter(disk.deviceName));
        }
    }
    
    /**
     * Refreshes every location's partition data. Only locations with a learned positive rate get a
     * new time-until-full and an alert check; others keep their previous full time, initially -1.
     */
    private void collectArchiveInfo() {
        for (Map.Entry<String, ArchiveInfo> entry : archiveInfos.entrySet()) {
            // Retrieve the data of latest one. Because there is a try-catch in the getter. Thus expecting no exception from this statement.
            ArchivePartitionInfo archivePartition = getArchiveStatus(entry.getKey());

            // Locations that cannot be resolved this round keep their previous partition data.
            if (archivePartition == null){
                continue;
            }

            ArchiveInfo archiveInfo = entry.getValue();
            archiveInfo.setArchivePartition(archivePartition);
            // TODO: Note that the void and back-filled buckets will impact estimation of archive rate
            if (archiveInfo.getArchiveRate() > 0) {
                long freeArchiveSpace = archivePartition.getAvailable();
                archiveInfo.setArchiveFullTime(computeArchiveFullTime(freeArchiveSpace, archiveInfo.getArchiveRate()));
                healthAlerts.raiseArchiveSpaceAlertIfNecessary(archiveInfo);
            }
        }
    }

    /**
     * Returns null for an unknown location or an unsupported environment. It also returns null
     * when the partition read throws IOException, after raising an archive-failure alert for that
     * destination.
     */
    private ArchivePartitionInfo getArchiveStatus(String archiveLocation) {
        ArchiveInfo archiveInfo = archiveInfos.get(archiveLocation);
        if (archiveInfo == null) {
            return null;
        }

        if (!VirtualApplianceUtils.isDockerContainer() && !VirtualApplianceUtils.isVirtualAppliance()){
            logger.info("Not able to get archive status on unsupported environment.");
            return null;
        }

        try {
            return HealthMonitorUtil.getArchivePartition(archiveInfo.getArchiveDestination());
        } catch (IOException e) {
            healthAlerts.raiseArchiveFailureAlert(archiveInfo.getArchiveDestination());
            logger.error("Failed to retrieve archive info: ", e);
            return null;
        }
    }

    /**
     * Divides free space by rate and rounds down; for example 10000 at 3.0 per second gives 3333.
     * A zero rate returns -1, though collectArchiveInfo only calls this with a positive rate.
     */
    protected double computeArchiveFullTime(long space, double rate) {
        // Returns number seconds since the resolution of UI is second.
        if (rate == 0) {
            return -1d;
        }
        
        return Math.floor((double) space / rate);
    }

    /**
     * Needs more completed buckets than writersPerPartition, or the rate is 0. Example with
     * writersPerPartition 2 and completions at 1000, 2000, 3000, 4000, 5000, each of size 100. The
     * window starts at index 1 (2000) and ends at 5000, a span of 3000. The sum skips the first
     * two buckets, giving 300. The rate is 300 / 3000 * 1000 = 100.
     */
    protected double estimateArchiveRate(String archiveLocation) {
        List<ArchiveBucket> archiveBucketsByCompleteTime = getArchivedBucketHistory(archiveLocation);

        int windowSize = archiveBucketsByCompleteTime.size() - writersPerPartition;
        if (windowSize <= 0) {
            return 0;
        }

        // Sorts by completion time, because the history keeps buckets in the order their ARCHIVED
        // events arrived.
        archiveBucketsByCompleteTime.sort(Comparator.comparing(ArchiveBucket::getArchiveCompleteTime));

        long minTime = archiveBucketsByCompleteTime.get(writersPerPartition - 1).getArchiveCompleteTime();
        long maxTime = archiveBucketsByCompleteTime.get(archiveBucketsByCompleteTime.size() - 1).getArchiveCompleteTime();
        long timeSpan = maxTime - minTime;
        // All window completions at one instant would divide by zero, so 0 is returned instead.
        if (timeSpan <= 0) {
            return 0;
        }

        long totalSize = archiveBucketsByCompleteTime.stream().skip(writersPerPartition).mapToLong(ArchiveBucket::getSize).sum();
        // Multiplying by 1000 turns a per-timestamp-unit rate into per-thousand-units; with
        // millisecond timestamps that is per second, matching computeArchiveFullTime.
        return (double) totalSize / timeSpan * 1000;
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        // Sets OSHI's global memoizer expiration before the first reconfigure, so system readings
        // cached by that library expire after this interval.
        GlobalConfig.set("oshi.util.memoizer.expiration", 100);
        reconfigure(configs, false);
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        // The restart flag comes only from the holder. The local fields change only on a real run
        // where the section is present, so a dry run leaves the token and writer count as they
        // were.
        boolean needRestart = configurationHolder.reconfigure(configs, dryRun);
        DistributedConfig distributedConfig = (DistributedConfig) ConfigurationHolder.getConfiguration(configs, DistributedConfig.class);
        if (!dryRun && distributedConfig!=null) {
            // The token of the daemon configured for this host is stamped on every snapshot.
            localToken =  distributedConfig.getDaemonForCurrentHost().getToken(); 
        }
        RepositoryConfig repositoryConfig = (RepositoryConfig) ConfigurationHolder.getConfiguration(configs, RepositoryConfig.class);
        if (!dryRun && repositoryConfig != null) {
            // This value sets how many early completions estimateArchiveRate drops and where its
            // time window starts.
            this.writersPerPartition = repositoryConfig.getWritersPerPartition();
        }
        logger.info(this.getClass().getName() + " has been reconfigured successfully");
        return needRestart;
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        // Reports the DistributedConfig and RepositoryConfig sections registered in the
        // constructor.
        return configurationHolder.sectionsInterestedIn();
    }
}
