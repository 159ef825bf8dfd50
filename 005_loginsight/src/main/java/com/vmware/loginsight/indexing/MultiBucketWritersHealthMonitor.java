package com.vmware.loginsight.indexing;

import com.vmware.loginsight.ingestion.queue.IDiskBackedBlockingQueue;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Observable;
import java.util.Observer;

import org.apache.logging.log4j.Logger;

/**
 * MultiBucketWritersHealthMonitor adjusts the thread-pool size of indexers at runtime depending on the number
 * of blocks written to disk in the disk-backed blocking queue.  The more blocks are written to disk, the greater the
 * indexing thread pool size would be.
 */
public class MultiBucketWritersHealthMonitor implements Observer {

    private static Logger logger = CustomLogger.getLogger(MultiBucketWritersHealthMonitor.class);

    private final int numIndexers;
    private final int perIndexerThreads;
    private final IndexersThreadCountSetter indexersThreadCountSetter;
    private int poolSize;

    public interface IndexersThreadCountSetter {
        void setIndexersThreadCount(int val);
    }

    public MultiBucketWritersHealthMonitor(int numIndexers, int perIndexerThreads, IndexersThreadCountSetter indexersThreadCountSetter) {
        this.numIndexers = numIndexers;
        this.perIndexerThreads = perIndexerThreads;
        this.indexersThreadCountSetter = indexersThreadCountSetter;
        // Starts at the base size, so an update with an empty disk queue changes nothing.
        this.poolSize = numIndexers * perIndexerThreads;
    }

    @Override
    public void update(Observable o, Object obj) {
        try {
            if (o instanceof IDiskBackedBlockingQueue) {
                int diskBlocks = ((IDiskBackedBlockingQueue) o).blocksOnDisk();
                int maxBlocks = ((IDiskBackedBlockingQueue) o).maxBlocksOnDisk();
                // Integer percentage, e.g. 30 of 200 blocks gives 15. A maxBlocks of 0 throws
                // ArithmeticException, which the catch below logs.
                int diskQueuePercent = diskBlocks * 100 / maxBlocks;
                int basePoolSize = numIndexers * perIndexerThreads;

                // Number of available cores if > base size
                int availableBoost = Math.max(0, Runtime.getRuntime().availableProcessors() - basePoolSize);

                // basePoolSize + boosted size according to how full disk-backed queue is.
                int newPoolSize = basePoolSize + ((availableBoost * diskQueuePercent) / 100);

                if (newPoolSize != poolSize) {
                    logger.info(String.format(
                            "Adjusting indexing thread pool size from %s to %s, boost %s percent, base size %s, max size %s",
                            poolSize, newPoolSize, diskQueuePercent, basePoolSize, (basePoolSize + availableBoost)));
                    // The setter takes a per-indexer count, rounded down: 6 threads over 4
                    // indexers gives 1. Small boosts may therefore not change real thread counts,
                    // while poolSize keeps the unrounded total.
                    indexersThreadCountSetter.setIndexersThreadCount(newPoolSize / numIndexers);
                    poolSize = newPoolSize;
                }
            }
        } catch (Exception any) {
            logger.error("Exception adjusting indexing thread pool", any);
        }
    }

}
