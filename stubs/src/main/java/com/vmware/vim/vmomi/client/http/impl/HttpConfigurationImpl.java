// Stand-in for the vCenter management client runtime (vendor code, not on Maven Central): written from its callers in this repository.
package com.vmware.vim.vmomi.client.http.impl;

/** HTTP connection settings. */
public class HttpConfigurationImpl {
    /** The stand-in client makes no HTTP calls, so the timeout is not kept. */
    public void setTimeoutMs(int timeoutMs) {
    }
}
