package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.ingestion.queue.IDiskBackedBlockingQueue;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Observable;
import java.util.Observer;

import org.apache.logging.log4j.Logger;

/*
 * An observer for the pending message queue. When the queue fills up, to resolve backlog,
 * add more worker threads to clear the queue. As the queue clears, remove workers from
 * the thread pool.
 */
public class ThreadPoolImporterHealthMonitor implements Observer {
    private static Logger logger = CustomLogger.getLogger(ThreadPoolImporterHealthMonitor.class);

    ThreadPoolImporter importer;
    int poolBaseSize = 2, poolSize = 2;

    public ThreadPoolImporterHealthMonitor(ThreadPoolImporter importer, int poolBaseSize) {
        this.importer = importer;
        this.poolBaseSize = poolBaseSize;
        this.poolSize = poolBaseSize;
    }

    @Override
    public void update(Observable o, Object arg) {
        try {
            if (o instanceof IDiskBackedBlockingQueue) {
                // Scale the number of workers based on how backed up it is.
                int diskQueuePercent,
                        diskBlocks = ((IDiskBackedBlockingQueue) o).blocksOnDisk(),
                        maxBlocks = ((IDiskBackedBlockingQueue) o).maxBlocksOnDisk();
                // Percent of disk capacity in use, 0 to 100 while diskBlocks stays within
                // maxBlocks. A maxBlocks of 0 throws ArithmeticException, which the catch below
                // logs.
                diskQueuePercent = ((diskBlocks * 100) / maxBlocks);
                // Boost the pool beyond its base size in proportion to the share of disk blocks
                // in use, up to the number of available processors (integer division rounds down).
                int additionalSize = Runtime.getRuntime().availableProcessors() - poolBaseSize;
                // Example: 8 processors and a base of 2 give additionalSize 6; at 50 percent, diff
                // is 3 and newSize is 5.
                int diff = additionalSize * diskQueuePercent / 100;
                int newSize = poolBaseSize + diff;
                // Resize only on a change, so repeated notifications at the same fill level leave
                // the pool alone.
                if (newSize != poolSize) {
                    logger.info(String.format("Adjusting importer thread pool size from %s to %s, boost %s percent, base size %s, max size %s",
                            poolSize,
                            newSize,
                            diskQueuePercent,
                            poolBaseSize,
                            poolBaseSize + additionalSize));
                    this.poolSize = newSize;
                    this.importer.adjustThreadPoolSize(this.poolSize);
                }
            }
        } catch(Exception e) {
            // Failures are logged and not rethrown, so the notifying queue never sees them.
            logger.error("Exception adjusting importer thread pool", e);
        };
    }
}
