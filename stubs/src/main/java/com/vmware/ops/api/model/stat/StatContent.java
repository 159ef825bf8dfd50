/*
 * Stand-in for the Operations (vROps) suite-api client library's StatContent model, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * The client reads and writes its fields as JSON.
 */
package com.vmware.ops.api.model.stat;

public class StatContent {
    private String statKey;
    private long[] timestamps;
    private double[] data;

    public void setStatKey(String statKey) {
        this.statKey = statKey;
    }

    public void setTimestamps(long[] timestamps) {
        this.timestamps = timestamps;
    }

    public void setData(double[] data) {
        this.data = data;
    }
}
