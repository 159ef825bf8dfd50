/*
 * Extends ThreadPoolExecutor with two hooks. A rejection handler turns a full queue into a
 * blocking put, and beforeExecute holds each worker before every task while the pause flag is set.
 * The flag is shared by pause, resume and the workers under pauseLock, and the unpaused condition
 * wakes the workers that are waiting.
 */
package com.vmware.loginsight.commons.executor;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread pool with a bounded task queue whose execute/submit wait for room in the queue instead
 * of rejecting the task (after shutdown, tasks are rejected). It can be paused: while paused, no
 * task starts; tasks already running finish.
 */
public class BlockingThreadPoolExecutor extends ThreadPoolExecutor {

    private final ReentrantLock pauseLock = new ReentrantLock();
    private final Condition unpaused = pauseLock.newCondition();
    private boolean isPaused;

    public BlockingThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                      int queueCapacity, ThreadFactory threadFactory) {
        // ThreadPoolExecutor calls the handler only after shutdown, or when the queue is full and
        // no thread can be added beyond maximumPoolSize. A queueCapacity below 1 makes
        // ArrayBlockingQueue throw IllegalArgumentException.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new ArrayBlockingQueue<Runnable>(queueCapacity),
                threadFactory, (task, executor) -> {
                    if (executor.isShutdown()) {
                        throw new RejectedExecutionException("Executor has been shut down");
                    }
                    try {
                        // put blocks the submitting thread until a worker takes a task off the
                        // queue.
                        executor.getQueue().put(task);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored before rejecting, so the caller still
                        // sees the interruption.
                        Thread.currentThread().interrupt();
                        throw new RejectedExecutionException("Interrupted while waiting for queue space", e);
                    }
                });
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        pauseLock.lock();
        try {
            while (isPaused) {
                unpaused.await();
            }
        } catch (InterruptedException e) {
            // This runs on the worker thread itself. An interrupt during the wait sets the flag
            // again and lets the task run anyway.
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }

    public void pause() {
        pauseLock.lock();
        try {
            isPaused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
        pauseLock.lock();
        try {
            isPaused = false;
            // signalAll wakes every waiting worker rather than one, since each of them holds a
            // task to start.
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }
}
