/*
 * Keeps a cached map of index buckets with their time ranges, plus a pool of reference-counted
 * Lucene searchers over those buckets. The pool is capped by a fair semaphore with one permit per
 * allowed open searcher. Callers pick buckets for a query time range (optionally filtered by
 * `_index` partition) with getRelevantBuckets. They then acquire a BucketReader per bucket and
 * must hand it back through releaseBucketReader. A background thread and IndexStore notifications
 * call refreshIndices, which rebuilds the bucket map and drops searchers whose directories left
 * the store or are being written. Buckets under an active writer are searched through
 * near-real-time searchers opened on the writer instead of on disk. Shared maps are replaced
 * copy-on-write through AtomicReference, while changes are serialized by locking openedSearchers
 * and each SearcherReference.
 */
package com.vmware.loginsight.indices;

import com.vmware.loginsight.analytics.IndexDirectorySearcher;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.log.forwarder.li.agents.utils.RegexUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.indexing.CommitMetaData;
import com.vmware.loginsight.indexing.IndexDirectory;
import com.vmware.loginsight.indexing.IndexDirectoryWriter;
import com.vmware.loginsight.indexing.IndexStore;
import com.vmware.loginsight.indexing.Indexer;
import com.vmware.loginsight.ingestion.BucketInfo;
import com.vmware.loginsight.ingestion.BucketStatus;
import com.vmware.loginsight.ingestion.partitioning.DataPartition;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.piql.ItemFieldExpr;
import com.vmware.loginsight.repository.RepositoryReader;
import com.yammer.metrics.core.Gauge;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.NoSuchDirectoryException;

/**
 * Registered as an Observer of the IndexStore in the constructor, so store changes trigger a
 * forced refresh through update.
 */
public class IndicesManager implements Observer {

    /**
     * Default sleep of the refresh thread, 30,000 ms; also the throttle that refreshIndices
     * applies when nothing else forces a refresh.
     */
    public final static long REFRESH_PERIOD = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
    /**
     * Minimum gap between priming passes, 60,000 ms.
     */
    public final static long PRIME_TIME_PERIOD = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
    /**
     * Priming opens buckets overlapping the last 3,600,000 ms (one hour) before the pass starts.
     */
    public final static long PRIME_TIME_LENGTH = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);

    private static final Logger logger = CustomLogger.getLogger(IndicesManager.class);

    /**
     * Static, so configure changes it for every instance; read both by the refresh thread's sleep
     * and by the time check in refreshIndices.
     */
    private static long minIndexRefreshInterval = REFRESH_PERIOD;
    /**
     * Static and only read by primeOpenBuckets.
     */
    private static long minPrimeTimeInterval = PRIME_TIME_PERIOD;

    private final RepositoryReader repoReader;
    /**
     * Each indexer may expose a current writer; that writer's directory is treated as active on
     * every refresh.
     */
    private final List<Indexer> indexers;

    /**
     * Created in the constructor but only started by start().
     */
    private final Thread refreshIndicesThread;

    // Set false to gracefully terminate the refresh thread
    private boolean refreshIndicesThreadRunning;
    /**
     * Defaults to an empty list, in which case every bucket counts as non-internal, `_index` IN
     * and HAS filters match nothing and NIN keeps everything.
     */
    private List<DataPartition> partitions = new ArrayList<>();

    /**
     * Takes effect on the next sleep of the refresh thread and the next throttle check in
     * refreshIndices.
     */
    public static void configure(long minIntervalMillis) {
        minIndexRefreshInterval = minIntervalMillis;
    }

    /**
     * Added to the document count of near-real-time readers so their versions sit above
     * 1,000,000,000.
     */
    protected static final long ACTIVE_READER_VERSION_BASE = 1_000_000_000l;
    /**
     * Maps each directory to its SearcherReference. A reference with a null searcher is a released
     * slot that acquireNewSearcher can refill. Writers copy the map, change the copy and set it
     * while holding this object's monitor, so readers iterate a stable snapshot.
     */
    protected final AtomicReference<Map<IndexDirectory, SearcherReference>> openedSearchers;

    /**
     * Keyed by the bucket UUID string; replaced whole by updateAllBuckets.
     */
    private final AtomicReference<Map<String, IndexBucket>> allBuckets;
    /**
     * Starts at Integer.MIN_VALUE so the first comparison with the store's generation reports a
     * change unless the store also reports that value.
     */
    private int currentGeneration;
    private long lastRefreshTime;
    private long lastPrimeTime;

    /**
     * Writers seen at the last refresh; getIndexDirectorySearcher opens near-real-time searchers
     * for their directories.
     */
    private final AtomicReference<List<IndexDirectoryWriter>> recentActiveWriters;

    /**
     * One permit per open searcher. A permit is taken in acquireNewSearcher and returned either in
     * its finally block when no searcher was registered, or by releaseSearcher when a reference
     * count reaches zero.
     */
    protected final Semaphore openSearcherSemaphore;
    /**
     * Lets updateAllBuckets reload everything once when the writer list goes from non-empty to
     * empty.
     */
    private boolean lastWritersWasEmpty = true;
    private int maxOpenSearchers;

    /**
     * These four counters feed the gauges from createMetrics and are zeroed by resetStats.
     */
    final MutableLong searchersReused;
    final MutableLong searchersCreated;
    final MutableLong nrtSearchersCreated;
    final MutableLong commitDataReadsFromDisk;

    /**
     * Starts true so the first refresh always reloads every bucket and rebuilds the searcher map.
     */
    private boolean forceReload = true;

    private final IndexStore indexStore;
    /**
     * Admits one refresh at a time; a concurrent caller returns immediately instead of waiting.
     */
    private AtomicBoolean isRefreshingIndices = new AtomicBoolean(false);

    /**
     * Order matters here: every map, counter and the semaphore must exist before loadIndices runs
     * a full refresh. The observer is added last, so a store notification cannot start a refresh
     * on a half-built object. The refresh thread is created but not started.
     */
    public IndicesManager(IndexStore indexStore, RepositoryReader repoReader, List<Indexer> indexers, int maxOpenSearchers) {
        refreshIndicesThreadRunning = false;
        currentGeneration = Integer.MIN_VALUE;
        this.indexers = indexers;
        this.openedSearchers = new AtomicReference<>();
        this.indexStore = indexStore;
        this.repoReader = repoReader;
        this.maxOpenSearchers = maxOpenSearchers;
        openedSearchers.set(new HashMap<>());
        allBuckets = new AtomicReference<>();
        allBuckets.set(new HashMap<>());
        recentActiveWriters = new AtomicReference<>();
        recentActiveWriters.set(new ArrayList<IndexDirectoryWriter>());

        // Fair mode means blocked acquirers get permits in arrival order.
        openSearcherSemaphore = new Semaphore(maxOpenSearchers, true);

        searchersReused = new MutableLong(0);
        searchersCreated = new MutableLong(0);
        nrtSearchersCreated = new MutableLong(0);
        commitDataReadsFromDisk = new MutableLong(0);

        lastRefreshTime = 0;
        lastPrimeTime = 0;

        refreshIndicesThread = newRefreshIndicesThread();

        createMetrics();

        // Synchronous first refresh; any failure is only logged, leaving the maps empty until a
        // later refresh succeeds.
        loadIndices();
        this.indexStore.addObserver(this);
    }

    /**
     * Partitions are assigned after the delegated constructor has already loaded indices and
     * registered as observer; the initial load does not use them.
     */
    public IndicesManager(IndexStore indexStore, RepositoryReader repoReader, List<Indexer> indexers, int maxOpenSearchers, List<DataPartition> partitions) {
        this(indexStore, repoReader, indexers, maxOpenSearchers);
        this.partitions = partitions;
    }

    public void start() {
        logger.info("Starting a thread to periodically refresh search indices");
        // The flag is set before the thread starts so the loop condition is true on its first
        // check.
        refreshIndicesThreadRunning = true;
        refreshIndicesThread.start();
    }

    public void stop() {
        logger.info("Stopping a thread to periodically refresh search indices");
        // Clearing the flag alone would wait out a full sleep; the interrupt ends the sleep, and
        // the loop breaks on InterruptedException.
        refreshIndicesThreadRunning = false;
        refreshIndicesThread.interrupt();
        try {
            refreshIndicesThread.join();
        } catch (InterruptedException ex) {
            // If the stopping thread is interrupted while joining, it stops waiting and keeps its
            // interrupt status.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Filters the time-range result by partition. Each bucket is joined to its BucketInfo from the
     * store by BucketId, then to its DataPartition by partition id. Buckets the store does not
     * list are dropped. IN keeps only known partitions named in the set. NIN keeps buckets unless
     * their partition is internal or named in the set, so unknown partitions are kept. HAS keeps
     * known, non-internal partitions whose name contains a match of the glob. Any other operator
     * keeps every bucket, internal ones included.
     */
    public List<IndexBucket> getRelevantBuckets(TimeRange target, ItemFieldExpr indexField) throws IOException {
        List<IndexBucket> bucketsInTimeRange = getRelevantBuckets(target);
        List<IndexBucket> relevant = new ArrayList<>();
        // Collectors.toMap throws IllegalStateException on duplicate keys, so a repeated BucketId
        // here, or a repeated partition id below, fails the whole call.
        Map<BucketId, BucketInfo> bucketInfos = indexStore.getAllBucketsAndIndexes().stream()
                .collect(Collectors.toMap(pair -> pair.getFirst().bucketId, pair -> pair.getFirst()));
        Map<String, DataPartition> partitions = this.partitions.stream()
                .collect(Collectors.toMap(item -> item.getId(), item -> item));
        for (IndexBucket indexBucket : bucketsInTimeRange) {
            BucketInfo bucketInfo = bucketInfos.get(indexBucket.bucketId);
            if (bucketInfo == null) {
                continue;
            }
            DataPartition partition = partitions.get(bucketInfo.partitionId);
            // An empty partition name is matched as "Default"; for example, a partition named ""
            // is kept by IN {"Default"}. The name is null only when the partition is unknown.
            String partitionName = partition == null ? null : (partition.getName().isEmpty() ? "Default" : partition.getName());
            if (indexField != null && indexField.getField().equals("_index")) {
                switch (indexField.getOp()) {
                    case IN:
                        // The filter value is cast unchecked; a value that is not a Set of strings
                        // fails with ClassCastException.
                        Set<String> includedPartitions = (Set<String>) indexField.getValue().getValue();
                        if (partition != null && includedPartitions.contains(partitionName)) {
                            relevant.add(indexBucket);
                        }
                        break;
                    case NIN:
                        Set<String> excludedPartitions = (Set<String>) indexField.getValue().getValue();
                        if (partition != null && (partition.isInternal() || excludedPartitions.contains(partitionName))) {
                            break;
                        }
                        relevant.add(indexBucket);
                        break;
                    case HAS:
                        // The glob becomes a regex and find() matches anywhere in the name. The
                        // partition null check comes first, so matcher never receives a null name.
                        String globPattern = RegexUtils.globToRegex((String) indexField.getValue().getValue());
                        Pattern hasPattern = Pattern.compile(globPattern);
                        if (partition != null && !partition.isInternal() && hasPattern.matcher(partitionName).find()) {
                            relevant.add(indexBucket);
                        }
                        break;
                    default:
                        relevant.add(indexBucket);
                }
            } else {
                // Without an `_index` filter, internal partitions are excluded; buckets with an
                // unknown partition are kept.
                if (partition != null && partition.isInternal()) {
                    continue;
                }
                relevant.add(indexBucket);
            }
        }

        return relevant;
    }

    /**
     * Same as calling with excludeInternals false; internal buckets are included.
     */
    public List<IndexBucket> getRelevantBuckets(TimeRange target) throws IOException {
        return getRelevantBucketsList(target, false);
    }

    public List<IndexBucket> getRelevantBuckets(TimeRange target, boolean excludeInternals) {
        return getRelevantBucketsList(target, excludeInternals);
    }

    /**
     * Builds the list in three passes over the same bucket map. Buckets with an open searcher come
     * first, then buckets of active writers, then all remaining buckets. The contains set keeps
     * each bucket once. A null target yields an empty list.
     */
    private List<IndexBucket> getRelevantBucketsList(TimeRange target, boolean excludeInternals) {
        List<IndexBucket> relevant = new ArrayList<>();
        HashSet<IndexBucket> contains = new HashSet<>();
        if (target == null) {
            return relevant;
        }

        // Each pass looks buckets up in this map, so excluded internal buckets cannot reappear
        // through the open or writer passes.
        Map<String, IndexBucket> buckets = excludeInternals ? excludeInternalsFromBuckets() : allBuckets.get();

        getRelevantOpenBuckets(target, relevant, buckets, contains);

        getRelevantNRTBuckets(target, relevant, buckets, contains);

        getRelevantDiskBuckets(target, relevant, buckets, contains);
        return relevant;
    }

    /**
     * Builds a filtered copy with a linear search of partitions for every bucket. Buckets whose
     * partition id matches no known partition are kept.
     */
    private Map<String, IndexBucket> excludeInternalsFromBuckets() {
        Map<String, IndexBucket> buckets = new HashMap<>();
        for (Map.Entry<String, IndexBucket> entry : allBuckets.get().entrySet()){
            IndexBucket indexBucket = entry.getValue();
            DataPartition partition = partitions.stream()
                    .filter(part -> part.getId().equals(indexBucket.partitionId))
                    .findAny()
                    .orElse(null);
            if (partition != null && partition.isInternal()) {
                continue;
            }
            buckets.put(entry.getKey(), indexBucket);
        }
        return buckets;
    }

    /**
     * Failures are logged and swallowed; buckets added before the failure stay in the result.
     */
    private void getRelevantNRTBuckets(TimeRange target, List<IndexBucket> relevant, Map<String, IndexBucket> buckets, HashSet<IndexBucket> contains) {
        try {
            for (IndexDirectoryWriter w : recentActiveWriters.get()) {
                // The lookup yields null when the writer's bucket is not in the map yet;
                // addIfRelevant skips nulls.
                IndexBucket b = buckets.get(w.getBucketId().getUuid());
                addIfRelevant(target, relevant, contains, b);
            }
        } catch (Exception ex) {
            logger.error("Problem getting relevant near real time bucket", ex);
        }
    }

    /**
     * Iterates the current snapshot of opened searchers, released slots included, since only the
     * bucket's time range decides.
     */
    private void getRelevantOpenBuckets(TimeRange target, List<IndexBucket> relevant, Map<String, IndexBucket> buckets, HashSet<IndexBucket> contains) {
        try {
            for (IndexDirectory d : openedSearchers.get().keySet()) {
                IndexBucket b = buckets.get(d.getBucketId().getUuid());
                addIfRelevant(target, relevant, contains, b);
            }
        } catch (Exception ex) {
            logger.error("Problem getting relevant open bucket", ex);
        }
    }

    /**
     * Visits every bucket in the map; buckets already added by the earlier passes are skipped
     * through the contains set.
     */
    private void getRelevantDiskBuckets(TimeRange target, List<IndexBucket> relevant, Map<String, IndexBucket> buckets, HashSet<IndexBucket> contains) {
        try {
            for (Map.Entry<String, IndexBucket> e : buckets.entrySet()) {
                IndexBucket b = e.getValue();
                addIfRelevant(target, relevant, contains, b);
            }
        } catch (Exception ex) {
            logger.error("Problem getting relevant bucket", ex);
        }
    }

    /**
     * Adds a bucket when it is non-null, overlaps the target and has not been added yet; the
     * HashSet gives constant-time duplicate checks.
     */
    private void addIfRelevant(TimeRange target, List<IndexBucket> relevant, HashSet<IndexBucket> contains, IndexBucket b) {
        if (b != null && isBucketInTimeRange(target, b) && !contains.contains(b)) {
            relevant.add(b);
            contains.add(b);
        }
    }

    /**
     * Overlap is inclusive at both ends. For example, target [100,200] and bucket [200,300]
     * overlap, since 100 <= 300 and 200 >= 200. A target starting at or before 0 and ending at
     * Long.MAX_VALUE matches every bucket without reading its range.
     */
    private boolean isBucketInTimeRange(TimeRange target, IndexBucket bucket) {
        // allow unbounded search
        if (target.getFrom() <= 0 && target.getTo() == Long.MAX_VALUE)
            return true;

        TimeRange r = bucket.timeRange;
        if (target.getFrom() <= r.getTo() && target.getTo() >= r.getFrom()) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for a bucket UUID not in the map. For an active writer's bucket, the range is
     * the one captured at the last refresh.
     */
    public TimeRange getTimeRangeForBucket(BucketId bucketId) throws IOException {
        IndexBucket b = allBuckets.get().get(bucketId.getUuid());
        if (b != null) {
            return b.timeRange;
        }
        return null;
    }

    /**
     * Does not block at the searcher limit; when no permit is free, the returned reader carries a
     * null searcher.
     */
    public BucketReader tryAcquireBucketReader(BucketId bucketId) throws IOException {
        return doAcquireBucketReader(bucketId, false);
    }

    /**
     * May block on the semaphore until another searcher is released.
     */
    public BucketReader acquireBucketReader(BucketId bucketId) throws IOException {
        return doAcquireBucketReader(bucketId, true);
    }

    /**
     * Looks up the current directory in the store; a missing one yields a reader with a null
     * searcher. An open searcher is reused first, and a new one is created only when none is live.
     * Non-IO failures, including interruption while waiting for a permit, are wrapped in
     * IOException. The caller owns one searcher reference and must return it through
     * releaseBucketReader.
     */
    protected BucketReader doAcquireBucketReader(BucketId bucketId, boolean wait) throws IOException {
        IndexDirectorySearcher searcher = null;
        boolean openedNew = false;
        try {
            // grab the latest directory off the index store
            IndexDirectory dir = indexStore.getIndex(bucketId);
            if (dir == null) {
                logger.info(String.format("IndexDirectory for bucket %s not found in index store", bucketId.getUuid()));
                return new BucketReader(null, repoReader, false);
            }
            try {
                searcher = acquireOpenSearcher(dir);
                if (searcher == null) {
                    searcher = acquireNewSearcher(dir, wait);
                    openedNew = true;
                }
            } catch (Exception e) {
                releaseSearcher(searcher);
                throw e;
            }
        } catch (Exception e) {
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException("Failed to create index directory searcher", e);
        }
        return new BucketReader(searcher, repoReader, openedNew);
    }

    /**
     * Lookup is lock-free on the map snapshot; only the reference itself is locked.
     */
    protected IndexDirectorySearcher acquireOpenSearcher(IndexDirectory dir) {
        return acquireSearcherFromReference(acquireOpenSearcherReference(dir));
    }

    protected SearcherReference acquireOpenSearcherReference(IndexDirectory dir) {
        return openedSearchers.get().get(dir);
    }

    /**
     * Returns null for a released slot. Usage and reference count are raised under the reference's
     * lock, so a concurrent releaseSearcherReference cannot drop the searcher to zero between the
     * read and incRef. The usage count is what tryCloseOneSearcher ranks by.
     */
    protected IndexDirectorySearcher acquireSearcherFromReference(SearcherReference sr) {
        if (sr != null) {
            IndexDirectorySearcher searcher;
            synchronized (sr) {
                if (sr.getSearcher() == null) {
                    return null;
                }
                sr.incUsage();
                IndexDirectorySearcher searcher1 = sr.getSearcher();
                searcher1.incRef(); // inc refcnt while under lock
                searchersReused.increment();
                searcher = sr.getSearcher();
            }
            return searcher;
        }
        return null;
    }

    /**
     * Drops only the caller's reference; the map still holds its own, so no permit returns yet.
     * When threads wait for a permit and this reader had a usable searcher, one idle searcher is
     * evicted so a waiter can proceed.
     */
    public void releaseBucketReader(BucketReader bucketReader) {
        releaseSearcher(bucketReader.searcher);
        if (openSearcherSemaphore.hasQueuedThreads()) {
            if (bucketReader.usable()) {
                tryCloseOneSearcher();
            }
        }
    }

    public RepositoryReader getRepositoryReader() {
        return repoReader;
    }

    /**
     * Takes a permit first, possibly blocking, then rechecks the map under its lock, because
     * another thread may have opened the same directory since the lock-free lookup. An existing
     * live searcher is returned as is. A released slot is refilled in place. A missing entry gets
     * a new reference.
     */
    private IndexDirectorySearcher acquireNewSearcher(IndexDirectory dir, boolean wait) throws IOException, InterruptedException {
        if (!tryWaitSearcherSemaphore(wait))
            return null;

        boolean created = false;
        IndexDirectorySearcher searcher = null;
        try {
            synchronized (openedSearchers) {
                SearcherReference sr = acquireOpenSearcherReference(dir);
                if (sr != null) {
                    synchronized (sr) {
                        searcher = acquireSearcherFromReference(sr);
                        if (searcher == null) {
                            searcher = getIndexDirectorySearcher(dir);
                            if (searcher != null) {
                                openSearcher(dir, searcher, sr);
                                created = true;
                            }
                        } else
                            return searcher;
                    }
                } else {
                    // searcher is always null at this point, so this behaves like the
                    // single-argument overload.
                    searcher = getIndexDirectorySearcher(dir, searcher);
                    if (searcher != null) {
                        openSearcher(dir, searcher, null);
                        created = true;
                    }
                }
            }

        } catch (IOException e) {
            // If the bucket is still in the store and its index files exist, the failure is logged
            // as an error and the searcher stays null. Otherwise the directory is treated as gone
            // and the next refresh is forced to rebuild.
            if (validIndexDirectory(dir, e)) {
                logger.error("Excluded problematic index bucket: " + dir.getBucketId(), e);
            } else {
                // Logs an info message when creating a searcher fails with an exception other than NoSuchDirectoryException.
                if (!(e instanceof NoSuchDirectoryException)) {
                    logger.info(
                            "Ignored exception during creating searcher on index bucket " + dir.getBucketId() +
                                    " (" + e.getClass() + ":" + e.getMessage() + ").");
                }
                forceReload = true;
            }
        } finally {
            // Also runs on the early return of an already-live searcher, so that path gives back
            // its permit too.
            if (!created)
                openSearcherSemaphore.release(); // couldn't open searcher or found it in openSearchers map
        }
        if (searcher == null) {
            logger.info(String.format("Could not acquire searcher (null) for directory %s bucketId %s", dir.toString(), dir.getBucketId().toString()));
        }
        return searcher;
    }

    /**
     * Tries for a permit without waiting first. When waiting is allowed, it evicts one idle
     * searcher to free a permit and then blocks in fair order. Interruption propagates as
     * InterruptedException.
     */
    private boolean tryWaitSearcherSemaphore(boolean wait) throws InterruptedException {
        if (!openSearcherSemaphore.tryAcquire()) {
            if (!wait)
                return false;
            logger.debug("Index searcher limit reached, trying to close a searcher");
            tryCloseOneSearcher();
            long start = System.currentTimeMillis();
            openSearcherSemaphore.acquire();
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed > 0) {
                logger.info("Index searcher limit reached, waited " + elapsed + " ms to open");
            }
        }
        return true;
    }

    private IndexDirectorySearcher getIndexDirectorySearcher(IndexDirectory dir) throws IOException {
        return getIndexDirectorySearcher(dir, null);
    }

    /**
     * Prefers a near-real-time searcher when the directory belongs to a writer from the last
     * refresh; if several match, the last one wins. A null from newNRTSearcher, meaning the writer
     * is closed, falls back to opening the directory from disk.
     */
    private IndexDirectorySearcher getIndexDirectorySearcher(IndexDirectory dir, IndexDirectorySearcher searcher) throws IOException {
        for (IndexDirectoryWriter w : recentActiveWriters.get()) {
            if (w.dir.equals(dir))
                searcher = newNRTSearcher(w); // uses writer
        }
        if (searcher == null) {
            searcher = newSearcher(dir); // opens directory in the filesystem
        }
        return searcher;
    }

    /**
     * Called while holding the openedSearchers lock. A new reference starts with usage 1 and is
     * published through a copied map; a reused slot gets the searcher and one more usage. The
     * incRef is the caller's reference, beside the one the map keeps, which is why
     * tryCloseOneSearcher treats a count of 1 as idle.
     */
    private void openSearcher(IndexDirectory dir, IndexDirectorySearcher searcher, SearcherReference srReused) {
        synchronized (searcher) {
            SearcherReference sr = srReused;
            if (sr == null) {
                sr = new SearcherReference(searcher, 1);
                Map<IndexDirectory, SearcherReference> newOpenedSearchers = new HashMap<>(openedSearchers.get());
                newOpenedSearchers.put(dir, sr);
                openedSearchers.set(newOpenedSearchers);
            } else
                synchronized (sr) {
                    sr.setSearcher(searcher);
                    sr.incUsage();
                }
            searcher.incRef(); // while under lock
            if (srReused == null)
                logger.debug("open index searcher on bucket " + searcher.getBucketId().getUuid().toString() + " refcnt++ = " + searcher.getRefCount());
            else
                logger.debug("reuse index searcher on bucket " + searcher.getBucketId().getUuid().toString() + " refcnt++ = " + searcher.getRefCount());
        }
    }

    /**
     * Times the first refresh for the log; errors do not stop construction.
     */
    private void loadIndices() {
        try {
            long start = System.currentTimeMillis();
            refreshIndices();
            long elapsed = System.currentTimeMillis() - start;
            logger.info("initial load of indexes in " + elapsed + " ms");
        } catch (Exception e) {
            logger.error("Could not load indices", e);
        }
    }

    /**
     * Sleeps before each pass, so the first periodic refresh comes one interval after start. Each
     * pass refreshes, then primes. An interrupt ends the loop, while any other exception is logged
     * and the loop continues.
     */
    private Thread newRefreshIndicesThread() {
        return new Thread("RefreshIndices") {
            @Override
            public void run() {
                while (refreshIndicesThreadRunning) {
                    try {
                        Thread.sleep(minIndexRefreshInterval);
                        logger.debug(String.format("Refreshing search indices after %d ms sleep", minIndexRefreshInterval));
                        refreshIndices();
                        primeOpenBuckets();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Exception e) {
                        logger.error("Could not refresh indices or prime recent buckets", e);
                    }
                }
            }
        };
    }

    /**
     * If another refresh is running, this call returns without refreshing, but the flag stays set,
     * so the next refresh reloads everything.
     */
    public void forceRefreshIndices() throws IOException {
        forceReload = true;
        refreshIndices();
    }

    /**
     * Refreshes when the store generation changed, the interval elapsed or a reload is forced.
     * updateAllBuckets must run before refreshOpenSearchers, because the latter updates
     * currentGeneration, which updateAllBuckets reads to choose a full reload.
     */
    public void refreshIndices() throws IOException {
        if (!isRefreshingIndices.compareAndSet(false, true)) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            boolean generationChanged = currentGeneration != indexStore.getGeneration();
            boolean timeToRefresh = now - lastRefreshTime >= minIndexRefreshInterval;
            if (generationChanged || timeToRefresh || forceReload) {
                logger.debug("refreshing indices, last refresh was  " + (now - lastRefreshTime) + " ms ago");
                if (timeToRefresh)
                    logger.debug("refreshing indices because it is time to refresh");
                if (generationChanged)
                    logger.debug("refreshing indices because generation change");
                if (forceReload)
                    logger.debug("refreshing indices because it was forced");
                boolean reload = forceReload;
                updateAllBuckets();
                refreshOpenSearchers(generationChanged || reload);
                // Only reached on success; after an exception, the next call sees the interval as
                // still elapsed.
                lastRefreshTime = now;
                long elapsed = System.currentTimeMillis() - now;
                logger.debug("refreshed indexes in " + elapsed + " ms");
            } else {
                logger.debug("skipping refreshing indices, last refresh was  " + (now - lastRefreshTime) + " ms ago");
            }
        } finally {
            isRefreshingIndices.set(false);
        }
    }

    /**
     * Under the map lock, releases searchers of the previous and the current writers, so active
     * buckets get a fresh near-real-time searcher on the next acquire. On a generation change or
     * forced reload, it rebuilds the map with only live searchers of store directories that are
     * not being written, and releases the rest. Writers and map are published at the end.
     */
    private void refreshOpenSearchers(boolean generationChanged) throws IOException {
        synchronized (openedSearchers) {
            Map<IndexDirectory, SearcherReference> currentOpenedSearchers = new HashMap<>(openedSearchers.get());
            // Release searchers on active buckets promptly.
            removeActiveSearchers(currentOpenedSearchers, recentActiveWriters.get());

            List<IndexDirectoryWriter> recentWriters = new ArrayList<>();
            Set<IndexDirectory> activeDirs = new HashSet<>();
            for (Indexer indexer : indexers) {
                IndexDirectoryWriter writer = indexer.getCurrentWriter();
                if (writer != null) {
                    recentWriters.add(writer);
                    activeDirs.add(writer.dir);
                }
            }
            removeActiveSearchers(currentOpenedSearchers, recentWriters);

            // If the generation changed or a reload is forced, keep only searchers of directories
            // still in the index store and release the rest.
            Map<IndexDirectory, SearcherReference> newOpenedSearchers = currentOpenedSearchers;
            if (generationChanged) {
                // The generation is recorded here, not in updateAllBuckets.
                currentGeneration = indexStore.getGeneration();
                newOpenedSearchers = new HashMap<>();
                Set<IndexDirectory> currentDirs = new HashSet<>();
                for (IndexDirectory d : indexStore.getAllIndexes()) {
                    if (!activeDirs.contains(d)) {
                        currentDirs.add(d);
                        SearcherReference sr = currentOpenedSearchers.get(d);
                        // Released slots and active directories are left out of the rebuilt map.
                        if (sr != null && sr.getSearcher() != null) {
                            newOpenedSearchers.put(d, sr);
                        }
                    }
                }
                currentOpenedSearchers.entrySet().forEach(entry -> {
                    IndexDirectory d = entry.getKey();
                    // Searchers whose directories are no longer in the store are released; active
                    // ones were already released above.
                    if (!activeDirs.contains(d) && !currentDirs.contains(d)) {
                        releaseSearcherReference(entry.getValue());
                    }
                });
                // Usage counts restart, so eviction ranks only use since the last reload.
                newOpenedSearchers.values().forEach(searcherRef -> searcherRef.clearUsage());
            }

            recentActiveWriters.set(recentWriters);
            openedSearchers.set(newOpenedSearchers);
        }
    }

    /**
     * Throttled to one pass per minPrimeTimeInterval. Buckets overlapping the last hour are opened
     * with blocking acquires, then released so their searchers stay cached in the map. If more
     * buckets match than searchers are allowed, nothing is primed. If any reader is unusable, one
     * idle searcher is evicted afterwards.
     */
    private void primeOpenBuckets() throws IOException {
        long now = System.currentTimeMillis();

        if (now - lastPrimeTime < minPrimeTimeInterval)
            return;

        // load active buckets for preemptive open
        indexStore.buildIndexList(true);

        logger.info("Preemptively opening buckets");
        try {
            // Calls the overload that includes internal partitions.
            List<IndexBucket> buckets = getRelevantBuckets(new TimeRange(now-PRIME_TIME_LENGTH, now));
            if (buckets.size() <= maxOpenSearchers) {
                boolean shouldRetireOldBucket = false;
                for (IndexBucket bucket : buckets) {
                    try {
                        BucketReader reader = acquireBucketReader(bucket.bucketId);
                        if (reader != null && reader.usable()) {
                            try {
                                // The getters are called before the reader is released, so any
                                // work they do happens here rather than in a later query.
                                reader.searcher.getCmd();
                                reader.searcher.getSearcher();
                                reader.searcher.getTaxo();
                            } finally {
                                releaseBucketReader(reader);
                            }
                        } else {
                            shouldRetireOldBucket = true;
                        }

                    } catch (ClosedByInterruptException ex) {
                        logger.warn("Thread and nio channel interrupted while opening bucket : " + bucket.bucketId);
                    } catch (Exception ex) {
                        logger.error("Problem preemptively opening bucket : " + bucket.bucketId, ex);
                    }
                }
                if (shouldRetireOldBucket)
                    tryCloseOneSearcher();
            }
        } catch (Exception ex) {
            logger.error("Problem getting list of buckets for preemptive open", ex);
        }

        // Set even when the pass failed, since failures are caught above, so a failing pass is not
        // retried before the next interval.
        lastPrimeTime = now;
        long elapsed = System.currentTimeMillis() - now;
        logger.debug("primed recent buckets in " + elapsed + " ms");
    }

    // populate allBuckets based on bucket information that is available in IndexStore and indexers
    private void updateAllBuckets() throws IOException {
        Map<String, IndexBucket> newAllBuckets = new HashMap<>();
        Map<String, IndexBucket> currentAllBuckets = new HashMap<>(allBuckets.get());
        int generation = indexStore.getGeneration();
        boolean generationChanged = currentGeneration != generation;
        List<IndexDirectoryWriter> writers = new ArrayList<>();
        for (Indexer indexer : indexers) {
            if (indexer.getCurrentWriter() != null){
                writers.add(indexer.getCurrentWriter());
            }
        }

        // The empty-writers case forces one reload when the last writer stops, so its bucket drops
        // its writer-derived -1 entry and is re-read from metadata.
        boolean reloadAllBuckets = generationChanged || forceReload || indexers.isEmpty() ||
                (writers.isEmpty() && !lastWritersWasEmpty);
        forceReload = false;
        if (writers.isEmpty())
            lastWritersWasEmpty = true;
        else
            lastWritersWasEmpty = false;

        if (reloadAllBuckets) {
            for (Pair<BucketInfo, IndexDirectory> pair : indexStore.getAllBucketsAndIndexes()) {
                BucketInfo bucketInfo = pair.getFirst();
                IndexDirectory d = pair.getSecond();
                BucketId bucketId = bucketInfo.bucketId;
                String partitionId = bucketInfo.partitionId;
                TimeRange tr = getTimeRangeFromWriters(writers, d);
                if (tr != null) {
                    // retrieve time range from writer
                    newAllBuckets.put(bucketId.getUuid(), new IndexBucket(bucketId, partitionId, tr, -1));
                // retrieve time range from allBuckets (previous iteration)
                } else {
                    IndexBucket info = currentAllBuckets.get(bucketId.getUuid());
                    // Entries with generation -1 came from a writer and are not reused, so a
                    // bucket that stopped being written gets its committed range.
                    if (info != null && info.generation != -1) {
                        newAllBuckets.put(bucketId.getUuid(), info);
                    // retrieve time range from the commit metadata saved in bucketInfo
                    } else if (bucketInfo.cmd != null && bucketInfo.cmd.isNonEmpty() && bucketInfo.status != BucketStatus.ACTIVE) { // isNonEmpty ensures that there is a valid time range
                        newAllBuckets.put(bucketId.getUuid(), new IndexBucket(bucketId, partitionId, bucketInfo.cmd.timeRange, bucketInfo.cmd.generation));
                        CommitMetaData cmd = bucketInfo.cmd;
                        logger.info("Loading time-range for " + d.getBucketId() + " from bucket-index; from=" + cmd.timeRange.from + " to=" + cmd.timeRange.to + " msg-count=" + cmd.messageCount + " generation=" + cmd.generation + ", metadata from indexStore = " + bucketInfo.cmd);
                    // load information as last resort from the index itself
                    } else {
                        // Last resort that reads commit metadata from the directory itself; each
                        // read is counted, and an empty result is kept with only a warning.
                        CommitMetaData cmd = CommitMetaData.loadFrom(d);
                        if (!cmd.isNonEmpty()) {
                            logger.warn("Empty CommitMetaData: " + bucketInfo);
                        }
                        commitDataReadsFromDisk.increment();
                        newAllBuckets.put(bucketId.getUuid(), new IndexBucket(bucketId, partitionId, cmd.timeRange, cmd.generation));
                        logger.info("Loading time-range for " + d.getBucketId() + " from disk; from=" + cmd.timeRange.from + " to=" + cmd.timeRange.to + " msg-count=" + cmd.messageCount + " generation=" + cmd.generation + ", metadata from indexStore = " + bucketInfo.cmd);
                    }
                }
            }
        } else {
            // update only the buckets of the current writers, using each writer's current time range
            newAllBuckets = currentAllBuckets;
            for (IndexDirectoryWriter w : writers){
                TimeRange tr = w.getCurrentTimeRange();
                newAllBuckets.put(w.dir.getBucketId().getUuid(), new IndexBucket(w.dir.getBucketId(), w.bucketInfo.partitionId, tr, -1));
            }
        }

        allBuckets.set(newAllBuckets);
    }

    /**
     * Returns null when no current writer owns the directory.
     */
    private TimeRange getTimeRangeFromWriters(List<IndexDirectoryWriter> currentWriters, IndexDirectory target) {
        for (IndexDirectoryWriter w : currentWriters) {
            if (w.dir.equals(target))
                return w.getCurrentTimeRange();
        }
        return null;
    }

    /**
     * remove returns null for directories without an entry, and releaseSearcherReference ignores
     * null.
     */
    private void removeActiveSearchers(Map<IndexDirectory, SearcherReference> opened, List<IndexDirectoryWriter> active) {
        for (IndexDirectoryWriter w : active) {
            releaseSearcherReference(opened.remove(w.dir));
        }
    }

    /**
     * The artificial version is the reader's maxDoc plus 1,000,000,000; for example, 5,000
     * documents give 1,000,005,000. A failure on a closed writer returns null, so the caller falls
     * back to a disk searcher. A failure on an open writer throws CreateNRTSearcherException. The
     * counter only rises on success.
     */
    protected IndexDirectorySearcher newNRTSearcher(IndexDirectoryWriter w) {
        // Search on the IndexWriter directly instead of opening the IndexDirectory
        try {
            NRTSearcher s = tryCreateNRTSearcher(w);
            nrtSearchersCreated.increment();

            // Readers opened from an active writer get an artificial version above
            // ACTIVE_READER_VERSION_BASE, so they are distinguishable from bucket reader versions.
            long readerVersion = s.ir.maxDoc() + ACTIVE_READER_VERSION_BASE;
            return new IndexDirectorySearcher(w.dir, s.is, s.taxo, readerVersion, w.getCurrentTimeRange());
        } catch (IOException | RuntimeException e) {
            if (!w.closed()) {
                throw new CreateNRTSearcherException(w.dir.getBucketId(), e);
            }
        }
        return null;
    }

    /**
     * Opens the taxonomy reader on the writer's taxonomy directory, then a near-real-time
     * DirectoryReader with applyAllDeletes true, then a searcher. On any failure, the partly built
     * NRTSearcher is closed before the exception propagates.
     */
    protected NRTSearcher tryCreateNRTSearcher(IndexDirectoryWriter w) throws IOException {
        NRTSearcher r = new NRTSearcher();
        boolean succeeded = false;
        try {
            DirectoryReader taxoIndexReader = (DirectoryReader) w.openTaxonomyIndexReader();
            try {
                r.taxo = new DirectoryTaxonomyReader(taxoIndexReader.directory());
            } finally {
                taxoIndexReader.close();
            }
            r.ir = DirectoryReader.open(w.indexWriter, true);
            r.is = new IndexSearcher(r.ir);
            succeeded = true;
            return r;
        } finally {
            if (!succeeded) {
                r.close();
            }
        }
    }

    /**
     * Counted before the open, so failed opens are counted too.
     */
    protected IndexDirectorySearcher newSearcher(IndexDirectory dir) throws IOException {
        searchersCreated.increment();
        return new IndexDirectorySearcher(dir);
    }

    /**
     * Drops the map's reference and empties the slot under its lock; the entry stays in the map
     * until a reload rebuilds it, and a concurrent acquire sees null and opens anew.
     */
    private void releaseSearcherReference(SearcherReference sr) {
        if (sr != null) {
            synchronized (sr) {
                releaseSearcher(sr.getSearcher());
                sr.setSearcher(null);
            }
        }
    }

    /**
     * Returns true only when this release closed the searcher. At zero references, the permit goes
     * back and the close hook runs. A negative count is logged, not thrown, and IOExceptions are
     * logged and swallowed.
     */
    protected boolean releaseSearcher(IndexDirectorySearcher s) {
        if (s == null)
            return false;
        try {
            synchronized (s) {
                int refs = s.decRef();
                logger.debug("release index searcher on bucket " + s.getBucketId().getUuid().toString() + " refcnt-- = " + refs);
                if (refs == 0) {
                    openSearcherSemaphore.release();
                    onCloseIndexDirectorySearcher(s);
                    logger.debug("closed index searcher on bucket " + s.getBucketId().getUuid().toString());
                    return true;
                }
                if (refs < 0) {
                    logger.error("releaseSearcher reference count below 0 on " + s.getBucketId().getUuid().toString());
                }
            }
        } catch (IOException e) {
            logger.error("Ignored error while releasing IndexDirectorySearcher (bucketId=" + s.getBucketId().getUuid() + ")", e);
        }
        return false;
    }

    /**
     * Idle means reference count 1, held only by the map. Among idle searchers, the lowest usage
     * wins, and ties go to the earliest range end. For example, usage 3 with end 1000 beats usage
     * 3 with end 2000. A searcher whose range read throws is chosen outright. With none idle,
     * nothing is released.
     */
    private void tryCloseOneSearcher() {
        // releases the least used idle searcher, preferring the oldest on ties
        SearcherReference lru = null;
        synchronized (openedSearchers) {
            for (SearcherReference sr : openedSearchers.get().values()) {
                synchronized (sr) {
                    if (sr.getSearcher() != null && sr.getSearcher().getRefCount() == 1)
                        try {
                            if (lru == null
                                    || sr.getUsage() < lru.getUsage()
                                    || (lru.getUsage() == sr.getUsage() && lru.getSearcher().getTimeRange().getTo() > sr.getSearcher().getTimeRange().getTo())) {
                                lru = sr;
                            }
                        } catch (IOException ex) {
                            lru = sr;
                        }
                }
            }
            releaseSearcherReference(lru);
        }
    }

    /**
     * Missing index files count as invalid. Otherwise the directory is valid only while a store
     * directory has the same bucket UUID, compared by UUID rather than by directory equality.
     */
    protected boolean validIndexDirectory(IndexDirectory indexDir, Exception e) throws IOException {
        if (e instanceof IndexNotFoundException || e instanceof FileNotFoundException) {
            return false;
        }

        String uuid = indexDir.getBucketId().getUuid();
        for (IndexDirectory d : indexStore.getAllIndexes()) {
            if (d.getBucketId().getUuid().equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called after the permit is returned, still under the searcher's lock.
     */
    protected void onCloseIndexDirectorySearcher(IndexDirectorySearcher s) {
        // hook for subclasses: do nothing
    }

    /**
     * Number of new searchers that could open now without waiting.
     */
    protected int availableSearcherPermits() {
        return openSearcherSemaphore.availablePermits();
    }

    /**
     * Gauges read the counters lazily at report time, and each constructor call registers them
     * again under the same class and names.
     */
    private void createMetrics() {
        LogInsightMetrics.getInstance().createGauge(IndicesManager.class, "searchers-reused", new Gauge<Long>() {
            @Override
            public Long value() {
                return searchersReused.longValue();
            }
        });
        LogInsightMetrics.getInstance().createGauge(IndicesManager.class, "searchers-created", new Gauge<Long>() {
            @Override
            public Long value() {
                return searchersCreated.longValue();
            }
        });
        LogInsightMetrics.getInstance().createGauge(IndicesManager.class, "NRT-searchers-created", new Gauge<Long>() {
            @Override
            public Long value() {
                return nrtSearchersCreated.longValue();
            }
        });

        LogInsightMetrics.getInstance().createGauge(IndicesManager.class, "commit-data-read-from-disk", new Gauge<Long>() {
            @Override
            public Long value() {
                return commitDataReadsFromDisk.longValue();
            }
        });
        LogInsightMetrics.getInstance().createGauge(IndicesManager.class, "current-opened-searchers", new Gauge<Integer>() {
            @Override
            public Integer value() {
                return numOpenedSearchers();
            }
        });
    }

    public long getSearchersReused() {
        return searchersReused.longValue();
    }

    public long getSearchersCreated() {
        return searchersCreated.longValue();
    }

    public long getNrtSearchersCreated() {
        return nrtSearchersCreated.longValue();
    }

    public long getCommitDataReadsFromDisk() {
        return commitDataReadsFromDisk.longValue();
    }

    /**
     * Counts only live searchers; the map can also hold released slots, so its size may be larger.
     */
    protected int numOpenedSearchers() {
        synchronized (openedSearchers) {
            int c = 0;
            for (Map.Entry<IndexDirectory, SearcherReference> e : openedSearchers.get().entrySet()) {
                synchronized (e.getValue()) {
                    if (e.getValue().getSearcher() != null) {
                        c++;
                    }
                }
            }
            return c;
        }
    }

    /**
     * Clears only the counters; open searchers and permits are unchanged.
     */
    public void resetStats() {
        searchersCreated.setValue(0l);
        nrtSearchersCreated.setValue(0l);
        searchersReused.setValue(0l);
        commitDataReadsFromDisk.setValue(0l);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o.equals(indexStore)) {
            try {
                if (arg instanceof BucketId) {
                    logger.info(String.format("IndicesManager notified of new bucket %s", arg));
                } else {
                    logger.info(String.format("IndicesManager notified of IndexStore flush %s", arg));
                }
                forceReload = true;
                refreshIndices();
            } catch (IOException e) {
                logger.error("Error while updating all buckets after notification of new bucket", e);
            }
        }
    }

    /**
     * Fixed at construction; the semaphore was sized from it.
     */
    public int getMaxOpenSearchers() {
        return maxOpenSearchers;
    }
}
