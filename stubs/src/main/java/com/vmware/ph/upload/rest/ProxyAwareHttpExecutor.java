/*
 * Stand-in for the phone-home client library's ProxyAwareHttpExecutor, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 * With uploads written locally there is no proxy: each action runs once.
 */
package com.vmware.ph.upload.rest;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;

public class ProxyAwareHttpExecutor {

    public interface PhCallable<T> {
        T call() throws Exception;
    }

    public <T> T executeWithRetry(String actionName, PhCallable<T> action) throws PhClientConnectionException {
        try {
            return action.call();
        } catch (Exception e) {
            throw new PhClientConnectionException(actionName + " failed: " + e.getMessage(), e);
        }
    }

    public void tryToRefreshProxySettings() {
    }
}
