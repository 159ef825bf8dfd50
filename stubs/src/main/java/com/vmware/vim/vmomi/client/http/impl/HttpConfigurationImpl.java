// Stand-in for the vCenter management client runtime (vendor code, not on Maven Central): written from its callers in this repository.
package com.vmware.vim.vmomi.client.http.impl;

/** HTTP connection settings. */
public class HttpConfigurationImpl {
    private int timeoutMs;

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }
}
