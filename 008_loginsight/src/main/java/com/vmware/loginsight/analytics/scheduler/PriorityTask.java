/*
 * Base for schedulable search work identified by a query token and a sub id. Ordering uses the
 * QueryPriority first and breaks ties by ascending sub id, so within one priority the earlier
 * sub-query reaches a priority queue's head first. The responded and raised-priority flags are
 * read and written through the QueryPriority object rather than stored on the task.
 */
package com.vmware.loginsight.analytics.scheduler;

public abstract class PriorityTask implements Comparable<PriorityTask> {

    private final String token;
    private final int subId;
    private final QueryPriority priority;
    private final boolean isChildTask;

    public PriorityTask(String token, int subId, QueryPriority priority) {
        this(token, subId, priority, false);
    }

    public PriorityTask(String token, int subId, QueryPriority priority, boolean isChildTask) {
        this.token = token;
        this.subId = subId;
        this.priority = priority;
        this.isChildTask = isChildTask;
    }

    @Override
    /**
     * Natural ordering: tasks are ordered by priority first. If the priorities of two tasks are equal, the task
     * with the lower sub id is less.
     */
    public int compareTo(PriorityTask o) {
        // Whenever the priorities differ, that comparison decides. Equal priority and equal sub id
        // compare as 0, which a priority queue treats as a tie with no fixed order.
        int c = priority.compareTo(o.priority);
        if (c != 0) {
            return c;
        }
        // Explicit comparisons are used rather than subtraction, so the result cannot overflow;
        // sub 3 against sub 7 returns -1.
        if (subId < o.subId) {
            return -1;
        } else if (subId > o.subId) {
            return 1;
        }
        return 0;
    }

    public QueryPriority getPriority() {
        return priority;
    }

    public String getToken() {
        return token;
    }

    public int getSubId() {
        return subId;
    }

    public void setResponded(boolean hasResponded) {
        priority.setResponded(hasResponded);
    }

    public void setRaisedPriority(boolean raised) {
        priority.setHasRaisedPriority(raised);
    }

    public boolean getResponded() {
        return priority.getResponded();
    }

    /**
     * The queue's take hands out a cancelled task at once, even when its query holds no slot.
     */
    public abstract boolean isCancelled();

    @Override
    public String toString() {
        return String.format("token=%s, sub=%d, priority=%s", token, subId, priority.toString());
    }

    public boolean isChildTask() {
        return isChildTask;
    }
}
