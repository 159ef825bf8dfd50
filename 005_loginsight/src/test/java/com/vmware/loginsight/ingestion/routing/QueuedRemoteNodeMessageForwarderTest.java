package com.vmware.loginsight.ingestion.routing;

import static org.junit.Assert.assertEquals;

import com.vmware.loginsight.ingestion.cluster.IngestionNode;
import com.vmware.loginsight.ingestion.importer.PeerLogImporterService;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * A request stolen while the forwarder thread waits on the paused semaphore must not leave the
 * thread holding the permit after resume().
 */
public class QueuedRemoteNodeMessageForwarderTest {

    @Test
    public void pauseAfterStealAndResumeReturns() throws Exception {
        IngestionNode node = new IngestionNode("localhost", 9000, 9001, "token");
        QueuedRemoteNodeMessageForwarder forwarder = new QueuedRemoteNodeMessageForwarder(node, node,
                Mockito.mock(PeerLogImporterService.Iface.class), 1 << 20);
        forwarder.start();
        forwarder.pause();
        forwarder.importMessages(Collections.singletonList(new UnparsedMessage().setText("line")), "parser", 0L);
        // Lets the forwarder thread pass its non-empty check and block on the paused semaphore.
        Thread.sleep(500);
        assertEquals(1, forwarder.steal().size());
        forwarder.resume();

        ExecutorService pauser = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        pauser.submit(() -> {
            forwarder.pause();
            return null;
        }).get(10, TimeUnit.SECONDS);
        forwarder.stop();
        forwarder.await();
    }
}
