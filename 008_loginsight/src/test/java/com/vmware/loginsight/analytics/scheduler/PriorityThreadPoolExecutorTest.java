/*
 * Submits a PriorityTask that is also a Runnable to a one-thread PriorityThreadPoolExecutor using
 * the two-argument submit. It checks that the future yields the supplied result and that run was
 * executed.
 */
package com.vmware.loginsight.analytics.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * A priority task given as a Runnable runs and completes its future.
 */
public class PriorityThreadPoolExecutorTest {

    /**
     * Extends PriorityTask and implements Runnable so it can be passed to submit(Runnable, T);
     * isCancelled always reports false.
     */
    private static class RunnableTask extends PriorityTask implements Runnable {
        final AtomicBoolean ran = new AtomicBoolean(false);

        RunnableTask() {
            super("query", 1, new QueryPriority());
        }

        @Override
        public void run() {
            ran.set(true);
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    }

    @Test
    public void runsSubmittedRunnableTask() throws Exception {
        PriorityThreadPoolExecutor executor = new PriorityThreadPoolExecutor(1, 0, TimeUnit.MILLISECONDS,
                new PriorityTaskBlockingQueue(1), Executors.defaultThreadFactory());
        try {
            RunnableTask task = new RunnableTask();
            // The 10-second timeout makes a hung task fail the test instead of blocking it.
            assertEquals("done", executor.submit(task, "done").get(10, TimeUnit.SECONDS));
            assertTrue(task.ran.get());
        } finally {
            // shutdownNow runs even when an assertion fails, so the worker thread does not outlive
            // the test.
            executor.shutdownNow();
        }
    }
}
