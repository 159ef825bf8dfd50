/*
 * Keeps a bounded cache of Lucene searchers, one per index directory, plus a map from bucket uuid
 * to the bucket's time range, so queries can pick buckets by time and read them without reopening
 * indexes each time. refreshIndices rebuilds the bucket map (updateAllBuckets) and then the
 * searcher map (refreshOpenSearchers); a background thread runs it every interval and then primes
 * the buckets of the last hour. Callers first call getRelevantBuckets, then acquireBucketReader or
 * tryAcquireBucketReader, and must hand each reader back to releaseBucketReader. A fair semaphore
 * caps open searchers: each open searcher holds one permit, which is returned when its reference
 * count reaches zero. Buckets that an indexer is still writing get near-real-time searchers built
 * from the writer, and their entries are dropped on every refresh. Both maps sit behind
 * AtomicReferences and are replaced by modified copies, while the openedSearchers monitor keeps
 * two writers from changing the searcher map at once.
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

import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.NoSuchDirectoryException;

/**
 * Manages opening and closing of IndexSearchers. Also periodically checks for newly created index files,
 * and refreshes searchers to include more data.
 */
public class IndicesManager implements Observer {

    /**
     * 30 seconds expressed in milliseconds (30,000); it is the default for
     * minIndexRefreshInterval.
     */
    public static final long REFRESH_PERIOD = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
    /**
     * 60,000 ms; it is the default for minPrimeTimeInterval, the shortest gap between two priming
     * passes.
     */
    public static final long PRIME_TIME_PERIOD = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
    /**
     * 3,600,000 ms: primeOpenBuckets opens the buckets whose time range overlaps the hour ending
     * now.
     */
    public static final long PRIME_TIME_LENGTH = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
    private static final Logger logger = CustomLogger.getLogger(IndicesManager.class);
    /**
     * Static, so it is shared by every instance. It sets both how long the refresh thread sleeps
     * and the age a refresh must reach before refreshIndices runs without a generation change or a
     * forced reload.
     */
    private static long minIndexRefreshInterval = REFRESH_PERIOD; //millis
    /**
     * Read only by primeOpenBuckets; nothing in this class assigns it after initialisation.
     */
    private static long minPrimeTimeInterval = PRIME_TIME_PERIOD; //millis

    private final IndexStore indexStore;
    private final RepositoryReader repoReader;
    private final List<Indexer> indexers;
    private final Thread refreshIndicesThread;
    /**
     * Loop condition of the refresh thread. start sets it before the thread starts, so the loop is
     * entered; stop clears it and also interrupts the sleep.
     */
    private boolean refreshIndicesThreadRunning = false;
    /**
     * Used only by the partition-aware getRelevantBuckets to look up partition names. While it is
     * empty, every lookup finds no partition, and every bucket is then treated as belonging to a
     * non-internal partition.
     */
    private List<DataPartition> partitions = new ArrayList<DataPartition>();

    /**
     * Affects every instance, including a refresh thread that is already running: the new value
     * takes effect from its next sleep and next elapsed-time check.
     */
    public static void configure(long minIntervalMillis)    {
        IndicesManager.minIndexRefreshInterval = minIntervalMillis;
    }

    /**
     * Added to an NRT reader's maxDoc to form that searcher's readerVersion. For example, maxDoc
     * 5,000 gives 1,000,005,000.
     */
    protected static final long ACTIVE_READER_VERSION_BASE = 1000000000;

    //buckets with open index readers
    protected final AtomicReference<Map<IndexDirectory, SearcherReference>> openedSearchers = new AtomicReference<>();

    /**
     * Bucket uuid mapped to IndexBucket (id, time range, generation). An entry with generation -1
     * came from a live writer's current range. updateAllBuckets replaces the whole map, and
     * readers take a local snapshot first.
     */
    private final AtomicReference<Map<String, IndexBucket>> allBuckets = new AtomicReference<>();

    // index generation for keeping track of changes in on-disk index
    private int currentGeneration = Integer.MIN_VALUE;

    /**
     * Zero at construction, so the first refreshIndices call always counts as time to refresh. It
     * is set only when a refresh completes.
     */
    private long lastRefreshTime;
    /**
     * Zero at construction, so the first priming pass is never throttled.
     */
    private long lastPrimeTime;

    /**
     * The writers recorded by the last refreshOpenSearchers. getIndexDirectorySearcher uses them
     * to choose an NRT searcher, and the next refresh drops their searcher entries because those
     * entries hold stale NRT views.
     */
    private final AtomicReference<List<IndexDirectoryWriter>> recentActiveWriters = new AtomicReference<>();
    /**
     * Fair, with maxOpenSearchers permits. A permit is taken before a searcher is created. It
     * stays with the searcher once that searcher is installed in the map, and comes back either in
     * acquireNewSearcher's finally block (nothing installed) or in releaseSearcher when the
     * reference count hits zero.
     */
    protected final Semaphore openSearcherSemaphore;
    /**
     * Starts true. When the writers go from some to none between two updateAllBuckets passes, all
     * buckets are reloaded, so the bucket whose writer finished gets its committed range.
     */
    private boolean lastWritersWasEmpty = true;

    /**
     * Besides sizing the semaphore, it caps priming: if more recent buckets exist than this
     * number, no bucket is primed.
     */
    private int maxOpenSearchers;
    //counters for metrics
    final MutableLong searchersReused;
    /**
     * These counters feed the gauges registered in createMetrics and are zeroed by resetStats.
     */
    final MutableLong searchersCreated;
    final MutableLong nrtSearchersCreated;
    final MutableLong commitDataReadsFromDisk;
    /**
     * True at construction so the first refresh reloads everything. forceRefreshIndices, update
     * and a failed searcher creation on a vanished directory set it; updateAllBuckets clears it.
     */
    private boolean forceReload = true;

    /**
     * Lets only one refreshIndices run at a time. A concurrent caller returns at once without
     * waiting and without refreshing.
     */
    private AtomicBoolean isRefreshingIndices = new AtomicBoolean(false);

    // Creates an IndicesManager, registered with the IndexStore, that will refresh its search indices every
    // REFRESH_PERIOD.
    public IndicesManager(IndexStore indexStore, RepositoryReader repoReader, List<Indexer> indexers, int maxOpenSearchers) {
        // Every field is set before loadIndices, because the first refresh reads the indexers, the
        // maps and the semaphore. The observer is registered last, so store notifications arrive
        // only after the initial load.
        this.indexers = indexers;
        this.indexStore = indexStore;
        this.repoReader = repoReader;
        this.maxOpenSearchers = maxOpenSearchers;
        this.openedSearchers.set(new HashMap<>());
        this.allBuckets.set(new HashMap<>());
        this.recentActiveWriters.set(new ArrayList<>());
        this.openSearcherSemaphore = new Semaphore(maxOpenSearchers, true);
        this.searchersReused = new MutableLong(0);
        this.searchersCreated = new MutableLong(0);
        this.nrtSearchersCreated = new MutableLong(0);
        this.commitDataReadsFromDisk = new MutableLong(0);
        this.lastRefreshTime = 0;
        this.lastPrimeTime = 0;
        // Created but not started; start must be called once, because a Thread cannot be started
        // twice.
        this.refreshIndicesThread = newRefreshIndicesThread();
        createMetrics();
        // Runs the first refresh synchronously. forceReload is still true here, so every bucket is
        // loaded.
        loadIndices();
        this.indexStore.addObserver(this);
    }

    /**
     * partitions is assigned only after the delegated constructor has finished its initial load.
     * This does not matter to that load, because refreshing never reads partitions.
     */
    public IndicesManager(IndexStore indexStore, RepositoryReader repoReader, List<Indexer> indexers, int maxOpenSearchers, List<DataPartition> partitions) {
        this(indexStore, repoReader, indexers, maxOpenSearchers);
        this.partitions = partitions;
    }

    /**
     * Sets the flag before starting the thread, so the loop's first check succeeds.
     */
    public void start() {
        logger.info("Starting a thread to periodically refresh search indices");
        refreshIndicesThreadRunning = true;
        refreshIndicesThread.start();
    }

    /**
     * The interrupt wakes the thread from its sleep, and its InterruptedException handler breaks
     * the loop; join then waits for it to end. If the caller is itself interrupted while joining,
     * its interrupt status is restored and stop returns before the thread may have finished.
     */
    public void stop() {
        logger.info("Stopping a thread to periodically refresh search indices");
        refreshIndicesThreadRunning = false;
        refreshIndicesThread.interrupt();
        try {
            refreshIndicesThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Keeps the buckets that pass the time filter, then filters them by the partition clause on
     * the _index field. The result follows the store's bucket order, and a bucket that is in range
     * but absent from the store's list is dropped. Partitions named with an empty string are
     * matched as "Default". Without an _index clause, buckets in internal partitions are left out,
     * and buckets with no known partition are kept.
     */
    public List<IndexBucket> getRelevantBuckets(TimeRange target, ItemFieldExpr indexField) throws IOException    {

        List<IndexBucket> bucketsInTimeRange = getRelevantBuckets(target);
        List<IndexBucket> relevant = new ArrayList<>();

        for (Pair<BucketInfo, IndexDirectory> pair : indexStore.getAllBucketsAndIndexes()) {
            BucketInfo bucketInfo = pair.getFirst();
            IndexBucket indexBucket = bucketsInTimeRange.stream()
                .filter(bucket -> bucketInfo.bucketId.equals(bucket.bucketId))
                .findAny()
                .orElse(null);
            if (indexBucket != null)    {

                // A linear search for each bucket. It yields null when partitions is empty or
                // holds no matching id.
                DataPartition partition = partitions.stream()
                    .filter(part -> (part.getId().equals(bucketInfo.partitionId)))
                    .findAny()
                    .orElse(null);
                String partitionName = partition == null ? null :
                    partition.getName().isEmpty() ? "Default" : partition.getName();

                if (indexField != null && indexField.getField().equals("_index"))   {

                    // Every branch adds at most one bucket. An operator other than IN, NIN or HAS
                    // keeps the bucket whatever its partition, internal ones included.
                    switch(indexField.getOp())  {
                        case IN:
                            // The value is assumed to be a Set of partition names; any other type
                            // would make this cast fail.
                            @SuppressWarnings("unchecked")
                            Set<String> includedPartitions = (Set<String>)indexField.getValue().getValue();
                            // IN needs a known partition; buckets with no partition match are
                            // never included.
                            if (partition != null && includedPartitions.contains(partitionName)) {
                                relevant.add(indexBucket);
                            }
                            break;
                        case NIN:
                            @SuppressWarnings("unchecked")
                            Set<String> excludedPartitions = (Set<String>)indexField.getValue().getValue();
                            // NIN keeps buckets with an unknown partition, and drops internal
                            // partitions even when they are not listed among the exclusions.
                            if (partition == null || (!partition.isInternal() && !excludedPartitions.contains(partitionName)))   {
                                relevant.add(indexBucket);
                            }
                            break;
                        case HAS:
                            // The value must be a single glob String here; it is turned into a
                            // regex and compiled again for each bucket.
                            String globPattern = RegexUtils.globToRegex((String)indexField.getValue().getValue());
                            Pattern hasPattern = Pattern.compile(globPattern);
                            // find rather than matches, so the converted pattern only has to match
                            // some part of the partition name.
                            if (partition != null && !partition.isInternal() && hasPattern.matcher(partitionName).find())    {
                                relevant.add(indexBucket);
                            }
                            break;
                        default:
                            relevant.add(indexBucket);
                            break;
                    }
                } else if (partition == null || !partition.isInternal())    {
                    relevant.add(indexBucket);
                }
            }
        }

        return relevant;
    }

    // Returns the list of buckets that might contain information in the specified time range yet to be committed.
    // May include buckets that contain no data in the specified time range.
    public List<IndexBucket> getRelevantBuckets(TimeRange target) throws IOException {
        // A null target yields an empty list. The three passes share one snapshot and one
        // seen-set, so each bucket appears once. The last pass walks every entry of the snapshot,
        // so the earlier passes only place buckets with open searchers, then buckets with live
        // writers, ahead of the rest; they do not change which buckets are returned.
        List<IndexBucket> relevant = new ArrayList<>();
        final HashSet<IndexBucket> contains = new HashSet<>();
        if(target == null)
            return relevant;
        // Taking one snapshot means all three passes see the same bucket map, even if a refresh
        // swaps it in the middle.
        final Map<String, IndexBucket> buckets = allBuckets.get(); //atomic ref, local copy to reference it to avoid race condition
        getRelevantOpenBuckets(target, relevant, buckets, contains);
        getRelevantNRTBuckets(target, relevant, buckets, contains);
        getRelevantDiskBuckets(target, relevant, buckets, contains);
        return relevant;
    }

    /**
     * Buckets of writers missing from the snapshot are skipped. An exception ends this pass, but
     * buckets already added stay in the list.
     */
    private void getRelevantNRTBuckets(TimeRange target, List<IndexBucket> relevant, final Map<String, IndexBucket> buckets, final HashSet<IndexBucket> contains) {
        try {
            for (IndexDirectoryWriter w : recentActiveWriters.get()) {
                final IndexBucket b = buckets.get(w.getBucketId().getUuid());
                addIfRelevant(target, relevant, contains, b);
            }
        } catch(Exception ex) {
            logger.error("Problem getting relevant near real time bucket", ex);
        }
    }

    /**
     * Iterates the key set of the current map object; later refreshes publish new maps and leave
     * this one unchanged.
     */
    private void getRelevantOpenBuckets(TimeRange target, List<IndexBucket> relevant, final Map<String, IndexBucket> buckets, final HashSet<IndexBucket> contains) {
        try {
            for (IndexDirectory d : openedSearchers.get().keySet()) {
                final IndexBucket b = buckets.get(d.getBucketId().getUuid());
                addIfRelevant(target, relevant, contains, b);
            }
        } catch(Exception ex) {
            logger.error("Problem getting relevant open bucket", ex);
        }
    }

    private void getRelevantDiskBuckets(TimeRange target, List<IndexBucket> relevant, final Map<String, IndexBucket> buckets, final HashSet<IndexBucket> contains) {
        try {
            for (Map.Entry<String, IndexBucket> e : buckets.entrySet()) {
                final IndexBucket b = e.getValue();
                addIfRelevant(target, relevant, contains, b);
            }
        } catch(Exception ex) {
            logger.error("Problem getting relevant bucket", ex);
        }
    }

    private void addIfRelevant(TimeRange target, List<IndexBucket> relevant, HashSet<IndexBucket> contains, IndexBucket b) {
        // The seen-set check keeps a bucket already found in an earlier pass from being added
        // again.
        if (b != null && isBucketInTimeRange(target, b) && !contains.contains(b)) {
            relevant.add(b);
            contains.add(b);
        }
    }

    private boolean isBucketInTimeRange(TimeRange target, IndexBucket bucket) {
        // A target from ≤0 to Long.MAX_VALUE is treated as unbounded and matches every bucket,
        // without reading the bucket's range.
        if(target.getFrom() <= 0 && target.getTo() == Long.MAX_VALUE)
            return true;
        final TimeRange r = bucket.timeRange;
        // Inclusive overlap test. A target of [100,200] matches a bucket of [200,300] because they
        // share 200, but not a bucket of [201,300].
        if (target.getFrom() <= r.getTo() && target.getTo() >= r.getFrom()) {
            return true;
        }
        return false;
    }

    /**
     * Reads the map published by the last refresh; a bucket added since then yields null.
     */
    public TimeRange getTimeRangeForBucket(BucketId bucketId) throws IOException {
        IndexBucket b = allBuckets.get().get(bucketId.getUuid());
        if (b != null) { return b.timeRange; }
        return null;
    }

    /**
     * Does not wait for a searcher permit. When none is free, the reader comes back without a
     * searcher, so callers must check usable(), as primeOpenBuckets does.
     */
    public BucketReader tryAcquireBucketReader(BucketId bucketId) throws IOException {
        return doAcquireBucketReader(bucketId, false);
    }

    /**
     * May block on the searcher semaphore until another searcher is closed. It first tries to
     * close one idle searcher.
     */
    public BucketReader acquireBucketReader(BucketId bucketId) throws IOException {
        return doAcquireBucketReader(bucketId, true);
    }

    /**
     * Looks up the directory in the store, reuses the shared searcher if one is open, and
     * otherwise creates a new one. A directory the store does not know yields a reader with no
     * searcher rather than an error. openedNew records whether this call created the searcher.
     */
    protected BucketReader doAcquireBucketReader(BucketId bucketId, boolean wait) throws IOException {
        IndexDirectorySearcher searcher = null;
        boolean openedNew = false;
        try {
            IndexDirectory dir = indexStore.getIndex(bucketId);
            //may be null if we haven't received metatdata for this directory
            if(dir == null) {
                logger.info(String.format("IndexDirectory for bucket %s not found in index store", bucketId.getUuid()));
                return new BucketReader(null, repoReader, false);
            }
            try {
                searcher = acquireOpenSearcher(dir);
                if(searcher == null) {
                    searcher = acquireNewSearcher(dir, wait);
                    openedNew = true;
                }
            } catch (Exception e) {
                releaseSearcher(searcher);
                throw e;
            }
        } catch(Exception e) {
            //change exception to IO exception
            if(e instanceof IOException)
                throw (IOException)e;
            else
                throw new IOException("Failed to create index directory searcher", e);
        }
        return new BucketReader(searcher, repoReader, openedNew);
    }

    /**
     * Returns null both when no reference exists and when the reference's searcher has been
     * closed; in both cases the caller goes on to create a new searcher.
     */
    protected IndexDirectorySearcher acquireOpenSearcher(IndexDirectory dir) {
        return acquireSearcherFromReference(acquireOpenSearcherReference(dir));
    }

    protected SearcherReference acquireOpenSearcherReference(IndexDirectory dir) {
        return openedSearchers.get().get(dir);
    }

    /**
     * The reference's monitor is what releaseSearcherReference holds while it nulls the searcher.
     * So this method either sees a live searcher and takes a reference on it, or sees null. The
     * usage count it raises is what tryCloseOneSearcher ranks searchers by, and the extra
     * reference belongs to the caller.
     */
    protected IndexDirectorySearcher acquireSearcherFromReference(SearcherReference sr) {
        if(sr != null) {
            synchronized (sr) {
                //closed concurrently
                if(sr.getSearcher() == null)
                    return null;

                sr.incUsage();
                IndexDirectorySearcher sharedSearcher = sr.getSearcher();
                sharedSearcher.incRef();
                searchersReused.increment();
                return sr.getSearcher();
            }
        }
        return null;
    }

    /**
     * After this call the map's own reference is usually the only one left, so the searcher can
     * now be chosen by tryCloseOneSearcher. That close happens only when some thread is queued for
     * a permit and this reader actually carried a searcher.
     */
    public void releaseBucketReader(BucketReader bucketReader) {
        releaseSearcher(bucketReader.searcher);
        //if there is a thread waiting for a new searcher slot
        //being closed issue
        //proactively close one searcher
        if(openSearcherSemaphore.hasQueuedThreads() && bucketReader.usable())
            tryCloseOneSearcher();
    }

    public RepositoryReader getRepositoryReader() { return repoReader; }

    /**
     * Returns null without waiting when wait is false and no permit is free. The recheck under the
     * map monitor catches a searcher installed by another thread since the first lookup; in that
     * case the shared searcher is returned, and the unused permit goes back in the finally block.
     */
    private IndexDirectorySearcher acquireNewSearcher(IndexDirectory dir, boolean wait) throws IOException, InterruptedException {
        if(!tryWaitSearcherSemaphore(wait))
            return null;

        boolean created = false;
        IndexDirectorySearcher searcher = null;
        try {
            //read lock on openSearchers is not sufficient to only allow concurrent creation of a searcher
            //for the same bucket, so we use this for now
            synchronized (openedSearchers) {
                //need to recheck due to race condition
                SearcherReference sr = acquireOpenSearcherReference(dir);
                if(sr != null) {
                    synchronized (sr) {
                        searcher = acquireSearcherFromReference(sr);

                        if(searcher != null)
                            return searcher;

                        // The reference exists but its searcher was closed; the new searcher is
                        // installed into that same reference rather than into a new map entry.
                        searcher = getIndexDirectorySearcher(dir);

                        if (searcher != null) {
                            openSearcher(dir, searcher, sr);
                            created = true;
                        }
                    }//end synchronized searcher reference((sr)
                } else {
                    searcher = getIndexDirectorySearcher(dir, searcher);

                    if (searcher != null) {
                        openSearcher(dir, searcher, null);
                        created = true;
                    }
                }
            }
        } catch(IOException e) {
            // When the bucket is still listed in the store, the failure is logged as an error and
            // the bucket yields no searcher. When the bucket is gone, forceReload makes the next
            // refresh rebuild the bucket list.
            if(validIndexDirectory(dir, e)) {
                logger.error("Excluded problematic index bucket: " + dir.getBucketId(), e);
            } else {
                //Don't log "No such directory" exception
                if (!(e instanceof NoSuchDirectoryException)) {
                    logger.info("Ignored exception during creating searcher on index bucket " + dir.getBucketId()
                            + " (" + e.getClass() + ":" + e.getMessage() + ").");
                }
                forceReload = true;
            }
        } finally {
            // Any path that installs no searcher gives the permit back, whether it reused a shared
            // searcher, got null or threw. Otherwise permits would leak until wait=true callers
            // blocked forever.
            if(!created)
                openSearcherSemaphore.release();
        }
        if(searcher == null) {
            logger.info(String.format("Could not acquire searcher (null) for directory %s bucketId %s", dir.toString(), dir.getBucketId().toString()));
        }
        return searcher;
    }

    /**
     * Tries the fast path first. When waiting, it closes one idle searcher before blocking; that
     * only frees a permit if the closed searcher's count reaches zero. The blocking acquire is
     * fair, so waiters are served in arrival order.
     */
    private boolean tryWaitSearcherSemaphore(boolean wait) throws InterruptedException {
        if(!openSearcherSemaphore.tryAcquire()) {
            if (!wait)
                return false;
            //trying to close a searcher and acquire another one
            logger.debug("Index searcher limit reached, trying to close a searcher");
            tryCloseOneSearcher();
            //now try to acquire again
            final long start = System.currentTimeMillis();
            openSearcherSemaphore.acquire();
            final long elapsed = System.currentTimeMillis() - start;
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
     * Only writers recorded at the last refresh count, so a writer that started since then is
     * served from the on-disk index. newNRTSearcher returns null for a closed writer, which also
     * falls back to the on-disk searcher.
     */
    private IndexDirectorySearcher getIndexDirectorySearcher(IndexDirectory dir, IndexDirectorySearcher searcher) throws IOException {
        //check whether this bucket has a current writer
        for (IndexDirectoryWriter w : recentActiveWriters.get()) {
            if (w.dir.equals(dir)) {
                searcher = newNRTSearcher(w);
            }
        }

        //if not a current writer, then it is up to another thread to refresh the list of active writers
        if (searcher == null) {
            searcher = newSearcher(dir);
        }
        return searcher;
    }

    /**
     * The caller holds the openedSearchers monitor, so this copy of the map, plus the new entry,
     * cannot lose an entry added in between. The extra incRef is the caller's reference, on top of
     * the map's own. The permit taken earlier now belongs to this searcher.
     */
    private void openSearcher(IndexDirectory dir, IndexDirectorySearcher searcher, SearcherReference srReused) {
        synchronized (searcher) {
            SearcherReference sr = srReused;
            if(sr == null) {
                sr = new SearcherReference(searcher, 1);
                HashMap<IndexDirectory, SearcherReference> newOpenedSearchers = new HashMap<>(openedSearchers.get());
                newOpenedSearchers.put(dir, sr);
                openedSearchers.set(newOpenedSearchers);
            } else {
                synchronized (sr) {
                    //sr is being closed concurrently
                    //we are going to replace it by ourself
                    sr.setSearcher(searcher);
                    sr.incUsage();
                }
            }
            //increment reference count for use by caller...
            searcher.incRef();
            if (srReused == null)
                logger.debug("open index searcher on bucket " + searcher.getBucketId().getUuid().toString() + " refcnt++ = " +
                        searcher.getRefCount());
            else
                logger.debug("reuse index searcher on bucket " + searcher.getBucketId().getUuid().toString() + " refcnt++ = " +
                    searcher.getRefCount());
            //we don't increment openSearcherPermits here, the user has already acquired them
        }
    }

    /**
     * Failures are logged and not thrown, so the constructor still completes with whatever was
     * loaded.
     */
    private void loadIndices() {
        try {
            long start = System.currentTimeMillis();

            refreshIndices();

            final long elapsed = System.currentTimeMillis() - start;
            logger.info("initial load of indexes in " + elapsed + " ms");
        } catch (Exception e) {
            logger.error("Could not load indices", e);
        }
    }

    /**
     * Each cycle sleeps, refreshes and then primes. Only the sleep throws InterruptedException
     * here, and that exits the loop; every other exception is logged and the loop continues.
     */
    private Thread newRefreshIndicesThread() {
        return new Thread("RefreshIndices"){
                @Override
                public void run(){
                    while(refreshIndicesThreadRunning) {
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
     * If a refresh is already running, this call returns at once. The flag stays set, so the next
     * refresh reloads everything.
     */
    public void forceRefreshIndices() throws IOException {
        forceReload = true;
        refreshIndices();
    }

    // Updates the metadata and opens-searchers for all buckets in the IndexStore
    public void refreshIndices() throws IOException {
        // The compareAndSet lets a single caller through; the finally block below always clears
        // the flag, even when the refresh throws.
        if (!isRefreshingIndices.compareAndSet(false, true)) {
            return;
        }
        try {
        long now = System.currentTimeMillis();

        boolean generationChanged = currentGeneration != indexStore.getGeneration();
        // With the default 30,000 ms interval, a refresh at 100,000 followed by a call at 120,000
        // is skipped, unless the generation changed or a reload was forced.
        boolean timeToRefresh = (now - lastRefreshTime >= minIndexRefreshInterval);
        if (!(generationChanged || timeToRefresh || forceReload)) {
            logger.debug("skipping refreshing indices, last refresh was  " + (now - lastRefreshTime) + " ms ago");
            return;
        }

        logger.debug("refreshing indices, last refresh was  " + (now - lastRefreshTime) + " ms ago");

        if (timeToRefresh) logger.debug("refreshing indices because it is time to refresh");
        if (generationChanged) logger.debug("refreshing indices because generation change");
        if (forceReload) logger.debug("refreshing indices because it was forced");

        // Captured first because updateAllBuckets clears forceReload; the searcher map must still
        // be rebuilt on a forced reload.
        boolean reload = forceReload;
        updateAllBuckets();

        refreshOpenSearchers(generationChanged || reload);

        // Set only after success, so a failed refresh is retried as soon as it is called again.
        lastRefreshTime = now;
        final long elapsed = System.currentTimeMillis() - now;
        logger.debug("refreshed indexes in " + elapsed + " ms");
        } finally {
            isRefreshingIndices.set(false);
        }
    }

    /**
     * Runs after updateAllBuckets in refreshIndices: this method stores the new generation, so
     * running it first would hide a generation change from
     * updateAllBuckets. Holding the openedSearchers lock keeps acquireNewSearcher from installing
     * a searcher while the map is being rebuilt.
     */
    private void refreshOpenSearchers(boolean generationChanged) throws IOException {
        // First drops the entries of writers recorded at the previous refresh, then those of the
        // current writers, releasing the map's reference on each. That closes their searchers once
        // no reader holds them, and they are recreated on demand. Only a generation change
        // rebuilds the map from the store's directories. The map and the writer list are published
        // together under the monitor.
        synchronized (openedSearchers) {
            final Map<IndexDirectory, SearcherReference> currentOpenedSearchers = new HashMap<>(openedSearchers.get());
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

            Map<IndexDirectory, SearcherReference> newOpenedSearchers = currentOpenedSearchers;
            if(generationChanged) {
                // Storing the generation here is what ends the generation-changed condition for
                // the next refreshIndices call.
                currentGeneration = indexStore.getGeneration();
                //rebuild openSearchers if the generation changed
                newOpenedSearchers = new HashMap<>();
                Set<IndexDirectory> currentDirs = new HashSet<>();
                for (IndexDirectory d : indexStore.getAllIndexes()) {

                    if (!activeDirs.contains(d)) {
                        currentDirs.add(d);

                        SearcherReference sr = currentOpenedSearchers.get(d);
                        // Entries whose searcher was already closed are not carried over.
                        if(sr != null && sr.getSearcher() != null)
                            newOpenedSearchers.put(d, sr);
                    }
                }

                // Releases the map's reference on directories that the store no longer lists.
                // Entries already released above have a null searcher, so releasing them again
                // does nothing.
                currentOpenedSearchers.entrySet().forEach(entry -> {
                    IndexDirectory key = entry.getKey();
                    if (!activeDirs.contains(key)
                            && !currentDirs.contains(key)) {
                        releaseSearcherReference(entry.getValue());
                    }
                });

                //Reset the sr usage counter so we don't prematurely close searchers that has been unused for long
                newOpenedSearchers.values().forEach(searcherRef -> searcherRef.clearUsage());
            }

            recentActiveWriters.set(recentWriters);
            openedSearchers.set(newOpenedSearchers);
        }
    }

    // Opens all "recent" buckets (e.g. those available to send to the UI)
    private void primeOpenBuckets() throws IOException  {
        // With a 30 s refresh interval and the 60 s prime interval, priming runs on about every
        // second cycle. lastPrimeTime is updated even when listing the buckets fails.
        long now = System.currentTimeMillis();
        if (now - lastPrimeTime < minPrimeTimeInterval) {
            return;
        }

        indexStore.buildIndexList(true);

        logger.info("Preemptively opening buckets");
        try {
            TimeRange range = new TimeRange(now - PRIME_TIME_LENGTH, now);
            List<IndexBucket> buckets = getRelevantBuckets(range);
            //don't try to prime more buckets than we can
            if(buckets.size() <= maxOpenSearchers) {
                boolean shouldRetireOldBucket = false;
                for (IndexBucket bucket : buckets) {
                    try {
                        // Blocking acquire; the getCmd, getSearcher and getTaxo calls load the
                        // commit data, searcher and taxonomy ahead of queries, and the finally
                        // block always gives the reader back.
                        BucketReader reader = acquireBucketReader(bucket.bucketId);
                        if (reader != null && reader.usable()) {
                            try {
                                //also prime commit metadata and taxonomy
                                reader.searcher.getCmd();
                                reader.searcher.getSearcher();
                                reader.searcher.getTaxo();
                            } finally {
                                releaseBucketReader(reader);
                            }
                        } else {
                            // A bucket that could not be opened leads to one idle searcher being
                            // closed after the loop, freeing a permit for later.
                            shouldRetireOldBucket = true;
                        }
                    } catch (ClosedByInterruptException ex) {
                        logger.warn("Thread and nio channel interrupted while opening bucket : " + bucket.bucketId);
                    } catch (Exception ex) {
                        logger.error("Problem preemptively opening bucket : " + bucket.bucketId, ex);
                    }
                }
                if (shouldRetireOldBucket) {
                    tryCloseOneSearcher();
                }
            }
        } catch(Exception ex) {
            logger.error("Problem getting list of buckets for preemptive open", ex);
        }

        lastPrimeTime = now;
        final long elapsed = System.currentTimeMillis() - now;
        logger.debug("primed recent buckets in " + elapsed + " ms");
    }

    /**
     * Reloads every bucket when the generation changed, when a reload is forced, when there are no
     * indexers, or when the previous pass had writers and this one has none. For each bucket it
     * takes the first available time range in this order: a live writer's range, the previous
     * entry if that entry had a real generation, the store's commit data when it is non-empty and
     * the bucket is not ACTIVE, and finally the commit data read from disk. Otherwise it copies
     * the old map and updates only the writers' entries.
     */
    private void updateAllBuckets() throws IOException {
        Map<String, IndexBucket> newAllBuckets = new HashMap<>();
        Map<String, IndexBucket> currentAllBuckets = new HashMap<>(allBuckets.get());
        int generation = indexStore.getGeneration();
        boolean generationChanged = currentGeneration != generation;
        List<IndexDirectoryWriter> writers = new ArrayList<>();
        for(Indexer indexer: indexers) {
            if(indexer.getCurrentWriter() != null)
                writers.add(indexer.getCurrentWriter());
        }

        // For example, a pass that saw one writer followed by a pass that sees none forces a full
        // reload, even when the generation is unchanged.
        boolean reloadAllBuckets = generationChanged || forceReload ||
                indexers.isEmpty() ||
                (writers.isEmpty() && !lastWritersWasEmpty);
        forceReload = false;

        if (writers.isEmpty()) {
            lastWritersWasEmpty = true;
        } else {
            lastWritersWasEmpty = false;
        }

        if (reloadAllBuckets) {
            for (Pair<BucketInfo, IndexDirectory> pair : indexStore.getAllBucketsAndIndexes()) {
                BucketInfo bucketInfo = pair.getFirst();
                IndexDirectory d = pair.getSecond();

                BucketId bucketId = bucketInfo.bucketId;
                final TimeRange tr = getTimeRangeFromWriters(writers, d);
                if (tr != null) {
                    //for bucket index currently being written to, time range may be extended
                    newAllBuckets.put(bucketId.getUuid(), new IndexBucket(bucketId, tr, -1));
                    continue;
                }

                // use previously-loaded time range if possible, prevents waste of IO if generation changes
                final IndexBucket info = currentAllBuckets.get(bucketId.getUuid());
                // Entries with generation -1 are skipped here, so a bucket whose writer has
                // finished gets its committed range from the store or from disk.
                if (info != null && info.generation != -1) {
                    newAllBuckets.put(bucketId.getUuid(), info);
                    continue;
                }

                // try to use time range from map of bucket-indexes
                if (bucketInfo.cmd != null && bucketInfo.cmd.isNonEmpty() && bucketInfo.status != BucketStatus.ACTIVE) {
                    newAllBuckets.put(bucketId.getUuid(), new IndexBucket(bucketId, bucketInfo.cmd.timeRange, bucketInfo.cmd.generation));
                    CommitMetaData cmd = bucketInfo.cmd;
                    logger.info("Loading time-range for " + d.getBucketId()
                            + " from bucket-index; from=" + cmd.timeRange.from
                            + " to=" + cmd.timeRange.to
                            + " msg-count=" + cmd.messageCount
                            + " generation=" + cmd.generation
                            + ", metadata from indexStore = " + bucketInfo.cmd);
                    continue;
                }

                // need to load time range from disk
                CommitMetaData cmd = CommitMetaData.loadFrom(d);
                // The empty metadata is still stored, and its time range is used as it stands.
                if (!cmd.isNonEmpty()) {
                    logger.warn("Empty CommitMetaData: " + bucketInfo);
                }
                commitDataReadsFromDisk.increment();
                newAllBuckets.put(bucketId.getUuid(), new IndexBucket(bucketId, cmd.timeRange, cmd.generation));
                logger.info("Loading time-range for " + d.getBucketId()
                        + " from disk; from=" + cmd.timeRange.from
                        + " to=" + cmd.timeRange.to
                        + " msg-count=" + cmd.messageCount
                        + " generation=" + cmd.generation
                        + ", metadata from indexStore = " + bucketInfo.cmd);
            }
        } else {
            // currentAllBuckets is a copy of the published map, so snapshots that readers already
            // hold are not changed.
            newAllBuckets = currentAllBuckets;
            for (IndexDirectoryWriter w : writers) {
                //copy over results from writers with time range from the writer
                final TimeRange tr = w.getCurrentTimeRange();
                newAllBuckets.put(w.dir.getBucketId().getUuid(), new IndexBucket(w.dir.getBucketId(), tr, -1));//writers may update under us
            }
        }

        allBuckets.set(newAllBuckets);
    }

    /**
     * Returns the first matching writer's current range, or null when no writer targets the
     * directory.
     */
    private TimeRange getTimeRangeFromWriters(List<IndexDirectoryWriter> currentWriters, IndexDirectory target) {
        for (IndexDirectoryWriter w:currentWriters) {
            if (w.dir.equals(target)){
                return w.getCurrentTimeRange();
            }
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
     * When creation fails and the writer is already closed, it returns null and the caller uses
     * the on-disk index. For an open writer, the failure is rethrown as an unchecked
     * CreateNRTSearcherException. The counter only counts successful creations.
     */
    protected IndexDirectorySearcher newNRTSearcher(IndexDirectoryWriter w) {
        try {
            NRTSearcher s = tryCreateNRTSearcher(w);
            nrtSearchersCreated.increment();
            long readerVersion = s.ir.maxDoc() + ACTIVE_READER_VERSION_BASE;
            IndexDirectorySearcher searcher = new IndexDirectorySearcher(w.dir, s.is, s.taxo, readerVersion, w.getCurrentTimeRange());

            return searcher;
        } catch(IOException | RuntimeException e) {
            if(!w.closed()) {
                throw new CreateNRTSearcherException(w.dir.getBucketId(), e);
            }
            return null;
        }
    }

    /**
     * Opens a taxonomy reader on the directory of the writer's taxonomy index and closes the
     * temporary reader. It then opens a near-real-time reader from the IndexWriter with deletes
     * applied. On any failure the partly built result is closed before the exception propagates.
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
            if(!succeeded)
                r.close();
        }
    }

    /**
     * The counter is incremented before construction, so a constructor that throws is still
     * counted.
     */
    protected IndexDirectorySearcher newSearcher(IndexDirectory dir) throws IOException {
        searchersCreated.increment();
        return new IndexDirectorySearcher(dir);
    }

    /**
     * Nulling the searcher under the reference's monitor marks the entry closed. The entry stays
     * in the map, and acquireNewSearcher reuses it for the next searcher on that directory.
     */
    private void releaseSearcherReference(SearcherReference sr) {
        if(sr != null) {
            //use this lock to properly coordinate searcher closing
            synchronized (sr) {
                releaseSearcher(sr.getSearcher());
                sr.setSearcher(null);
            }
        }
    }

    /**
     * Returns true only when this release dropped the count to zero and returned the semaphore
     * permit. A negative count is logged but does not throw, and an IOException from decRef is
     * logged and reported as false.
     */
    protected boolean releaseSearcher(IndexDirectorySearcher s)  {
        if(s == null)
            return false;
        try {
            synchronized (s) {
                int refs = s.decRef();
                logger.debug("release index searcher on bucket " + s.getBucketId().getUuid().toString() + " refcnt-- = " +
                    refs);
                if(refs == 0) {
                    openSearcherSemaphore.release();
                    onCloseIndexDirectorySearcher(s);
                    logger.debug("closed index searcher on bucket " + s.getBucketId().getUuid().toString());
                    return true;
                } else if(refs < 0) {
                    logger.error("releaseSearcher reference count below 0 on " + s.getBucketId().getUuid().toString());
                }
            }
        } catch(IOException e) {
            logger.error("Ignored error while releasing IndexDirectorySearcher (bucketId=" + s.getBucketId().getUuid() + ")" , e);
        }
        return false;
    }

    // Close a searcher that is not currently in use. This function prefers to close "old" searchers but should
    // not be relied upon for any guarantees.
    private void tryCloseOneSearcher() {
        SearcherReference lru = null;
        synchronized(openedSearchers) {
            for (SearcherReference sr : openedSearchers.get().values()) {
                synchronized (sr) {
                    // Check if not used.
                    if (sr.getSearcher() != null  && sr.getSearcher().getRefCount() == 1) {
                        try {
                            if(lru == null
                                || sr.getUsage() < lru.getUsage()
                                //if usage count is equal,
                                //make the older bucket less preferable for closing
                                || (lru.getUsage() == sr.getUsage()
                                    && lru.getSearcher().getTimeRange().getTo() >
                                    sr.getSearcher().getTimeRange().getTo()))
                                lru = sr;
                        } catch (IOException ex) {
                            //Any error while getting time range is a sign that underlying
                            // files are not valid,
                            //we want to close the searcher as soon as possible
                            lru = sr;
                        }
                    }
                }
            }
            releaseSearcherReference(lru);
        }
    }

    /**
     * Returns false for index-not-found or file-not-found errors. For other errors it returns true
     * only while the store still lists a directory with the same bucket uuid. acquireNewSearcher
     * then either logs the bucket as excluded (true) or forces a reload (false).
     */
    protected boolean validIndexDirectory(IndexDirectory indexDir, Exception e) throws IOException {
        if ((e instanceof IndexNotFoundException) || (e instanceof FileNotFoundException)) {
            return false;
        }
        //rename/modification by re-index...
        String uuid = indexDir.getBucketId().getUuid();
        for (IndexDirectory d : indexStore.getAllIndexes()) {
            if (d.getBucketId().getUuid().equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hook called once a searcher's count reaches zero, after its permit has been returned; it
     * does nothing here and is meant for subclasses to override.
     */
    protected void onCloseIndexDirectorySearcher(IndexDirectorySearcher s) {

    }

    /**
     * Equals maxOpenSearchers minus the permits held by open searchers and by creations still in
     * progress.
     */
    protected int availableSearcherPermits() {
        return openSearcherSemaphore.availablePermits();
    }

    /**
     * The gauges read the live counters each time they are sampled. The open-searcher gauge takes
     * the map monitor and each reference's monitor whenever it is read.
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
     * Entries whose searcher was released still sit in the map with a null searcher and are not
     * counted.
     */
    protected int numOpenedSearchers() {
        synchronized(openedSearchers) {
            int c = 0;
            for (Map.Entry<IndexDirectory, SearcherReference> e:openedSearchers.get().entrySet()) {
                synchronized (e.getValue()) {
                    if (e.getValue().getSearcher() != null)
                        c++;
                }
            }

            return c;
        }
    }

    /**
     * Zeroes the counters that the gauges read, so the gauges show zero from the next sample on.
     */
    public void resetStats() {
        searchersCreated.setValue(0);
        nrtSearchersCreated.setValue(0);
        searchersReused.setValue(0);
        commitDataReadsFromDisk.setValue(0);
    }

    @Override
    public void update(Observable o, Object arg) { // this might be better used to monitor flushRuns, or, bucket creation
        if (o.equals(indexStore)) {
            // something about the index store changed. we should refresh the set of facets currently in use.
            try {
                if(arg instanceof BucketId)
                    logger.info(String.format("IndicesManager notified of new bucket %s", arg));
                else
                    logger.info(String.format("IndicesManager notified of IndexStore flush %s", arg));
                forceReload = true;
                refreshIndices();
            } catch (IOException e) {
                logger.error("Error while updating all buckets after notification of new bucket",e);
            }
        }
    }

    public int getMaxOpenSearchers() {
        return maxOpenSearchers;
    }

}
