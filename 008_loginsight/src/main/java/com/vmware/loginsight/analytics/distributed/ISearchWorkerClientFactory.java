/*
 * Supplies a client stub for the given worker node, using the given timeout in milliseconds.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.LogSearchWorker;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;

public interface ISearchWorkerClientFactory {
    public LogSearchWorker.Iface getWorkerStub(StrataNodeInfo worker, int timeoutMillis);
}
