/*
 * Restarts nodes and checks whether they can be reached, over the daemon RPC interface, with stubs
 * fetched from a shared client pool by address and port. A restart sends a restart command and
 * then polls the same stub, first until calls fail (service down) and then until they succeed
 * again (service up). A cluster restart handles nodes one at a time on a background task, with the
 * local node last. Connectivity checks probe all nodes in parallel and return the addresses that
 * failed.
 */
package com.vmware.loginsight.cluster;

import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.MakeCommand;
import com.vmware.loginsight.daemon.protocol.commands.RestartCommand;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class Utils {
  final static Logger logger = CustomLogger.getLogger(Utils.class);

  static final long SERVICE_SHUTDOWN_TIMEOUT = TimeUnit.MINUTES.toMillis(2);
  static final long SERVICE_STARTUP_TIMEOUT = TimeUnit.MINUTES.toMillis(5);
  /**
   * Passed to the client pool as the stub timeout in milliseconds; five minutes fits easily in an
   * int.
   */
  static final int RPC_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(5);

  private static DaemonCommands.Iface getDaemonStub(DaemonInfo node) throws TException {
    return DaemonCommandsClientPools.getInstance().getClientStub(
        node.getSocket().getAddress().getHostAddress(),
        node.getSocket().getPort(),
        RPC_TIMEOUT);
  }

  private static boolean waitUntilServiceDown(DaemonCommands.Iface stub, String hostname) throws InterruptedException {
    long startTime = System.currentTimeMillis();

    logger.info("Waiting until service on node " + hostname + " is down");

    // Any RPC failure while polling is taken to mean the service went down; interrupts are caught
    // and rethrown first so the broad catch never swallows them.
    try {
      while (System.currentTimeMillis() - startTime < SERVICE_SHUTDOWN_TIMEOUT) {
        // Succeeds for as long as the service still answers, so it is polled once a second until
        // it fails or the two-minute limit passes.
        stub.waitUntilStarted();
        Thread.sleep(TimeUnit.SECONDS.toMillis(1));
      }
    } catch (InterruptedException ex) {
      throw ex;
    } catch (Exception ignore) {
      logger.info("Service on node " + hostname + " went offline");
      return true;
    }

    long timePassed = System.currentTimeMillis() - startTime;
    logger.warn("Service on node " + hostname + " did not shut down in "
                + timePassed + " milliseconds");

    return false;
  }

  private static boolean waitUntilServiceUp(DaemonCommands.Iface stub, String hostname) throws InterruptedException {
    long startTime = System.currentTimeMillis();

    logger.info("Waiting for service on node " + hostname + " to start");

    while (System.currentTimeMillis() - startTime < SERVICE_STARTUP_TIMEOUT) {
      try {
        stub.waitUntilStarted();
        return true;
      } catch (Exception ignore) {
        logger.info("Service on node " + hostname + " still down");
        // Retries once a minute, so a service that stays down gets about five attempts within the
        // five-minute limit, at roughly 0, 60, 120, 180 and 240 seconds.
        Thread.sleep(TimeUnit.SECONDS.toMillis(60));
      }
    }

    long timePassed = System.currentTimeMillis() - startTime;
    logger.warn("Service on node " + hostname + " did not start up in "
                + timePassed + " milliseconds");

    return false;
  }

  private static void restartNode(DaemonInfo node) throws Exception {
    String hostname = node.getHost();
    DaemonCommands.Iface stub = getDaemonStub(node);

    logger.info("Restarting service on node " + hostname);
    stub.requestCommand(
        MakeCommand.makeCommand(new RestartCommand().setWaitForQueued(false)));

    // The start-up wait runs only after the service was seen going down, so a node that never went
    // down is reported as failed without that wait.
    if (waitUntilServiceDown(stub, hostname) && waitUntilServiceUp(stub, hostname)) {
      logger.info("Service on node " + node.getHost() + " completed restart");
    } else {
      logger.warn("Failed to restart service on node " + hostname);
    }
  }

  public static void clusterSequentialRestart(DaemonInfo thisNode, List<DaemonInfo> otherNodes) {
    // Runs on the common fork-join pool and the future is dropped, so the call returns at once and
    // callers cannot see when it completes or fails.
    CompletableFuture.supplyAsync(() -> {
      // Other nodes restart strictly in list order, each waited on until it is up again or timed
      // out; a failure is logged and the next node still goes ahead.
      for (DaemonInfo node : otherNodes) {
        try {
          restartNode(node);
        } catch (Exception ex) {
          logger.warn("Failed to restart service on node: " + node.getHost(), ex);
        }
      }

      if (thisNode == null) {
        return null;
      }

      try {
        logger.info("Restarting service on node " + thisNode.getHost());
        DaemonCommands.Iface stub = getDaemonStub(thisNode);

        // The local node only receives the request, with no wait afterwards; a null thisNode means
        // only the other nodes restart.
        stub.requestCommand(
            MakeCommand.makeCommand(new RestartCommand().setWaitForQueued(false)));
      } catch (TException ex) {
        logger.warn("Failed to restart service on node " + thisNode.getHost() + ": ", ex);
      }

      return null;
    });
  }

  public static List<String> checkConnectivityWithNodes(List<DaemonInfo> otherNodes) {
    Map<String, CompletableFuture<Boolean>> futures = new HashMap<>();
    for (DaemonInfo di : otherNodes) {
      final String address = di.getSocket().getAddress().getHostAddress();
      CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(() -> {
        try {
          DaemonCommands.Iface stub = DaemonCommandsClientPools.getInstance().getClientStub(
              address, di.getSocket().getPort(), RPC_TIMEOUT);
          stub.waitUntilStarted();
        } catch (TException ex) {
          logger.warn(String.format("Connectivity check with node %s failed", address), ex);
          return false;
        }

        return true;
      });

      // Keyed by host address, so nodes sharing an address leave only the last future in the map
      // and that address is reported at most once.
      futures.put(address, result);
    }

    // Waits for every probe; with no nodes, allOf completes at once and an empty list is returned.
    CompletableFuture.allOf(futures.values().toArray(new CompletableFuture<?>[0])).join();
    return futures.entrySet().stream().filter(e -> {
      try {
        return !e.getValue().get();
      } catch (InterruptedException|ExecutionException ignore) {
        return true;
      }
    }).map(Map.Entry::getKey).collect(Collectors.toList());
  }
}
