/*
 * Gives the log search master one shared RPCCancellationManager, built when getInstance is first
 * called and the holder class loads.
 */
package com.vmware.loginsight.commons.rpc.cancellation;

/**
 * Singleton cancellation manager used by the log search master.
 */
public class LogSearchMasterCancellationManager extends RPCCancellationManager {

    private static class SingletonHolder {
        public static final LogSearchMasterCancellationManager instance
                                                = new LogSearchMasterCancellationManager();
    }

    public static LogSearchMasterCancellationManager getInstance() {
        return SingletonHolder.instance;
    }
}
