package com.vmware.loginsight.ingestion.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A timed poll takes a queued disk block at once when the RAM tier is empty. A recovered block
 * larger than the RAM tier is read in full.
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

    @Test
    public void recoveredBlockLargerThanRamIsReadInFull() throws Exception {
        // Written with blocks of 200: three elements of 60 in RAM, then blocks of three and two.
        RecoverableDiskBackedBlockingQueue<UnparsedMessage> before = new RecoverableDiskBackedBlockingQueue<>(
                200, 4, m -> 60, folder.getRoot(), "queue", UnparsedMessage.class);
        for (int i = 1; i <= 8; i++) {
            before.put(new UnparsedMessage().setText("m" + i));
        }
        before.sealDiskBlock();
        assertEquals(2, before.blocksOnDisk());

        // Read back with blocks of 100, so the RAM tier holds one element at a time.
        RecoverableDiskBackedBlockingQueue<UnparsedMessage> after = new RecoverableDiskBackedBlockingQueue<>(
                100, 4, m -> 60, folder.getRoot(), "queue", UnparsedMessage.class);
        List<String> read = new ArrayList<>();
        for (UnparsedMessage m; (m = after.poll()) != null;) {
            read.add(m.getText());
        }
        assertEquals(Arrays.asList("m4", "m5", "m6", "m7", "m8"), read);
    }
}
