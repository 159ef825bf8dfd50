/*
 * FutureTask that keeps its callable or runnable as a PriorityTask. This lets a priority queue
 * order it by that task's natural ordering and lets the error handler read its token.
 */
package com.vmware.loginsight.analytics.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class PriorityFutureTask extends FutureTask<Integer> implements Comparable<PriorityFutureTask>{

    private final PriorityTask task;

    public PriorityFutureTask(Callable<Integer> callable) {
        super(callable);
        // The cast throws ClassCastException unless the callable is a PriorityTask.
        this.task = (PriorityTask)callable;
    }

    public PriorityFutureTask(Runnable runnable, Object result) {
        super((Callable) Executors.callable(runnable, result));
        // As above, the runnable must be a PriorityTask.
        this.task = (PriorityTask)runnable;
    }

    public PriorityTask getTask() {
        return task;
    }

    @Override
    public int compareTo(PriorityFutureTask o) {
        // A null argument compares as less than this task.
        if (o == null) {
            return 1;
        }
        return this.task.compareTo(o.getTask());
    }

    @Override
    public String toString() {
        return task.toString();
    }

}
