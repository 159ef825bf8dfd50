// Stand-in for com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl, part of the management client runtime in com.vmware.vim.vmomi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.vmomi.client.http.impl;

/** HTTP connection settings. */
public class HttpConfigurationImpl {
    /** The stand-in client makes no HTTP calls, so the timeout is not kept. */
    public void setTimeoutMs(int timeoutMs) {
    }
}
