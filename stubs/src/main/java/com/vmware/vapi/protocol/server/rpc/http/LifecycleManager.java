// Stand-in for com.vmware.vapi.protocol.server.rpc.http.LifecycleManager, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http;

import java.util.List;

/** Holds the lifecycle listeners and tells them of shutdown. */
public interface LifecycleManager {
    void addLifecycleListener(LifecycleListener lifecycleListener);

    void setLifecycleListeners(List<LifecycleListener> lifecycleListeners);

    void shutdown();

    void shutdownNow();
}
