// Stand-in for com.vmware.vapi.protocol.server.rpc.http.impl.BasicLifecycleManager, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http.impl;

import com.vmware.vapi.protocol.server.rpc.http.LifecycleListener;
import com.vmware.vapi.protocol.server.rpc.http.LifecycleManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the listeners in a list and tells each of them. */
public class BasicLifecycleManager implements LifecycleManager {
    private final List<LifecycleListener> listeners = new CopyOnWriteArrayList<LifecycleListener>();

    @Override
    public void addLifecycleListener(LifecycleListener lifecycleListener) {
        listeners.add(lifecycleListener);
    }

    @Override
    public void setLifecycleListeners(List<LifecycleListener> lifecycleListeners) {
        listeners.clear();
        listeners.addAll(lifecycleListeners);
    }

    @Override
    public void shutdown() {
        for (LifecycleListener l : listeners) {
            l.shutdown();
        }
    }

    @Override
    public void shutdownNow() {
        for (LifecycleListener l : listeners) {
            l.shutdownNow();
        }
    }
}
