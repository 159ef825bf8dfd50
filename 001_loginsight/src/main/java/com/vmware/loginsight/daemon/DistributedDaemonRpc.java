/*
 * Fans one RPC out to every daemon client in parallel and gathers one outcome per client under a
 * single overall deadline. call() submits one task per client to a pool sized to the client count.
 * Each task runs the subclass's getResponseFromDaemon and wraps either the response or the thrown
 * error in an RPCResult. Results are collected in client order, so index i of the returned list
 * belongs to clients.get(i).
 */
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Run the same RPC calls on all the given list of daemons with a shared timeout value.
 *
 * @param <R> return type of a single RPC
 */
public abstract class DistributedDaemonRpc<Q, R> {

  protected final List<DaemonCommands.Iface> clients;

  /**
   * Total budget in milliseconds for the whole call, shared across all clients rather than applied
   * to each client.
   */
  protected final long timeout;

  public static class RPCResult<R> {
    public final R result;
    public final Throwable error;

    public RPCResult(R result, Throwable error) {
      this.result = result;
      this.error = error;
    }
  }

  public DistributedDaemonRpc(List<DaemonCommands.Iface> clients, long timeout) {
    this.clients = clients;
    this.timeout = timeout;
  }

  public List<RPCResult<R>> call() {
    final List<RPCResult<R>> results = new ArrayList<>();
    final int numClients = clients.size();
    final List<Future<RPCResult<R>>> tasks = new ArrayList<>(numClients);
    // With no clients an empty list is returned and no thread pool is created.
    if (numClients == 0) {
      return results;
    }
    ExecutorService threadPool = null;
    try {
      threadPool = new ThreadPoolExecutor(numClients, numClients, 60, TimeUnit.SECONDS,
          new LinkedBlockingQueue(), new NamedThreadFactory("DistributedDaemonThreads"));
      for (int i = 0; i < numClients; i++) {
        final DaemonCommands.Iface client = clients.get(i);
        Callable<RPCResult<R>> task = () -> {
          try {
            R resp = getResponseFromDaemon(client);
            return new RPCResult<R>(resp, null);
          } catch (Throwable t) {
            return new RPCResult<R>(null, t);
          }
        };
        tasks.add(threadPool.submit(task));
      }

      long deadline = System.currentTimeMillis() + timeout;
      // Process responses in order.
      for (int i = 0; i < numClients; i++) {
        // Each wait gets whatever is left of the shared deadline. For example, with a 5000 ms
        // timeout and a first reply after 3000 ms, the second wait gets about 2000 ms. Clamping at
        // zero means a late future is checked once and times out unless it is already done.
        long remain = deadline - System.currentTimeMillis();
        if (remain < 0) {
          remain = 0;
        }
        RPCResult<R> r;
        try {
          r = tasks.get(i).get(remain, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
          r = new RPCResult<R>(null, t);
        }
        results.add(r);
      }
    } finally {
      if (threadPool != null) {
        // Interrupts tasks still running after the deadline, so their threads do not outlive the
        // call.
        threadPool.shutdownNow();
      }
    }
    return results;
  }

  protected abstract R getResponseFromDaemon(DaemonCommands.Iface daemon) throws Exception;
}
