package com.vmware.loginsight.spock.rex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vmware.loginsight.spock.event_types.EventTypeExpansionCache;

import org.junit.Test;

/**
 * The Rex manager thread restarted twice, as a reconfiguration of its pool size or wakeup interval
 * does, and then shut down.
 */
public class RexManagerTest {

    @Test
    public void shutdownAfterRestartsLeavesNoCacheRefresherRunning() throws Exception {
        RexManager rex = new RexManager();
        rex.disable();
        rex.start();
        rex.restart();
        rex.restart();
        rex.shutdown();
        rex.join(60000);
        assertFalse("the Rex manager did not exit", rex.isAlive());
        // A stopped refresher's thread ends shortly after shutdownNow.
        long refreshers = countRefresherThreads();
        for (int i = 0; i < 50 && refreshers > 0; i++) {
            Thread.sleep(100);
            refreshers = countRefresherThreads();
        }
        assertEquals(0, refreshers);
    }

    private static long countRefresherThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith(EventTypeExpansionCache.class.getName() + "-")).count();
    }
}
