package com.vmware.loginsight.commons.rpc.clientconnpool;

import java.net.SocketException;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * An instance of a thrift client stub.
 */
public class ClientInstance<Client extends TServiceClient> {
    /**
     * Hash code
     */
    private final int hash;
    /**
     * Remote host name
     */
    public final String hostname;
    /**
     * Port number
     */
    public final int port;
    /**
     * Connection socket
     */
    public final TSocket socket;
    /**
     * Protocol transport
     */
    public final TTransport transport;
    /**
     * Thrift protocol
     */
    public final TProtocol protocol;
    /**
     * The actual thrift client object
     */
    public final Client client;

    /**
     * Protected constructor
     */
    protected ClientInstance(final Client client,
                             final String hostname,
                             final int port,
                             final TSocket socket,
                             final TTransport transport,
                             final TProtocol protocol) {
        // The socket must not be null: it is read below to compute the hash, so a null socket
        // fails here with a NullPointerException.
        this.client = client;
        this.hostname = hostname;
        this.port = port;
        this.socket = socket;
        this.transport = transport;
        this.protocol = protocol;
        // Hash derived from the socket's identity hash
        this.hash = 0x183b ^ socket.hashCode();
    }

    /**
     * Sets a timeout.
     */
    public void setTimeout(final int timeout) {
        socket.setTimeout(timeout);
    }

    /**
     * Closes the connection with the remote host.
     */
    public void close() {
        transport.close();
    }

    /**
     * The hash is fixed at construction and equality is by reference. Two instances for the same
     * host and port are therefore distinct entries in hash-based collections.
     */
    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object that) {
        // Identity comparison.
        return (this == that);
    }

    /**
     * Returns the timeout of the connection to the remote host.
     */
    protected int getTimeout() throws SocketException {
        // This reads SO_TIMEOUT from the underlying java.net.Socket, in milliseconds, where 0
        // means reads wait indefinitely.
        return socket.getSocket().getSoTimeout();
    }
}
