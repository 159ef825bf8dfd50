package com.vmware.loginsight.commons.rpc.clientconnpool;

import com.vmware.loginsight.lib.CustomLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;

/**
 * Holds client connection pools. A pool is added according to remote hostname and port number and the local
 * connection pool according to local hostname and port number. Pool can be removed by removing both the hostname and port number.
 *
 * Notice that the class fully handles the usage of client stubs of the same @p I, @p C combination. If multiple stubs
 * are required by the same component, the component should create separate subclasses of this pool and thus access them
 * independently.
 *
 * I - the thrift interface
 * C - the thrift service client
 *
 * @see ClientConnectionPool
 */
public abstract class ClientPoolsHolder< I, C extends TServiceClient > {
    /**
     * Class logger
     */
    private static final Logger logger = CustomLogger.getLogger(ClientPoolsHolder.class);

    /**
     * The pools data structure
     */
    private final Map< String, ClientConnectionPool< I, C > > map;

    /**
     * The connection pool to the local daemon server.
     */
    private Optional< ClientConnectionPool< I, C > > localPool;

    /**
     * Starts with no pools and no local pool. The local-stub getters throw until a pool is added
     * with localPool set to true.
     */
    public ClientPoolsHolder() {
        map = new HashMap<>();
        localPool = Optional.empty();
    }


    /**
     * Creates a client pool.
     *
     * NOTE: The method wraps the call to {@link #add(Class, Class, String, int, boolean)} by correctly unwrapping TThrift interface
     * and client.
     *
     * @param localPool Indicates that the pool is a pool to local daemon
     * @param port Port number of the remote server
     * @param hostname The hostname of the remote server
     *
     * @return True if the pool was added; false if pool already existed.
     */
    public abstract boolean create(String hostname, int port, boolean localPool);

    /**
     * This never marks the pool as the local one.
     */
    public boolean create(String hostname, int port) {
        return create(hostname, port, false);
    }

    /**
     * Creates a client pool and returns true if it does not exist already. Otherwise it returns false. It also take care
     * of the creation of the pool when it is for connecting to the local daemon server. Keeps a reference for quick access.
     * Notice that if a local pool exists and this method is called again to create a local pool for a different port, then
     * only the last one is kept as the local pool.
     *
     * @param localPool Indicates that the pool is a pool to local daemon
     * @param port Port number of the remote server
     * @param hostname The hostname of the remote server
     *
     * @return True if the pool was added; false if pool already existed.
     *
     */
    public synchronized boolean add(Class< I > iface,
                                    Class< C > client,
                                    String hostname,
                                    int port,
                                    boolean localPool) {

        Objects.requireNonNull(hostname, "Host name cannot be null.");

        // The hostname is matched as an exact string, so "host1" and its IP address produce two
        // separate pools.
        String key = buildKey(hostname, port);

        // On a duplicate the existing pool is kept and this call's localPool flag is ignored, even
        // when it is true.
        if (map.containsKey(key)) {
            logger.warn(String.format("Already holding pool of %s for host %s and port %d.",
                                      client.getName(), hostname, port));
            return false;
        }

        ClientConnectionPool< I,C > ccp = new ClientConnectionPool< >(iface, client, hostname, port);
        add(ccp, localPool);

        return true;
    }

    /**
     * Destroys and removes a client pool.
     * The method can be called even if the pool to be removed does not exist
     *
     * @param port Port number of the remote server
     * @param hostname The hostname of the remote server
     */
    public synchronized void dismiss(String hostname, int port) {

        Objects.requireNonNull(hostname, "hostname cannot be null");

        String key = buildKey(hostname, port);
        // Removed from the map before it is dismissed, so get() stops returning it under the same
        // lock.
        ClientConnectionPool< I,C > ccp = map.remove(key);

        if (ccp == null) {
            logger.warn(String.format("Requested dismissal of non-existing pool, for hostname %s and port %d",
                                      hostname, port));
            return;
        }

        ccp.dismiss();

        // Clear the local reference only when it points at the dismissed host and port. Otherwise
        // the local getters would keep serving a dismissed pool.
        Boolean hpm =  localPool.map(lp -> hostname.equals(lp.getHostname()) && lp.getPort() == port).orElseGet(() -> false);
        if (hpm) { localPool = Optional.empty(); }
    }

    /**
     * Returns the client connection pool for the given hostname and port. Both @p hostname and @p port must be specified
     */
    public synchronized Optional< ClientConnectionPool< I, C > > get(String hostname, int port) {

        Objects.requireNonNull(hostname, "hostname cannot be null");
        // Returns an empty Optional, never null, when no pool matches the exact hostname and port
        // pair.
        return Optional.ofNullable(map.get(buildKey(hostname, port)));
    }

    /*
     * Returns all client connection pools.
     */
    public synchronized List< ClientConnectionPool< I, C > > getAll() {
        // Returns a new list built under the lock, so later adds or dismissals do not change it.
        // The order is unspecified because the map is a HashMap.
        return map.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
    }

    /**
     * Throws TException when no pool exists for exactly this hostname and port.
     */
    public I getClientStub(String hostname, int port) throws TException {
        return get(hostname, port).map(pool -> pool.getClientStub()).orElseThrow(() -> noPoolFor(hostname, port));
    }

    public I getClientStub(String hostname, int port, int timeout) throws TException {
        return get(hostname, port).map(pool -> pool.getClientStub(timeout)).orElseThrow(() -> noPoolFor(hostname, port));
    }

    /*
     * Same as {@link #getClientStub(String, int)}, but for all pools.
     */
    public List< I > getClientStubs() {
        // With no pools this returns an empty list rather than throwing. Each stub is taken
        // outside this holder's lock.
        return getAll().stream().map(pool -> pool.getClientStub()).collect(Collectors.toList());
    }

    /*
     * Same as {@link #getClientStub(String, int, int)}, but for all pools.
     */
    public List< I > getClientStubs(int timeout) {
        return getAll().stream().map(pool -> pool.getClientStub(timeout)).collect(Collectors.toList());
    }

    public synchronized Optional< ClientConnectionPool< I, C > > getAny() {
        // findAny over a HashMap gives no particular or rotating choice, so repeated calls may
        // keep returning the same pool.
        return map.entrySet().stream().findAny().map(entry -> entry.getValue());
    }

    public synchronized I getClientStubFromAnyPool() throws TException {
        return getAny().map(ClientConnectionPool::getClientStub).orElseThrow(this::noPool);
    }

    public synchronized I getClientStubFromAnyPool(int timeout) throws TException {
        return getAny().map(ccp -> ccp.getClientStub(timeout)).orElseThrow(this::noPool);
    }

    public synchronized I getLocalClientStub() throws TException {
        // Passing a null hostname to noPoolFor selects the "No local pool" message.
        return localPool.map(pool -> pool.getClientStub()).orElseThrow(() -> noPoolFor(null, 0));
    }

    public synchronized I getLocalClientStub(int timeout) throws TException {
        return localPool.map(pool -> pool.getClientStub(timeout)).orElseThrow(() -> noPoolFor(null, 0));
    }

    public synchronized int getNumberOfPools() {
        return map.size();
    }

    /**
     * Returns the local connection pool to the daemon server. Can be called only for pools connecting to a
     * daemon server.
     * @throws TException If there is no local connection pool available.
     */
    public synchronized ClientConnectionPool< I, C > getLocalPool() throws TException {

        // Throws until a pool has been added with localPool set to true, and again after that pool
        // is dismissed.
        return localPool.orElseThrow(() -> noPoolFor(null, 0));
    }

    /**
     * Adds a pool to the map and, if requested, sets it as the local pool.
     */
    private void add(ClientConnectionPool< I, C > ccp, boolean localPool) {

        String key = buildKey(ccp.getHostname(), ccp.getPort());
        // Only checked when assertions are enabled. The public add() has already rejected
        // duplicates under the same lock.
        assert !map.containsKey(key) : "Invalid (host, port) pair was obtained.";

        map.put(key, ccp);

        if (localPool) {

            // The previous local pool stays in the map and keeps serving get(). Only the local
            // reference moves to the new pool.
            if (this.localPool.isPresent()) {
                String msg = this.localPool.
                                map(lp -> String.format("Replacing existing local client connection pool for hostname %s, port %d",
                                                        lp.getHostname(), lp.getPort())).get();
                logger.warn(msg);
            }

            this.localPool = Optional.of(ccp);
        }
    }

    /**
     * Returns the key based on host and port
     */
    private String buildKey(String hostname, int port) {
        // Example: hostname "host1" and port 9000 give the key "host1||9000".
        return String.format("%s||%d" ,hostname, port);
    }

    /**
     * Sugar for creating a appropriate exception on missing pool events.
     */
    private TException noPoolFor(String hostname, int port) {
        // A null hostname marks the local-pool case. The port is then ignored.
        String msg = (hostname == null ? "No local pool currently created" :
                                         String.format("No pool currently created for host: %s port: %d", hostname, port));
        return new TException(msg);
    }

    /**
     * Sugar for creating an exception when there are no pools present
     */
    private TException noPool() {
        return new TException("Requested a client stub but no pools exist");
    }
}
