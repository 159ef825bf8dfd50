/*
 * Supplies a client stub for the given master node, using the given timeout in milliseconds.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;

public interface ISearchMasterClientFactory {
    public LogSearchMaster.Iface getMasterStub(StrataNodeInfo master, int timeoutMillis);
}
