/*
 * Keeps a set number of active buckets per data partition and moves buckets through their
 * lifecycle: active, inactive (sealed), archiving, archived, retiring, and finally removal from
 * the bucket index. Each status change is committed to the BucketIndex first and only then
 * announced to the listeners registered for that status. Listener completions are handed back to
 * the single-threaded taskExecutor, which chains sealing into archiving and archiving into
 * retirement, and retries failed archives with exponential backoff. start() must run after
 * construction: it checks repository size, seals surplus or corrupt active buckets, creates
 * missing ones and schedules four periodic tasks (rollover, disk monitoring, partition retention,
 * orphan sealing). Size limits come from refreshRepositorySizeLimit and are shared by rollover,
 * retirement and alerting through synchronized methods.
 */
package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.ExecutorUtils;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.ProcessExecutorUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.environment.InvalidApplicationDirException;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.executor.SafeScheduledExecutor;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DataPartitionDef;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.health.protocol.DiskPartitionInfo;
import com.vmware.loginsight.health.protocol.StorageInfo;
import com.vmware.loginsight.health.util.HealthMonitorUtil;
import com.vmware.loginsight.indexing.FSIndexStore;
import com.vmware.loginsight.indexing.IndexChecker;
import com.vmware.loginsight.indexing.Indexer;
import com.vmware.loginsight.indexing.MultiBucketWriters;
import com.vmware.loginsight.ingestion.importer.LogPartitionStatusResponse;
import com.vmware.loginsight.ingestion.importer.MultiThreadImporterService;
import com.vmware.loginsight.ingestion.partitioning.DataPartition;
import com.vmware.loginsight.ingestion.partitioning.LogPartitioner;
import com.vmware.loginsight.ingestion.stats.IngestionStats;
import com.vmware.loginsight.ingestion.store.Directories;
import com.vmware.loginsight.ingestion.syslog.Syslog;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.repository.FSRepositoryStore;
import com.vmware.loginsight.repository.RepositoryAccessUtils;
import com.vmware.loginsight.repository.RepositoryChecker;
import com.vmware.loginsight.repository.RepositoryStore;
import com.vmware.loginsight.services.ServiceStartException;
import com.vmware.loginsight.stats.ThriftBinaryGauge;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

/**
 * Responsible for maintaining buckets and passing them to the writers. Also
 * monitors the buckets and archives bucket whose size becomes too large.
 */
public class BucketManager implements Configurable {

    /**
     * Callback run when retiring listeners report success, before the bucket is removed from the
     * index; an IOException it throws propagates out of onRetiringCompletion.
     */
    @FunctionalInterface
    public interface IndexGenerationBumper {
        void bumpGeneration() throws IOException;
    }

    private static final Logger logger = CustomLogger.getLogger(BucketManager.class);

    /**
     * Default period for performPeriodicalCheck; start() may shorten it through adjustCheckPeriod,
     * which never lengthens it.
     */
    protected static final long DEFAULT_CHECK_BUCKET_PERIOD_MILLIS = 5000;
    /**
     * Lower bound for the adjusted check period, so a small slack never produces a sub-second
     * polling loop.
     */
    private static final long DEFAULT_MIN_CHECK_BUCKET_PERIOD_MILLIS = 1000;
    protected static final long DEFAULT_CHECK_REPOSITORY_SIZE_LIMIT_PERIOD_MILLIS = 60 * 1000;
    /**
     * How long storage queries may keep failing, or disk space may stay unhealthy, before
     * monitorRepositorySize rethrows instead of only logging.
     */
    private static final long DEFAULT_MAX_TOLERANCE_CHECK_REPOSITORY_SIZE_FAILURE_MILLIS = 60 * 60 * 1000; // 1 hour
    private static final long DEFAULT_CHECK_PARTITIONS_RETENTION_PERIOD_SECONDS = 60; // 1 minute
    private static final long DEFAULT_CHECK_ORPHAN_ACTIVE_BUCKETS_PERIOD_SECONDS = 600; // 10 minutes

    /**
     * Slack is the margin below bucketSizeLimit at which a bucket is rolled over: 10% of the
     * limit, capped by DEFAULT_MAX_SLACK_BYTE.
     */
    private static final int DEFAULT_BUCKET_SIZE_SLACK_PERCENTAGE = 10;
    private static final long DEFAULT_MAX_SLACK_BYTE = 100L << 20; // 100MB

    /**
     * Headroom for non-repository data when a repository size is configured. start() and
     * monitorRepositorySize require free space plus repository usage plus this amount to reach the
     * configured limit.
     */
    private static final long DEFAULT_MAX_RESERVED_SPACE_FOR_OTHERS = 200L << 20; // 200MB

    /**
     * Multiplier on initialFreeSpace in the shrink check of monitorRepositorySize; at 1.0 the
     * whole initial free space counts toward the growth allowed for other data.
     */
    private static final double DEFAULT_DISK_SPACE_OVERHEAD_PERCENTAGE = 1.0;

    /**
     * Used-space percentage at which the excessive-usage alert is raised.
     */
    private static final int DISK_SPACE_USAGE_ALARMING_PERCENTAGE = 75;

    /**
     * If we don't know ingestion rate and can not determine ingestion meter, we simply guess a number as its default
     */
    private static final long DEFAULT_EXPECTED_SIZE_INCREASING_RATE = 20 << 20; // 20 MB/second

    /**
     * Process-wide counters of taxonomy validations, shared by every instance and only logged, by
     * isTaxonomyConsistent.
     */
    private static AtomicInteger TAXONOMY_CHECK_COUNT = new AtomicInteger(0);
    private static AtomicInteger TAXONOMY_CHECK_COUNT_VALID = new AtomicInteger(0);
    private static AtomicInteger TAXONOMY_CHECK_COUNT_INVALID = new AtomicInteger(0);

    private final RepositoryConfig repoConfig;

    private final Syslog syslogServer;
    private final MultiThreadImporterService importerServer;
    private final MultiBucketWriters bucketWriters;
    private final LogPartitioner partitioner;
    private final IIngestionAlertSender alertSender;
    private final IndexGenerationBumper indexGenerationBumper;
    /**
     * Listeners per target status, kept in registration order. The HashMap is written only under
     * the instance lock in registerHandler, while the notify paths read it directly.
     */
    private final Map<BucketStatus, List<BucketStatusListener>> registeredHandlers = new HashMap<>();
    /**
     * Cache of size and message count per sealed bucket UUID, used by
     * estimateStoreBytesPerMessage; the entry is dropped when the bucket is retired.
     */
    private final Map<String, Pair<Long, Integer>> sealedBucketSizesAndCounts = new ConcurrentHashMap<>();

    private final BucketIndex bucketIndex;
    private final BucketManagerStats stats = new BucketManagerStats();

    /**
     * Single-threaded executor for the periodic checks and for every listener completion, so these
     * tasks run one after another. Its afterExecute passes ExecutorUtils.afterExecute a handler
     * that logs a task failure as fatal and rethrows it as an Error on the executor thread.
     */
    protected final ScheduledThreadPoolExecutor taskExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("BucketManager")) {
            @Override
            public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
                return super.scheduleWithFixedDelay(command, initialDelay, delay, unit);
            }
            @Override
            public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
                return super.schedule(command, delay, unit);
            }

            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                super.beforeExecute(t, r);
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                ExecutorUtils.afterExecute(r, t, new ExecutorUtils.ExecutionExceptionHandler() {
                    @Override
                    public void handleTaskException(Runnable task, Exception e) {
                        logger.fatal("BucketManager task failed", e);
                        throw new Error(e);
                    }
                });
            }
    };
    /**
     * Separate single thread for taxonomy validation, so a slow external validator run does not
     * hold up rollover, archiving or disk monitoring. Task failures are handled the same fatal
     * way.
     */
    protected final ScheduledThreadPoolExecutor validateAndFixTaskExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("BucketManager.validateAndFix")) {
        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
            return super.scheduleWithFixedDelay(command, initialDelay, delay, unit);
        }
        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            return super.schedule(command, delay, unit);
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            ExecutorUtils.afterExecute(r, t, new ExecutorUtils.ExecutionExceptionHandler() {
                @Override
                public void handleTaskException(Runnable task, Exception e) {
                    logger.fatal("BucketManager.validate and fix task failed", e);
                    throw new Error(e);
                }
            });
        }
    };
    /**
     * Wraps taskExecutor for the periodic tasks scheduled in start(), with criticalExceptions
     * passed along.
     */
    protected final SafeScheduledExecutor scheduledExecutor;
    /**
     * Not final because adjustCheckPeriod may lower it before the periodic check is scheduled.
     * Long.MAX_VALUE disables that check.
     */
    private long checkPeriodMillis;
    private final boolean enableOverrideBucketCheckPeriod;

    private final long checkRepositorySizeLimitPeriodMillis;
    private long maxToleranceCheckRepositorySizeFailureMillis = DEFAULT_MAX_TOLERANCE_CHECK_REPOSITORY_SIZE_FAILURE_MILLIS;
    /**
     * Starts at 0, so if the very first storage query fails, the tolerance is already exceeded and
     * monitorRepositorySize rethrows.
     */
    private long lastSuccessCheckRepositorySizeTime = 0;
    /**
     * Last time the space checks in monitorRepositorySize passed; also reset whenever the size
     * limit changes.
     */
    private long lastDiskSpaceHealthyTime = 0;

    private final long checkPartitionsRetentionPeriodSeconds = DEFAULT_CHECK_PARTITIONS_RETENTION_PERIOD_SECONDS;
    private final long checkOrphanActiveBucketsPeriodSeconds = DEFAULT_CHECK_ORPHAN_ACTIVE_BUCKETS_PERIOD_SECONDS;

    /**
     * Active bucket ids across all partitions, one slot per writer. addNewBucketsIfNecessary
     * replaces a slot in place when it rolls a bucket over.
     */
    protected List<BucketId> currentBucketIds;
    /**
     * Partition of each id in currentBucketIds, kept in step with that list.
     */
    private Map<BucketId, String> bucketToPartition;

    /**
     * True when a positive maximum repository size is configured. Otherwise the limit follows the
     * disk size and is refreshed by each monitor run.
     */
    private boolean specifiedRepoSize = false;
    /**
     * Size figures derived in refreshRepositorySizeLimit and read by start, retirement and the
     * monitor. totalRepositorySize is the value compared to detect that the size has changed.
     */
    private long repositorySizeLimit = 0;
    private long totalRepositorySize = 0;
    private long reservedSpaceSize;
    private long bucketSizeLimit;
    private long bucketSlackSize;
    /**
     * initialOtherUsed is disk usage not accounted for by valid buckets when the limit was last
     * computed, and initialFreeSpace is the free space at that time. With a configured size they
     * are 0 and the total.
     */
    private long initialOtherUsed;
    private long initialFreeSpace;

    /**
     * Number of consecutive monitor runs with free space at or below the reserved space. It is
     * reset to 0 once at least one bucket's worth of space beyond the reserve is free.
     */
    private final AtomicInteger outOfDiskCount = new AtomicInteger(0);

    /**
     * Buckets whose index failed the startup integrity check. They are reported in an alert and
     * skipped when estimating bytes per message.
     */
    private final TinySet<BucketId> corruptBuckets;
    private final ThriftBinaryGauge<TinySet<BucketId>> corruptBucketsGauge = new ThriftBinaryGauge<TinySet<BucketId>>() {
        @Override
        public TinySet<BucketId> value() {
            return corruptBuckets;
        }
    };

    /**
     * Maps a bucket id to the time it entered ARCHIVING. The entry is removed when the bucket
     * reaches ARCHIVED, whether archiving succeeded or retries ran out.
     */
    protected final ConcurrentHashMap<BucketId, Long> pendingArchivings;
    private final ThriftBinaryGauge<ConcurrentHashMap<BucketId, Long>> pendingArchivingsGauge = new ThriftBinaryGauge<ConcurrentHashMap<BucketId, Long>>() {
        @Override
        public ConcurrentHashMap<BucketId, Long> value() {
            return pendingArchivings;
        }
    };
    /**
     * A pendingArchivings size above this threshold is only logged as a warning in
     * archiveBucketIfNecessary.
     */
    protected static final int DEFAULT_PENDING_ARCHIVINGS_ALERT_THRESH = 2;
    protected int pendingArchivingsAlertThreshold = DEFAULT_PENDING_ARCHIVINGS_ALERT_THRESH;
    /**
     * Estimated retention, in seconds, below which the repository retention alert is raised: 30
     * days by default.
     */
    protected int retentionAlertThresholdSec = 30 * 24 * 3600;  // 30 days
    protected boolean retentionAlertEnabled = true;

    /**
     * Ingestion must have run this long after the first message before retention alerts rely on
     * the 15-minute rate.
     */
    private static final long DEFAULT_INGESTION_RATE_ESTIMATION_DELAY = 3600000; // 1 hour
    /**
     * In each call, estimateStoreBytesPerMessage stops after caching this many newly measured
     * sealed buckets. This spreads the costly size and count lookups over several monitor runs.
     */
    private static final long MAX_ESTIMATE_CACHE_MISS = 3L;
    private long ingestionRateEstimationDelayMillis = DEFAULT_INGESTION_RATE_ESTIMATION_DELAY;
    /**
     * Stays Long.MAX_VALUE until the offered-events counter is first seen above zero.
     */
    private long firstMessageIngestTime = Long.MAX_VALUE;
    private boolean isEstimatedIngestionRateUsable = false;

    /**
     * Exception types passed to SafeScheduledExecutor as critical; only IOException is added.
     */
    private final Set<Class<? extends Exception>> criticalExceptions;
    {
        criticalExceptions = new TinySet<>();
        criticalExceptions.add(IOException.class);
    }

    protected static final int DEFAULT_BUCKET_ROTATE_ALERT_THRESHOLD_SEC = 7 * 24 * 3600;
    /**
     * Bucket rotate alert threshold in seconds, 7 days by default.
     */
    protected int bucketRotateAlertThresholdSec = DEFAULT_BUCKET_ROTATE_ALERT_THRESHOLD_SEC;
    /**
     * raisedBucketRotateAlert and raiseDiskExcessiveUsageAlert are set but never cleared in this
     * class, so each of these alerts is raised at most once per instance.
     */
    private boolean raisedBucketRotateAlert = false;
    private boolean raiseDiskExcessiveUsageAlert = false;

    /**
     * Stops the monitor from queuing a second retirement task while one it scheduled is still
     * pending or running.
     */
    private AtomicBoolean retireBucketInProgress = new AtomicBoolean(false);

    private final ConfigurationHolder configurationHolder = new ConfigurationHolder();

    /**
     * Orders buckets by creation time, oldest first; Long.signum keeps the result to -1, 0 or 1.
     */
    public static final Comparator<BucketId> BUCKET_ID_COMPARATOR = new Comparator<BucketId>() {
        @Override
        public int compare(BucketId lhs, BucketId rhs) {
            return Long.signum(lhs.getCreateTime() - rhs.getCreateTime());
        }
    };
    /**
     * Applies the same ordering to BucketInfo through its bucket id.
     */
    private static final Comparator<BucketInfo> BUCKET_INFO_COMPARATOR = new Comparator<BucketInfo>() {
        @Override
        public int compare(BucketInfo lhs, BucketInfo rhs) {
            return BUCKET_ID_COMPARATOR.compare(lhs.bucketId, rhs.bucketId);
        }
    };

    /**
     * stop() waits up to twice this long for running bucket tasks.
     */
    private final long maxShutdownWaitMillis;

    /**
     * Uses the default 5 s check period unless an override is given; an override also turns off
     * adjustCheckPeriod. Repository size is checked every minute.
     */
    public BucketManager(Syslog syslogServer, MultiThreadImporterService importerServer, MultiBucketWriters bucketWriters, IIngestionAlertSender alertSender, IndexGenerationBumper indexGenerationBumper, BucketIndex bucketIndex,
            long maxShutdownWaitMillis, Optional<Long> overrideBucketCheckPeriodMillis) throws IOException {
        this(syslogServer,
                importerServer,
                bucketWriters,
                new LogPartitioner.Builder().bucketIndex(bucketIndex).build(),
                alertSender,
                indexGenerationBumper,
                bucketIndex,
                overrideBucketCheckPeriodMillis.orElse(DEFAULT_CHECK_BUCKET_PERIOD_MILLIS),
                overrideBucketCheckPeriodMillis.isPresent(),
                DEFAULT_CHECK_REPOSITORY_SIZE_LIMIT_PERIOD_MILLIS,
                maxShutdownWaitMillis);
    }

    /**
     * The caller fixes both periods; the check period can still be shortened by adjustCheckPeriod.
     */
    public BucketManager(Syslog syslogServer, MultiThreadImporterService importerServer, MultiBucketWriters bucketWriters,
            IIngestionAlertSender alertSender, IndexGenerationBumper indexGenerationBumper, BucketIndex bucketIndex,
            long checkPeriodMillis, long checkRepositorySizeLimitPeriodMillis, long maxShutdownWaitMillis) throws IOException {
        this(syslogServer,
                importerServer,
                bucketWriters,
                new LogPartitioner.Builder().bucketIndex(bucketIndex).build(),
                alertSender,
                indexGenerationBumper,
                bucketIndex,
                checkPeriodMillis,
                false,
                checkRepositorySizeLimitPeriodMillis,
                maxShutdownWaitMillis);
    }

    /**
     * Fields are set before refreshRepositorySizeLimit runs, because it reads repoConfig and
     * partitioner and may query the bucket index through totalValidBucketSize.
     */
    public BucketManager(Syslog syslogServer, MultiThreadImporterService importerServer, MultiBucketWriters bucketWriters, LogPartitioner partitioner, IIngestionAlertSender alertSender, IndexGenerationBumper indexGenerationBumper, BucketIndex bucketIndex,
            long checkPeriodMillis, boolean enableOverrideBucketCheckPeriod, long checkRepositorySizeLimitPeriodMillis, long maxShutdownWaitMillis) throws IOException {
        this.bucketIndex = bucketIndex;
        this.syslogServer = syslogServer;
        this.importerServer = importerServer;
        this.bucketWriters = bucketWriters;
        this.partitioner = partitioner;
        this.currentBucketIds = new ArrayList<BucketId>();
        this.bucketToPartition = new HashMap<BucketId, String>();
        this.checkPeriodMillis = checkPeriodMillis;
        this.enableOverrideBucketCheckPeriod = enableOverrideBucketCheckPeriod;
        this.checkRepositorySizeLimitPeriodMillis = checkRepositorySizeLimitPeriodMillis;
        repoConfig = RepositoryAccessUtils.getRepositoryConfig();
        corruptBuckets = new TinySet<BucketId>();
        pendingArchivings = new ConcurrentHashMap<BucketId, Long>();

        // The gauges publish the live corruptBuckets and pendingArchivings collections under these
        // metric names.
        LogInsightMetrics.getInstance().createGauge(BucketManager.class, "corrupt-index-buckets", corruptBucketsGauge);
        LogInsightMetrics.getInstance().createGauge(BucketManager.class, "pending-archivings", pendingArchivingsGauge);
        // Delayed work on taskExecutor, such as archive retries, is dropped at shutdown. Queued
        // validation tasks still run during the shutdown grace period in stop().
        taskExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        validateAndFixTaskExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(true);
        scheduledExecutor = new SafeScheduledExecutor(taskExecutor, criticalExceptions);

        // Computes repositorySizeLimit, reserved space, bucket size limit and slack now, because
        // start() checks them before any monitor run. Passing null makes it fetch storage info
        // fresh.
        refreshRepositorySizeLimit(null);
        this.alertSender = alertSender;
        this.indexGenerationBumper = indexGenerationBumper;
        this.maxShutdownWaitMillis = maxShutdownWaitMillis;
    }

    /**
     * Handlers added after start() see only later status changes. A handler registered twice is
     * called twice.
     */
    public synchronized void registerHandler(BucketStatus status, BucketStatusListener handler) {
        registeredHandlers.computeIfAbsent(status, stat -> new ArrayList<>()).add(handler);
    }

    /**
     * Returns 0 for a status with no handlers; notifyListenersInactiveBucket uses this count to
     * size its completion counter.
     */
    public synchronized int getNumHandlers(BucketStatus status) {
        return registeredHandlers.containsKey(status) ? registeredHandlers.get(status).size() : 0;
    }

    /**
     * Runs in this order: validate sizes, settle the check period, run initialize(), then schedule
     * the periodic tasks. All tasks start with delay 0 on the shared single thread.
     */
    public void start() throws IOException {
        // Fails when the computed limit is below the configured minimum, for example a 5 GB limit
        // against a 10 GB minimum.
        if (repoConfig.getMinAllocatedRepositorySize() > repositorySizeLimit) {
            throw new ServiceStartException("Allocated repository is too small: size is " + repositorySizeLimit +
                    " bytes, but it requires at least " + repoConfig.getMinAllocatedRepositorySize() + " bytes");
        }

        // Applies only to a configured size: free space plus current repository usage plus 200 MB
        // must reach the limit. Example: a 100 GB limit with 40 GB free and 50 GB used gives 90.2
        // GB, so start fails.
        if (specifiedRepoSize) {
            long freeSpace = getDiskPartitionSizeInfo(null).getAvailable();
            long repoSize = totalValidBucketSize();
            if (freeSpace + repoSize + DEFAULT_MAX_RESERVED_SPACE_FOR_OTHERS < repositorySizeLimit) {
                throw new ServiceStartException("Available space is too small: allocated repository size is " + repositorySizeLimit +
                        " bytes, used space size is " + repoSize + " bytes, available free space is " + freeSpace + " bytes");
            }
        }

        if (!enableOverrideBucketCheckPeriod) {
            adjustCheckPeriod();
        } else {
            logger.info("Bucket check period will be forcibly set instead of adjusted");
        }
        logger.info(String.format("Start bucket manager monitor with check period = %d and " +
                "repo size limit check period = %d", checkPeriodMillis, checkRepositorySizeLimitPeriodMillis));

        initialize();

        // A period of Long.MAX_VALUE means that task is never scheduled.
        if (checkPeriodMillis != Long.MAX_VALUE) {
            scheduledExecutor.schedulePeriodicTask(new Callable<Integer>() {
                @Override
                public Integer call() throws IOException {
                    performPeriodicalCheck();
                    return 0;
                }

                @Override
                public String toString() {
                    return "performPeriodicalCheck";
                }
            }, 0, checkPeriodMillis, TimeUnit.MILLISECONDS);
        }

        if (checkRepositorySizeLimitPeriodMillis != Long.MAX_VALUE) {
            scheduledExecutor.schedulePeriodicTask(new Callable<Integer>() {
                @Override
                public Integer call() throws IOException {
                    monitorRepositorySize();
                    return 0;
                }

                @Override
                public String toString() {
                    return "MonitorRepositorySize";
                }
            }, 0, checkRepositorySizeLimitPeriodMillis, TimeUnit.MILLISECONDS);
        }

        // The retention and orphan checks log and swallow any exception, so their failures never
        // reach the executor's fatal handler.
        scheduledExecutor.schedulePeriodicTask(new Callable<Integer>() {
            @Override
            public Integer call() {
                try {
                    monitorPartitionRetentionPeriods();
                } catch (Exception e) {
                    logger.warn("Difficulties while checking data partition retention periods.", e);;
                }
                return 0;
            }

            @Override
            public String toString() {
                return "MonitorPartitionRetentionPeriods";
            }
        }, 0, this.checkPartitionsRetentionPeriodSeconds, TimeUnit.SECONDS);

        scheduledExecutor.schedulePeriodicTask(new Callable<Integer>() {
            @Override
            public Integer call() {
                try {
                    monitorOrphanActiveBuckets();
                } catch (Exception e) {
                    logger.warn("Difficulties while checking for orphan active buckets.", e);;
                }
                return 0;
            }

            @Override
            public String toString() {
                return "MonitorOrphanActiveBuckets";
            }
        }, 0, this.checkOrphanActiveBucketsPeriodSeconds, TimeUnit.SECONDS);

    }

    /**
     * An unknown partition id raises NoSuchFieldException. The size adds stored sizes of sealed
     * buckets to live writer sizes of active ones. The oldest log time is the start of the
     * oldest-created bucket's time range, or its creation time when there is no range.
     */
    public LogPartitionStatusResponse getLogPartitionStatus(final String partitionId) throws IOException, NoSuchFieldException {
        if (partitioner.getPartition(partitionId) == null) {
            throw new NoSuchFieldException("Log partition with the specified ID doesn't exist.");
        }

        List<BucketInfo> validBuckets = bucketIndex.getPartitionValidBucketInfos(partitionId);
        if (validBuckets == null || validBuckets.isEmpty()) {
            // With no valid buckets the size is 0, and Long.MAX_VALUE stands for no oldest log.
            return new LogPartitionStatusResponse(partitionId, 0, Long.MAX_VALUE);
        }

        long partitionSize = 0;
        BucketInfo oldestBucket = null;

        for (BucketInfo bucketInfo : validBuckets) {
            partitionSize += bucketInfo.status == BucketStatus.ACTIVE ? currentActiveBucketSize(bucketInfo) : bucketInfo.size;
            if (oldestBucket == null || bucketInfo.bucketId.getCreateTime() < oldestBucket.bucketId.getCreateTime()) {
                oldestBucket = bucketInfo;
            }
        }

        long oldestLogTime = Long.MAX_VALUE;
        if (oldestBucket != null) {
            // A range start of Long.MAX_VALUE is treated like a missing range. Example: a bucket
            // created at 5000 with range start 4200 reports 4200; without cmd it reports 5000.
            oldestLogTime = oldestBucket.cmd != null && oldestBucket.cmd.timeRange != null && oldestBucket.cmd.timeRange.from < Long.MAX_VALUE
                    ? oldestBucket.cmd.timeRange.from : oldestBucket.bucketId.getCreateTime();
        }

        logger.info(String.format("Partition '%s': size - %d bytes, oldest log time - %d.",
                partitionId, partitionSize, oldestLogTime));
        return new LogPartitionStatusResponse(partitionId, partitionSize, oldestLogTime);
    }

    /**
     * Checks every active bucket plus only the first non-active entry of buckets. initialize
     * passes buckets sorted newest first, so that entry is the most recent sealed bucket. Results
     * are returned in check order.
     */
    private List<StorageIntegrityChecker.CorruptState> checkRecentBuckets(FSRepositoryStore repoStore,
                                           List<FSIndexStore> indexStores,
                                           List<BucketId> buckets,
                                           List<BucketId> actives) throws IOException {
        StorageIntegrityChecker integrityChecker = new StorageIntegrityChecker(repoStore, indexStores);
        List<StorageIntegrityChecker.CorruptState> corrupt = new ArrayList<>();
        for (BucketId bucket : actives) {
            corrupt.add(checkBucket(integrityChecker, bucket));
        }
        for (BucketId bucket : buckets) {
            if (actives.contains(bucket)) {
                continue;
            }
            corrupt.add(checkBucket(integrityChecker, bucket));
            break;
        }
        return corrupt;
    }

    // Check if there are active buckets that need to be sealed.
    private void initialize() throws IOException {
        // Step one trims surplus actives: when a partition has more active buckets than writers,
        // the oldest are sealed. Example: 2 writers and 4 actives sorted by creation time seal
        // indices 0 and 1, each followed by a commit and an inactive notification.
        Map<String, List<BucketId>> activeBuckets = bucketIndex.getBucketIdsMap(BucketStatus.ACTIVE);
        // For every partition there must be at most as many active buckets as writers.
        boolean shouldReloadActiveBuckets = false;
        for (Map.Entry<String, List<BucketId>> bucketsEntry : activeBuckets.entrySet()) {
            List<BucketId> bucketList = bucketsEntry.getValue();
            if (bucketList.size() > repoConfig.getWritersPerPartition()) {
                Collections.sort(bucketList, BUCKET_ID_COMPARATOR);
                for (int i = 0; i < bucketList.size() - repoConfig.getWritersPerPartition(); ++i) {
                    BucketId bucket = bucketList.get(i);
                    // The size is measured from the writers now, because an active bucket has no
                    // stored size yet.
                    long bucketSize = currentActiveBucketSize(new BucketInfo(bucketsEntry.getKey(), bucket, null, 0, null));
                    bucketIndex.setBucketStatus(bucket, bucketsEntry.getKey(), BucketStatus.INACTIVE, bucketSize);
                    logger.info("Set bucket status to " + BucketStatus.INACTIVE + ": " + bucket);
                    bucketIndex.commit();
                    notifyListenersInactiveBucket(bucket, bucketsEntry.getKey(), null);
                }
                shouldReloadActiveBuckets = true;
            }
        }
        // Reloaded so the integrity pass below sees only the actives that remain.
        if (shouldReloadActiveBuckets) {
            activeBuckets = bucketIndex.getBucketIdsMap(BucketStatus.ACTIVE);
        }

        Map<String, List<BucketId>> validBuckets = bucketIndex.getValidBucketIdsMap();
        boolean hasCorrupt = false;
        // Step two checks recent buckets in each partition that has both actives and valid
        // buckets; a partition lacking either is skipped.
        for (String partitionId : validBuckets.keySet()) {
            List<BucketId> activeBucketList = activeBuckets.get(partitionId);
            List<BucketId> validBucketList = validBuckets.get(partitionId);
            if (activeBucketList == null || validBucketList == null || validBucketList.isEmpty()) {
                continue;
            }
            // Sort to get the most recent valid bucket.
            Collections.sort(validBucketList, Collections.reverseOrder(BUCKET_ID_COMPARATOR));

            // Store locations and index stores are rebuilt for each partition.
            List<String> locations = RepositoryAccessUtils.getBucketStoreLocations();
            FSRepositoryStore repoStore = new FSRepositoryStore(locations);
            List<FSIndexStore> indexStores = new ArrayList<FSIndexStore>(locations.size());
            for (String store : locations) {
                File d = Indexer.getIndexDirectoryInStore(store);
                FSIndexStore is = new FSIndexStore(Directories.openFSDirectory(d), bucketIndex.getDirectory());
                indexStores.add(is);
            }
            List<StorageIntegrityChecker.CorruptState> corrupt = checkRecentBuckets(repoStore, indexStores, validBucketList, activeBucketList);
            for (int i = 0; i < corrupt.size(); ++i) {
                StorageIntegrityChecker.CorruptState cs = corrupt.get(i);
                // Repository corruption is repaired in place. Index corruption is not, so the
                // bucket is recorded as corrupt and, if still active, sealed so no writer keeps
                // using it. This sealing passes a null size and sends no listener notification.
                if (!cs.repoResult.clean) {
                    fixRepositoryBucket(repoStore, cs.repoResult);
                    hasCorrupt = true;
                }
                boolean cleanIndex = true;
                // The index counts as clean only if every index store reports clean.
                for (IndexChecker.CheckResult r : cs.indexResult) {
                    cleanIndex &= r.status.clean;
                }
                if (!cleanIndex) {
                    hasCorrupt = true;
                    BucketId id = cs.repoResult.bucketId;
                    corruptBuckets.add(id);
                    if (BucketStatus.ACTIVE.equals(bucketIndex.getBucketInfo(id).status)) {
                        bucketIndex.setBucketStatus(cs.repoResult.bucketId, partitionId, BucketStatus.INACTIVE, null);
                        bucketIndex.commit();
                        logger.info("Set bucket status to " + BucketStatus.INACTIVE + ": " + cs.repoResult.bucketId);
                    }
                }
            }
        }
        if (!hasCorrupt) {
            logger.info("Buckets are clean. Good to go.");
        } else {
            alertSender.raiseCorruptBucketsAlert(corruptBuckets);
        }

        // Step three rebuilds currentBucketIds and bucketToPartition from the index and announces
        // each active bucket, so writers reopen them.
        List<BucketInfo> activeBucketsInfo = bucketIndex.getBucketsInfo(new HashSet<>(Collections.singletonList(BucketStatus.ACTIVE)));
        activeBuckets = new HashMap<String, List<BucketId>>();
        for (BucketInfo bucket : activeBucketsInfo) {
            activeBuckets.computeIfAbsent(bucket.partitionId, pId -> new ArrayList<>()).add(bucket.bucketId);
            currentBucketIds.add(bucket.bucketId);
            bucketToPartition.put(bucket.bucketId, bucket.partitionId);
            notifyListenersActiveBucket(bucket.partitionId, bucket.bucketId, null);
        }

        assert partitioner != null : "A valid partitioner is expected featuring at least a dummy default partition.";
        // Step four tops up every partition to writersPerPartition actives, including partitions
        // that have none yet.
        for(DataPartition partition : partitioner.getPartitions()) {
            List<BucketId> bucketList = activeBuckets.get(partition.getId());
            int bucketCount = bucketList != null ? bucketList.size() : 0;
            if (bucketCount < repoConfig.getWritersPerPartition()) {
                addNewBuckets(partition.getId(), repoConfig.getWritersPerPartition() - bucketCount);
            }
        }

        // Step five replays transitions that were in flight. Inactive buckets go back through
        // sealing, archiving buckets are resent to archiving listeners with error count 0, and
        // retiring buckets are resent unless data is preserved.
        List<BucketInfo> inactiveBuckets = bucketIndex.getBucketsInfo(CollectionUtils.set(BucketStatus.INACTIVE));
        for (BucketInfo bucket : inactiveBuckets) {
            notifyListenersInactiveBucket(bucket.bucketId, bucket.partitionId, null);
        }

        List<BucketInfo> archivingBuckets = bucketIndex.getBucketsInfo(CollectionUtils.set(BucketStatus.ARCHIVING));
        long now = System.currentTimeMillis();
        for (BucketInfo bucket : archivingBuckets) {
            pendingArchivings.put(bucket.bucketId, now);
            // The registeredHandlers lookup may yield null; notifyListenersArchivingBucket then
            // returns and the bucket stays pending.
            notifyListenersArchivingBucket(bucket.bucketId, bucket.partitionId, 0, registeredHandlers.get(BucketStatus.ARCHIVING));
        }

        if (!repoConfig.getPreserveData()) {
            List<BucketInfo> retiringBuckets = bucketIndex.getBucketsInfo(CollectionUtils.set(BucketStatus.RETIRING));
            for (BucketInfo bucket : retiringBuckets) {
                notifyListenersRetiringBucket(bucket.bucketId, bucket.partitionId);
            }
        }
    }

    /**
     * Overridable hook that checks one bucket through the shared checker.
     */
    protected StorageIntegrityChecker.CorruptState checkBucket(StorageIntegrityChecker checker, BucketId bucketId) throws IOException {
        return checker.checkBuckets(Collections.singletonList(bucketId)).get(0);
    }

    /**
     * Fixes the bucket, then checks it again. A failed recheck is only logged, and the caller
     * still counts the bucket as corrupt.
     */
    protected void fixRepositoryBucket(RepositoryStore repoStore, RepositoryChecker.CheckResult result) throws IOException {
        RepositoryChecker checker = new RepositoryChecker(repoStore);
        logger.info("Fixing corrupt repository bucket: " + result);
        checker.fix(result);
        result = checker.check(result.bucketId);
        if (!result.clean) {
            logger.error("Integrity checking on fixed repository fails:" + result);
        } else {
            logger.info("Successfully fixed repository bucket " + result.bucketId);
        }
    }

    /**
     * Shuts down the validation executor first and waits 10 s, then the main executor and waits 2
     * × maxShutdownWaitMillis. The shutdownNow after each wait interrupts whatever is still
     * running.
     */
    public void stop() throws InterruptedException {
        logger.info("Stopping bucket manager.");

        logger.info("Stopping validate and fix thread.");
        logger.info("BucketManager validate and fix shutting down. Active task count=" + validateAndFixTaskExecutor.getActiveCount());
        validateAndFixTaskExecutor.shutdown();
        long wait = 10 * 1000;
        validateAndFixTaskExecutor.awaitTermination(wait, TimeUnit.MILLISECONDS);
        validateAndFixTaskExecutor.shutdownNow();

        logger.info("BucketManager shutting down. Active task count=" + taskExecutor.getActiveCount());
        taskExecutor.shutdown();
        wait = maxShutdownWaitMillis * 2;
        taskExecutor.awaitTermination(wait, TimeUnit.MILLISECONDS);
        taskExecutor.shutdownNow();
        logger.info("Stopped bucket manager.");
    }

    /**
     * Synchronized on the instance like the other state-changing methods, so rollover never
     * interleaves with archiving, retirement or completion handling.
     */
    public synchronized void performPeriodicalCheck() throws IOException {
        addNewBucketsIfNecessary();
    }

     public BucketIndex getBucketIndex() {
         return bucketIndex;
     }

     protected List<BucketId> getCurrentBucketIds() {
         return currentBucketIds;
     }

    /**
     * Each new id joins currentBucketIds before the next is generated, so nextBucketId gives
     * strictly later creation times within the batch. One commit covers the whole batch.
     */
    private synchronized void addNewBuckets(String partitionId, int numBuckets) throws IOException {
        for (int i = 0; i < numBuckets; ++i) {
            BucketId bucket = nextBucketId(currentBucketIds);
            currentBucketIds.add(bucket);
            bucketToPartition.put(bucket, partitionId);
            bucketIndex.addNewBucket(partitionId, bucket);
            logger.info("Added a new bucket to bucket index: " + bucket);
            notifyListenersActiveBucket(partitionId, bucket, null);
        }
        bucketIndex.commit();
    }

    /**
     * Rolls over each active bucket whose measured size reaches bucketSizeLimit - bucketSlackSize;
     * with a 1 GB limit and 100 MB slack that is 900 MB. The new bucket is added and the old one
     * sealed in one commit. Listeners then hear of the new active bucket first and the inactive
     * one second.
     */
    private synchronized void addNewBucketsIfNecessary() throws IOException {
        try {
            long threshold = (bucketSizeLimit - bucketSlackSize);
            for (int i = 0; i < currentBucketIds.size(); ++i) {
                BucketId bucketId = currentBucketIds.get(i);
                String partitionId = bucketToPartition.get(bucketId);

                long currentBucketSize = currentActiveBucketSize(new BucketInfo(partitionId, bucketId, null, 0, null));
                if (currentBucketSize >= threshold) {
                    BucketId newBucket = nextBucketId(currentBucketIds);
                    bucketIndex.addNewBucket(partitionId, newBucket);
                    if (bucketId != null) {
                        bucketIndex.setBucketStatus(bucketId, partitionId, BucketStatus.INACTIVE, currentBucketSize);
                        logger.info("Set bucket status to " + BucketStatus.INACTIVE + ": " + bucketId);
                    }
                    bucketIndex.commit();
                    logger.info("Added a new bucket to bucket index: " + newBucket);
                    // Reusing slot i keeps the per-writer position, so the new bucket takes the
                    // old one's place.
                    currentBucketIds.set(i, newBucket);
                    bucketToPartition.remove(bucketId);
                    bucketToPartition.put(newBucket, partitionId);
                    notifyListenersActiveBucket(partitionId, newBucket, bucketId);

                    if (bucketId != null) {
                        notifyListenersInactiveBucket(bucketId, partitionId, newBucket);
                    }
                }
            }
        } catch (IOException e) {
            logger.warn("While add new bucket if necessary", e);
            throw e;
        }
    }

    /**
     * Uses the current time unless an existing bucket is as new or newer; then it uses one
     * millisecond past the newest. Example: now 1000 and a bucket created at 1005 gives 1006. This
     * keeps creation times unique and in order for BUCKET_ID_COMPARATOR.
     */
    public static BucketId nextBucketId(List<BucketId> currentBuckets) {
        long ts = System.currentTimeMillis();
        if(currentBuckets != null) {
            long adjust = ts;
            for (BucketId b : currentBuckets) {
                if (b.getCreateTime() >= adjust) {
                    adjust = b.getCreateTime() + 1;
                }
            }
            if (adjust > ts) {
                logger.warn("The last bucket create time is newer than current time, use adjusted time " + adjust);
                ts = adjust;
            }
        }
        return new BucketId().setUuid(UUID.randomUUID().toString()).setCreateTime(ts);
    }

    /**
     * Picks the handlers registered for the context's target status.
     */
    private void notifyListeners(BucketStatusChangeContext context, BucketStatusListenerCallback callback) {
        notifyListeners(context, callback, registeredHandlers.get(context.status));
    }

    /**
     * Calls handlers in order on the caller's thread and logs each duration. A handler that throws
     * stops the loop, and the exception reaches the caller.
     */
    private void notifyListeners(BucketStatusChangeContext context, BucketStatusListenerCallback callback, List<BucketStatusListener> handlers) {
        if (handlers == null) {
            return;
        }
        int n = handlers.size();
        logger.info("Notifying " + n + " listeners that bucket " + context.bucketId.getUuid() + " status changed to " + context.status);
        long start = System.nanoTime();
        int i = 1;
        for (BucketStatusListener h : handlers) {
            logger.info("Notifying listener " + h.getClass().getSimpleName() + "(" + i + " of " + n +
                    ") that bucket " + context.bucketId.getUuid() + " status changed to " + context.status);
            long s = System.nanoTime();
            h.onBucketChange(context, callback);
            long d = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - s);
            logger.info("Done notifying listener " + h.getClass().getSimpleName() + "(" + i + " of " + n +
                    ") that bucket " + context.bucketId.getUuid() + " status changed to " + context.status + " in " + d + " msec");
            i++;
        }
        long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        logger.info("Done notifying " + n + " listeners that bucket " + context.bucketId.getUuid() + " status changed to " + context.status + " in " + duration + " msec");
    }

    private void notifyListenersActiveBucket(String partitionId, BucketId bucket, BucketId lastBucketId) {
        // Active notifications need no follow-up on completion.
        BucketStatusListenerCallback callback = new BucketStatusListenerCallback(bucket) {
            @Override
            public void onComplete(BucketStatusListener handler, boolean succeed) {
            }
        };
        BucketStatusChangeContext context = new BucketStatusChangeContext(partitionId, bucket, BucketStatus.ACTIVE, System.currentTimeMillis());
        context.setLastBucketId(lastBucketId);
        notifyListeners(context, callback);
    }

    /**
     * True only while the executor still accepts tasks. Completion callbacks check it so that,
     * after stop(), they drop their work without error.
     */
    private boolean isValidExecutor(ScheduledThreadPoolExecutor taskExecutor) {
        return !taskExecutor.isShutdown() && !taskExecutor.isTerminated() && !taskExecutor.isTerminating();
    }

    private void notifyListenersInactiveBucket(final BucketId bucket, String partitionId, BucketId nextBucket) {
        // Counts outstanding handlers, at least 1. Each completion is moved onto taskExecutor.
        // When the count reaches zero, the bucket's final size is stored, validation is queued and
        // archiving is started, whether or not sealing succeeded.
        final AtomicInteger counter = new AtomicInteger(Math.max(1, getNumHandlers(BucketStatus.INACTIVE)));

        BucketStatusListenerCallback callback = new BucketStatusListenerCallback(bucket) {
            @Override
            public void onComplete(BucketStatusListener handler, boolean succeed) {
                if (!isValidExecutor(taskExecutor)) {
                    return;
                }
                taskExecutor.schedule(new Callable<Integer>() {
                    @Override
                    public Integer call() throws IOException {
                        if (counter.decrementAndGet() == 0) {
                            BucketInfo info = bucketIndex.getBucketInfo(bucket);
                            if (succeed) {
                                logger.info("Sealed bucket " + bucket + " size: " + (info == null ? "0" : info.size));
                            } else {
                                logger.warn("Failed to sealed bucket " + bucket + ". Proceed to archive anyways.");
                            }

                            long bucketSize;
                            // A size already recorded at sealing is kept; a size of zero is
                            // measured from the writers.
                            bucketSize = totalBucketSize(info);
                            // A null status updates only the size here.
                            bucketIndex.setBucketStatus(bucket, info.partitionId, null, bucketSize);
                            stats.addBucketSize(bucketSize);
                            logger.info("Update size of bucket " + bucket + " as " + bucketSize);

                            scheduleValidateAndFix(bucket);

                            // schedule archiving
                            archiveBucketIfNecessary();
                        }
                        return 0;
                    }

                    @Override
                    public String toString() {
                        return "InactiveCompleteCallBack";
                    }
                }, 0, TimeUnit.MILLISECONDS);
            }
        };

        BucketStatusChangeContext context = new BucketStatusChangeContext(partitionId, bucket, BucketStatus.INACTIVE, System.currentTimeMillis());
        context.setNextBucketId(nextBucket);
        notifyListeners(context, callback);
    }

    /**
     * Retries pass only the handlers that failed, so handlers that already archived the bucket are
     * not called again. failedHandlers is shared by all callbacks of one round and guarded by its
     * own lock.
     */
    private void notifyListenersArchivingBucket(final BucketId bucket, String partitionId, final int errorCount, final List<BucketStatusListener> handlers) {
        if (handlers == null || handlers.isEmpty()) {
            return;
        }
        final AtomicInteger counter = new AtomicInteger(handlers.size());

        final List<BucketStatusListener> failedHandlers = new ArrayList<>();
        BucketStatusListenerCallback callback = new BucketStatusListenerCallback(bucket, errorCount) {
            @Override
            public void onComplete(final BucketStatusListener handler, final boolean succeed) {
                if (!isValidExecutor(taskExecutor)) {
                    return;
                }
                taskExecutor.schedule(new Callable<Integer>() {
                    @Override
                    public Integer call() throws IOException {
                        if (!succeed) {
                            synchronized (failedHandlers) {
                                failedHandlers.add(handler);
                            }
                        }
                        if (counter.decrementAndGet() == 0) {
                            // getErrorCount and isNfsArchivingSuccess are read from this round's
                            // callback object.
                            onArchivingCompletion(bucket, failedHandlers, getErrorCount(), isNfsArchivingSuccess());
                        }
                        return 0;
                    }

                    @Override
                    public String toString() {
                        return "onArchivingCompletion";
                    }
                }, 0, TimeUnit.MILLISECONDS);
            }
        };

        BucketStatusChangeContext context = new BucketStatusChangeContext(partitionId, bucket, BucketStatus.ARCHIVING, System.currentTimeMillis());
        // Listeners get the repository part of the bucket's size, without the index.
        context.setRepositorySize(repoBucketSize(new BucketInfo(partitionId, bucket, null, 0, null)));
        notifyListeners(context, callback, handlers);
    }

    private void notifyListenersArchivedBucket(BucketId bucket, String partitionId) {
        BucketStatusListenerCallback callback = new BucketStatusListenerCallback(bucket) {
            @Override
            public void onComplete(BucketStatusListener handler, boolean succeed) {
            }
        };
        BucketStatusChangeContext context = new BucketStatusChangeContext(partitionId, bucket, BucketStatus.ARCHIVED, System.currentTimeMillis());
        notifyListeners(context, callback);
    }

    private void notifyListenersRetiringBucket(final BucketId bucket, String partitionId) {
        BucketStatusListenerCallback callback = new BucketStatusListenerCallback(bucket) {
            @Override
            public void onComplete(BucketStatusListener handler, final boolean succeed) {
                if (!isValidExecutor(taskExecutor)) {
                    return;
                }
                taskExecutor.schedule(new Callable<Integer>() {
                    @Override
                    public Integer call() throws IOException {
                        onRetiringCompletion(bucket, succeed);
                        return 0;
                    }

                    @Override
                    public String toString() {
                        return "onRetiringCompletion";
                    }
                }, 0, TimeUnit.MILLISECONDS);
            }
        };
        BucketStatusChangeContext context = new BucketStatusChangeContext(partitionId, bucket, BucketStatus.RETIRING, System.currentTimeMillis());
        notifyListeners(context, callback);
    }

    private void notifyListenersRetiredBucket(BucketId bucket, String partitionId) {
        BucketStatusListenerCallback callback = new BucketStatusListenerCallback(bucket) {
            @Override
            public void onComplete(BucketStatusListener handler, boolean succeed) {
            }
        };
        BucketStatusChangeContext context = new BucketStatusChangeContext(partitionId, bucket, BucketStatus.RETIRED, System.currentTimeMillis());
        // The cached size and count are dropped before listeners are told, so estimation no longer
        // includes the bucket.
        sealedBucketSizesAndCounts.remove(bucket.getUuid());
        notifyListeners(context, callback);
    }

    /**
     * Runs once per archiving round, after every handler has reported. It returns without change
     * if the bucket was removed or left ARCHIVING meanwhile. With failures, it schedules a retry
     * of only the failed handlers while retries remain; otherwise it marks the bucket ARCHIVED and
     * queues retirement.
     */
    private synchronized void onArchivingCompletion(final BucketId bucketId, final List<BucketStatusListener> failedHandlers, final int errorCount, final boolean nfsArchivingSuccess) throws IOException {
        BucketInfo info = null;
        try {
            info = bucketIndex.getBucketInfo(bucketId);
        } catch (IOException e) {
            logger.warn("While handling archiving completion", e);
            throw e;
        }
        if (info == null) {
            logger.warn("Info about bucket " + bucketId + " has been removed from the bucket index.");
            return;
        }

        if (info.status != BucketStatus.ARCHIVING) {
            logger.warn("Status of bucket " + bucketId + " has been changed to " + info.status + "unexpectedly (expecting " + BucketStatus.ARCHIVING + ")");
            return;
        }

        // Capture info in a final variable to be used later inside a closure
        final BucketInfo bucketInfo = info;

        if (!failedHandlers.isEmpty()) {
            // The pending-archives alert is raised only when this round's isNfsArchivingSuccess
            // flag was false.
            if (!nfsArchivingSuccess) {
                logger.warn("Raising alert about NFS archiving error");
                alertSender.raisePendingArchivesAlert(pendingArchivings.size());
            }
            // A negative archiveMaxRetries means unlimited retries; otherwise retries continue
            // while errorCount does not exceed it. The delay comes from nextDelay.
            if ((errorCount <= repoConfig.getArchiveMaxRetries()) || (repoConfig.getArchiveMaxRetries() < 0)) { // no limit if maxRetries < 0
                // Schedule retry
                long delay = nextDelay(errorCount, repoConfig.getArchiveRetryInitDelaySec(),
                        repoConfig.getArchiveRetryMaxDelaySec());
                logger.info("Retrying archiving bucket " + bucketId + " in " + delay + " seconds (errorCount=" + errorCount + ").");
                if (!isValidExecutor(taskExecutor)) {
                    return;
                }
                taskExecutor.schedule(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        notifyListenersArchivingBucket(bucketId, bucketInfo.partitionId, errorCount, failedHandlers);
                        return 0;
                    }

                    @Override
                    public String toString() {
                        return "NotifyArchivingListener";
                    }
                }, delay, TimeUnit.SECONDS);
                return;
            } else {
                logger.warn("Archiving bucket " + bucketId + " failed after " + errorCount + " retries. Retiring it anyways.");
            }
        }

        // Reached on success or after retries run out; the bucket is marked archived either way.
        pendingArchivings.remove(bucketId);

        logger.info("Set bucket status to " + BucketStatus.ARCHIVED + ": " + bucketId);
        try {
            bucketIndex.setBucketStatus(bucketId, info.partitionId, BucketStatus.ARCHIVED, null);
            bucketIndex.commit();
        } catch (IOException e) {
            logger.warn("While changing status to ARCHIVED", e);
            throw e;
        }
        notifyListenersArchivedBucket(bucketId, info.partitionId);

        // retire oldest archived buckets if, by keeping them, the repo size limit will be exceeded.
        if (!isValidExecutor(taskExecutor)) {
            return;
        }
        // Archiving frees no space by itself, but newly archived buckets become candidates for
        // retirement.
        taskExecutor.schedule(new Callable<Integer>() {
            @Override
            public Integer call() throws IOException {
                retireBucketIfNecessary();
                return 0;
            }

            @Override
            public String toString() {
                return "RetireBucketIfNecessary";
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * A failed retirement leaves the bucket RETIRING, and nothing here retries it. On success the
     * index generation is bumped before the bucket leaves the index and listeners hear it is
     * retired.
     */
    private synchronized void onRetiringCompletion(BucketId bucketId, boolean succeed) throws IOException {
        if (!succeed) {
            return;
        }

        if (indexGenerationBumper != null) {
            indexGenerationBumper.bumpGeneration();
        }

        BucketInfo info = bucketIndex.getBucketInfo(bucketId);
        if (info == null) {
            logger.warn("Info about bucket " + bucketId + " has been removed from the bucket index.");
            return;
        }
        if (info.status != BucketStatus.RETIRING) {
            logger.warn("Status of bucket " + bucketId + " has been changed to " + info.status + "unexpectedly (expecting " + BucketStatus.RETIRING + ")");
            return;
        }

        bucketIndex.removeBucketId(bucketId);
        bucketIndex.commit();
        logger.info("Removed bucket from bucket index: " + bucketId);
        notifyListenersRetiredBucket(bucketId, info.partitionId);
    }

    /**
     * Moves all INACTIVE buckets to ARCHIVING in one commit, then notifies archiving listeners. A
     * bucket the index can no longer find is logged and skipped.
     */
    protected synchronized void archiveBucketIfNecessary() throws IOException {
        List<BucketInfo> inactiveBuckets;
        try {
            inactiveBuckets = bucketIndex.getBucketsInfo(CollectionUtils.set(BucketStatus.INACTIVE));
        } catch (IOException e) {
            logger.warn("While trying to archive bucket if necessary", e);
            throw e;
        }
        List<BucketInfo> archiving = new ArrayList<>();
        for (BucketInfo bi : inactiveBuckets) {
            try {
                bucketIndex.setBucketStatus(bi.bucketId, bi.partitionId, BucketStatus.ARCHIVING, null);
                archiving.add(bi);
            } catch (CannotFindBucketException e) {
                logger.error(e);
            } catch (IOException e) {
                logger.warn("While trying to archive bucket if necessary", e);
                throw e;
            }
        }
        bucketIndex.commit();
        // Pending times are recorded only when archiving listeners exist. With none, buckets stay
        // in ARCHIVING and receive no notification.
        if (registeredHandlers.get(BucketStatus.ARCHIVING) != null) {
            long now = System.currentTimeMillis();
            for (BucketInfo bi: archiving) {
                pendingArchivings.put(bi.bucketId, now);
            }
            int pending = pendingArchivings.size();
            if (pending > pendingArchivingsAlertThreshold) {
                logger.warn("Number of pending archives (" + pending +
                        ") is greater than the threshold (" + pendingArchivingsAlertThreshold + ")");
            }
        }
        for (BucketInfo bi: archiving) {
            notifyListenersArchivingBucket(bi.bucketId, bi.partitionId, 0, registeredHandlers.get(BucketStatus.ARCHIVING));
        }
    }

    /**
     * Retires the oldest archived buckets while the space left under the limit is at most two
     * bucket limits per partition. Example: 100 GB limit, 5 GB reserve, 90 GB sealed, no other
     * usage leaves 5 GB. With 2 partitions and 2 GB buckets the floor is 8 GB, so buckets retire
     * oldest first until their sizes lift available above 8 GB.
     */
    protected synchronized void retireBucketIfNecessary() throws IOException {
        if (repoConfig.getPreserveData()) {
            logger.info("Skip retiring data because of preserve data mode");
            return;
        }
        List<BucketInfo> retiring = new ArrayList<>();
        try {
            long availableSize = repositorySizeLimit - reservedSpaceSize - sealedValidBucketSize() - initialOtherUsed;

            /*
             * Try to ensure enough space for 2 buckets for every data partition
             * - 1 active (or 1 more active if active buckets have just been marked as inactive
             * - 1 reserved for buckets under way of being archived, they cannot be removed until the archiving is over
             */
            int dataPartitionCount = partitioner.getPartitions().size();
            long minFreeSpace = 2L * getBucketSizeLimit() * dataPartitionCount;
            if (availableSize < minFreeSpace) {
                logger.info("Available space is " + availableSize + ", less than threshold " + minFreeSpace);

                List<BucketInfo> archivedBuckets = bucketIndex.getBucketsInfo(CollectionUtils.set(BucketStatus.ARCHIVED));

                Collections.sort(archivedBuckets, BUCKET_INFO_COMPARATOR);
                // Each retired bucket's stored size counts as freed at once, before any listener
                // deletes anything.
                for (int i = 0; i < archivedBuckets.size() && availableSize <= minFreeSpace; ++i) {
                    availableSize += archivedBuckets.get(i).size;
                    BucketInfo b = archivedBuckets.get(i);
                    retiring.add(b);
                    // All status changes share one commit, and listeners are notified only after
                    // it succeeds.
                    bucketIndex.setBucketStatus(b.bucketId, b.partitionId, BucketStatus.RETIRING, null);
                }
                bucketIndex.commit();
                for (BucketInfo bucket : retiring) {
                    logger.info("Set bucket status to " + BucketStatus.RETIRING + ": " + bucket.bucketId);
                }
            }
        } catch (IOException e) {
            logger.warn("While retiring bucket if necessary", e);
            throw e;
        }
        for (BucketInfo bucket : retiring) {
            notifyListenersRetiringBucket(bucket.bucketId, bucket.partitionId);
        }
    }

    /**
     * Package-private setter for the failure tolerance.
     */
    void setMaxToleranceCheckRepositorySizeFailureMillis(long millis) {
        this.maxToleranceCheckRepositorySizeFailureMillis = millis;
    }

    /**
     * Shortens the period so the check runs at least once per slack's worth of ingestion at 20
     * MB/s. Example: 100 MB slack gives 5000 ms; 10 MB slack gives 500 ms, raised to 1000 ms. The
     * period is never lengthened.
     */
    private synchronized void adjustCheckPeriod() {
        if (checkPeriodMillis == Long.MAX_VALUE) {
            return;
        }
        /**
         * Estimate the size of a bucket can increase in a period.
         * If it's much smaller than the slack space, bucket manager check period should be shortened.
         */
        long expectCheckPeriodMillis = bucketSlackSize * 1000 / DEFAULT_EXPECTED_SIZE_INCREASING_RATE;
        if (expectCheckPeriodMillis < DEFAULT_MIN_CHECK_BUCKET_PERIOD_MILLIS) {
            expectCheckPeriodMillis = DEFAULT_MIN_CHECK_BUCKET_PERIOD_MILLIS;
        }
        if (expectCheckPeriodMillis < checkPeriodMillis) {
            checkPeriodMillis = expectCheckPeriodMillis;
        }
    }

    /**
     * Always alerts and logs. Ingestion and import are disabled only in preserve-data mode, where
     * retiring buckets cannot free space.
     */
    private void handleOutOfDisk(long allocatedSpace, long freeSpace) {
        alertSender.raiseOutOfDiskAlert(allocatedSpace, freeSpace);
        logger.error("Allocated disk space " + allocatedSpace +
                " is almost used up, free space: " + freeSpace);
        if (repoConfig.getPreserveData()) {
            // In preserve data mode, there is no way to make enough space by archiving, retiring buckets
            // Because those buckets should not be removed to preserve data
            // So the best we can do is daring to preserve the data by disabling ingestion
            // to avoid further use of repository.
            if (syslogServer != null) {
                syslogServer.disableIngestion();
            }
            if (importerServer != null) {
                importerServer.disableImport();
            }
        }
    }

    /**
     * Counterpart of handleOutOfDisk; it re-enables ingestion and import only in preserve-data
     * mode.
     */
    private void recoverFromOutOfDisk(long freeSpace) {
        logger.info("Disk comes back with enough space, free space: " + freeSpace);
        if (repoConfig.getPreserveData()) {
            if (syslogServer != null) {
                syslogServer.enableIngestion();
            }
            if (importerServer != null) {
                importerServer.enableImport();
            }
        }
    }

    boolean isOutOfDisk() {
        return outOfDiskCount.get() > 0;
    }

    int getOutOfDiskCount() {
        return outOfDiskCount.get();
    }

    StorageInfo getStorageInfo() throws IOException {
        return HealthMonitorUtil.getStorageInfo();
    }

    /**
     * Runs every checkRepositorySizeLimitPeriodMillis. It refreshes limits, logs usage and raises
     * the usage alert, checks that space has not shrunk, queues retirement when free space is low,
     * tracks out-of-disk runs, and estimates retention and rotation times for alerts.
     */
    void monitorRepositorySize() throws IOException {
        long freeSpace;
        long usedBytes;
        long totalRepoUsed;
        long sealed;
        long now = System.currentTimeMillis();
        // Storage query failures are logged and tolerated until
        // maxToleranceCheckRepositorySizeFailureMillis has passed since the last success; after
        // that they are rethrown.
        try {
            StorageInfo info = getStorageInfo();
            freeSpace = getDiskPartitionSizeInfo(info).getAvailable();

            // These info are not used for validating disk space
            // However, need to retrieve and update them here to be used
            // in the following retireBucketIfNecessary() and handleOutOfDisk()
            lastSuccessCheckRepositorySizeTime = now;
            refreshRepositorySizeLimit(info);
            usedBytes = getDiskPartitionSizeInfo(info).getUsed();
            totalRepoUsed = totalValidBucketSize();
            sealed = sealedValidBucketSize();

        } catch (IOException e) {
            logger.error("Failed to retrieve storage space information", e);
            if ((now - lastSuccessCheckRepositorySizeTime) > this.maxToleranceCheckRepositorySizeFailureMillis) {
                throw e;
            }
            return;
        }

        // availableSize is the allowance left for new data under the limit. otherUsed is the part
        // of the limit taken by neither free space nor valid buckets.
        long availableSize = repositorySizeLimit - reservedSpaceSize - sealed - initialOtherUsed;
        long otherUsed = repositorySizeLimit - totalRepoUsed - freeSpace;

        // Integer percentage: 80 GB used of 100 GB gives 80, which reaches 75 and raises the
        // one-time alert.
        long usedSpacePercent = usedBytes * 100 / repositorySizeLimit;
        logger.info("Repository space monitor: "
                + "total allocated space=" + repositorySizeLimit
                + ", disk free space=" + freeSpace
                + ", repository/index used=" + totalRepoUsed
                + ", sealed valid buckets=" + sealed
                + ", reserved space=" + reservedSpaceSize
                + ", initial other used=" + initialOtherUsed
                + ", current other used=" + otherUsed
                + ", available=" + availableSize
                + ", disk used space=" + usedSpacePercent + "%"
                + ", out of disk count=" + outOfDiskCount.get());

        if (!raiseDiskExcessiveUsageAlert && usedSpacePercent >= DISK_SPACE_USAGE_ALARMING_PERCENTAGE) {
            logger.info("Raising disk space excessive usage alert.");
            raiseDiskExcessiveUsageAlert = true;
            alertSender.raiseDiskSpaceExcessiveUsageAlert(repositorySizeLimit, usedBytes, usedSpacePercent, estimateStoreSizeGrowingRate());
        }

        int dataPartitionCount = partitioner.getPartitions().size();

        String err = null;
        // With a configured size this is the same 200 MB headroom check as start(). Without one,
        // other data may grow by up to two bucket limits per partition, plus initialFreeSpace
        // times the overhead factor, before it counts as shrinkage.
        if (specifiedRepoSize) {
            if (freeSpace + totalRepoUsed + DEFAULT_MAX_RESERVED_SPACE_FOR_OTHERS < repositorySizeLimit) {
                err = "Available space is not enough: "
                        + "total allocated space=" + repositorySizeLimit
                        + ", disk free space=" + freeSpace
                        + ", repository/index used=" + totalRepoUsed;
            } else {
                lastDiskSpaceHealthyTime = now;
            }
        } else {
            if ((otherUsed - initialOtherUsed) > (2L * getBucketSizeLimit() * dataPartitionCount + initialFreeSpace * DEFAULT_DISK_SPACE_OVERHEAD_PERCENTAGE)) {
                err = "Available space has shrunk: "
                        + "total allocated space=" + repositorySizeLimit
                        + ", disk free space=" + freeSpace
                        + ", repository/index used=" + totalRepoUsed
                        + ", used by others has increased from " + initialOtherUsed + " to " + otherUsed;
            } else {
                lastDiskSpaceHealthyTime = now;
                // If other data shrank by more than one bucket limit, the baseline moves down, so
                // later growth is measured from the new level.
                if ((initialOtherUsed - otherUsed) > getBucketSizeLimit()) {
                    // update initialOtherUsed to accommodate the reduction
                    initialOtherUsed = otherUsed;
                    initialFreeSpace = freeSpace;
                }
            }
        }

        // An unhealthy state throws only after lasting past the tolerance and when free space
        // cannot hold two buckets per partition plus the reserve. Otherwise it is only a warning.
        if (null != err) {
            if ((now - lastDiskSpaceHealthyTime) > this.maxToleranceCheckRepositorySizeFailureMillis &&
                    freeSpace < 2L * getBucketSizeLimit() * dataPartitionCount + reservedSpaceSize) {
                // Disk space is not enough for 2 buckets for every data partition,
                // Raise exception.
                throw new IOException(err);
            } else {
                // Just warn: maybe disk space issue is recovered soon
                logger.warn(err);
            }
        }

        // Schedule retiring bucket if necessary, maybe disk space is not enough for even one more bucket per data partition
        if (freeSpace <= (reservedSpaceSize + dataPartitionCount * getBucketSizeLimit()) && retireBucketInProgress.compareAndSet(false, true)) {
            logger.info("Schedule retire bucket from Monitor to prevent out of disk.");
            // Returning here also skips the out-of-disk and alert logic below.
            if (!isValidExecutor(taskExecutor)) {
                return;
            }
            taskExecutor.schedule(new Callable<Integer>() {
                @Override
                public Integer call() throws IOException {
                    try {
                        retireBucketIfNecessary();
                    } finally {
                        retireBucketInProgress.set(false);
                    }

                    return 0;
                }

                @Override
                public String toString() {
                    return "RetireBucketIfNecessary-Monitor";
                }
            }, 0, TimeUnit.MILLISECONDS);
         }

        // Check if free space has fallen to the reserved space,
        // Raise alarm, disable user accessible ingestion and importing if in preserve data mode
        if (freeSpace <= reservedSpaceSize) {
            // The alert is raised only after getOutOfDiskAlertThreshold consecutive low runs, and
            // again on each further low run.
            if (outOfDiskCount.incrementAndGet() >= repoConfig.getOutOfDiskAlertThreshold()) {
                handleOutOfDisk(repositorySizeLimit, freeSpace);
            }

        // Queue up alerts (repository retention and bucket rotate) if necessary, not in out of disk condition
        } else {
            // If disk space is recovered for at least one bucket beyond the reserved space, enable ingestion and importing
            if (freeSpace >= reservedSpaceSize + getBucketSizeLimit()) {
                // getAndSet clears the count; recovery runs only if the count had reached the
                // alert threshold.
                if (outOfDiskCount.getAndSet(0) >= repoConfig.getOutOfDiskAlertThreshold()) {
                    recoverFromOutOfDisk(freeSpace);
                }
            }

            // Queue up event of retention alert if necessary
            long totalSize = repositorySizeLimit - initialOtherUsed - reservedSpaceSize;
            long growingRate;
            try {
                growingRate = estimateStoreSizeGrowingRate();
            } catch (Exception e) {
                logger.warn("Failed to estimate bucket size growing rate", e);
                return;
            }

            // Alerts wait until a first message was seen and ingestionRateEstimationDelayMillis
            // has passed. While firstMessageIngestTime is still Long.MAX_VALUE, the subtraction is
            // negative and the method returns early.
            if (!isEstimatedIngestionRateUsable) {
                if (firstMessageIngestTime == Long.MAX_VALUE) {
                    try {
                        long importedMessages = LogInsightMetrics.getInstance().readCounter(IngestionStats.class, "offered-events");
                        if (importedMessages > 0) {
                            firstMessageIngestTime = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
                // Since ingestion rate need a longer observe window to know whether it's stable enough,
                // Not raise alert here. (Even query result retention rate can be computed through current space,
                // it may misguide since bucket rotation won't start untill bucket size of every partition reaches limit.)
                if ((System.currentTimeMillis() - firstMessageIngestTime) < ingestionRateEstimationDelayMillis) {
                    return;
                }
                // Enable repository retention alerting when ingestion rate can be found stable
                isEstimatedIngestionRateUsable = true;
            }
            long retentionTime = estimateDataCapacity(totalSize, growingRate);
            if (retentionAlertEnabled && (retentionTime < retentionAlertThresholdSec)) {
                alertSender.raiseRepositoryRetentionAlert(retentionTime, repositorySizeLimit, usedBytes, growingRate);
            }

            // Queue up event of bucket rotate alert if necessary
            if (!raisedBucketRotateAlert) {
                // Rotation time uses the smaller of availableSize and actual free space.
                if (availableSize > freeSpace) {
                    availableSize = freeSpace;
                }
                long rotateTime = estimateDataCapacity(availableSize, growingRate);
                if (rotateTime < bucketRotateAlertThresholdSec) {
                    raisedBucketRotateAlert = true;
                    alertSender.raiseBucketRotateAlert(rotateTime, retentionTime, repositorySizeLimit, freeSpace);
                }
            }
        }
    }

    /**
     * A configured positive max size becomes the limit. Otherwise the limit is free plus used disk
     * space, and the total is the disk total. Derived values are recomputed only when the total
     * changes.
     */
    void refreshRepositorySizeLimit(StorageInfo storageInfo) throws IOException {
        long totalSize;
        long sizeLimit = repoConfig.getMaxRepositorySize();
        totalSize = sizeLimit;
        if (sizeLimit <= 0) {
            // The repository can occupy the remaining space of the partition
            // Set a default limit by current used space,
            // then next round of monitor will refresh the limit
            specifiedRepoSize = false;
            DiskPartitionInfo sizeInfo = getDiskPartitionSizeInfo(storageInfo);
            sizeLimit = sizeInfo.getAvailable() + sizeInfo.getUsed();
            totalSize = sizeInfo.getTotal();
        } else { // The repository size has been configured
            specifiedRepoSize = true;
        }

        synchronized(this) {
            if (totalRepositorySize != totalSize) {
                // Make no sense if the size limit reduce down to exceeding the capacity,
                // then the available space will always be negative
                if (totalSize < totalRepositorySize) {
                    // Only a decrease raises the disk space change alert.
                    alertSender.raiseDiskSpaceChangeAlert(totalRepositorySize, totalSize);
                }
                repositorySizeLimit = sizeLimit;
                totalRepositorySize = totalSize;

                // Example: a 100 GB limit at a 5% reserve gives 5 GB.
                reservedSpaceSize = (long)(repositorySizeLimit * repoConfig.getReservedSpacePercentage() / 100.0);

                if (specifiedRepoSize) {
                    this.initialOtherUsed = 0;  // Will account for remaining space that belongs to repositry/index
                    this.initialFreeSpace = totalRepositorySize;
                } else {
                    DiskPartitionInfo sizeInfo = getDiskPartitionSizeInfo(storageInfo);
                    this.initialOtherUsed = sizeInfo.getUsed() - totalValidBucketSize();
                    this.initialFreeSpace = sizeInfo.getAvailable();
                }
                this.lastDiskSpaceHealthyTime = System.currentTimeMillis();

                // Allow to keep at least 1 bucket for archiving, or bucket being retired currently
                long expectedBucketSize = (repositorySizeLimit - reservedSpaceSize) / (repoConfig.getExpectedNumBuckets() + 1);
                long minBucket = repoConfig.getMinBucketSize();
                long maxBucket = repoConfig.getMaxBucketSize();
                if (expectedBucketSize > maxBucket) {
                    expectedBucketSize = maxBucket;
                } else if (expectedBucketSize < minBucket) {
                    expectedBucketSize = minBucket;
                }
                bucketSizeLimit = expectedBucketSize;
                bucketSlackSize = Math.min(DEFAULT_BUCKET_SIZE_SLACK_PERCENTAGE * bucketSizeLimit / 100, DEFAULT_MAX_SLACK_BYTE);
                logger.info(String.format("Repository size limit: %d, reserved space: %d, bucket size limit: %d, bucket slack size: %d",
                        repositorySizeLimit, reservedSpaceSize, bucketSizeLimit, bucketSlackSize));

                int dataPartitionCount = partitioner.getPartitions().size();
                // Only a warning; the computed limits stand even if two buckets per partition do
                // not fit.
                if ((repositorySizeLimit - reservedSpaceSize) < bucketSizeLimit * 2L * dataPartitionCount) {
                    logger.warn("Maximum repository size is smaller than reserved space plus the size of " + 2 * dataPartitionCount + " buckets.");
                }
            }
        }
    }

    /**
     * Sums available, used and total across every reported disk partition; null fetches a fresh
     * StorageInfo.
     */
    DiskPartitionInfo getDiskPartitionSizeInfo(StorageInfo storageInfo) throws IOException {
        if (storageInfo == null) {
            storageInfo =  HealthMonitorUtil.getStorageInfo();
        }
        DiskPartitionInfo result = new DiskPartitionInfo();
        for (DiskPartitionInfo dpi : storageInfo.getDiskPartitions()) {
            result.setAvailable(result.getAvailable() + dpi.getAvailable());
            result.setUsed(result.getUsed() + dpi.getUsed());
            result.setTotal(result.getTotal() + dpi.getTotal());
        }
        return result;
    }

    public List<DataPartition> getPartitions() {
        return partitioner.getPartitions();
    }

    public long getBucketSizeLimit() {
        return bucketSizeLimit;
    }

    /**
     * Adds the stored sizes of INACTIVE, ARCHIVING and ARCHIVED buckets; active and retiring
     * buckets are excluded.
     */
    private synchronized long sealedValidBucketSize() throws IOException {
        List<BucketInfo> inactiveBuckets = bucketIndex.getBucketsInfo(CollectionUtils.set(BucketStatus.INACTIVE, BucketStatus.ARCHIVING, BucketStatus.ARCHIVED));
        long totalSize = 0;
        for (BucketInfo info : inactiveBuckets) {
            totalSize += info.size;
        }
        return  totalSize;
    }

    /**
     * A stored size of 0 means none was recorded, so repository and index sizes are measured from
     * the writers. Null info counts as 0.
     */
    long totalBucketSize(BucketInfo bucketInfo) {
        if (bucketInfo == null) {
            return 0;
        }
        return (bucketInfo.size == 0)
                ? bucketWriters.getRepositoryBucketSize(bucketInfo) + bucketWriters.getIndexTotalSize(bucketInfo)
                : bucketInfo.size;
    }

    long repoBucketSize(BucketInfo bucketInfo) {
        return bucketWriters.getRepositoryBucketSize(bucketInfo);
    }

    /**
     * Looks up each valid id's info by UUID; a missing entry counts as 0.
     */
    private long totalValidBucketSize() throws IOException {
        List<BucketId> validBuckets = bucketIndex.getValidBucketIds();
        long totalSize = 0;
        Map<String, BucketInfo> bucketsInfo = bucketIndex.getAllBucketInfosMap();
        for (BucketId b : validBuckets) {
            long bucketSize = totalBucketSize(bucketsInfo.get(b.getUuid()));
            totalSize += bucketSize;
        }
        return totalSize;
    }

    /**
     * Always measured live. A non-positive repository size is left out, so only the index size
     * counts.
     */
    private synchronized long currentActiveBucketSize(BucketInfo bucketInfo) {
        if (bucketInfo == null) {
            return 0;
        }
        long repoSize = bucketWriters.getRepositoryBucketSize(bucketInfo);
        long indexSize = bucketWriters.getIndexTotalSize(bucketInfo);
        return (repoSize > 0) ? repoSize + indexSize : indexSize;
    }

    public void setRetentionAlertThresholdSec(int retentionAlertThresholdSec) {
        this.retentionAlertThresholdSec = retentionAlertThresholdSec;
    }

    public void setRetentionAlertEnabled(boolean retentionAlertEnabled) {
        this.retentionAlertEnabled = retentionAlertEnabled;
    }

    public void setBucketRotateAlertThresholdSec(int bucketRotateAlertThresholdSec) {
        this.bucketRotateAlertThresholdSec = bucketRotateAlertThresholdSec;
    }

    /**
     * Seconds until available space, minus two bucket limits per partition, fills at growingRate
     * bytes per second. The result is floored at 0, and Long.MAX_VALUE is returned when the rate
     * is unknown or zero. Example: 50 GB available, 1 GB buckets, 2 partitions and 1 MB/s give
     * 47104 s.
     */
    protected long estimateDataCapacity(long available, long growingRate) {
        if (growingRate <= 0) {
            return Long.MAX_VALUE;
        }
        /*
         * Try to ensure enough space for 2 buckets for every data partition
         * - 1 active (or 1 more active if active buckets have just been marked as inactive
         * - 1 reserved for buckets under way of being archived, they cannot be removed until the archiving is over
         */
        int dataPartitionCount = partitioner.getPartitions().size();
        long retentionTime = (available - 2L * bucketSizeLimit * dataPartitionCount) / growingRate;
        return retentionTime > 0 ? retentionTime : 0L;
    }

    void setEstimatedIngestionRateUsable(boolean usable) {
        this.isEstimatedIngestionRateUsable = usable;
    }

    void setIngestionRateEstimationDelay(long delayMillis) {
        this.ingestionRateEstimationDelayMillis = delayMillis;
    }

    /**
     * Bytes per second is the 15-minute offered-events rate times the estimated bytes per message,
     * rounded up; -1 when no per-message size is known. Example: 200 msg/s × 500 bytes gives
     * 100000.
     */
    protected long estimateStoreSizeGrowingRate() throws IOException {
        int sizePerMsg = estimateStoreBytesPerMessage();
        if (sizePerMsg <= 0) {
            return -1;
        }

        double messageImportRate = LogInsightMetrics.getInstance().
                readMeterFifteenMinuteRate(IngestionStats.class, "offered-events-rate");

        double byteImportRate = messageImportRate * sizePerMsg;
        long sizeGrowingRate = (long)Math.ceil(byteImportRate);

        logger.info(String.format("Estimate store size growing rate: %.2f KBps, total ingestion rate: %.1f msg/s, size per message: %d bytes",
                sizeGrowingRate / 1024.0, messageImportRate, sizePerMsg));
        return sizeGrowingRate;
    }

    /**
     * Divides total size by total message count across valid, non-corrupt buckets. Sealed buckets
     * are cached by UUID; after three new cache entries the loop stops, so the average covers only
     * the buckets read so far. Example: 1000 bytes over 3 messages gives 334. Buckets whose lookup
     * throws IOException are skipped.
     */
    protected int estimateStoreBytesPerMessage() throws IOException {
        if (bucketWriters == null) {
            return -1;
        }
        long start = System.currentTimeMillis();

        List<BucketId> validBuckets = new ArrayList<>();
        for (BucketId b : bucketIndex.getValidBucketIds()) {
            if (!corruptBuckets.contains(b)) {
                validBuckets.add(b);
            } else {
                logger.warn("Excluded corrupt bucket " + b.getUuid() + " from estimating store size per message");
            }
        }

        long totalSize = 0;
        long totalMsgs = 0;
        int cacheMisses = 0;

        Map<String, BucketInfo> bucketsInfo = bucketIndex.getAllBucketInfosMap();
        for (BucketId b : validBuckets) {
            try {
                long bucketSize;
                int nMsgs;
                if (sealedBucketSizesAndCounts.containsKey(b.getUuid())) {
                    Pair<Long, Integer> bucketSizeAndCount = sealedBucketSizesAndCounts.get(b.getUuid());
                    bucketSize = bucketSizeAndCount.getFirst();
                    nMsgs = bucketSizeAndCount.getSecond();
                } else {
                    BucketInfo info = bucketsInfo.get(b.getUuid());
                    bucketSize = totalBucketSize(info);
                    nMsgs = bucketWriters.getMessageCount(info);
                    // Active buckets keep growing, so they are measured every time and never
                    // cached.
                    if (info.status != BucketStatus.ACTIVE) {
                        sealedBucketSizesAndCounts.put(b.getUuid(), new Pair<>(bucketSize, nMsgs));
                        cacheMisses++;
                    }
                }
                totalSize += bucketSize;
                totalMsgs += nMsgs;
                if (cacheMisses >= MAX_ESTIMATE_CACHE_MISS) {
                    break;
                }
            } catch (IOException e) {
                logger.info("Ignore bucket " + b + " for estimating store size per message", e);
            }
        }
        // -1 tells the caller that no estimate exists.
        if (totalMsgs == 0) {
            return -1;
        }
        int sizePerMsg = (int) Math.ceil((double) totalSize / totalMsgs);
        logger.info("Estimate store size per message: " + sizePerMsg + ", total size: " + totalSize + ", #msgs: " + totalMsgs + ", estimation took " + (System.currentTimeMillis() - start) + " ms");
        return sizePerMsg;
    }

    /**
     * Exponential backoff: initDelay × 2^(errorCount−1), with errorCount 0 treated as 1, capped at
     * maxDelay; the shift itself is capped at 31. Example: with init 30 s and max 600 s,
     * errorCount 3 gives 120 s, and errorCount 6 gives 960 s, capped to 600 s.
     */
    protected static long nextDelay(int errorCount, int initDelaySeconds, int maxDelaySeconds) {
        return Math.min(maxDelaySeconds, (1L << Math.min(Math.max(0, errorCount - 1), 31)) * initDelaySeconds);
    }

    /**
     * Runs the command synchronously, logs its exit code and elapsed time, then logs each stderr
     * and stdout line.
     */
    private static ProcessExecutorUtils.ProcessExecutorResult runAndLog(MaskedCommand command) throws IOException {
        logger.debug("Execute command: " + command);
        long start = System.nanoTime();
        ProcessExecutorUtils.ProcessExecutorResult result = ProcessExecutorUtils.executeProcess(command);
        long end = System.nanoTime();
        long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(end - start);
        String executionLog = String.format("Execution [ %s ] finished, exit code [ %s ], execution time [ %sms ]",
                command, result.exitCode, elapsedMillis);
        logger.info(executionLog);
        if (null != result.stdErr && !result.stdErr.isEmpty()) {
            String[] resultsStrings = result.stdErr.split(System.lineSeparator());
            for (String string : resultsStrings) {
                logger.info(command + " STDERR: " + string);
            }
        }
        if (null != result.stdOut && !result.stdOut.isEmpty()) {
            String[] resultsStrings = result.stdOut.split(System.lineSeparator());
            for (String string : resultsStrings) {
                logger.info(command + "IndexDirectoryValidator STDOUT: " + string);
            }
        }
        return result;
    }

    /**
     * Applies two retention rules to archived buckets, then commits once before notifying. Count
     * rule: when a partition holds more than its positive retention count, the first surplus ids
     * the index lists are retired. Time rule: a bucket whose range end (or creation time, if it
     * has no range) is older than the retention period is retired. Partitions unknown to the
     * partitioner use the default partition's period.
     */
    private synchronized void monitorPartitionRetentionPeriods() throws IOException {
        List<BucketInfo> justRetired = new ArrayList<>();
        List<BucketInfo> deleted = new ArrayList<>();

        Map<String, List<BucketId>> archivedBucketIds = bucketIndex.getBucketIdsMap(BucketStatus.ARCHIVED);
        for (Map.Entry<String, List<BucketId>> entry : archivedBucketIds.entrySet()) {
            DataPartition partition = partitioner.getPartition(entry.getKey());
            if (partition == null) {
                continue;
            }
            int bucketsCountToRetire = entry.getValue().size() - partition.getRetentionBucketCount();
            // Example: a retention count of 10 with 13 archived buckets retires the first 3.
            if( partition.getRetentionBucketCount() > 0 && bucketsCountToRetire > 0) {
                for (BucketId id : entry.getValue().subList(0, bucketsCountToRetire)) {
                    logger.info("Bucket max count reached. Time to retire bucket '" + id + "' for partition '" + partition.getId() + "'.");
                    bucketIndex.setBucketStatus(id, partition.getId(), BucketStatus.RETIRING, null);
                    justRetired.add(bucketIndex.getBucketInfo(id));
                }
            }
        }

        List<BucketInfo> archivedBuckets = bucketIndex.getBucketsInfo(CollectionUtils.set(BucketStatus.ARCHIVED));
        for (BucketInfo bucketInfo : archivedBuckets) {
            try {
                DataPartition partition = partitioner.getPartition(bucketInfo.partitionId);
                // An archived bucket of an unknown partition that looks empty is deleted from disk
                // and from the index directly, with no retiring notification.
                if (partition == null && isSubjectForSweep(bucketInfo)) {
                    // Wipe out an orphan bucket without spending much time on retirement logic.
                    logger.info(String.format("Deleting an orphan bucket: '%s'.", bucketInfo));

                    removeBucketFiles(Collections.singletonList(bucketInfo.bucketId));
                    bucketIndex.removeBucketId(bucketInfo.bucketId);
                    deleted.add(bucketInfo);
                    continue;
                }

                if (partition == null) {
                    partition = partitioner.getPartition(DataPartitionDef.getDefaultPartitionId());
                }
                assert partition != null : "A valid partition object is expected.";
                // A period of 0 or less, or Integer.MAX_VALUE, turns off time-based retention.
                if (partition.getRetentionPeriodSeconds() > 0 && partition.getRetentionPeriodSeconds() != Integer.MAX_VALUE) {
                    long retentionFrontierMillis = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(partition.getRetentionPeriodSeconds());
                    long bucketTimeMillis = (bucketInfo.cmd != null && bucketInfo.cmd.timeRange != null)
                            ? bucketInfo.cmd.timeRange.to : bucketInfo.bucketId.getCreateTime();
                    if (bucketTimeMillis < retentionFrontierMillis) {
                        logger.info("Time to retire bucket '" + bucketInfo.bucketId + "' for partition '" + bucketInfo.partitionId + "'.");
                        bucketIndex.setBucketStatus(bucketInfo.bucketId, bucketInfo.partitionId, BucketStatus.RETIRING, null);
                        justRetired.add(bucketInfo);
                    }
                }
            } catch (IOException e) {
                // A bucket that fails is logged, and the loop goes on with the rest.
                logger.error("Unable to retire bucket '" + bucketInfo.bucketId + "'.", e);
            }
        }
        if (!justRetired.isEmpty() || !deleted.isEmpty()) {
            bucketIndex.commit();
        }
        for (BucketInfo bucketInfo : justRetired) {
            notifyListenersRetiringBucket(bucketInfo.bucketId, bucketInfo.partitionId);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void monitorOrphanActiveBuckets() throws IOException {
        List<BucketInfo> activeBuckets = bucketIndex.getBucketsInfo(CollectionUtils.set(BucketStatus.ACTIVE));
        List<BucketInfo> inactives = new ArrayList<>();

        for (BucketInfo bucketInfo : activeBuckets) {
            try {
                DataPartition partition = partitioner.getPartition(bucketInfo.partitionId);
                if (partition == null && !StringUtils.empty(bucketInfo.partitionId)) {
                    logger.info("Time to seal an orphan active bucket: '" + bucketInfo.bucketId + "', partition '" + bucketInfo.partitionId + "'.");
                    long bucketSize = currentActiveBucketSize(bucketInfo);
                    bucketIndex.setBucketStatus(bucketInfo.bucketId, bucketInfo.partitionId, BucketStatus.INACTIVE, bucketSize);
                    inactives.add(bucketInfo);
                }
            } catch (IOException e) {
                logger.error("Failed to set bucket status to inactive: '" + bucketInfo.bucketId + "'.", e);
            }
        }

        if (!inactives.isEmpty()) {
            bucketIndex.commit();
        }
        for (BucketInfo bucketInfo : inactives) {
            notifyListenersInactiveBucket(bucketInfo.bucketId, bucketInfo.partitionId, null);
        }
    }

    /**
     * Builds the external validator command from the bucket UUID, spot check limit and retry
     * count, adding --reindex and --checkInvalidCategories when requested. Exit code 0 means
     * valid.
     */
    private static boolean validateTaxonomy(BucketId bucketId, boolean checkInvalidCategoryValues, int spotCheckLimit, boolean reindex, int reindexTries) throws IOException {

        String validatorPath = null;
        try {
            validatorPath = FileManager.getLocationInApplication(IInstallationNames.INDEX_DIRECTORY_VALIDATOR);
        } catch (InvalidApplicationDirException e) {
            logger.error("Error while trying to validate taxonomy: " + e, e);
        }

        String reindexParameter = "";
        String checkInvalidCategoriesParameter = "";
        List<String> args = new ArrayList<>();
        args.add(validatorPath);
        args.add("--validate");
        args.add("-b");
        args.add(bucketId.uuid);
        args.add("--spotCheckLimit");
        args.add( Integer.toString(spotCheckLimit));
        args.add("--retries");
        args.add(Integer.toString(reindexTries));
        if(reindex){
            reindexParameter = "--reindex";
            args.add(reindexParameter);
        }
        if(checkInvalidCategoryValues){
            checkInvalidCategoriesParameter = "--checkInvalidCategories";
            args.add(checkInvalidCategoriesParameter);
        }

        String logCmd = String.format("Running validate taxonomy: %s %s %s %s %s %s %s %s %s %s", args.get(0),args.get(1),args.get(2),args.get(3),args.get(4),args.get(5),args.get(6),args.get(7),reindexParameter,checkInvalidCategoryValues);
        logger.info("Validating taxonomy: " + logCmd);
        ProcessExecutorUtils.ProcessExecutorResult result = runAndLog(new MaskedCommand(args));
        return (result.exitCode == 0);
    }

    /**
     * Runs validation, updates the process-wide counters and logs the outcome with the running
     * totals.
     */
    private static boolean isTaxonomyConsistent(BucketId bucketId, boolean checkInvalidCategoryValues, int spotCheckLimit, boolean reindex, int reindexRetries) throws IOException {
        boolean valid = validateTaxonomy(bucketId,checkInvalidCategoryValues, spotCheckLimit,reindex, reindexRetries);
        int checkCount = TAXONOMY_CHECK_COUNT.incrementAndGet();
        String errorMessage;
        int validCount, invalidCount;
        if (!valid) {
            invalidCount = TAXONOMY_CHECK_COUNT_INVALID.incrementAndGet();
            validCount = TAXONOMY_CHECK_COUNT_VALID.get();
            errorMessage = String.format("Bucket validation failure. Bucket ID is [ %s ], check invalid category values is [ %s ], spot check limit [ %s ]",
                    bucketId,checkInvalidCategoryValues,spotCheckLimit);
            logger.error(errorMessage);
        } else {
            validCount = TAXONOMY_CHECK_COUNT_VALID.incrementAndGet();
            invalidCount = TAXONOMY_CHECK_COUNT_INVALID.get();
            logger.info(String.format("Bucket validation success. Bucket ID is [ %s ], check invalid category values is [ %s ], spot check limit [ %s ]",
                    bucketId,checkInvalidCategoryValues,spotCheckLimit));
        }
        String counts = String.format("buckets checked since restart are [ totalBucketsChecked: %s, totalBucketsValid: %s, totalBucketsInvalid: %s ]",
                checkCount, validCount, invalidCount);
        logger.info(counts);
        return valid;
    }

    /**
     * Queues taxonomy validation of a sealed bucket on its own executor. The task reads
     * isValidateTaxonomy when it runs, so a configuration change made before then takes effect.
     */
    private Integer scheduleValidateAndFix(final BucketId bucket) {
        Callable validateAndFixTask = new Callable<Integer>() {
            @Override
            public Integer call() throws IOException {
                if (repoConfig.isValidateTaxonomy()) {
                    isTaxonomyConsistent(bucket,repoConfig.isCheckInvalidCategoryValues(),repoConfig.getSpotCheckLimit(),repoConfig.isFixTaxonomyEnabled(),repoConfig.getFixTaxonomyTriesLimit());
                }
                return 0;
            }
        };
        if (!isValidExecutor(validateAndFixTaskExecutor)) {
            return 1;
        }
        validateAndFixTaskExecutor.schedule(validateAndFixTask, 0, TimeUnit.MILLISECONDS);
        return 1;
    }

    /**
     * An archived bucket can be deleted if it's an orphan and meets criteria for performing a sweep, which may form
     * a subset of retirement criteria and not share identical retirement criteria.
     */
    private static boolean isSubjectForSweep(BucketInfo bucketInfo) {
        // Only ARCHIVED buckets with a partition id are swept, and only if they either lack
        // metadata and are under 1024 bytes or report zero messages. Example: no cmd at 500 bytes
        // qualifies; a cmd with messageCount 0 qualifies at any size.
        final long emptyBucketSizeLimit = 1024; //size, after which a bucket may be considered meaningful / non-empty

        if (bucketInfo.status != BucketStatus.ARCHIVED) {
            return false;
        }
        // A legitimate bucket always has a valid partition ID.
        if (StringUtils.empty(bucketInfo.partitionId)) {
            return false;
        }
        boolean result = (bucketInfo.cmd == null && bucketInfo.size < emptyBucketSizeLimit);
        result = result || (bucketInfo.cmd != null && bucketInfo.cmd.messageCount == 0);

        return result;
    }

    /**
     * Deletes the path named by the bucket's UUID under every store location.
     */
    private static void removeBucketFiles(final List<BucketId> buckets) {
        List<String> storeLocations = RepositoryAccessUtils.getBucketStoreLocations();
        for (BucketId bucket : buckets) {
            logger.info(String.format("Removing disk files for bucket '%s'.", bucket.getUuid()));
            for (String location : storeLocations) {
                String path  = FileUtils.join(location, bucket.getUuid());
                FileUtils.deleteFile(new File(path));
            }
        }
    }

    /**
     * Configuration interest and changes are delegated to configurationHolder.
     */
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configurationHolder.sectionsInterestedIn();
    }

    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        return configurationHolder.reconfigure(configs, dryRun);
    }

    /**
     * Applies changes for real by calling reconfigure with dryRun set to false.
     */
    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        reconfigure(configs, false);
    }
}
