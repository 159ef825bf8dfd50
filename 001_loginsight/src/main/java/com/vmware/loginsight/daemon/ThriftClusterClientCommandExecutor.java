/*
 * Carries out cluster membership calls from this node to a worker. Setting a worker's token and
 * approving its membership go through the REST API. Each builds a fresh ApiClient for the host
 * with API root /api/v2, sends a Thrift-encoded request without authentication, and returns the
 * decoded result. Unbootstrapping instead opens a direct DaemonCommands Thrift client on host and
 * port, sends both tokens, and closes the client afterwards.
 */
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.commons.rpc.clientconnpool.ClientFactory;
import com.vmware.loginsight.commons.rpc.clientconnpool.ClientInstance;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.daemon.protocol.commands.SetTokenRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetTokenResult;
import com.vmware.loginsight.daemon.protocol.commands.UnbootstrapRequest;
import com.vmware.loginsight.daemon.protocol.commands.UnbootstrapResult;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

/**
 * Invoke DaemonCommands API via Thrift
 */
public class ThriftClusterClientCommandExecutor implements IClusterClientCommandExecutor {

  private static final Logger logger = CustomLogger.getLogger(ThriftClusterClientCommandExecutor.class);

  @Override
  public SetTokenResult setTokenOnWorker(final String host, final int port, final String token) throws Exception {
    logger.info("set the worker's token: " + host + ":" + port);
    ApiClient apiClient = new ApiClient(host);
    apiClient.setApiRoot("/api/v2");
    SetTokenRequest setTokenRequest = new SetTokenRequest();
    setTokenRequest.setToken(token);
    // Exceptions from the request propagate to the caller, unlike in unbootstrapAndShutdownWorker.
    return apiClient.unauthenticatedThriftRequest(SetTokenResult.class, "internal/cluster/setToken", setTokenRequest);
  }

  @Override
  public SetConfigResult setWorkerBootstrapped(final String host, final int port, SetConfigRequest seedConfig)
      throws Exception {
    logger.info("set the worker to be bootstrapped: " + host + ":" + port);
    ApiClient apiClient = new ApiClient(host);
    apiClient.setApiRoot("/api/v2");
    // The seed configuration is forwarded as given, and the worker's SetConfigResult is returned
    // for the caller to inspect.
    return apiClient.unauthenticatedThriftRequest(SetConfigResult.class, "internal/cluster/approveMembership",
        seedConfig);
  }

  /**
   * Unbootstrap the worker
   * @param masterToken the self token of master
   */
  @Override
  public void unbootstrapAndShutdownWorker(final String host, final int port, final String workerToken,
      final String masterToken) throws Exception {
    // Stays null until newClient succeeds, so the finally block closes only a client that was
    // actually opened.
    ClientInstance<DaemonCommands.Client> ci = null;
    try {
      ClientFactory<DaemonCommands.Client> clientFactory = new ClientFactory<DaemonCommands.Client>(
          DaemonCommands.Client.class, host, port);
      ci = clientFactory.newInstance();

      logger.info("Reset worker " + host + ":" + port + " to bootstrap.");

      UnbootstrapRequest r = new UnbootstrapRequest();
      r.setMasterToken(masterToken);
      r.setWorkerToken(workerToken);
      UnbootstrapResult unbootstrapResult = ci.client.unbootstrap(r);
      // A refused unbootstrap is only logged; the method returns normally either way.
      if (!unbootstrapResult.isSucceed()) {
        logger.error(unbootstrapResult.getError());
      }
    } catch (Exception e) {
      // Any failure, whether in connecting or on the remote side, is logged and swallowed, so the
      // caller sees no exception even though the signature declares one.
      logger.error("Failed to reset the worker to bootstrap and shut it down: " + e);
      return;
    } finally {
      if (ci != null) {
        ci.close();
      }
    }
  }

}
