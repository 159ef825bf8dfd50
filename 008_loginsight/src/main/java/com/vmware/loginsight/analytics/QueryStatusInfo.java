package com.vmware.loginsight.analytics;

import java.util.concurrent.Future;

/**
 * Starts pending with a null future until setFuture is called.
 */
public class QueryStatusInfo {
    private final long startTime;
    private Future<?> future;
    private boolean isPending;

    public QueryStatusInfo(long startTime) {
        this.startTime = startTime;
        isPending = true;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setPending(boolean isPending) {
        this.isPending = isPending;
    }

    /**
     * Has the queries corresponding to this task been submitted to the thread
     * pool or not?
     */
    public boolean isPending() {
        return isPending;
    }

    public void setFuture(Future<?> future) {
        this.future = future;
    }

    public Future<?> getFuture() {
        return future;
    }
}
