/*
 * Sends Xenon operations through a ServiceRequestSender and resends them after a fixed delay while
 * a retry predicate accepts the outcome, exposing the final response or error as a
 * CompletableFuture. Each attempt builds a fresh operation from the supplier, and the remaining
 * retry count travels down the recursive calls that the host schedules.
 */
package com.vmware.saasops.common;

import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.ServiceHost;
import com.vmware.xenon.common.ServiceRequestSender;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.logging.Logger;

public class RetryRequestSender {

    private final Logger logger;
    /**
     * Five seconds, in milliseconds.
     */
    private static final long DEFAULT_RETRY_INTERVAL = 1000 * 5;

    private final ServiceHost host;
    private final ServiceRequestSender requestSender;
    private final long retryIntervalMillis;

    public RetryRequestSender(ServiceHost host, ServiceRequestSender requestSender) {
        this(host, requestSender, DEFAULT_RETRY_INTERVAL);
    }

    public RetryRequestSender(ServiceHost host, ServiceRequestSender requestSender, long retryIntervalMillis) {
        this.logger = Logger.getLogger(this.getClass().getName());
        this.host = host;
        this.requestSender = requestSender;
        this.retryIntervalMillis = retryIntervalMillis;
    }

    public CompletableFuture<Operation> sendRequest(int retries, Supplier<Operation> opSupplier, Runnable retryHandler) {
        // The default predicate retries only on unknown-host or refused-connection errors.
        return sendRequest(retries, opSupplier, RetryRequestSender.this::connectionFailed, retryHandler);
    }

    public CompletableFuture<Operation> sendRequest(int retries, Supplier<Operation> opSupplier,
                                                    BiFunction<Operation, Throwable, Boolean> retryNeeded, Runnable retryHandler) {
        final CompletableFuture<Operation> deferred = new CompletableFuture<>();
        sendOperationWithRetry(retries, deferred, opSupplier, retryNeeded, retryHandler);
        return deferred;
    }

    /**
     * retries counts resends after the first try: with retries = 2 and a refused connection every
     * time, the request goes out three times, 5 seconds apart by default, and then the future
     * fails with the last error.
     */
    private void sendOperationWithRetry(int retries, CompletableFuture<Operation> deferred,
                                        Supplier<Operation> opSupplier, BiFunction<Operation, Throwable, Boolean> retryNeeded,
                                        Runnable retryHandler) {
        Operation op = opSupplier.get();
        op.nestCompletion((response, e) -> {
            if (retryNeeded.apply(response, e)) {
                if (retries > 0) {
                    logger.warning(() -> String.format("Failed to send request to %s. Will retry.", op.getUri()));
                    // The handler runs synchronously before the next attempt is scheduled, once
                    // per retry.
                    retryHandler.run();
                    host.schedule(() -> sendOperationWithRetry(retries - 1, deferred, opSupplier, retryNeeded, retryHandler), retryIntervalMillis, TimeUnit.MILLISECONDS);
                } else {
                    logger.severe("Failed to post request to mgmt plane. Exhausted retries.");
                    // If the predicate asked for a retry on a response without an exception, an
                    // IllegalStateException naming the URI is used as the failure.
                    deferred.completeExceptionally(e != null ? e
                            : new IllegalStateException("Request to " + op.getUri() + " failed. Exhausted retries."));
                }
            } else if (e != null) {
                deferred.completeExceptionally(e);
            } else {
                deferred.complete(response);
            }
        });
        requestSender.sendRequest(op);
    }

    /**
     * Returns true if the failure is a connection failure (unknown host or refused connection),
     * which is assumed to be transient and therefore worth retrying.
     */
    private Boolean connectionFailed(Operation op, Throwable ex) {
        if (ex == null) {
            return false;
        }
        // Only the throwable itself is checked, so a connection error wrapped as the cause of
        // another exception does not trigger a retry.
        return ex instanceof UnknownHostException || ex instanceof ConnectException;
    }

}
