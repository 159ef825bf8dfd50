/*
 * Builds a two-member chain in which the first member is cancelled before running, then checks
 * that only the second member's start runs.
 */
package com.vmware.loginsight.daemon.shared.executors;

import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.commons.collections.Pair;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class ChainedProcessesExecutorTest {

    /**
     * A member whose start only sets the flag; stop does nothing.
     */
    private static AbstractCommandExecutor member(final AtomicBoolean ran) {
        return new AbstractCommandExecutor(false) {
            @Override
            protected void start() {
                ran.set(true);
            }

            @Override
            protected void stop() {
            }
        };
    }

    /** A safely cancelled member is skipped, even with stop-on-failure, and the chain goes on. */
    @Test
    public void safelyCancelledMemberIsSkipped() throws Exception {
        AtomicBoolean cancelledRan = new AtomicBoolean();
        AtomicBoolean nextRan = new AtomicBoolean();
        AbstractCommandExecutor cancelled = member(cancelledRan);
        // Cancelled before the chain runs.
        cancelled.safelyCancel();

        // Both members have true as the pair's second value. The chain's run is called with null.
        new ChainedProcessesExecutor(Arrays.asList(new Pair<>(cancelled, true), new Pair<>(member(nextRan), true)))
                .run(null);
        // The next member ran, and the cancelled member's start never did.
        assertTrue(nextRan.get() && !cancelledRan.get());
    }
}
