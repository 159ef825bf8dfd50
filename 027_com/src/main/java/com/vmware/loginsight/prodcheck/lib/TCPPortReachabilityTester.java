/*
 * Tests whether a TCP connection can be opened to one fixed address and port. canConnect opens an
 * asynchronous channel, starts a connect and waits up to the timeout. Once the connect has
 * started, the channel is closed whatever the outcome. The result is a pair: true with no reason
 * on success, or false with a CannotConnectReason that classifies the failure.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.Logger;

public class TCPPortReachabilityTester {
    private static final Logger logger = CustomLogger.getLogger(TCPPortReachabilityTester.class);
    private final LogWarningSuppressor suppressedWarning =
            new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(5));

    /**
     * Built from an already resolved address, so canConnect does no name lookup of its own.
     */
    private final InetSocketAddress target;

    /**
     * SYSTEM_ISSUE covers local failures, such as opening the channel or an interrupted wait;
     * UNKNOWN covers connect errors other than refused or no route.
     */
    public enum CannotConnectReason {
        UNKNOWN,
        SYSTEM_ISSUE,
        CONNECTION_REFUSED,
        NO_ROUTE,
        TIMEOUT
    }

    public TCPPortReachabilityTester(InetAddress targetHost, int port) {
        target = new InetSocketAddress(targetHost, port);
    }

    /**
     * Takes milliseconds. An int argument selects the seconds overload instead, so canConnect(5)
     * waits five seconds while canConnect(5L) waits five milliseconds.
     */
    public Pair<Boolean, Optional<CannotConnectReason>> canConnect(long timeoutMillis) {
        AsynchronousSocketChannel asocket = null;
        try {
            asocket = AsynchronousSocketChannel.open();
            asocket.setOption(StandardSocketOptions.TCP_NODELAY, true);
        } catch (IOException e) {
            logWarning(e);
            return new Pair<Boolean, Optional<CannotConnectReason>>(false, Optional.of(CannotConnectReason.SYSTEM_ISSUE));
        }
        Future<Void> fConnect = asocket.connect(target);
        try {
            // The wait throws ExecutionException when the connect itself fails, and
            // TimeoutException when the connect is still pending at the deadline.
            fConnect.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            logWarning(e);
            Throwable cause = e.getCause();
            // The cause decides the reason: ConnectException means refused, NoRouteToHostException
            // means no route, and anything else is UNKNOWN.
            if (cause instanceof ConnectException) {
                return new Pair<Boolean, Optional<CannotConnectReason>>(false, Optional.of(CannotConnectReason.CONNECTION_REFUSED));
            } else if (cause instanceof NoRouteToHostException) {
                return new Pair<Boolean, Optional<CannotConnectReason>>(false, Optional.of(CannotConnectReason.NO_ROUTE));
            } else {
                return new Pair<Boolean, Optional<CannotConnectReason>>(false, Optional.of(CannotConnectReason.UNKNOWN));
            }
        } catch (TimeoutException e) {
            logWarning(e);
            return new Pair<Boolean, Optional<CannotConnectReason>>(false, Optional.of(CannotConnectReason.TIMEOUT));
        } catch (InterruptedException e) {
            logWarning(e);
            return new Pair<Boolean, Optional<CannotConnectReason>>(false, Optional.of(CannotConnectReason.SYSTEM_ISSUE));
        } finally {
            // Runs after every outcome once the connect has started, including timeouts where the
            // connect is still pending; errors from close are ignored.
            try {
                asocket.close();
            } catch (Exception e) {

            }
        }
        return new Pair<Boolean, Optional<CannotConnectReason>>(true, Optional.empty());
    }

    public Pair<Boolean, Optional<CannotConnectReason>> canConnect(int timeoutSeconds) {
        return canConnect(TimeUnit.SECONDS.toMillis(timeoutSeconds));
    }

    /**
     * Each failure path above reports through the suppressor, giving the host name, address, port
     * and exception message.
     */
    private void logWarning(Exception e) {
        suppressedWarning.warn(String.format("Could not reach host %s with %s address at port %d. Reason's message: %s",
                target.getHostName(), target.getAddress(), target.getPort(), e.getMessage()));
    }
}
