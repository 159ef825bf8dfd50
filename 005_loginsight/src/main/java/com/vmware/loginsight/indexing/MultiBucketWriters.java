/*
 * Fans batches of parsed log messages out to pools of repository-writer and indexer pairs, grouped
 * by data partition. putMessages picks the partition's WriterSelector and submits a
 * WriteAndIndexTask to a shared executor. The task borrows one BucketWriter, writes the batch to
 * its repository, pushes each written range to that writer's indexer and gives the writer back.
 * Bucket status changes are routed through findBucketWriterFor to the writer whose current bucket
 * matches. addWriters fills the writers and selectors maps and grows the executor's thread count.
 */
package com.vmware.loginsight.indexing;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.ExecutorUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.executor.BlockingThreadPoolExecutor;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.DataPartitionDef;
import com.vmware.loginsight.ingestion.BucketInfo;
import com.vmware.loginsight.ingestion.BucketOffset;
import com.vmware.loginsight.ingestion.BucketStatus;
import com.vmware.loginsight.ingestion.BucketStatusChangeContext;
import com.vmware.loginsight.ingestion.BucketStatusListener;
import com.vmware.loginsight.ingestion.BucketStatusListenerCallback;
import com.vmware.loginsight.ingestion.IngestionTaskInfo;
import com.vmware.loginsight.ingestion.importer.IParsedLogMessagesConsumer;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.repository.RepositoryWriter;
import com.vmware.loginsight.repository.WriteResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class MultiBucketWriters implements BucketStatusListener, IParsedLogMessagesConsumer {

    private static final Logger logger = CustomLogger.getLogger(MultiBucketWriters.class);

    /**
     * Handed to the executor as its task queue size, while the thread count grows with the
     * writers.
     */
    private static final int TASK_QUEUE_SIZE = 10;

    /**
     * Writers per data partition, in the order they were added. findBucketWriterFor falls back to
     * the first entry of a list, and to the default partition's list for an unknown partition.
     */
    private final HashMap<String, List<BucketWriter>> writers = new HashMap<>();
    private final BlockingThreadPoolExecutor executor;
    /**
     * One selector per partition, built over the same BucketWriter objects as writers, so bucket
     * lookups still find a writer that is busy with a write task.
     */
    private final HashMap<String, WriterSelector> selectors = new HashMap<>();

    /**
     * Hands out each writer of a partition to at most one task at a time: a task takes a writer
     * from the queue, blocking while all are busy, and puts it back when done.
     */
    private static class WriterSelector {
        final BlockingQueue<BucketWriter> writers;

        WriterSelector(List<BucketWriter> writers) {
            // Capacity equals the writer count, so every released writer fits back. The list must
            // not be empty, since an ArrayBlockingQueue needs a capacity of at least one.
            this.writers = new ArrayBlockingQueue<BucketWriter>(writers.size());
            this.writers.addAll(writers);
        }

        BucketWriter acquire() {
            try {
                return this.writers.take();
            } catch (InterruptedException exp) {
                // Null on interrupt, with the interrupt flag restored. call() then fails instead of writing.
                Thread.currentThread().interrupt();
                return null;
            }
        }

        void release(BucketWriter writer) {
            try {
                this.writers.put(writer);
            } catch (InterruptedException exp) {
                logger.info("Interrupted while releasing bucket writer");
            }
        }
    }

    /**
     * Runs one batch on a pooled writer: the repository write comes first, then each written range
     * goes to the same writer's indexer with the offsets the repository reported.
     */
    private static class WriteAndIndexTask implements Callable<List<WriteResult>> {

        final List<LogMessage> messages;
        final IngestionTaskInfo taskInfo;
        final WriterSelector selector;

        WriteAndIndexTask(List<LogMessage> messages, IngestionTaskInfo taskInfo, WriterSelector selector) {
            this.messages = messages;
            this.taskInfo = taskInfo;
            this.selector = selector;

        }

        @Override
        public List<WriteResult> call() throws IOException {

            BucketWriter writer = this.selector.acquire();
            if (writer == null) {
                logger.warn("No writer to handle messages");
                throw new InterruptedIOException("Interrupted while waiting for a bucket writer");
            }

            List<WriteResult> results = null;
            try {
                results = writer.getRepoWriter().writeMessages(messages);
                // A null result is turned into an empty list, so the future never yields null and
                // nothing is indexed.
                if (results == null) {
                    logger.warn("Repository failed to write out messages");
                    results = Collections.emptyList();
                } else {
                    // Each result covers messages[from, to) stored at bucketOffset; e.g. from=2
                    // and to=5 push three messages with that result's bucket offset and start
                    // index.
                    for (WriteResult result : results) {
                        pushToIndexer(writer.getIndexer(), result.bucketOffset,
                                result.messageStartIdx,
                                result.messages.subList(result.from, result.to));
                    }
                }

                return results;
            } finally {
                // Released in finally so the writer returns to the queue even when the write or
                // the indexing throws; otherwise the partition would lose that writer for good.
                this.selector.release(writer);
            }
        }

        void pushToIndexer(Indexer indexer, BucketOffset bucketOffset, int messageStartIdx, List<LogMessage> messages) {
            logger.trace("Pushing " + messages.size() + " messages to indexer. bucketId=" + bucketOffset.bucketId + ", offset=" + bucketOffset.offset + ",messageStartIdx =" + messageStartIdx);
            indexer.putRequest(new IndexRequest(bucketOffset.bucketId, bucketOffset.offset, messages, messageStartIdx, taskInfo));
            logger.trace("Successfully pushed " + messages.size() + " messages to indexer");
        }
    }

    public MultiBucketWriters(Map<String, List<Pair<RepositoryWriter, Indexer>>> initialWritersAndIndexers) {

        // Totals the pairs over all partitions, e.g. two partitions with 2 and 1 pairs give 3.
        // Integer::sum only merges partial sums of a parallel reduction.
        int writerCount = initialWritersAndIndexers.values().stream().reduce(0,
                (Integer acc, List<Pair<RepositoryWriter, Indexer>> val) -> acc + val.size(),
                Integer::sum);

        this.executor = makeExecutor(writerCount);
        addWriters(initialWritersAndIndexers);
    }

    public MultiBucketWriters(List<Pair<RepositoryWriter, Indexer>> initialWritersAndIndexers) {
        this.executor = makeExecutor(initialWritersAndIndexers.size());
        addWriters(DataPartitionDef.getDefaultPartitionId(), initialWritersAndIndexers);
    }

    /**
     * Wraps each pair in a BucketWriter and registers the pack under partitionId, replacing any
     * earlier pack and selector for that id. The pool grows by the number of pairs.
     */
    public void addWriters(String partitionId, List<Pair<RepositoryWriter, Indexer>> writersAndIndexers) {
        List<BucketWriter> writerPack = new ArrayList<>(writersAndIndexers.size());
        for (Pair<RepositoryWriter, Indexer> wai : writersAndIndexers) {
            writerPack.add(new BucketWriter(wai.getFirst(), wai.getSecond()));
        }
        int newPoolSize = executor.getCorePoolSize() + writersAndIndexers.size();
        // The maximum is raised before the core size so the core never exceeds the maximum between
        // the two calls.
        executor.setMaximumPoolSize(newPoolSize);
        executor.setCorePoolSize(newPoolSize);
        this.writers.put(partitionId, writerPack);
        this.selectors.put(partitionId, new WriterSelector(writerPack));
    }

    public void addWriters(Map<String, List<Pair<RepositoryWriter, Indexer>>> writersAndIndexers) {
        for (Map.Entry<String, List<Pair<RepositoryWriter, Indexer>>> entry : writersAndIndexers.entrySet()) {
            addWriters(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Future<List<WriteResult>> putMessages(List<LogMessage> messages, IngestionTaskInfo taskInfo) {
        // A null taskInfo and an unknown partition both fall back to the default partition's
        // selector.
        WriterSelector selector = this.selectors.get(
                (taskInfo != null) ? taskInfo.getPartitionId() : DataPartitionDef.getDefaultPartitionId()
        );
        if (selector == null)
            selector = this.selectors.get(DataPartitionDef.getDefaultPartitionId());
        // Checked only when the JVM runs with assertions enabled.
        assert (selector != null) : "A valid writer selector is expected.";
        // The returned future carries the write results, or the IOException from a write or from
        // an interrupted wait for a writer.
        return executor.submit(new WriteAndIndexTask(messages, taskInfo, selector));
    }


    public long getRepositoryBucketSize(BucketInfo bucketInfo) {
        // Like the two getters below, this uses a non-strict lookup, so a bucket that no writer is
        // current on is answered by the partition's first writer. 0 comes back only when that
        // writer lacks the needed component.
        BucketWriter bucketWriter = findBucketWriterFor(bucketInfo, false);
        if (bucketWriter != null && bucketWriter.getRepoWriter() != null) {
            return bucketWriter.getRepoWriter().getRepositoryBucketSize(bucketInfo.bucketId);
        } else {
            return 0L;
        }
    }

    public long getIndexTotalSize(BucketInfo bucketInfo) {
        BucketWriter bucketWriter = findBucketWriterFor(bucketInfo, false);
        if (bucketWriter != null && bucketWriter.getIndexer() != null) {
            return bucketWriter.getIndexer().getIndexTotalSize(bucketInfo.bucketId);
        } else {
            return 0L;
        }
    }

    public int getMessageCount(BucketInfo bucketInfo) throws IOException {
        BucketWriter bucketWriter = findBucketWriterFor(bucketInfo, false);
        if (bucketWriter != null && bucketWriter.getIndexer() != null) {
            return bucketWriter.getIndexer().getMessageCount(bucketInfo.bucketId);
        } else {
            return 0;
        }
    }

    @Override
    public void onBucketChange(BucketStatusChangeContext context, BucketStatusListenerCallback callback) {

        // A newly active bucket goes to the writer that was current on the previous bucket, so
        // consecutive buckets stay on one writer. Without such a writer it takes the first idle
        // writer of the partition.
        if (context.status.equals(BucketStatus.ACTIVE)) {

            BucketWriter lastWriter = null;
            if (context.getLastBucketId() != null) {
                lastWriter = findBucketWriterFor(context.partitionId, context.getLastBucketId(), true);
            }

            if (lastWriter == null) {
                // Find one shared repository writer that is not the current writer for any bucket yet.
                List<BucketWriter> writers = this.writers.get(context.partitionId);
                if (writers == null) {
                    logger.error("Cannot find the right pack of repository writers for data partition '" + context.partitionId + "'.");
                    // Returning here leaves the callback uncalled.
                    return;
                }

                for (BucketWriter w : writers) {
                    if (w.getCurrentBucketId() == null) {
                        lastWriter = w;
                        break;
                    }
                }

                if (lastWriter == null) {
                    logger.error("Cannot find a repository writer to handle the active bucket " + context.bucketId);
                    return;
                }
            }

            lastWriter.getRepoWriter().onBucketChange(context, callback);

        } else if (context.status.equals(BucketStatus.INACTIVE)) {

            // An inactive bucket is handed to the writer now on the next bucket. Failing that, it
            // goes to the writer on this bucket or to the partition's first writer.
            BucketId nextBucket = context.getNextBucketId();
            BucketWriter target = null;
            if (nextBucket != null) {
                target = findBucketWriterFor(context.partitionId, nextBucket, true);
                if (target == null) {
                    logger.warn("Could not find repository writer currently on " + nextBucket.getUuid());
                }
            }
            if (target == null) {
                target = findBucketWriterFor(context.partitionId, context.bucketId, false);
            }
            // With an indexer, the repository writer gets a no-op callback and the indexer gets
            // the caller's, so the caller is notified once, through the indexer.
            if (target.getIndexer() != null) {
                target.getRepoWriter().onBucketChange(context, BucketStatusListenerCallback.newNopCallback(context.bucketId));
                target.getIndexer().onBucketChange(context, callback);
            } else {
                target.getRepoWriter().onBucketChange(context, callback);
            }

        } else {
            // Any other status goes to the repository writer of the bucket's writer, or of the
            // first writer if none is on the bucket.
            BucketWriter bucketWriter = findBucketWriterFor(context.partitionId, context.bucketId, false);
            bucketWriter.getRepoWriter().onBucketChange(context, callback);
        }
    }

    public BucketWriter findBucketWriterFor(BucketInfo bucketInfo, boolean mustBeCurrent) {
        return findBucketWriterFor(bucketInfo.partitionId, bucketInfo.bucketId, mustBeCurrent);
    }

    /**
     * Matches writers by their current bucket id and returns the first match; bucketId must be
     * non-null since equals is called on it. On a miss it returns the list's first writer when
     * mustBeCurrent is false, and null when it is true.
     */
    public BucketWriter findBucketWriterFor(String partitionId, BucketId bucketId, boolean mustBeCurrent) {

        List<BucketWriter> writerList = this.writers.get(partitionId);
        if (writerList == null)
            writerList = this.writers.get(DataPartitionDef.getDefaultPartitionId());

        for (BucketWriter writer : writerList) {
            if (bucketId.equals(writer.getCurrentBucketId())) {
                return writer;
            }
        }

        return !mustBeCurrent ? writerList.get(0) : null;
    }

    /**
     * Core and maximum threads both start at nIndexers, with zero keep-alive. afterExecute passes
     * each finished task and its error to ExecutorUtils with a handler that logs the task's
     * exception.
     */
    private BlockingThreadPoolExecutor makeExecutor(int nIndexers) {

        return new BlockingThreadPoolExecutor(nIndexers, nIndexers, 0L,
                TimeUnit.MILLISECONDS, TASK_QUEUE_SIZE,
                new NamedThreadFactory("multi-bucket-writers")) {
            @Override
            protected void afterExecute(Runnable task, Throwable error) {
                super.afterExecute(task, error);
                ExecutorUtils.afterExecute(task, error, new ExecutorUtils.ExecutionExceptionHandler() {

                    @Override
                    public void handleTaskException(Runnable task, Exception exception) {
                        logger.error("Unexpected error during ingesting messages:", exception);
                    }
                });
            }
        };
    }

}
