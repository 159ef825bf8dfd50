/*
 * Turns each notification from a disk-backed queue into a throttle percentage for the search pool;
 * other observables are ignored.
 */
package com.vmware.loginsight.analytics.scheduler;

import com.vmware.loginsight.ingestion.queue.IDiskBackedBlockingQueue;

import java.util.Observable;
import java.util.Observer;

public class LogSearcherThreadPoolHealthMonitor implements Observer {

    LogSearcherThreadPool pool;

    public LogSearcherThreadPoolHealthMonitor(LogSearcherThreadPool pool) {
        this.pool = pool;
    }

    @Override
    public void update(Observable observable, Object obj) {
        if (observable instanceof IDiskBackedBlockingQueue) {
            int diskBlocks = Math.max(((IDiskBackedBlockingQueue) observable).blocksOnDisk(), 0);
            int maxBlocks = Math.max(((IDiskBackedBlockingQueue) observable).maxBlocksOnDisk(), 1);
            // Negative counts clamp to 0, a maximum below 1 becomes 1, and an overfull queue caps
            // at 100. For example, 30 of 40 blocks gives 75 percent.
            pool.setThrottlePercent((Math.min(diskBlocks, maxBlocks) * 100) / maxBlocks);
        }
    }
}
