/*
 * Configures NSXManager from an NSX element with a 25 MiB diskCacheSize and checks how many blocks
 * its pending queue may keep on disk.
 */
package com.vmware.loginsight.ingestion.nsx;

import static org.junit.Assert.assertEquals;

import com.vmware.loginsight.config.NSXConfig;
import java.util.Collections;
import org.jdom.Element;
import org.junit.Test;

/**
 * The NSX sender's disk queue follows the settings.
 */
public class NSXManagerTest {

    @Test
    public void diskQueueTakesTheConfiguredDiskCacheSize() throws Exception {
        NSXConfig config = new NSXConfig();
        config.load(new Element("nsx")
                .addContent(new Element("hostname").setAttribute("value", "nsx.example.com"))
                .addContent(new Element("diskCacheSize").setAttribute("value", String.valueOf(25 << 20))));
        NSXManager manager = new NSXManager();
        manager.configure(Collections.singletonList(config));
        try {
            // 25 MiB in blocks of at most 10 MiB.
            assertEquals(3, manager.pendingQueue.maxBlocksOnDisk());
        } finally {
            // The manager's worker threads are stopped so they do not outlive the test.
            manager.workers.shutdownNow();
        }
    }
}
