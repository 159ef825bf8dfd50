/*
 * Runs a small Thrift server whose service tracks request tokens with an RPCCancellationManager,
 * and connects a client pool to it for each test. setUp builds a fresh service, creates the server
 * on an open local port, serves it on its own thread, then builds the pool; teardown stops the
 * server. someMethod reports whether its token was cancelled after a pause or a latch handshake,
 * checkCancel polls for cancellation, and cancel cancels a token and releases a latch. The latches
 * are static and shared, so a test must replace them before a latch-driven call.
 */
package com.vmware.loginsight.commons.rpc.cancellation;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.rpc.clientconnpool.ClientConnectionPool;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessorFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.THsHaServer;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.junit.After;
import org.junit.Before;

/**
 * Unit Test Base that sets up a simple Thrift RPC service for cancellable
 * calls.
 */
public class CancellableRPCTestBase {
    protected static final String CANCELLED     = "cancelled";
    protected static final String NOT_CANCELLED = "not cancelled";
    protected static final String WHUT          = "whut?";

    /**
     * An arg1 of this value makes someMethod use the latch handshake instead of a fixed sleep.
     */
    protected static final int ARG_USE_LATCHES = 137;
    /**
     * At a count of zero, await returns at once, so someMethod only blocks once a test installs
     * latches with a nonzero count.
     */
    protected static CountDownLatch serviceReady    = new CountDownLatch(0);
    protected static CountDownLatch cancelThreadDone= new CountDownLatch(0);

    protected CancellableServiceImplementation serviceImplementation;
    protected TServer        server;
    protected String         hostname;
    protected int            port;
    protected ClientConnectionPool<DummyCancellableService.Iface, DummyCancellableService.Client> clientPool;


    /**
     * Generate the next request token from a monotonically increasing sequence.
     * The same UUID is used as client ID for all tokens generated in the same process.
     */
    private static final String uniqueID = RPCCancellationToken.generateClientID();
    private static final AtomicLong seq = new AtomicLong(0);
    /**
     * The sequence starts at 0 and incrementAndGet is used, so the first token is hashed from 1.
     */
    public static String nextRequestToken() {
          RPCCancellationToken t = new RPCCancellationToken(uniqueID, seq.incrementAndGet());
          return t.value;
    }

    /**
     * Simple service implementation.
     */
    public static class CancellableServiceImplementation implements DummyCancellableService.Iface {

        /**
         * A new service is built in each setUp, so tokens and registered policies do not carry
         * over between tests.
         */
        private final RPCCancellationManager cancellationManager = new RPCCancellationManager();
        /**
         * Throws IllegalStateException unless this class has a public method named someMethod.
         */
        private final CancellableMethodName someMethodProvider = new CancellableMethodName(this, "someMethod");


        /**
         * Notify the client when we are ready for a cancellation to occur.
         * Wait for the client to tell us that it is OK to continue before returning.
         */
        public SomeResult someMethod(SomeRequest req) {
            // A token already known to a policy is not added again; the result of add is ignored
            // here.
            cancellationManager.add(req.requestToken, someMethodProvider);

            try {
                SomeResult result = new SomeResult(req.getArg1(), WHUT);
                if (req.getArg1() == ARG_USE_LATCHES) {
                    // Notify client we are ready for a cancellation to occur.
                    // Wait for client to finish before returning.
                    serviceReady.countDown();
                    try {
                        // Blocks until cancel counts this latch down, so the status read below
                        // follows the client's cancel.
                        cancelThreadDone.await();
                    } catch (Exception e) {
                        // ignore
                    }
                } else {
                    try {
                        // Without latches, the 250 ms pause leaves time for a cancel call to
                        // arrive on another worker thread.
                        Thread.sleep(250L);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                // Under the default policy a cancelled token has been removed, and a missing token
                // counts as cancelled.
                result.s = cancellationManager.isCancelled(req.getRequestToken()) ? CANCELLED : NOT_CANCELLED;
                return result;
            } finally {
                // Runs even when the call throws, so under the default policy the token never
                // outlives the request.
                cancellationManager.finishRpc(req.requestToken);
            }
        }

        public SomeResult anotherMethod(int arg1, long arg2) {
            return new SomeResult(arg1, "arg2: " + arg2);
        }

        // Thread.sleep(maxwait) unless the rpc gets cancelled.
        public boolean checkCancel(CheckCancelRequest req) throws TException {
            long wait = 0;
            // Polls every 100 ms; with maxWait 250 it checks at 0, 100 and 200 ms, then returns
            // false. A token never added counts as cancelled, so this returns true at once.
            while (wait < req.getMaxWait()) {
                if (cancellationManager.isCancelled(req.getRequestToken())) {
                    return true;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    // ignore
                }
                wait += 100;
            }
            return false;
        }

        public void cancel(String requestToken) {
            cancellationManager.cancel(requestToken);
            // Counted down only after cancel returns, which can take up to about 5 seconds of
            // retries if the token has not been added yet.
            cancelThreadDone.countDown();
        }

        public boolean testIsCancelled(String requestToken) {
            return cancellationManager.isCancelled(requestToken);
        }

        public void registerCancellationPolicy(RPCCancellationPolicy policy) {
            // Keyed by someMethod, so tokens that someMethod adds afterwards go to this policy.
            this.cancellationManager.registerPolicy(someMethodProvider, policy);
        }
    } // Implementation


    /**
     * Create a thrift server on a free local port.
     */
    public  void createServer()throws Exception {
        // Find the server's environment
        //
        int port = NetUtils.pickOpenPort();
        String hostname = NetUtils.LOCALHOST;

        // Thrift Voodoo
        TNonblockingServerSocket tServerSocket =
                new TNonblockingServerSocket(new TNonblockingServerSocket.NonblockingAbstractServerSocketArgs().bindAddr(new InetSocketAddress(hostname, port)));

        THsHaServer.Args args = new THsHaServer.Args(tServerSocket);
        // Using fixed number on server
        args.minWorkerThreads = 10;
        // Ten fixed workers let a blocked someMethod and the cancel call that releases it run on
        // separate threads.
        args.maxWorkerThreads = 10;
        args.protocolFactory(new TBinaryProtocol.Factory(false, true));
        args.processorFactory(new TProcessorFactory(new DummyCancellableService.Processor(serviceImplementation)));
        // THsHaServer reads framed messages, so clients must use a framed transport to talk to it.
        args.transportFactory(new TFramedTransport.Factory());
        final TServer server = new THsHaServer(args);

        // The locals shadow these fields, so the fields are set only once the server is built.
        this.port = port;
        this.hostname = hostname;
        this.server = server;
    }

    public void startServer() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // serve blocks until stop is called, so it runs on its own thread.
                server.serve();
            }
        };
        thread.start();
    }

    public void shutdownServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Must come before createServer, because the processor is built around this instance.
        this.serviceImplementation = new CancellableServiceImplementation();
        createServer();
        startServer();
        // Built after the server thread starts, using the port and hostname that createServer
        // stored.
        clientPool =
                new ClientConnectionPool<DummyCancellableService.Iface, DummyCancellableService.Client>(
                        DummyCancellableService.Iface.class,
                        DummyCancellableService.Client.class,
                        hostname,
                        port);
    }

    @After
    public void teardown() throws Exception {
        shutdownServer();
        System.out.println("teardown");
    }
}
