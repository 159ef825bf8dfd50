/*
 * Pending queue of parsing contexts that holds one block in memory and spills further blocks to
 * files under var/ingestion. The factory method sizes the in-memory block from a share of the
 * maximum heap and derives how many blocks fit in the configured disk budget. A size gauge
 * estimates each context's memory use for the block capacity, and each time a block is reloaded
 * from disk the load time is recorded in a histogram.
 */
package com.vmware.loginsight.ingestion.importer.queue;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.ingestion.importer.MessagesParsingContext;
import com.vmware.loginsight.ingestion.queue.CappedBlock;
import com.vmware.loginsight.ingestion.queue.MessageSizeGaugeUtil;
import com.vmware.loginsight.ingestion.queue.RecoverableDiskBackedBlockingQueue;
import com.vmware.loginsight.ingestion.queue.SizeGauge;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Histogram;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class DiskBackedParsingTaskQueue extends
        RecoverableDiskBackedBlockingQueue<MessagesParsingContext> {

    protected static final String DATA_FILE_PREFIX = "parsing-queue";
    private static Logger logger = CustomLogger
            .getLogger(DiskBackedParsingTaskQueue.class);
    private static final int MIN_IN_MEMORY_QUEUE_SIZE = 10 * 1024 * 1024;
    private static final int MIN_ON_DISK_BLOCKS = 0;

    private static final Histogram DISK_BLOCK_LOADING_TIME =
            LogInsightMetrics.getInstance().createHistogram(
                    DiskBackedParsingTaskQueue.class,
                    "disk-block-loading-time");

    /**
     * Estimates the in-memory size of a parsing context.
     */
    public static class ParsingContextSizeGauge
            implements
            SizeGauge<MessagesParsingContext> {
        @Override
        public int sizeOf(MessagesParsingContext e) {
            // Per-context size is this fixed base plus the estimated sizes of its parsed and
            // unparsed messages.
            int r = 80; // very much a guess
            r += MessageSizeGaugeUtil.sizeOfParsedMessages(e.getParsedMessages());
            r += MessageSizeGaugeUtil.sizeOfUnparsedMessages(e.getUnparsedMessages());
            return r;
        }
    }

    protected static final ParsingContextSizeGauge SIZE_GAUGE =
            new ParsingContextSizeGauge();

    public static DiskBackedParsingTaskQueue newDiskBackedQueue(
            LogImporterConfig importerConfig) {
        // Compute the size of in-memory blocking queue.
        long inMemoryQueueSize = importerConfig.getImporterPendingQueueHeapPercentage() *
                Runtime.getRuntime().maxMemory() / 100;
        // Clamped to at least 10 MiB and at most Integer.MAX_VALUE so the later int cast cannot
        // overflow; for example, 5 percent of a 2048 MiB heap gives 107374182 bytes, which stays
        // unchanged.
        inMemoryQueueSize =
                Math.min(Integer.MAX_VALUE, Math.max(MIN_IN_MEMORY_QUEUE_SIZE, inMemoryQueueSize));

        // Compute the max number of blocks on disk.
        long diskBlocks =
                importerConfig.getImporterPendingQueueDiskSizeMB() * 1024L * 1024L / inMemoryQueueSize;
        // Disk blocks are as large as the in-memory block, so the count is the disk budget divided
        // by that size, rounded down; for example, 4096 MB over 107374182 bytes gives 40 blocks.
        diskBlocks = Math.min(Integer.MAX_VALUE, Math.max(MIN_ON_DISK_BLOCKS, diskBlocks));

        File diskDir = new File(FileUtils.join(new String[]{
                FileManager.unsafeProjectsRootLocation(),
                "var",
                "ingestion"}));

        logger.info("Configured importer pending queue: in-memory size = " + inMemoryQueueSize
                + ", maximum on disk blocks = " + diskBlocks);

        // The in-memory size becomes the block capacity, measured in the gauge's estimated units.
        DiskBackedParsingTaskQueue queue = new DiskBackedParsingTaskQueue(
                (int) inMemoryQueueSize, (int) diskBlocks, diskDir);

        return queue;
    }

    public DiskBackedParsingTaskQueue(int blockCapacity, int maxBlocks, File rootDir) {
        super(blockCapacity, maxBlocks, SIZE_GAUGE, rootDir, DATA_FILE_PREFIX, MessagesParsingContext.class);
    }

    @Override
    protected void replenishRamQueue(CappedBlock<MessagesParsingContext> diskBlock)
            throws IOException {
        // The finally block records the elapsed milliseconds even when loading the block throws.
        long start = System.nanoTime();
        try {
            super.replenishRamQueue(diskBlock);
        } finally {
            DISK_BLOCK_LOADING_TIME.update(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        }
    }
}
