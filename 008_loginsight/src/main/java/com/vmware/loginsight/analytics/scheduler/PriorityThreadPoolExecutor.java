/*
 * Runs prioritized query sub-tasks on a fixed-size pool whose work queue must be a
 * PriorityTaskBlockingQueue. Each submission is wrapped by newTaskFor into a PriorityFutureTask,
 * and beforeExecute and afterExecute then report each sub-task's start and finish to the queue,
 * which supplies the per-query used time. adjustPriority drains the pending tasks, lowers each
 * query's sub priority by its share of used time, and re-offers the tasks sorted, while submit
 * holds the same mutex so nothing enters the queue mid-pass. The constructor blocks until the
 * warm-up tasks have started a worker for every slot.
 */
package com.vmware.loginsight.analytics.scheduler;

import com.vmware.loginsight.commons.ExecutorUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;

public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {
    private static final Logger logger = CustomLogger.getLogger(PriorityThreadPoolExecutor.class);
    /**
     * Same object as the queue handed to the superclass, kept with its concrete type for the query
     * bookkeeping calls.
     */
    private final PriorityTaskBlockingQueue priorityQueue;
    /**
     * Held by every submit and by adjustPriority, so a drain-and-reinsert pass never interleaves
     * with a new submission.
     */
    private final Object priorityAdjustMutex = new Object();
    /**
     * Lets a second adjustPriority caller return early instead of waiting on the mutex for a
     * redundant pass.
     */
    private final AtomicBoolean isAdjustingPriority = new AtomicBoolean(false);
    private final ExecutorUtils.ExecutionExceptionHandler executionErrorHandler;

    public PriorityThreadPoolExecutor(int threads, long keepAliveTime, TimeUnit timeUnit,
            BlockingQueue<Runnable> priorityQueue, ThreadFactory threadFactory,
            ExecutorUtils.ExecutionExceptionHandler executionErrorHandler) {
        // Core and maximum sizes are equal, so the pool is fixed at threads workers.
        super(threads, threads, keepAliveTime, timeUnit, priorityQueue, threadFactory);
        // Any other queue type throws ClassCastException here, after the superclass has already
        // been built.
        this.priorityQueue = (PriorityTaskBlockingQueue) priorityQueue;
        if (executionErrorHandler == null) {
            throw new NullPointerException();
        }
        this.executionErrorHandler = executionErrorHandler;
        // Runs last, once the handler is set, because the warm-up tasks pass through afterExecute,
        // which uses it.
        initThreads(threads);
    }

    protected PriorityThreadPoolExecutor(int threads, long keepAliveTime, TimeUnit timeUnit,
            BlockingQueue<Runnable> priorityQueue, ThreadFactory threadFactory) {
        // Default handler only logs each task exception as a warning.
        this(threads, keepAliveTime, timeUnit, priorityQueue, threadFactory, new ExecutorUtils.ExecutionExceptionHandler() {
            @Override
            protected void handleTaskException(Runnable task, Exception e) {
                logger.warn("Caught exception while executing a task", e);
            }
        });
    }

    /**
     * Warm-up task that holds its worker until all warm-up tasks are running.
     */
    private static class InitialTask extends PriorityTask implements Callable<Integer> {

        final CountDownLatch latch;

        public InitialTask(String query, int subId, QueryPriority priority, CountDownLatch latch) {
            super(query, subId, priority);
            this.latch = latch;
        }

        @Override
        public Integer call() throws Exception {
            // Awaiting right after counting down keeps every worker occupied until all have
            // started; with 4 threads the latch opens only when the fourth task runs, so each task
            // sits on its own thread.
            this.latch.countDown();
            this.latch.await();
            return 0;
        }
        @Override
        public boolean isCancelled() {
            return false;
        }
    }

    private void initThreads(int threads) {
        CountDownLatch latch = new CountDownLatch(threads);
        QueryPriority p = new QueryPriority();
        for (int i = 0; i < threads; i++) {
            // All warm-up tasks share the empty query token and one priority object, with distinct
            // sub IDs 0 to threads-1.
            InitialTask task = new InitialTask("", i, p, latch);
            submit(task);
        }
        try {
            // An interrupt ends this wait early; construction continues either way.
            latch.await();
        } catch (InterruptedException e) {
            // ignore
        }
        // Clears the queue's record of the empty-token warm-up query.
        finishQuery("");
    }

    @Override
    protected <V> RunnableFuture<V> newTaskFor(Callable<V> c) {
        // Wrapping every Callable lets beforeExecute and afterExecute recover the PriorityTask
        // from the runnable they receive.
        return (RunnableFuture<V>) new PriorityFutureTask((Callable) c);
    }

    @Override
    protected <V> RunnableFuture<V> newTaskFor(Runnable r, V value) {
        // Runnables are wrapped the same way, so they reach beforeExecute as PriorityFutureTasks.
        return (RunnableFuture<V>) new PriorityFutureTask(r, value);
    }

    /**
     * Intercepts the logic in ThreadPoolExecutor.runWorker() method. This method
     * is only executed by the thread runs the task.
     */
    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        // Only tasks created through submit are wrapped; a Runnable given straight to execute
        // fails here unless it already is a PriorityFutureTask.
        if (!(r instanceof PriorityFutureTask)) {
            throw new IllegalStateException("PriorityFutureTask is expected");
        }
        PriorityTask task = ((PriorityFutureTask) r).getTask();
        // Reports the start to the queue, which supplies the per-query time that adjustPriority
        // reads.
        priorityQueue.startSubQuery(task);
        if (t instanceof LogSearcherThread) {
            ((LogSearcherThread) t).setTask(task);
        }
    }

    /**
     * Intercepts the logic in ThreadPoolExecutor.runWorker() method. This method
     * is only executed by the thread runs the task.
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (!(r instanceof PriorityFutureTask)) {
            throw new IllegalStateException("PriorityFutureTask is expected");
        }
        // Once shutdown is under way, the queue bookkeeping and the error handler are skipped.
        if (isTerminating()) {
            return;
        }
        PriorityTask subTask = ((PriorityFutureTask) r).getTask();
        priorityQueue.finishSubQuery(subTask);
        // Task exceptions reach the configured handler only after the finish has been recorded.
        ExecutorUtils.afterExecute(r, t, executionErrorHandler);
    }

    @Override
    public Future<?> submit(Runnable task) {
        synchronized (priorityAdjustMutex) {
            return super.submit(task);
        }
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        synchronized (priorityAdjustMutex) {
            return super.submit(task, result);
        }
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        synchronized (priorityAdjustMutex) {
            return super.submit(task);
        }
    }

    /**
     * Notifies the queue that the query is finished.
     *
     * @param query query token
     */
    public void finishQuery(String query) {
        priorityQueue.finishQuery(query);
    }

    /**
     * Adjusts the priority of pending tasks based on the resource already used
     * by their queries.
     */
    public void adjustPriority(boolean prioritizeChildTasks) {
        // Fast path only: the check and the set below are separate, so two callers can both pass
        // and then run one after the other under the mutex.
        if (isAdjustingPriority.get()) {
            // another adjustment is already in progress
            return;
        }
        List<Runnable> runnables = new ArrayList<Runnable>();
        synchronized (priorityAdjustMutex) {
            try {
                isAdjustingPriority.set(true);
                long currentTime = currentTime();
                Map<String, Long> runningQueryResource = usedResource();
                // Empties the queue; workers polling meanwhile find nothing until tasks are
                // re-offered.
                priorityQueue.drainTo(runnables);
                PriorityFutureTask[] tasks = new PriorityFutureTask[runnables.size()];
                int i = 0;
                // Tokens whose priority has already been lowered in this pass.
                Set<String> adjustedQueries = new TinySet<>();
                for (Runnable r : runnables) {
                    PriorityFutureTask pft = (PriorityFutureTask) r;

                    // With prioritizeChildTasks, child tasks skip re-sorting: they are flagged as
                    // raised and re-offered at once.
                    if (pft.getTask().isChildTask() && prioritizeChildTasks) {
                        pft.getTask().setRaisedPriority(true);
                        priorityQueue.offer(r);
                        continue;
                    }
                    // tasks fills from index 0, so its first i slots hold the non-child tasks and
                    // the rest stay null.
                    tasks[i++] = pft;
                    // adjust priority
                    String token = pft.getTask().getToken();
                    Long usedResource = runningQueryResource.get(token);
                    // Only the first pending task seen for each query adjusts its priority object;
                    // later tasks with the same token are left as they are.
                    if ((usedResource != null) && !adjustedQueries.contains(token)) {
                        QueryPriority priority = pft.getTask().getPriority();
                        adjustSubPriority(priority, usedResource, currentTime);
                        adjustedQueries.add(token);
                    }
                }
                // Sorts the filled prefix by the tasks' natural ordering and re-offers it; the
                // loop stops at the first null slot. With i equal to 0 nothing is re-offered.
                if (i > 1) {
                    Arrays.sort(tasks, 0, i);
                    for (Runnable t : tasks) {
                        if (t != null) {
                            priorityQueue.offer(t);
                        } else {
                            break;
                        }
                    }
                } else if (i == 1) {
                    priorityQueue.offer(tasks[0]);
                }
            } finally {
                // Cleared even if sorting or re-offering throws, so later calls are not skipped
                // for good.
                isAdjustingPriority.set(false);
            }
        }
    }

    /**
     * Lowers the sub priority by the percentage of elapsed time the query has used.
     */
    protected void adjustSubPriority(QueryPriority priority, long usedResource, long currentTime) {
        // Example: arrival 10,000 ms ago with 2,500 ms used gives 25, so the sub priority becomes
        // -25; used time above elapsed time, such as 20,000 of 10,000, gives -200.
        long elapse = currentTime - priority.getArrivalTime();
        // A zero or negative elapsed time leaves the priority unchanged and avoids dividing by
        // zero.
        if (elapse > 0L) {
            int percentageAllocated = (int) (usedResource * 100L / elapse);
            priority.setSubPriority(-percentageAllocated);
        }
    }

    /**
     * Gets all running queries
     * @return query set
     */
    protected Set<String> runningQueries() {
        return priorityQueue.runningQueries();
    }

    /**
     * Gets the used resource in milliseconds for each running query.
     */
    Map<String, Long> usedResource() {
        return priorityQueue.usedResource();
    }

    /**
     * Read once per adjustPriority pass, so every task in it is measured against the same instant.
     */
    long currentTime() {
        return System.currentTimeMillis();
    }
}
