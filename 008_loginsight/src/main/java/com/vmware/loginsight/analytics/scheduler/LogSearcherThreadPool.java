/*
 * Wraps a PriorityThreadPoolExecutor that takes search tasks in priority order and sizes it from
 * two inputs: a throttle percentage driven by disk-queue pressure and a count of threads currently
 * blocked. The pool size is the throttled running count plus the blocked count, applied to both
 * core and maximum through setThreadPoolSize while holding the executor's monitor. Failed tasks
 * reach the error handler, which marks the error against the query token in the partial result
 * manager. Worker threads call responded on their first response to trigger reprioritize, and
 * finishQuery forwards the end of a query to the executor under the same lock.
 */
package com.vmware.loginsight.analytics.scheduler;

import com.vmware.loginsight.analytics.ErrorCode;
import com.vmware.loginsight.analytics.ErrorUtils;
import com.vmware.loginsight.analytics.PartialQueryResultManager;
import com.vmware.loginsight.analytics.WorkerQueryResultManager;
import com.vmware.loginsight.commons.ExecutorUtils;
import com.vmware.loginsight.ingestion.InvalidBucketException;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

/**
 * Execution thread pool for log searches. Tasks are taken in priority order from a priority task queue.
 */
public class LogSearcherThreadPool {

    private static final Logger logger = CustomLogger.getLogger(LogSearcherThreadPool.class);
    private PriorityThreadPoolExecutor threadPool = null;
    private PartialQueryResultManager partialResultManager;
    /**
     * Source of sub-query ids for nextSubQueryId; it starts at 0, so the first id handed out is 1.
     */
    private volatile AtomicInteger subQueryCounter = new AtomicInteger(0);
    /**
     * Number of threads inside blocked() without a matching unblocked(). It is added on top of the
     * throttled running count when sizing, and reprioritize compares it to maxOpenSearchers.
     */
    private AtomicInteger blockThreadCount = new AtomicInteger(0);
    /**
     * The thread count given at construction, which is never changed afterwards; the throttle
     * percentage scales this value.
     */
    private int runningThreadTarget = 0;
    /**
     * Percentage of runningThreadTarget held offline, as set by setThrottlePercent; 0 means no
     * throttling.
     */
    private int threadThrottlePerc = 0;
    private final int maxOpenSearchers;
    static final int DEFAULT_MAX_OPEN_DOCS = 32;

    public LogSearcherThreadPool(int nThreads) {
        // Defaults: the queue admits nThreads concurrent queries, the result manager is built with
        // Integer.MAX_VALUE, and the blocked-thread limit is 32.
        this(nThreads, new PriorityTaskBlockingQueue(nThreads),
                new WorkerQueryResultManager(Integer.MAX_VALUE),
                DEFAULT_MAX_OPEN_DOCS);
    }

    public LogSearcherThreadPool(int nThreads, PriorityTaskBlockingQueue queue, PartialQueryResultManager
            partialResultManager) {
        this(nThreads, queue, partialResultManager, DEFAULT_MAX_OPEN_DOCS);
    }

    public LogSearcherThreadPool(int nThreads, PriorityTaskBlockingQueue queue, PartialQueryResultManager
            partialResultManager, int maxOpenSearchers) {
        // Keep-alive is 0 ms. The core and maximum sizes are set just below so that both equal
        // nThreads.
        threadPool = new PriorityThreadPoolExecutor(nThreads, 0, TimeUnit.MILLISECONDS , queue,
                new LogSearcherThreadFactory("LogSearchers"),
                createExecutionErrorHandler());
        runningThreadTarget = nThreads;
        threadPool.setMaximumPoolSize(nThreads);
        threadPool.setCorePoolSize(nThreads);
        this.partialResultManager = partialResultManager;
        this.maxOpenSearchers = maxOpenSearchers;
        logger.info(String.format("LogSearcherThreadPool created with %d active thread pool size ", nThreads));
    }

    protected ExecutorUtils.ExecutionExceptionHandler createExecutionErrorHandler() {
        return new ExecutorUtils.ExecutionExceptionHandler() {
            @Override
            protected void handleTaskException(Runnable task, Exception e) {
                // Only a PriorityFutureTask carries a query token to mark; any other runnable is
                // only logged.
                if (task instanceof PriorityFutureTask) {
                    String token = ((PriorityFutureTask) task).getTask().getToken();
                    ErrorCode ec = ErrorCode.UNKNOWN;
                    // IOException maps to IO_ERROR, and any other exception type is reported as
                    // UNKNOWN.
                    if (e instanceof IOException) {
                        ec = ErrorCode.IO_ERROR;
                    }
                    // An empty token skips the error marking, but the exception is still logged
                    // below.
                    if (!token.isEmpty()) {
                        ErrorUtils.markError(partialResultManager, token, ec, e);
                    }

                    // An invalid bucket is logged at info level without a stack trace; anything
                    // else is logged as an error with its stack trace.
                    if (e instanceof InvalidBucketException) {
                        logger.info("Skipped some candidate messages in an invalid bucket:" +
                                e + "(token " + token + ")");
                    } else {
                        logger.error("Unexpected error while processing a bucket, failed to process candidate messages (token " +
                                token + ")", e);
                    }
                } else {
                    logger.error("Exception on unexpected task type", e);
                }
            }
        };
    }


    public PartialQueryResultManager getPartialResultManager() {
        return partialResultManager;
    }

    public void setPartialResultManager(PartialQueryResultManager partialResultManager) {
        this.partialResultManager = partialResultManager;
    }

    public synchronized void shutdownNow() {
        threadPool.shutdownNow();
    }

    public synchronized void shutdown() {
        threadPool.shutdown();
    }

    public <T> Future<T> submit(Callable<T> task) {
        return threadPool.submit(task);
    }

    /**
     * Serialised on the executor's monitor, the same lock the resize methods use; a failure is
     * logged rather than thrown to the caller.
     */
    public void finishQuery(String token) {
        if (threadPool != null) {
            synchronized (threadPool) {
                try {
                    threadPool.finishQuery(token);
                } catch (Exception ex) {
                    logger.error("Unexpected error while finishing query", ex);
                }
            }
        }
    }
    public void reprioritize() {
        try {
            // Passes true once the blocked-thread count reaches maxOpenSearchers, e.g. at 32
            // blocked threads with the default limit. Exceptions are logged and swallowed.
            threadPool.adjustPriority(blockThreadCount.get() >= maxOpenSearchers);
        } catch (Exception ex) {
            logger.error("Unexpected error while reprioritizing queries", ex);
        }
    }

    public int nextSubQueryId() {
        return subQueryCounter.incrementAndGet();
    }

    /**
     * An equal size does nothing. Growing raises the maximum first and shrinking lowers the core
     * first, so the core never exceeds the maximum between the two calls.
     */
    private void setThreadPoolSize(int newPoolSize) {
        try {
            if (newPoolSize > threadPool.getCorePoolSize()) {
                threadPool.setMaximumPoolSize(newPoolSize);
                threadPool.setCorePoolSize(newPoolSize);
            // the core size is what we actually care about, we want that to exactly match threads running
            } else if (newPoolSize < threadPool.getCorePoolSize()) {
                threadPool.setCorePoolSize(newPoolSize);
                threadPool.setMaximumPoolSize(newPoolSize);
            }
        } catch (Exception ex) {
            logger.error("Unexpected error while increasing query thread pool to " + newPoolSize, ex);
        } catch (OutOfMemoryError ex) {
            final int curThreadCount = ManagementFactory.getThreadMXBean().getThreadCount();
            final int SUSPICIOUS_THREAD_COUNT_LIMIT = 8000;
            final int DAMPING_PERIOD_MILLIS = 100;
            logger.info("Got an 'OutOfMemoryError' while increasing query thread pool to " + newPoolSize);
            logger.info("Current JVM thread count: " + curThreadCount);
            if (curThreadCount > SUSPICIOUS_THREAD_COUNT_LIMIT) {
                throw ex;
            }
            // Short fixed pause to damp repeated resize attempts.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // do nothing.
            }
        }
    }

    // these grow the thread pool so a blocked thread does not reduce the number of running threads
    // we calculate thread size as the throttled running thread count with the blocked threads added
    public void blocked() {
        synchronized(threadPool) {
            // Example: with target 8 at 50 percent throttle, 4 threads run; a second thread
            // blocking here resizes the pool to 2 + 4 = 6.
            setThreadPoolSize(blockThreadCount.incrementAndGet() + getThrottledRunningThreadCount());
        }
    }

    // here we undo the effects of blocked()
    public void unblocked() {
        synchronized(threadPool) {
            // Must pair with an earlier blocked() call; otherwise the count drops below the real
            // number of blocked threads and the pool is sized too small.
            setThreadPoolSize(blockThreadCount.decrementAndGet() + getThrottledRunningThreadCount());
        }
    }

    public void responded() {
        // Only worker threads carry a task, so on other threads this does nothing. The first call
        // for a task sets its responded flag and reprioritizes; repeat calls skip the
        // reprioritize.
        if (Thread.currentThread() instanceof LogSearcherThread) {
            PriorityTask task = ((LogSearcherThread) Thread.currentThread()).getTask();
            if (!task.getResponded()) {
                task.setResponded(true);
                reprioritize();
            }
        }
    }

    public QueryPriority getCurrentTaskPriority() {
        // Returns null when called from a thread that is not a LogSearcherThread.
        if (Thread.currentThread() instanceof LogSearcherThread) {
            PriorityTask task = ((LogSearcherThread) Thread.currentThread()).getTask();
            return task.getPriority();
        }
        return null;
    }

    /*
    This sets a percentage of the running search threads "offline", e.g. while a disk backed queue holds
    blocks on disk. At least one running thread is always kept; blocked threads are added on top.
     */
    public void setThrottlePercent(int perc) {
        synchronized (threadPool) {
            // A repeated percentage does nothing. Otherwise the pool is resized only if the
            // running count changes. With target 10, moving from 0 to 5 percent gives 10*95/100 =
            // 9 and resizes, while moving from 5 to 8 percent gives 10*92/100 = 9 again and does
            // not.
            if (perc != threadThrottlePerc) {
                int currentRunningThreads = getThrottledRunningThreadCount();
                threadThrottlePerc = perc;
                int newRunningThreads = getThrottledRunningThreadCount();
                // attempt to avoid unnecessary thread resizing if change does not change the throttle level
                if (currentRunningThreads != newRunningThreads) {
                    setThreadPoolSize(blockThreadCount.get()  + newRunningThreads);
                    logger.info(String.format("LogSearcherThreadPool observed disk queue block count change, throttle changed to %d percent, %d active search threads (was %d), %d blocked search threads", threadThrottlePerc, newRunningThreads, currentRunningThreads, blockThreadCount.get()));
                }
            }
        }
    }

    public int getRunningThreadTarget() {
        return runningThreadTarget;
    }

    public int getThrottledRunningThreadCount() {
        // Integer division rounds down, and the floor of 1 keeps a thread running under heavy
        // throttling: target 8 at 90 percent gives 8*10/100 = 0, which is raised to 1.
        return Math.max(1, runningThreadTarget * (100 - threadThrottlePerc) / 100);
    }

    public int getPoolSize() {
        synchronized (threadPool) {
            // Reports the core size, which setThreadPoolSize keeps equal to the maximum.
            return threadPool.getCorePoolSize();
        }
    }

}
