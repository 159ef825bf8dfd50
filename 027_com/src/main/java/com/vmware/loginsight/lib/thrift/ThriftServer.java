package com.vmware.loginsight.lib.thrift;

import com.vmware.loginsight.lib.CustomLogger;

import java.net.InetSocketAddress;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.layered.TFramedTransport;

/**
 * Serves one Thrift processor on a thread-pool server. The transport is framed and the protocol
 * binary, as the clients of commons.rpc.clientconnpool.ClientFactory speak them.
 * start() binds the socket and serves on a background thread; run() blocks until the server
 * stops; shutdown() stops it and closes the socket.
 */
public class ThriftServer {
    private static final Logger logger = CustomLogger.getLogger(ThriftServer.class);

    // The largest frame the clients send or accept: 64 MiB.
    private static final int MAX_FRAME_SIZE = 67108864;

    private static final int MIN_WORKER_THREADS = 5;

    private static volatile boolean loggingEnabled = true;

    private final InetSocketAddress address;
    private final TProcessor processor;
    private final int maxConnections;

    private TServerSocket serverSocket;
    private TServer server;
    private Thread serverThread;

    /**
     * Listens on every local address at the given port.
     */
    public ThriftServer(int port, TProcessor processor) {
        this(new InetSocketAddress(port), processor);
    }

    public ThriftServer(InetSocketAddress address, TProcessor processor) {
        this(address, processor, Integer.MAX_VALUE);
    }

    /**
     * @param maxConnections the most connections served at once; each one holds a worker thread
     */
    public ThriftServer(InetSocketAddress address, TProcessor processor, int maxConnections) {
        this.address = address;
        this.processor = processor;
        this.maxConnections = maxConnections;
    }

    public static void enableLogging() {
        loggingEnabled = true;
    }

    public static void disableLogging() {
        loggingEnabled = false;
    }

    /**
     * Binds the socket and starts serving on a background thread.
     */
    public synchronized void start() throws TTransportException {
        serverSocket = new TServerSocket(address);
        TThreadPoolServer.Args args = new TThreadPoolServer.Args(serverSocket)
                .processor(processor)
                .transportFactory(new TFramedTransport.Factory(MAX_FRAME_SIZE))
                .protocolFactory(new TBinaryProtocol.Factory())
                .minWorkerThreads(Math.min(MIN_WORKER_THREADS, maxConnections))
                .maxWorkerThreads(maxConnections);
        server = new TThreadPoolServer(args);
        serverThread = new Thread(server::serve, "thrift-server-" + getInetSocketAddress().getPort());
        serverThread.setDaemon(true);
        serverThread.start();
        if (loggingEnabled) {
            logger.info("Thrift server listening on " + getInetSocketAddress());
        }
    }

    /**
     * Blocks until the server stops.
     */
    public void run() throws InterruptedException {
        Thread thread;
        synchronized (this) {
            thread = serverThread;
        }
        if (thread != null) {
            thread.join();
        }
    }

    public synchronized void shutdown() {
        if (server != null) {
            server.stop();
            serverSocket.close();
            if (loggingEnabled) {
                logger.info("Thrift server on " + getInetSocketAddress() + " stopped");
            }
        }
    }

    /**
     * The bound address once started (with the actual port when 0 was asked for), else the
     * address asked for.
     */
    public synchronized InetSocketAddress getInetSocketAddress() {
        if (serverSocket != null && serverSocket.getServerSocket() != null) {
            return (InetSocketAddress) serverSocket.getServerSocket().getLocalSocketAddress();
        }
        return address;
    }
}
