/*
 * Holds run statistics for one alert as six long values that a caller sets and reads back: when it
 * last ran and will next run, the last and total run time, when it last matched, and how many runs
 * took place. Every field starts at 0 until it is set.
 */
package com.vmware.loginsight.api.v2.providers.alerts;

public class AlertStats {

    private long lastRanAt;
    private long nextRunAt;
    private long lastRunTime;
    private long totalRunTime;
    /**
     * Read and written through the LastHitTimestamp accessor pair rather than accessors named
     * after the field.
     */
    private long lastHitAt;
    private long runCount;

    public long getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public long getTotalRunTime() {
        return totalRunTime;
    }

    public void setTotalRunTime(long totalRunTime) {
        this.totalRunTime = totalRunTime;
    }

    public long getLastHitTimestamp() {
        return lastHitAt;
    }

    public void setLastHitTimestamp(long lastHitTimestamp) {
        this.lastHitAt = lastHitTimestamp;
    }

    public long getLastRanAt() {
        return lastRanAt;
    }

    public void setLastRanAt(long lastRanAt) {
        this.lastRanAt = lastRanAt;
    }

    public long getNextRunAt() {
        return nextRunAt;
    }

    public void setNextRunAt(long nextRunAt) {
        this.nextRunAt = nextRunAt;
    }

    public long getRunCount() {
        return runCount;
    }

    public void setRunCount(long runCount) {
        this.runCount = runCount;
    }
}
