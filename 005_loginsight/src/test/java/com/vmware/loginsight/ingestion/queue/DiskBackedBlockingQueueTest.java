package com.vmware.loginsight.ingestion.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A timed poll takes a queued disk block at once when the RAM tier is empty.
 */
public class DiskBackedBlockingQueueTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void timedPollReadsDiskBlockWithoutWaiting() throws Exception {
        // Each element weighs 60 of a block's 100, so the second one goes to disk.
        RecoverableDiskBackedBlockingQueue<UnparsedMessage> queue = new RecoverableDiskBackedBlockingQueue<>(
                100, 4, m -> 60, folder.getRoot(), "queue", UnparsedMessage.class);
        queue.put(new UnparsedMessage().setText("in ram"));
        queue.put(new UnparsedMessage().setText("on disk"));
        assertEquals(1, queue.blocksOnDisk());
        assertEquals("in ram", queue.poll().getText());

        long start = System.nanoTime();
        assertEquals("on disk", queue.poll(10, TimeUnit.SECONDS).getText());
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
    }
}
