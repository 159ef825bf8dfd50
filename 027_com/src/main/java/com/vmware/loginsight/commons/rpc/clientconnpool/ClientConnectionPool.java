package com.vmware.loginsight.commons.rpc.clientconnpool;

import com.vmware.loginsight.commons.functional.Either;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.lib.CustomLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.apache.commons.collections.map.LRUMap;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;

/**
 * Encapsulates logic for pooling RPC client instances.
 */
public class ClientConnectionPool<Iface, Client extends TServiceClient> {
  private static final Logger logger = CustomLogger.getLogger(ClientConnectionPool.class);
  // this means the client pool's default settings apply, we'll be using the socket's default timeout
  // usually infinite
  private static final int NO_CUSTOM_TIMEOUT = 0;
  private static final int PERHAPS_TOO_MANY_CONNECTIONS = 100;
  private static final int EVENT_CLOSED_BROKEN_ID = 1;
  private static final int EVENT_TOO_MANY_ID = 2;
  private static final int EVENT_OPEN_ID = 3;
  private static final int EVENT_LINGERING_ID = 4;
  private static final int EVENT_CANNOT_CREATE_ID = 5;
  protected static final long DISMISS_THREAD_SLEEP = 1000L;


  private static boolean logWarnEnabled = false;
  private final Class<Client> clientClass;
  private final Class<Iface> iface;
  private final ClientFactory<Client> clientFactory;
  private final ClientInvocationHandler clientInvocationHandler;
  private final ClientProxyFactory<Iface> clientProxyFactory;
  private final ConcurrentHashMap<ClientInstance<Client>, ClientInstance<Client>> allClientInstances =
      new ConcurrentHashMap<>(20);
  private final LRUMap timeoutToHandler = new LRUMap(PERHAPS_TOO_MANY_CONNECTIONS); // synchronized on this object
  private final ConcurrentLinkedQueue<ClientInstance<Client>> freeClientInstances = new ConcurrentLinkedQueue<>();
  private final AtomicInteger connectionsInUse = new AtomicInteger(0);
  private final AtomicLong closedFailedCounter = new AtomicLong(0);
  // samples the number of in-use connections every 120 ms over 500 slots, and if we have more
  // open connections than the mean plus sd then free connections are closed
  private final MovingInUseConnectionWindow miucw;
  private volatile boolean amIDismissed = false;
  private final String hostname;
  private final int port;
  private LogWarningSuppressor suppressedOneMinWarning =
      new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(1L));
  private LogWarningSuppressor suppressedTenMinWarning =
      new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(10L));


  public ClientConnectionPool(Class<Iface> iface, Class<Client> clientClass, String hostname, int port) {
    this(iface, clientClass, hostname, port, NO_CUSTOM_TIMEOUT);
  }

  public ClientConnectionPool(Class<Iface> iface, Class<Client> clientClass, String hostname,
      int port, int defaultTimeout) {
    // The handler invokes Client methods reflectively on behalf of Iface, so every Iface method
    // must exist on Client.
    if (!iface.isAssignableFrom(clientClass)) {
      throw new IllegalArgumentException(String.format(
          "Client class %s is not related to interface class %s",
          clientClass.getName(), iface.getName()));
    }
    if (defaultTimeout < 0) {
      throw new IllegalArgumentException("defaultTimeout cannot be " + defaultTimeout);
    }

    this.hostname = hostname;
    this.port = port;
    this.clientClass = clientClass;
    this.iface = iface;
    this.clientFactory = new ClientFactory<>(clientClass, hostname, port);
    // A zero timeout keeps the socket default. Any other value is written to the socket before
    // each call and reset to zero afterwards.
    this.clientInvocationHandler = defaultTimeout == NO_CUSTOM_TIMEOUT
        ? new ClientInvocationHandler(
            this::getFreeClient,
            this::queueFreeClient,
            this::discardBrokenClient)
        : new ClientInvocationHandler(
            this::getFreeClient,
            this::queueFreeClient,
            this::discardBrokenClient,
            defaultTimeout);
    // Every stub from getClientStub() shares this one handler, and through it the pool's free
    // queue.
    Supplier<ClientInvocationHandler> supplier = () -> {
      return this.clientInvocationHandler;
    };
    this.clientProxyFactory = new ClientProxyFactory<>(this.iface, supplier);
    // The window thread starts here, so one runs per pool. As a daemon it does not keep the JVM
    // alive, and it exits once the pool is dismissed.
    this.miucw = new MovingInUseConnectionWindow(clientClass.getName(), System::currentTimeMillis,
        this::getNumberOfConnectionsInUse, this::getNumberOfOpenConnections,
        () -> amIDismissed, this::removeSingleFreeClient);
    this.miucw.setDaemon(true);
    this.miucw.start();
  }

  public static void enableLogWarn() {
    logWarnEnabled = true;
  }

  /**
   * Get a client stub.
   * @return a stub proxy, ready to use and return to the pool
   */
  public Iface getClientStub() {
    if (amIDismissed) {
      throw new IllegalStateException("Pool is dismissed");
    }
    return clientProxyFactory.newInstance();
  }

  /**
   * Get a client stub with a custom timeout setting.
   * WARNING: this timeout value is assigned to the underlying socket, setting zero
   * can result in unexpected socket behaviour!
   * WARNING: if there is an invocation in progress using the handler associated with the
   * given timeout value then a new client instance is created, leading to potential proliferation
   * of open connections to the server
   * @param timeout the socket timeout to use; must not be negative
   */
  public Iface getClientStub(int timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException("timeout cannot be " + timeout);
    }
    if (amIDismissed) {
      throw new IllegalStateException("Pool is dismissed");
    }
    // A timeout equal to the default handler's needs no extra handler.
    if (timeout == this.clientInvocationHandler.getCustomTimeout()) {
      return getClientStub();
    }
    // we can reuse handlers already assigned for this timeout
    Integer i = timeout;
    ClientInvocationHandler handler;
    // LRUMap is not thread-safe, so every access holds its lock. Past 100 timeouts the least
    // recently used handler is evicted. Handlers hold only the timeout, so eviction only means a
    // new one is built next time.
    synchronized (this.timeoutToHandler) {
      handler = (ClientInvocationHandler)this.timeoutToHandler.get(i);
      if (handler == null) {
        handler = new ClientInvocationHandler(
            this::getFreeClient,
            this::queueFreeClient,
            this::discardBrokenClient,
            timeout);
        this.timeoutToHandler.put(i, handler);
      }
    }
    // The lambda needs an effectively final capture, so each proxy stays bound to this one
    // handler.
    ClientInvocationHandler finalHandler = handler;
    return clientProxyFactory.newInstance(() -> finalHandler);
  }

  public String getClientClassName() {
    return clientClass.getName();
  }

  public String getHostname() {
    return hostname;
  }

  public int getPort() {
    return port;
  }

  /**
   * getClientStub() and getClientStub(int) cannot be called after this method.
   * A thread is started - even if no connections are open at the time of calling - to
   * remove every connection in the pool once it is free.
   */
  public synchronized void dismiss() {
    // Calling dismiss() twice only logs. It is synchronized, so only one closer thread is ever
    // started.
    if (amIDismissed) {
      logger.warn(String.format("Client pool to host %s and port %d was already dismissed",
          hostname, port));
      return;
    }
    amIDismissed = true;
    logger.info(String.format("Client pool to host %s and port %d is now dismissed",
        hostname, port));
    Thread t = new Thread(() -> {
      final long started = System.currentTimeMillis();
      final long tooLong = TimeUnit.MINUTES.toMillis(5L);
      // Connections still in use are closed on a later pass, after queueFreeClient returns them.
      // getFreeClient refuses new work once dismissed, so the map can only shrink.
      while (allClientInstances.size() > 0) {
        while (!freeClientInstances.isEmpty()) {
          ClientInstance<Client> ci = freeClientInstances.poll();
          if (ci != null) {
            removeClient(ci);
          }
        }
        try {
          if (allClientInstances.size() > 0) {
            Thread.sleep(DISMISS_THREAD_SLEEP);
          }
        } catch (InterruptedException e) {
          // We've been interrupted, stop the thread.
          return;
        }
        // This runs only after a sleep, so the check happens about once per second. Past five
        // minutes it warns with the elapsed whole minutes, e.g. 330000 ms gives 5.
        long time = System.currentTimeMillis() - started;
        if (time > tooLong) {
          suppressedOneMinWarning.warn(
              EVENT_LINGERING_ID,
              String.format(
                  "At least one RPC is still running after %d minutes",
                  (int)TimeUnit.MILLISECONDS.toMinutes(time)));
        }
      }
    }, String.format("lingering-client-connection-closer-%s-%s-%d",
        clientClass.getName(), hostname, port));
    t.setDaemon(true);
    t.start();
  }

  public int getNumberOfOpenConnections() {
    return allClientInstances.size();
  }

  protected int getNumberOfFreeConnections() {
    return freeClientInstances.size();
  }

  // Consumer = number of connections to remove computed in the last window
  protected void setWindowFinishedConsumer(IntConsumer ic) {
    this.miucw.setWindowFinishConsumer(ic);
  }

  private Either<Exception, ClientInstance<Client>> getFreeClient() {
    if (amIDismissed) {
      return Either.left(new IllegalStateException("Pool is dismissed"));
    }
    // A free connection is reused first. A new one is created only when the queue is empty, and it
    // joins allClientInstances only once created.
    ClientInstance<Client> ci = freeClientInstances.poll();
    if (ci == null) {
      try {
        ci = clientFactory.newInstance();
      } catch (Exception e) {
        if (logWarnEnabled) {
          String msg =
              String.format("Did not create client connection to host %s and port %d: %s",
                  hostname, port, e);
          suppressedOneMinWarning.warn(EVENT_CANNOT_CREATE_ID, msg);
        }
        // A failed creation never touches connectionsInUse, so the counter counts only clients
        // actually handed out.
        return Either.left(e);
      }
      allClientInstances.put(ci, ci);
    }
    // Every increment here is undone exactly once, by queueFreeClient or discardBrokenClient from
    // the handler's finally block.
    int ciu = connectionsInUse.incrementAndGet();
    if (ciu > PERHAPS_TOO_MANY_CONNECTIONS) {
      suppressedOneMinWarning.warn(EVENT_TOO_MANY_ID, String.format(
          "Found too many: %d connections in use to hostname: %s, port: %d, service: %s",
          ciu, hostname, port, clientClass.getName()));
    } else if (logWarnEnabled) {
      suppressedTenMinWarning.info(EVENT_OPEN_ID, String.format(
          "%d pooled connections to hostname: %s, port: %d, service: %s",
          allClientInstances.size(), hostname, port, clientClass.getName()));
    }
    return Either.right(ci);
  }

  private void discardBrokenClient(ClientInstance<Client> ci) {
    connectionsInUse.decrementAndGet();
    removeClient(ci, true);
  }

  private void queueFreeClient(ClientInstance<Client> ci) {
    connectionsInUse.decrementAndGet();
    freeClientInstances.offer(ci);
  }

  private int getNumberOfConnectionsInUse() {
    return connectionsInUse.get();
  }

  private void removeClient(ClientInstance<Client> ci) {
    removeClient(ci, false);
  }

  private void removeClient(ClientInstance<Client> ci, boolean isBroken) {
    // The client is removed before close(), so the open-connection count drops even if close()
    // throws.
    allClientInstances.remove(ci);
    try {
      ci.close();
    } catch (RuntimeException re) {
      logger.warn("Couldn't close the client properly.");
    }
    if (isBroken && logWarnEnabled) {
      suppressedOneMinWarning.warn(EVENT_CLOSED_BROKEN_ID, String.format(
          "Pooled client connections to hostname: %s, port: %d, service: %s "
          + "closed with broken flag: %d",
          hostname, port, clientClass.getName(), closedFailedCounter.incrementAndGet()));
    }
  }

  private void removeSingleFreeClient() {
    ClientInstance<Client> ci = freeClientInstances.poll();
    if (ci != null) {
      removeClient(ci);
    }
  }

  /**
   * After delegating the invocation to the underlying Client instance
   * the resulting client instance is handed to one of the Consumers depending on the outcome.
   * The disposition is free unless we have a TException, in which case we assume
   * that we had a wire error and hand the client to
   * <code>brokenClientConsumer</code>.
   */
  private class ClientInvocationHandler implements InvocationHandler {
    private final Supplier<Either<Exception, ClientInstance<Client>>> freeClientSupplier;
    private final Consumer<ClientInstance<Client>> freeClientConsumer;
    private final Consumer<ClientInstance<Client>> brokenClientConsumer;
    private final int customTimeout;

    public ClientInvocationHandler(
        Supplier<Either<Exception, ClientInstance<Client>>> freeClientSupplier,
        Consumer<ClientInstance<Client>> freeClientConsumer,
        Consumer<ClientInstance<Client>> brokenClientConsumer,
        int customTimeout) {

      this.freeClientSupplier = freeClientSupplier;
      this.freeClientConsumer = freeClientConsumer;
      this.brokenClientConsumer = brokenClientConsumer;
      this.customTimeout = customTimeout;
    }

    public ClientInvocationHandler(
        Supplier<Either<Exception, ClientInstance<Client>>> freeClientSupplier,
        Consumer<ClientInstance<Client>> freeClientConsumer,
        Consumer<ClientInstance<Client>> brokenClientConsumer) {
      this(freeClientSupplier, freeClientConsumer, brokenClientConsumer, NO_CUSTOM_TIMEOUT);
    }

    /**
     * Get the underlying socket's assigned timeout value.
     * @return the custom timeout, or NO_CUSTOM_TIMEOUT if none is set
     */
    public int getCustomTimeout() {
      return customTimeout;
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      Either<Exception, ClientInstance<Client>> either = freeClientSupplier.get();
      if (either.isLeft()) {
        Exception e = either.left().get();
        // Callers see only a TException here. A checked exception the Iface method does not
        // declare would reach them wrapped by the proxy.
        if (e instanceof TException) {
          throw e;
        }
        throw new TException(e);
      }
      // if we see any network errors then close this connection, otherwise return it to the pool
      ClientInstance<Client> ci = either.right().get();
      if (NO_CUSTOM_TIMEOUT != this.customTimeout) {
        ci.setTimeout(this.customTimeout);
      }
      boolean discard = false;
      try {
        // Only a TException from the call marks the connection broken. Other exceptions leave it
        // healthy and it is returned to the pool.
        return m.invoke(ci.client, args);
      } catch (InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof TException) {
          discard = true;
        }
        // The cause is rethrown so callers see the client's own exception, not the reflection
        // wrapper.
        throw cause;
      } finally {
        // This runs exactly once per successful checkout, even for exceptions not caught above.
        if (discard) {
          brokenClientConsumer.accept(ci);
        } else {
          // reset the socket timeout to the default before returning the client to the pool
          ci.setTimeout(NO_CUSTOM_TIMEOUT);
          freeClientConsumer.accept(ci);
        }
      }
    }
  }

  /**
   * Ask this factory for instances of the interface <code>I</code>, and every such
   * instance will use the same underlying <code>InvocationHandler</code>
   * obtained from <code>clientInvocationHandlerSupplier</code>.
   * All method calls made on the interface will be delegated to this handler.
   */
  private class ClientProxyFactory<I> {
    private final Supplier<ClientInvocationHandler> clientInvocationHandlerSupplier;
    private final Class<I> clazz;

    public ClientProxyFactory(Class<I> clazz,
        Supplier<ClientInvocationHandler> clientInvocationHandlerSupplier) {
      this.clientInvocationHandlerSupplier = clientInvocationHandlerSupplier;
      this.clazz = clazz;
    }

    public I newInstance() {
      return (I)Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] { clazz },
          clientInvocationHandlerSupplier.get());
    }

    public I newInstance(Supplier<ClientInvocationHandler> handlerSupplier) {
      return (I)Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] { clazz },
          handlerSupplier.get());
    }
  }

  /**
   * Over <code>snapshotSlots</code> slots of <code>snapshotPeriod</code> milliseconds each
   * calculate the mean/sd of the number of in-use connections
   * and remove the difference between the number of open connections and the mean plus sd
   * from the free connections in the pool.
   */
  private class MovingInUseConnectionWindow extends Thread {
    private List<Integer> window = null;
    private final int snapshotSlots = 500;
    private final int snapshotPeriod = 120; // in milliseconds
    private final LongSupplier currentMillisSupplier;
    private final IntSupplier connectionsInUseSupplier;
    private final IntSupplier clientCountSupplier;
    private final BooleanSupplier dismissedSupplier;
    private final ClientRemover clientRemover;
    private Optional<IntConsumer> windowFinishedConsumer = Optional.empty();

    public MovingInUseConnectionWindow(String clientClassName,
        LongSupplier currentMillisSupplier,
        IntSupplier connectionsInUseSupplier,
        IntSupplier clientCountSupplier,
        BooleanSupplier dismissedSupplier,
        ClientRemover clientRemover) {
      super("ClientPoolWindowManager-" + clientClassName);
      this.currentMillisSupplier = currentMillisSupplier;
      this.connectionsInUseSupplier = connectionsInUseSupplier;
      this.clientCountSupplier = clientCountSupplier;
      this.clientRemover = clientRemover;
      this.dismissedSupplier = dismissedSupplier;
      // The slots start at 1, the same floor that zero samples are raised to below.
      this.window = new ArrayList<>(snapshotSlots);
      IntStream.range(0, snapshotSlots).forEach(i -> {
        this.window.add(1);
      });
    }

    @Override
    public void run() {
      int slotIndex = 0;
      int inUseSum = 0;
      // The start time is set one period back, so the first sample is taken without waiting.
      long lastSnapshotTime = currentMillisSupplier.getAsLong() - snapshotPeriod;
      while (!dismissedSupplier.getAsBoolean()) {
        try {
          long timeNow = currentMillisSupplier.getAsLong();
          long timeLeft = lastSnapshotTime + snapshotPeriod - timeNow;
          // Thread.sleep rejects negative values, so a late sample sleeps zero instead.
          if (timeLeft >= 0L) {
            Thread.sleep(timeLeft);
          } else {
            Thread.sleep(0L);
          }
          lastSnapshotTime = currentMillisSupplier.getAsLong();
          int connectionsInUse = connectionsInUseSupplier.getAsInt();
          if (connectionsInUse == 0) {
            // if we are at zero connections in use then the mean and sd will always
            // be zero and removeSingleFreeClient() will always close a connection
            // effectively shutting down the pool...
            connectionsInUse = 1;
          }
          this.window.set(slotIndex, new Integer(connectionsInUse));
          inUseSum += connectionsInUse;
          slotIndex = ++slotIndex % snapshotSlots;
          // Each window covers 500 slots of 120 ms, about one minute. The mean is inUseSum / 500
          // and the standard deviation is taken over the whole slot list.
          if (slotIndex == snapshotSlots - 1) {
            double mean = inUseSum / (double)snapshotSlots;
            inUseSum = 0;
            double stdSum = 0D;
            for (Integer x : window) {
              double j = x - mean;
              stdSum += j * j;
            }
            double std = Math.sqrt(stdSum / snapshotSlots);
            // For example, mean 3.2 and sd 1.1 give floor(4.3) = 4, so 7 open connections give an
            // excess of 3. A negative excess removes nothing, but it is still passed to the
            // consumer.
            int excess = clientCountSupplier.getAsInt() - (int)Math.floor(mean + std);
            // Each removal takes only a free connection, and does nothing when none is free, so
            // connections in use are never closed here.
            IntStream.range(0, excess).forEach(i -> clientRemover.removeSingleFreeClient());
            windowFinishedConsumer.ifPresent(wfc -> wfc.accept(excess));
          }
        } catch (InterruptedException ie) {
          return;
        }
      }
    }

    public void setWindowFinishConsumer(IntConsumer ic) {
      this.windowFinishedConsumer = Optional.ofNullable(ic);
    }
  }

  private interface ClientRemover {
    void removeSingleFreeClient();
  }
}
