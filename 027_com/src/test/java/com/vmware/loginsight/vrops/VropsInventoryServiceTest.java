/*
 * Checks that a stop with cleanup while an update cycle is running does not clean the inventory in
 * the middle of that cycle. The subclass's doUpdate marks itself as running, releases the latch
 * and sleeps up to 60 seconds unless interrupted. The cleanup override records whether an update
 * was running when it was called. The main thread starts the service and waits on the latch so
 * that the stop arrives mid-update. It then checks the recorded flag and that the service no
 * longer runs.
 */
package com.vmware.loginsight.vrops;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Assert;
import org.junit.Test;

public class VropsInventoryServiceTest {

    @Test
    public void stoppingWithCleanupCleansAfterTheRunningUpdateCycle() throws Exception {
        // Makes the stop below wait until an update has actually begun.
        final CountDownLatch updateStarted = new CountDownLatch(1);
        // True exactly while doUpdate is inside its sleep.
        final AtomicBoolean updating = new AtomicBoolean(false);
        final AtomicBoolean cleanedDuringUpdate = new AtomicBoolean(false);
        final VropsInventoryService service = new VropsInventoryService() {
            @Override
            public void doUpdate() {
                // An update cycle that is still waiting for the server's lists when the
                // configuration changes.
                updating.set(true);
                // Counted down after updating is set, so a cleanup that runs from here on sees
                // true.
                updateStarted.countDown();
                try {
                    // Long enough that the stop arrives during the sleep, unless an interrupt ends
                    // it earlier.
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching InterruptedException clears, so
                    // code after doUpdate can still see it.
                    Thread.currentThread().interrupt();
                }
                updating.set(false);
            }

            @Override
            protected boolean cleanVropsResourcesFromInventory() {
                // Records whether an update was still running when cleanup was called.
                cleanedDuringUpdate.set(updating.get());
                return true;
            }
        };

        service.onStart();
        // Blocks until doUpdate has begun.
        updateStarted.await();
        // What onConfig does on a configuration change.
        service.onStop(true);

        // Still false if cleanup ran only after the update ended.
        Assert.assertFalse("the inventory was cleaned while an update cycle was running", cleanedDuringUpdate.get());
        Assert.assertFalse(service.isRunning());
    }
}
