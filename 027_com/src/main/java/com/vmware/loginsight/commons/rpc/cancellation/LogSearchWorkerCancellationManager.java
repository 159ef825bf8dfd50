/*
 * Gives the log search worker one shared RPCCancellationManager, built when getInstance is first
 * called and the holder class loads.
 */
package com.vmware.loginsight.commons.rpc.cancellation;

/**
 * Singleton cancellation manager used by the log search worker.
 */
public class LogSearchWorkerCancellationManager extends RPCCancellationManager {

    private static class SingletonHolder {
        public static final LogSearchWorkerCancellationManager instance
                                                = new LogSearchWorkerCancellationManager();
    }

    public static LogSearchWorkerCancellationManager getInstance() {
        return SingletonHolder.instance;
    }
}
