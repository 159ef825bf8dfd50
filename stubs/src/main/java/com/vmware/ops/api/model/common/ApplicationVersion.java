/*
 * Stand-in for the Operations (vROps) suite-api client library's ApplicationVersion model, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * The client reads and writes its fields as JSON.
 */
package com.vmware.ops.api.model.common;

public class ApplicationVersion {
    private int major;
    private int minor;

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
