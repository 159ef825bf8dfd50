/*
 * Test base class that runs test code on a fixed-size pool and then asserts that everything
 * finished in time without throwing. submit starts a pool and a fresh error list when none is
 * active. Every task's exception or assertion error is collected, and waitAndAssertSuccess shuts
 * the pool down, waits for it, and fails on a timeout or on any collected error. tearDown stops
 * whatever a failed test left running.
 */
package com.vmware.loginsight.commons;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;

public class ConcurrentTestingBase {

    private static final int DEFAULT_THREAD_POOL_SIZE = 5;
    protected static final int DEFAULT_TIMEOUT_SECONDS = 90;
    public static final String TIMED_OUT = "Timed out";
    public static final String UNEXPECTED_EXCEPTIONS = "unexpected exceptions";
    private final int threadPoolSize;

    protected ConcurrentTestingBase() {
        this(DEFAULT_THREAD_POOL_SIZE);
    }

    protected ConcurrentTestingBase(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }
    
    /**
     * Both start null; submit must run before waitAndAssertSuccess, or the null pool lands in the
     * catch and fails the test.
     */
    private ThreadPoolExecutor threadPool = null;
    private List<Throwable> thrown = null;

    @After
    public void tearDown() {
        // Ensure we always cleanup the threads (even if we haven't waited for the tasks and failed some assertion)
        if(threadPool != null) {
            // shutdownNow interrupts tasks still running so they cannot leak into the next test.
            threadPool.shutdownNow();
        }
    }

    /**
     * Runs the given Runnable on a thread pool, recording any exception or assertion error it throws.
     * @param runnable The Runnable to execute on a thread pool
     */
    public void submit(Runnable runnable) {
        // A pool shut down by an earlier wait is replaced, so each submit/wait round gets new
        // threads and an empty error list.
        if(threadPool == null || threadPool.isShutdown()) {
            threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadPoolSize);
            thrown = new ArrayList<>();
        }



        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (AssertionError | Exception e) {
                    synchronized (thrown) {
                        thrown.add(e);
                    }
                }
            }
        });
    }

    /**
     * Wait for a maximum DEFAULT_TIMEOUT_SECONDS seconds for all the tasks submitted in the 'submit' method to complete.
     */
    public void waitAndAssertSuccess() {
        waitAndAssertSuccess(TimeUnit.SECONDS.toMillis(DEFAULT_TIMEOUT_SECONDS));
    }

    /**
     * Wait for all the tasks submitted in the 'submit' method to complete.  Fail if they don't complete in the given timeout or if they complete
     * exceptionally.
     *
     * @param timeoutMillis the maximum duration (in millis) to wait for the tasks to complete
     */
    public void waitAndAssertSuccess(long timeoutMillis) {
        try {
            // shutdown only stops new submissions, letting queued tasks finish; with the default,
            // the wait is 90 seconds, or 90000 ms.
            threadPool.shutdown();
            boolean completed = threadPool.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
            String details = thrown.size() + " " + UNEXPECTED_EXCEPTIONS + ": " + thrown;
            Assert.assertTrue(TIMED_OUT + (thrown.isEmpty() ? "" : " - " + details), completed);
            Assert.assertTrue(details, thrown.isEmpty());
        } catch (Exception e) {
            // The assertTrue failures above are AssertionErrors, not Exceptions, so they pass
            // through this catch unchanged.
            Assert.fail("Unexpected exception: " + e);
        }
    }
}
