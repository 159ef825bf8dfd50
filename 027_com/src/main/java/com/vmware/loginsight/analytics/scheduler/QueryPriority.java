package com.vmware.loginsight.analytics.scheduler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The scheduling priority assigned to a query processing job.
 *
 */
public class QueryPriority implements Comparable<QueryPriority> {

    public static final int DEFAULT_PRIORITY = 0;
    public static final int DEFAULT_SUB_PRIORITY = 0;

    // These must be < DEFAULT_PRIORITY so that they will end up in the correct
    // place in
    // the priority queue.
    public static final int CACHE_PRIMING = -10;
    public static final int MACHINE_LEARNING = -11;
    /**
     * Several background kinds share -11, so among them the order is decided by the later keys in
     * compareTo.
     */
    public static final int SPOCK_SCHEMA_DISCOVERY = -11;
    public static final int ALIAS_STUDY = -11;

    /**
     * The assigned priority.
     */
    final private int priority;

    /**
     * A subpriority within the priority, to allow prioritization within a
     * priority level.
     */
    final private AtomicInteger subPriority = new AtomicInteger(DEFAULT_SUB_PRIORITY);

    /**
     * Whether or not the query processed this query and has returned results.
     */
    final private AtomicBoolean hasResponded = new AtomicBoolean(false);

    /**
     * A job will raise its priority to the maximum priority when it is added as
     * a dependent job to another job. Otherwise, we have a priority inversion
     * situation: job A with priority X, dependent job B with priority Y < X,
     * running job C with priority Z for Y < Z < X. Job B cannot run until job
     * A runs, which cannot run until job B runs, which cannot run until job C
     * runs. C could be a long-running job and can block A.
     * 
     * <p>
     * This can be broken by job A raising its priority until it is as top of
     * dog as any job.
     */
    final private AtomicBoolean hasRaisedPriority = new AtomicBoolean(false);

    /**
     * When the query arrived. Used to order at the same priority AND subPriority. This allows
     * FIFO results order at the same priority levels
     */
    final private long arrivalTime;

    public QueryPriority() {
        // The arrival time is taken from the wall clock at construction, not at enqueue.
        this(DEFAULT_PRIORITY, DEFAULT_SUB_PRIORITY, System.currentTimeMillis());
    }
    
    public QueryPriority(int priority) {
        this(priority, DEFAULT_SUB_PRIORITY, System.currentTimeMillis());
    }

    public QueryPriority(int priority, int subPriority) {
        this(priority, subPriority, System.currentTimeMillis());
    }

    public QueryPriority(int priority, int subPriority, long arrivalTime) {
        super();
        this.priority = priority;
        this.subPriority.set(subPriority);
        this.arrivalTime = arrivalTime;
    }

    public int getPriority() {
        return priority;
    }

    public int getSubPriority() {
        return subPriority.get();
    }

    public void setSubPriority(int sub) {
        subPriority.set(sub);
    }

    public long getArrivalTime() {
        return arrivalTime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object) Note that the order
     * here is
     * reverse, again because of the way Java Priority queues work...
     * 
     * The ordering is:
     * 1. The one flagged for priority boosting comes first.
     * 2. Higher priority comes next.
     * 3. The one that has not yet responded comes next; if neither has
     *    responded, the one that arrived later comes first.
     * 4. Higher sub priority comes next.
     * 5. The one that arrived first comes next.
     */
    @Override
    public int compareTo(QueryPriority o) {
        if (this == o)
            return 0;

        // This check comes before any other key, so a raised job beats even a higher priority.
        if (hasRaisedPriority.get() && !o.hasRaisedPriority.get()) {
            return -1;
        }
        if (o.hasRaisedPriority.get() && !hasRaisedPriority.get()) {
            return +1;
        }

        // bigger priority comes first.
        if (priority > o.priority) {
            return -1;
        } else if (priority < o.priority) {
            return +1;
        }

        // Jobs that have not yet responded take priority
        if (!hasResponded.get() && o.hasResponded.get()) {
            return -1;
        }
        if (hasResponded.get() && !o.hasResponded.get()) {
            return +1;
        }

        // If neither has responded, jobs that arrived later take priority.
        if (!hasResponded.get() && !o.hasResponded.get()) {
            if (arrivalTime > o.arrivalTime) {
                return -1;
            } else if (arrivalTime < o.arrivalTime) {
                return +1;
            }
        }

        // bigger subPriority comes first after hasResponded, if both are queued
        if (subPriority.get() > o.subPriority.get()) {
            return -1;
        } else if (subPriority.get() < o.subPriority.get()) {
            return +1;
        }

        // Then FIFO based on arrival time
        if (arrivalTime < o.arrivalTime) {
            return -1;
        } else if (arrivalTime > o.arrivalTime) {
            return 1;
        }
        return 0;
    }

    /**
     * Inform the QueryPriority that this query has published results. This
     * changes the priority as described above. This is called by the scheduler.
     * 
     * @param hasResponded
     *            TRUE if the query has published results
     */
    public void setResponded(boolean hasResponded) {
        this.hasResponded.set(hasResponded);
    }

    public boolean getResponded() {
        return hasResponded.get();
    }

    /**
     * Inform the QueryPriority that it must be raised to max priority. This
     * overrides any setting above, forcing this query to the top.
     * 
     * @param raise
     *            TRUE if the priority must be raised.
     */
    public void setHasRaisedPriority(boolean raise) {
        hasRaisedPriority.set(raise);
    }

    @Override
    public String toString() {
        // Prints, for example, (0, 0, false, 1000). The raised-priority flag is not included.
        return String.format("(%d, %d, %b, %d)", priority, subPriority.get(), hasResponded.get(), arrivalTime);
    }
}
