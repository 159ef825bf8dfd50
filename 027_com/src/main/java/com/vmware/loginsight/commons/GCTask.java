/*
 * Timer task, scheduled by MemoryUtils.startGCTimerThread, that logs heap use before and after
 * forcing repeated garbage collection, both in bytes and as a whole percent of the maximum heap.
 */
package com.vmware.loginsight.commons;

import java.util.TimerTask;

import org.apache.logging.log4j.Logger;

class GCTask extends TimerTask {
    private Logger logger;

    public GCTask(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void run() {
        long max = Runtime.getRuntime().maxMemory();
        long usedBefore = MemoryUtils.getUsedMemoryInBytes();
        long usedAfter = MemoryUtils.getMoreAccurateUsedMemoryInBytes();
        // The cast truncates, so 300 MB used of a 1000 MB maximum is logged as 30%.
        int percentageBefore = (int) (((double) usedBefore / (double) max) * 100);
        int percentageAfter = (int) (((double) usedAfter / (double) max) * 100);

        if (logger != null) {
            logger.info(String.format(
                "Memory usage is %d bytes (%d%%); after GC, memory usage is %d bytes (%d%%)", usedBefore,
                percentageBefore, usedAfter, percentageAfter));
        }
    }
}
