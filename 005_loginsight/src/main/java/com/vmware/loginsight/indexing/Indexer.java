/*
 * Receives index requests for log buckets, turns each into an IndexTask run on a worker pool, and
 * on a timer waits for those tasks and commits the current Lucene writer. putRequest hands
 * requests to a single-thread funnel that calls the synchronized put, so queued requests reach put
 * in submission order. put opens a new writer when a request's bucket is newer than any seen,
 * first sealing and closing the previous one, and drops requests for older buckets. The current
 * writer and the pending futures are guarded by mutex; start/shutdown transitions use their own
 * lock plus an atomic stopped flag, and shutdown does nothing unless start ran first. An I/O
 * failure in a task or commit pauses the worker pool, rolls back and detaches the writer, and
 * fires any seal callback registered through onBucketChange.
 */
package com.vmware.loginsight.indexing;

import com.google.common.util.concurrent.Uninterruptibles;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.executor.BlockingThreadPoolExecutor;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.config.IndexerConfig;
import com.vmware.loginsight.indexing.analysis.AnalyzerConfig;
import com.vmware.loginsight.indexing.analysis.LogMessageAnalyzer;
import com.vmware.loginsight.ingestion.BucketStatus;
import com.vmware.loginsight.ingestion.BucketStatusChangeContext;
import com.vmware.loginsight.ingestion.BucketStatusListener;
import com.vmware.loginsight.ingestion.BucketStatusListenerCallback;
import com.vmware.loginsight.ingestion.stats.IngestionStats;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.repository.RepositoryWriter;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Parallel indexer implementation.
 * 
 * Requests can be put without waiting for the request to be actually processed.
 * Requests for a bucket older than the latest seen bucket are rejected.
 * 
 */
public class Indexer implements BucketStatusListener {
    private static final Logger logger = CustomLogger.getLogger(Indexer.class);

    public static final int NUMERIC_PRECISION_STEP = 8;
    public static final int MAX_FIELD_LENGTH = Integer.MAX_VALUE;
    /**
     * Seconds shutdown waits for running index tasks before interrupting them.
     */
    public static final long SHUTDOWN_WAIT_SECONDS = 10;
    /**
     * Milliseconds slept after a successful rollback before control returns to the caller.
     */
    public static final long GRACE_PERIOD_AFTER_ROLLBACK = 3000;
    /**
     * Static and overwritten by every constructor, so the most recently built Indexer's config
     * applies to all writers made by newIndexWriter.
     */
    static long maxMergeSegmentSizeMb = 64;
    static double ramBufferSizeMB = 512.0;

    private final IndexStore indexStore;

    /**
     * Guards currentIndexWriter and pendingTasks; held across flush, commit, rollback and writer
     * switches so these never interleave.
     */
    protected final Object mutex = new Object();
    /**
     * Worker pool that runs IndexTasks; its afterExecute hook calls afterIndexTask after each
     * task.
     */
    protected final BlockingThreadPoolExecutor indexingTasks;
    /**
     * One thread, so requests queued by putRequest are applied one at a time in the order they
     * were submitted.
     */
    protected final BlockingThreadPoolExecutor indexingFunnel;
    /**
     * Futures of submitted tasks, in submission order; drained and summed by
     * flushAllTasksAndCommit.
     */
    protected final List<Future<IndexTaskResult>> pendingTasks;
    protected final long commitIntervalMillis;
    /**
     * Shared counter that gives each Indexer's commit timer thread a distinct name.
     */
    protected static final AtomicInteger INDEXER_NUMBER = new AtomicInteger(1);
    protected final Timer commitTimer;
    protected IndexDirectoryWriter currentIndexWriter;
    /**
     * Newest bucket seen by put, compared by create time to decide whether a request opens a new
     * writer, joins the current one, or is rejected.
     */
    private BucketId latestBucket;
    
    // Buckets waiting for a seal callback once their writer is closed.
    protected Map<BucketId,BucketStatusListenerCallback> bucketSealWatchList;
    /**
     * Separate lock so seal-callback registration from onBucketChange does not wait for the
     * indexing mutex.
     */
    private final Object bucketSealWatchListMutex;

    protected RepositoryWriter repoWriter;

    /**
     * Only read or written under startStopMutex.
     */
    private boolean started;
    /**
     * Atomic so put and putRequest can check it without taking any lock.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);

    // Guards the started/stopped transitions, separately from mutex.
    private final Object startStopMutex = new Object();

    /**
     * Set while the worker pool is paused after a failure; toggled only through pauseIndexing and
     * resumeIndexing.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    
    private final IBucketCommitMetadataWriter bucketIndex;

    /**
     * Builds both pools and the commit timer, but schedules nothing; commits begin only once start
     * is called.
     */
    public Indexer(IndexStore repository, RepositoryWriter repoWriter, IndexerConfig settings, IBucketCommitMetadataWriter bucketIndex) {

        this.indexStore = repository;
        indexingTasks =
                new BlockingThreadPoolExecutor(settings.getIndexServerNumThreads(), settings.getIndexServerNumThreads(),
                        0L, TimeUnit.MILLISECONDS, settings.getPendingQueueCapacity(), new NamedThreadFactory("IndexingTask-"
                                + hashCode())) {
                    @Override
                    protected void afterExecute(Runnable r, Throwable t) {
                        super.afterExecute(r, t);
                        afterIndexTask();
                    }
                };

        indexingFunnel =
                new BlockingThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, settings.getPendingQueueCapacity(),
                        new NamedThreadFactory("IndexingFunnel-" + hashCode()));

        // The pool was just created with this size, so neither branch of setIndexingTasksPoolSize
        // applies and the call only logs.
        setIndexingTasksPoolSize(settings.getIndexServerNumThreads());

        pendingTasks = new LinkedList<Future<IndexTaskResult>>();
        latestBucket = null;
        bucketSealWatchList = new HashMap<BucketId,BucketStatusListenerCallback>();
        bucketSealWatchListMutex = new Object();
        this.currentIndexWriter = null;
        this.repoWriter = repoWriter;
        this.started = false;
        this.stopped.set(false);

        this.commitIntervalMillis = settings.getCommitIntervalMs();
        // Daemon timer, so its thread does not keep the JVM alive.
        commitTimer = new Timer("Indexer-" + INDEXER_NUMBER.getAndIncrement() + "-Commit-Timer", true);

        updateSettingsFromConfig(settings);
        this.bucketIndex = bucketIndex;
    }

    /**
     * Synchronized on the class because it writes the shared static settings.
     */
    private synchronized static void updateSettingsFromConfig(IndexerConfig settings) {
        Indexer.maxMergeSegmentSizeMb = settings.getMaxMergeSegmentSizeMb();
        Indexer.ramBufferSizeMB = settings.getRamBufferSizeMb();
    }

    public void start() throws IOException  {
        // A factor of 1 delays the first flush by one full commit interval.
        start(1);
    }

    /**
     * 
     * The reason that we need to use {@link #stopped} instead of a start/stop
     * mutex is that we need a non-blocking way to determine whether the indexer
     * is properly initialized or not; Otherwise callers of {@link #put} could
     * be blocked by this and cause deadlock.
     * 
     * @param delayFactor only delays the start time of index flush timer
     */
    public void start(double delayFactor) {
        
        synchronized (startStopMutex) {
            // A stopped indexer can never be restarted, and a second start is ignored.
            if (started || stopped.get()) {
                return;
            }
            started = true;
        }
        
        synchronized (mutex) {
            // Example: delayFactor 0.5 with a 10000 ms interval runs the first flush at 5000 ms
            // and then every 10000 ms. Exceptions are caught inside the task because an uncaught
            // one would end the Timer thread and cancel all later commits.
            commitTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        flushAllTasksAndCommit();
                    } catch (Exception e) {
                        logger.error("Failed to commit", e);
                    }
                }
            }, (long) (delayFactor * commitIntervalMillis), commitIntervalMillis);
        }
    }


    public void shutdown() throws IOException, InterruptedException {

        synchronized (startStopMutex) {
            // Only the first shutdown after a start proceeds; later calls, or a call before start,
            // return at once.
            if (!started || stopped.get()) {
                return;
            }
            stopped.set(true);
        }

        synchronized (mutex) {
            commitTimer.cancel();
            // process pending tasks and commit before the pools are shut down
            flushAllTasksAndCommit();
            // Lets queued tasks finish for up to SHUTDOWN_WAIT_SECONDS, then interrupts whatever
            // is still running.
            indexingTasks.shutdown();
            indexingTasks.awaitTermination(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS);
            indexingTasks.shutdownNow();
            // The funnel is not awaited; any request it still hands to put is rejected because
            // stopped is already true, and that rejection is only logged.
            indexingFunnel.shutdown();
            // Flush open index buckets to disk.
            indexStore.flush();
            // Closes and seals the last open bucket with no successor.
            cleanup();
        }
    }
    
    /**
     * Returns before the request is indexed; any failure, including rejection inside put, is only
     * logged by the funnel thread.
     */
    public void putRequest(final IndexRequest request) {
        if (stopped.get()) {
            throw new RejectedExecutionException("Indexer has stopped. Rejecting request for: " + request.bucketId.getUuid());
        }
        indexingFunnel.submit(new Callable<Void>() {
            @Override
            public Void call() throws IOException, InterruptedException {
                try {
                    put(request);
                } catch (Exception e) {
                    logger.error("Failed to index request for bucket id " + request.bucketId.getUuid(), e);
                }
                return null;
            }
        });
    }

    /**
     * Synchronized on the instance, which is a different lock from mutex, so size queries and
     * commits are not blocked by a put waiting here.
     */
    public synchronized void put(IndexRequest request) throws IOException, InterruptedException {

        if (stopped.get()) {
            throw new RejectedExecutionException("Indexer has stopped. Rejecting request for: " + request.bucketId.getUuid());
        }

        // Example: with the latest create time at 100, a request at 200 opens a new writer, one at
        // 50 is dropped below, and one at 100 goes straight to the current writer.
        if (latestBucket == null || latestBucket.getCreateTime() < request.bucketId.getCreateTime()) {
            latestBucket = request.bucketId;
            synchronized (mutex) {
                try {
                    // The returned flag is applied only after the old bucket is sealed.
                    boolean bumpGeneration = indexStore.addIndexBucketIfNecessary(latestBucket);
                    // Waits for the old bucket's tasks and commits them before its writer is
                    // closed, so no task writes to a closed writer.
                    flushAllTasksAndCommit();
                    closeCurrentWriter(request.bucketId);
                    if (bumpGeneration) {
                        // Bump the generation after we've sealed the latest bucket(s), but before
                        // we create the new (open) bucket. This will ensure that sealed buckets
                        // end up in the old generation.
                        indexStore.bumpGeneration();
                    }
                } catch (IOException e) {
                    logger.warn("While indexer trying to put IndexRequest for bucket id " + request.bucketId.getUuid(), e);
                    throw e;
                } finally {
                    // Runs even when flushing or closing failed, so the new bucket still gets a
                    // writer; the current request is not submitted in that case because the
                    // IOException propagates.
                    initIndexWriter(request);
                    logger.info("Opened indexer for " + request.bucketId + " in " + prettyDirectory(currentIndexWriter.indexWriter.getDirectory()));
                }
            }
        } else if (latestBucket.getCreateTime() > request.bucketId.getCreateTime()) {
            // Older requests are dropped without an exception, so callers of putRequest never see
            // this.
            logger.error("Rejected out-of-order index request.");
            return;
        }

        synchronized (mutex) {
            // Created and submitted under mutex, so a flush never misses a task that was already
            // handed to the pool.
            IndexTask task = newIndexTask(request);

            Future<IndexTaskResult> future = indexingTasks.submit(task);

            pendingTasks.add(future);
        }
    }

    /**
     * For the open bucket, asks its live writer; if that writer is closed or fails, or the bucket
     * is not the open one, measures the directory instead.
     */
    public long getIndexTotalSize(BucketId bucketId) {
        synchronized (mutex) {
            if (currentIndexWriter != null && bucketId.equals(currentIndexWriter.bucketId)) {
                try {
                    return currentIndexWriter.totalIndexSize();
                } catch (AlreadyClosedException e) {
                    // ignore; the writer may already be closed,
                    // so measure from the directory instead
                } catch (IOException e) {
                    logger.info("Fall back to measure index total size from directory");
                }
            }
            return getIndexTotalSizeFromDirectory(bucketId);
        }
    }
    
    /**
     * @return the number of documents in the index
     * @throws IOException
     */
    public int getMessageCount(BucketId bucketId) throws IOException {
        // Registers the bucket with the store if it is unknown, then reads the count from its
        // commit metadata; returns 0 if the store still has no directory for it.
        IndexDirectory indexDir = indexStore.getIndex(bucketId);
        if (indexDir == null) {
            indexStore.addIndexBucketIfNecessary(bucketId);
            indexDir = indexStore.getIndex(bucketId);
            if (indexDir == null) {
                logger.error("Failed to get message count in store " + indexStore);
                return 0;
            }
        }
        final CommitMetaData metaData = CommitMetaData.loadFrom(indexDir);
        return metaData.messageCount;
    }

    /**
     * Does nothing when there is no writer or the indexer is stopped. On failure it pauses the
     * pool, rolls back (which detaches the writer), resumes, and rethrows the commit error.
     */
    public void commit() throws IOException {
        synchronized (mutex) {
            if (currentIndexWriter != null && !stopped.get()) {
                try {
                    commitWriter(currentIndexWriter);
                } catch (IOException e) {
                    pauseIndexing("index commit failed");
                    logger.error("Failed to commit index changes", e);
                    try {
                        tryRollbackUntilSuccess();
                    } catch (InterruptedException e2) {
                        logger.error("Rolling back got interrupted", e2);
                    } finally {
                        resumeIndexing();
                    }
                    throw e;
                }
            }
        }
    }

    /**
     * Read without mutex; null before the first request and after a rollback until the next task
     * recreates it.
     */
    public IndexDirectoryWriter getCurrentWriter() {
        return currentIndexWriter;
    }

    /**
     * Computes the index size from a directory scan.
     * 
     * @param bucketId the bucketId of the index directory
     * @return the index size in bytes, or 0 if it cannot be determined
     */
    long getIndexTotalSizeFromDirectory(BucketId bucketId) {

        // Tries the store's registered directory first, then the path store/<uuid>/index on a
        // file-system store, and otherwise reports 0.
        IndexDirectory indexDirectory = indexStore.getIndex(bucketId);
        if (indexDirectory != null) {
            return indexDirectory.totalSizeInBytes();
        }

        if (indexStore instanceof FSIndexStore) {
            String storePath = ((FSIndexStore) indexStore).getPath();
            File dir = new File(FileUtils.join(new String[]{storePath, bucketId.getUuid(), "index"}));
            return FileUtils.getFileSize(dir);
        }

        return 0;
    }

    /**
     * Called from put while holding mutex; recreates the writer when a rollback has left it null,
     * so the next task goes to a fresh writer on the same bucket.
     */
    protected IndexTask newIndexTask(IndexRequest request) throws IOException, InterruptedException {
        if (this.currentIndexWriter == null) {
            initIndexWriter(request);
            logger.info("Recreated indexer for " + request.bucketId + " in " + prettyDirectory(currentIndexWriter.indexWriter.getDirectory()));
        }
        // The task keeps a reference to the writer current at creation time, not to the field.
        return new IndexTask(currentIndexWriter, request.messages, request.segmentOffset, request.messageStartIdx,
                             request.taskInfo);
    }

    private void initIndexWriter(IndexRequest request) throws InterruptedException {
        currentIndexWriter = createIndexDirectoryWriter(request.bucketId);
        // A null writer means the retry loop saw the indexer stop.
        if (currentIndexWriter == null) {
            throw new InterruptedException("Indexer is shutting down");
        }
        this.indexStore.notifyChanged(request.bucketId);
    }
    
    protected void commitWriter(IndexDirectoryWriter writer) throws IOException {
        if (currentIndexWriter != null) {
            // Repository data for the bucket is synced before the index commit.
            repoWriter.sync(currentIndexWriter.bucketId);
            writer.commit();
        }
    }
    
    protected void rollbackWriter(IndexDirectoryWriter writer) throws IOException {
        writer.rollback();
    }

    /**
     * Drains pendingTasks, sums the messages they added, commits once if all succeeded, and on any
     * I/O failure pauses, rolls back, resumes unless stopped, and throws the first IOException.
     */
    public void flushAllTasksAndCommit() throws IOException {
        /* force processing of any pending index tasks */
        int total = 0;
        IOException ioError = null;
        AlreadyClosedException closedError = null;
        synchronized (mutex) {
            List<Future<IndexTaskResult>> remaining = null;

            while (!pendingTasks.isEmpty()) {
                Future<IndexTaskResult> f = pendingTasks.remove(0);
                try {
                    // While paused, unfinished futures are not waited on; they are set aside and
                    // put back for a later flush.
                    if (isPaused() && !f.isDone()) {
                        if (remaining == null) {
                            remaining = new ArrayList<Future<IndexTaskResult>>();
                        }
                        remaining.add(f);
                    } else {
                        IndexTaskResult result = f.get();
                        total += result.numMessages;
                    }
                } catch (InterruptedException e) {
                    // Stops draining; the future just removed is not re-added, while those still
                    // in the list stay for the next flush.
                    break;
                } catch (ExecutionException e) {
                    final Throwable actualException = e.getCause();
                    if (actualException instanceof IOException) {
                        // Only the first IOException is kept and triggers the pause; once paused,
                        // later unfinished futures are deferred by the check above.
                        if (ioError == null) {
                            pauseIndexing("some index tasks failed");
                            ioError = (IOException) actualException;
                        }
                    } else if (actualException instanceof AlreadyClosedException) {
                        closedError = (AlreadyClosedException) actualException;
                    } else if (actualException instanceof Error) {
                        throw (Error) actualException;
                    } else {
                        logger.error("Failed to add some messages to index.", actualException);
                    }
                }
            }

            // A closed-writer error is only logged, and only when no I/O error occurred.
            if (ioError == null && closedError != null) {
                logger.warn("Index directory writer closed unexpectedly", closedError);
            }
            if (remaining != null) {
                pendingTasks.addAll(remaining);
            }

            // Nothing to commit and nothing to roll back.
            if (currentIndexWriter == null && ioError == null) {
                return;
            }
            // Example: three finished tasks with 10, 0 and 5 messages give a total of 15, so one
            // commit follows and 15 is recorded as ingested; a total of 0 skips the commit.
            if (ioError == null && total > 0) {
                try {
                    commitWriter(currentIndexWriter);
                    IngestionStats.getInstance().ingested(total);
                    logger.info("Added " + total + " messages to index. Bucket " + currentIndexWriter.bucketId.getUuid());
                } catch (IOException e) {
                    pauseIndexing("index commit failed");
                    logger.info("Failed to commit index changes, rolling back.", e);
                    ioError = e;
                }
            }
            if (ioError != null) {
                try {
                    tryRollbackUntilSuccess();
                } catch (InterruptedException e) {
                    logger.error("Rolling back got interrupted", e);
                } finally {
                    // After shutdown the pool stays paused.
                    if (!stopped.get()) {
                        resumeIndexing();
                    }
                }
                throw ioError;
            }
        }
    }

    protected boolean isPaused() {
        return paused.get();
    }

    private void pauseIndexing(String reason) {
        // getAndSet makes only the first caller pause the pool, so repeated failures do not pause
        // it twice.
        if (!paused.getAndSet(true)) {
            logger.info("Pause indexing because " + reason);
            indexingTasks.pause();
        }
    }

    private void resumeIndexing() {
        // Resumes the pool only if it is currently paused.
        if (paused.getAndSet(false)) {
            logger.info("Resume indexing");
            indexingTasks.resume();
        }
    }
    
    /**
     * Fires the callback registered for this bucket with success true and removes it; a bucket
     * with no registration only logs a warning.
     */
    private void sealBucket(BucketId bucketId) {
        synchronized (bucketSealWatchListMutex) {
            if (bucketSealWatchList.containsKey(bucketId)) {
                BucketStatusListenerCallback callback = bucketSealWatchList.get(bucketId);
                callback.onComplete(this, true);
                bucketSealWatchList.remove(bucketId);
            } else {
                logger.warn("Bucket: " + bucketId + " not found in seal watch list");
            }
        }
    }

    protected void beforeCreateIndexDirectoryWriter(BucketId bucketId) {
        // for testing purposes
    }

    /**
     * Retries writer creation every 200 ms; maxTries is 60000 / 200 = 300, so attempt 301 fails
     * with an IOError that wraps the first exception. Warnings are logged on attempts 1, 101 and
     * 201, and a stop seen after any sleep returns null.
     */
    private IndexDirectoryWriter createIndexDirectoryWriter(BucketId bucketId) {
        int tries = 0;
        
        final long tryInterval = 200;
        final int maxTries = (int) (TimeUnit.MINUTES.toMillis(1) / tryInterval);
        Exception originalError = null;
        
        while (true) {
            
            try {
                beforeCreateIndexDirectoryWriter(bucketId);
                return new IndexDirectoryWriter(this.indexStore, bucketId, this.bucketIndex);
            } catch (Exception e) {

                if (originalError == null) {
                    originalError = e;
                }

                tries++;
                if (tries > maxTries) {
                    logger.error("Giving up after failing to create index directory searcher for a minute. BucketId: "
                            + bucketId.getUuid(), e);
                    throw new IOError(originalError);
                }

                if (tries % 100 == 1) {
                    logger.warn("Failed to create index directory searcher on " + bucketId +
                            " after " + tries + " attempt(s).  Will retry.", e);
                }
                Uninterruptibles.sleepUninterruptibly(tryInterval, TimeUnit.MILLISECONDS);

                if (stopped.get()) {
                    return null;
                }
            }
        }
    }

    /**
     * Retries the rollback until it succeeds or the indexer is stopped.
     * 
     * @throws InterruptedException
     */
    private void tryRollbackUntilSuccess() throws InterruptedException {
        logger.info("Rolling back");
        if(currentIndexWriter == null) {
            return;
        }
        IndexDirectoryWriter writer = currentIndexWriter;
        // Detaching the writer first makes newIndexTask open a fresh writer for the next request,
        // and the bucket's seal callback fires before the rollback begins.
        currentIndexWriter = null;
        sealBucket(writer.bucketId);
        
        int tries = 0;
        
        while (true) {
            try {
                // Retried once per second; the first failure and every 100th are logged, and a
                // stop ends the loop without the grace period.
                rollbackWriter(writer);
                logger.info("Successfully rollback index changes");
                break;
            } catch (IOException e) {
                tries++;
                if (tries == 1) {
                    logger.warn("Failed to rollback index changes, retry", e);
                } else if (tries % 100 == 0) {
                    logger.warn("Failed to rollback index changes, tried " + tries + " times", e);
                }
            }
            Thread.sleep(1000);

            if (stopped.get()) {
                return;
            }
        }

        // wait a grace period after a successful rollback
        Thread.sleep(GRACE_PERIOD_AFTER_ROLLBACK);
    }

    /**
     * Seals the bucket in the repository, naming its successor, before closing the writer and
     * firing the seal callback. The field still refers to the closed writer until initIndexWriter
     * or cleanup replaces it.
     */
    protected void closeCurrentWriter(BucketId nextBucketId) throws IOException {
        synchronized (mutex) {
            if (currentIndexWriter != null) {
                // seal the bucket in the repository before closing the writer
                this.repoWriter.seal(currentIndexWriter.bucketId, nextBucketId);
                currentIndexWriter.close();
                sealBucket(currentIndexWriter.bucketId);
                logger.info("Closed indexer for " + currentIndexWriter.bucketId + " advancing to " + nextBucketId);
            }
        }
    }

    protected void cleanup() throws IOException {
        synchronized (mutex) {
            // Passing null as the successor seals the last bucket with none.
            closeCurrentWriter(null); // release all pending buckets and
                                      // unprocessed messages
            if (currentIndexWriter != null) {
                // Forcibly clears the Lucene write lock on the closed writer's main index
                // directory before dropping the reference.
                IndexWriter.unlock(currentIndexWriter.dir.mainIndex);
                currentIndexWriter = null;
            }
        }
    }

    protected void afterIndexTask() {
        // for testing purpose
    }

    private String prettyDirectory(Directory directory) {
        // File-system directories print their path; any other directory prints its toString, and
        // null prints "null".
        if (directory instanceof FSDirectory) {
            return ((FSDirectory) directory).getDirectory().toString();
        } else if (directory != null) {
            return directory.toString();
        } else {
            return "null";
        }
    }

    /**
     * Uses the static merge and RAM settings last set by a constructor; segments over
     * maxMergeSegmentSizeMb are never merged, and writes are flushed once they use ramBufferSizeMB
     * of memory.
     */
    public static IndexWriter newIndexWriter(Directory dir) throws IOException {
        IndexWriterConfig config =
                new IndexWriterConfig(AnalyzerConfig.LUCENE_VERSION, new LogMessageAnalyzer());

        LogByteSizeMergePolicy mergePolicy = new LogByteSizeMergePolicy();

        // all segments larger than this value are excluded from any merge
        mergePolicy.setMaxMergeMB(maxMergeSegmentSizeMb);
        // Keeps segments as separate files rather than one compound file.
        mergePolicy.setUseCompoundFile(false);
        config.setMergePolicy(mergePolicy);

        // The total amount of RAM that in-memory segments can take up before being flushed to disk.
        config.setRAMBufferSizeMB(ramBufferSizeMB);

        config.setCodec(new CustomCodec());
        
        IndexWriter iw = new IndexWriter(dir, config);
        // Commits at once so the directory holds a valid commit point before any document is
        // added.
        iw.commit();
        return iw;
    }

    public static File getIndexDirectoryInStore(String store) {
        return new File(store);
    }

    /**
     * Order matters because ThreadPoolExecutor requires the maximum size to be at least the core
     * size: shrinking lowers the core first, growing raises the maximum first, then starts the new
     * core threads. An equal size only logs.
     */
    public void setIndexingTasksPoolSize(int newPoolSize) {
        logger.info("set index tasks pool size to " + newPoolSize);
        if (newPoolSize < indexingTasks.getCorePoolSize()) {
            indexingTasks.setCorePoolSize(newPoolSize);
            indexingTasks.setMaximumPoolSize(newPoolSize);
        } else if (newPoolSize > indexingTasks.getCorePoolSize()) {
            indexingTasks.setMaximumPoolSize(newPoolSize);
            indexingTasks.setCorePoolSize(newPoolSize);
            indexingTasks.prestartAllCoreThreads();
        }
    }

    /**
     * Registers seal callbacks only for buckets going INACTIVE; a second registration for the same
     * bucket replaces the first, and callbacks for other statuses are never invoked here.
     */
    @Override
    public void onBucketChange(BucketStatusChangeContext context, BucketStatusListenerCallback callback) {
        // Only buckets going inactive are tracked for seal callbacks.
        if(context.status.equals(BucketStatus.INACTIVE)) {
            synchronized (bucketSealWatchListMutex) {
                bucketSealWatchList.put(context.bucketId, callback);
            }
        }
    }
}
