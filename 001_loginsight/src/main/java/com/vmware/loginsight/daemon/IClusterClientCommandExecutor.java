/*
 * Declares the remote commands sent to a worker node addressed by host and port: setting its
 * token, bootstrapping it with seed configuration, and unbootstrapping then shutting it down.
 */
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.daemon.protocol.commands.SetTokenResult;

public interface IClusterClientCommandExecutor {
    SetTokenResult setTokenOnWorker(String host, int port, String token) throws Exception;

    SetConfigResult setWorkerBootstrapped(String host, int port, SetConfigRequest seedConfig) throws Exception;

    void unbootstrapAndShutdownWorker(String host, int port, String workerToken, String masterToken) throws Exception;
}
