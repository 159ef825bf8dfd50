/*
 * Keeps a long-lived streaming POST session open to a message-egress endpoint, turns each
 * server-sent event into a MessageRequest, and hands it to a caller-supplied consumer on one
 * worker thread. Network callbacks append chunks to a buffer until it decodes as a complete
 * ServerSentEvent, then parse its data and add it to a bounded dispatch queue that consumeRequests
 * drains. The session runs either as a Xenon Operation or, when enableNewSessionClients is set, as
 * a Vert.x HttpClient request, and both paths share the success, event, reconnect and error
 * methods. Each end, close or failure of the stream schedules a reconnect, with only one pending
 * at a time, and its delay is chosen from the server's retry hint and the attempt count. Parse and
 * consume failures are reported back to the same URI as a PATCH carrying a MessageResponse, while
 * meters and gauges expose connection state and counts.
 */
package com.vmware.lemans.client.gateway;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.vmware.lemans.client.ClientUtils;
import com.vmware.lemans.client.HttpClientFactory;
import com.vmware.lemans.common.TokenProvider;
import com.vmware.lemans.commons.base.LemansConstants;
import com.vmware.lemans.commons.base.model.MessageRequest;
import com.vmware.lemans.commons.base.model.MessageResponse;
import com.vmware.lemans.commons.base.model.ServiceErrorResponse;
import com.vmware.lemans.commons.base.utils.UriUtils;
import com.vmware.lemans.commons.base.utils.Utils;
import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.ServerSentEvent;
import com.vmware.xenon.common.ServiceRequestSender;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.Json;

import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Consumes messages from the LeMans service and dispatches the event to the supplied function.
 */
public class MessageConsumer {

    public static final String SELF_LINK = "/le-mans/message-consumer";

    /**
     * System property names read once in the constructor; the delay and interval values are in
     * microseconds.
     */
    public static final String PROPERTY_NAME_SESSION_RECONNECT_DELAY_MICROS = "lemans.messageConsumer.sessionReconnectDelayMicros";
    public static final String PROPERTY_NAME_SESSION_RECONNECT_AFTER_TEN_ATTEMPTS_DELAY_MICROS = "lemans.messageConsumer.sessionReconnectAfterTenAttemptsDelayMicros";
    public static final String PROPERTY_NAME_DISPATCH_QUEUE_CAPACITY = "lemans.messageConsumer.dispatchQueueCapacity";
    /**
     * When this interval passes after a successful connect, the client closes the HTTP connection
     * itself and reconnects.
     */
    public static final String PROPERTY_NAME_CONNECTION_EXPIRY_INTERVAL_MICROS = "lemans.client.connectionExpiryIntervalMicros";

    /**
     * Common prefix for every meter and gauge this class registers in the supplied MetricRegistry.
     */
    public static final String STAT_NAME_PREFIX = "lemans.client.messageConsumer.";
    /**
     * Well known key that identifies whether {@link MessageConsumer} is connected or not.
     */
    public static final String STAT_NAME_IS_CONNECTED = STAT_NAME_PREFIX + "isConnected";
    /**
     * Count of messages failed in {@link MessageConsumer}
     */
    public static final String STAT_NAME_MESSAGES_FAILED_COUNT = STAT_NAME_PREFIX + "messagesFailedCount";
    /**
     * Count of messages received in {@link MessageConsumer}
     */
    public static final String STAT_NAME_MESSAGES_RECEIVED_COUNT = STAT_NAME_PREFIX + "messagesReceivedCount";
    /**
     * Count of messages dispatched by {@link MessageConsumer}
     */
    public static final String STAT_NAME_MESSAGES_DISPATCHED_COUNT = STAT_NAME_PREFIX + "messagesDispatchedCount";
    /**
     * Number of attempts to reconnect the message consumer
     */
    public static final String STAT_NAME_RECONNECT_ATTEMPT_COUNT = STAT_NAME_PREFIX + "reconnectAttemptCount";
    /**
     * Count of connection expiries triggered by the Client
     */
    public static final String STAT_NAME_CONNECTION_EXPIRY_COUNT = STAT_NAME_PREFIX + "connectionExpiryCount";

    private static final Logger logger = Logger.getLogger(MessageConsumer.class.getName());

    /**
     * Multiplier applied to the reconnect delay once ten reconnect attempts have been made.
     */
    private static final int DEFAULT_RECONNECT_MULTIPLIER = 5;

    /**
     * Size of the queue that holds requests that we received from the server but have not sent
     * out for processing.
     * <p>
     * This is configurable at construction time.
     */
    private static final int DEFAULT_DISPATCH_QUEUE_SIZE = 1000;

    /**
     * Default delay to wait before attempting to reconnect a re-connection.
     * <p>
     * This is configurable at construction time.
     */
    private static final long DEFAULT_RECONNECT_DELAY_MICROS = TimeUnit.SECONDS
            .toMicros(30);

    /**
     * Delay used when a reconnect should happen immediately, e.g. when the server asks for an
     * immediate retry or the connection has been expired by the client.
     */
    private static final long DEFAULT_IMMEDIATE_RECONNECT_DELAY_MICROS = TimeUnit
            .MILLISECONDS.toMicros(100);

    /**
     * Size of the thread pools used to run the {@link
     * MessageConsumer#scheduledExecutorService} and the connection expiry executor.
     */
    private static final int DEFAULT_SCHEDULER_THREAD_POOL_SIZE = 1;

    /**
     * Reconnect delay used while reconnectAttempt is at most 10.
     */
    private final long sessionReconnectDelayMicros;
    /**
     * Reconnect delay once reconnectAttempt exceeds 10; by default five times the normal delay, so
     * the 30 second default becomes 150 seconds.
     */
    private final long sessionReconnectAfterTenAttemptsDelayMicros;
    private final URI serverUri;
    private final Consumer<MessageRequest> consumerFunction;
    /**
     * Starts at 1, is incremented by reconnectSession before each new session and is reset to 1 by
     * successCallback; a gauge publishes it.
     */
    private final AtomicInteger reconnectAttempt = new AtomicInteger(1);
    /**
     * Bounded buffer between the network callbacks and the consumer thread; because
     * handleServerSentEvent uses add, a full queue throws instead of blocking, and the request is
     * answered with a 503 error.
     */
    private final ArrayBlockingQueue<MessageRequest> dispatchQueue;
    private final MetricRegistry metricsRegistry;
    private final TokenProvider tokenProvider;
    private final ServiceRequestSender serviceRequestSender;
    /**
     * Pending expireHttpConnection task; each successful connect cancels the old one and schedules
     * a new one.
     */
    private ScheduledFuture<?> scheduledConnectionExpiryFuture;

    // ***************************************************************************************************
    // Internal state
    // ***************************************************************************************************

    private boolean isConnected;

    /**
     * Read and written under this object's monitor, so the several failure callbacks one broken
     * session can fire lead to a single scheduled reconnect; close clears it so a pending
     * reconnect does nothing.
     */
    private boolean isReconnectScheduled;

    /**
     * Executor used to run the {@link MessageConsumer#consumeRequests()} method.
     */
    final ExecutorService executor;

    private final ScheduledExecutorService scheduledExecutorService;
    /**
     * Set only on the Xenon path; an enqueue failure fails it, which runs its completion and so
     * schedules a reconnect.
     */
    private Operation currentOp;
    private final boolean enableNewSessionClients;
    private final HttpClient client;
    /**
     * Holds chunks until they form complete JSON; it is reset at session start, after a detected
     * server error response and after a successful decode.
     */
    private Buffer serverSentEventBuffer = Buffer.buffer();

    // Counter that is incremented every time a piece of data is received from the server for which
    // a complete Json representation could not be created.
    private final AtomicLong partialDataReceivedCount = new AtomicLong(0);

    /**
     * Executor used to expire the underlying HttpClient connection.
     */
    private final ScheduledExecutorService scheduledConnectionExpiryExecutor;
    /**
     * The interval after which the underlying HttpClient connection is expired.
     */
    private final long httpConnectionExpiryIntervalMicros;

    /**
     * Streaming request of the current HttpClient session; expireHttpConnection closes its
     * connection.
     */
    private HttpClientRequest request;

    // ***************************************************************************************************
    // Counts
    // ***************************************************************************************************

    private final Meter receivedMeter;
    private final Meter failureMeter;
    private final Meter dispatchMeter;
    private final Meter connectionExpiryMeter;

    /**
     * Uses the Xenon transport and the v1 endpoint, since enableNewSessionClients is passed as
     * false.
     */
    public MessageConsumer(URI lemansServerUri, MetricRegistry metricsRegistry,
                           TokenProvider tokenProvider, Consumer<MessageRequest> consumerFunction,
                           ServiceRequestSender serviceRequestSender, Vertx vertx) {
        this(lemansServerUri, metricsRegistry, tokenProvider, consumerFunction, serviceRequestSender, false, vertx);
    }


    /**
     * Reads the tunables from system properties, picks the endpoint and transport, builds the HTTP
     * client, registers metrics and creates the executors before opening the first session,
     * because the session callbacks use the executors and meters.
     */
    public MessageConsumer(URI lemansServerUri, MetricRegistry metricsRegistry,
                           TokenProvider tokenProvider, Consumer<MessageRequest> consumerFunction,
                           ServiceRequestSender serviceRequestSender,
                           boolean enableNewSessionClients, Vertx vertx) {
        this.consumerFunction = consumerFunction;
        this.sessionReconnectDelayMicros = Long.getLong(
                PROPERTY_NAME_SESSION_RECONNECT_DELAY_MICROS, DEFAULT_RECONNECT_DELAY_MICROS);
        this.sessionReconnectAfterTenAttemptsDelayMicros = Long.getLong(
                PROPERTY_NAME_SESSION_RECONNECT_AFTER_TEN_ATTEMPTS_DELAY_MICROS,
                this.sessionReconnectDelayMicros * DEFAULT_RECONNECT_MULTIPLIER);
        // Defaults to the same session expiration the Xenon operation uses as its expiration.
        this.httpConnectionExpiryIntervalMicros = Long.getLong(PROPERTY_NAME_CONNECTION_EXPIRY_INTERVAL_MICROS, LemansConstants.SESSION_EXPIRATION_MICROS);
        this.dispatchQueue = new ArrayBlockingQueue<>(Integer
                .getInteger(PROPERTY_NAME_DISPATCH_QUEUE_CAPACITY, DEFAULT_DISPATCH_QUEUE_SIZE));
        this.executor = Executors.newSingleThreadExecutor();
        this.tokenProvider = tokenProvider;
        this.serviceRequestSender = serviceRequestSender;
        this.enableNewSessionClients = enableNewSessionClients;
        // The same flag picks both the endpoint version and the transport used by startSession and
        // handleError.
        if (this.enableNewSessionClients) {
            this.serverUri = UriUtils.extendUri(lemansServerUri, "/le-mans/v2/message-egress");
        } else {
            this.serverUri = UriUtils.extendUri(lemansServerUri, "/le-mans/v1/message-egress");
        }
        // Chunks are capped at 65536 bytes, so one large event can arrive in several pieces, which
        // is why handleServerSentEvent accumulates them; the pool size comes from a system
        // property, default 5.
        HttpClientFactory.Builder builder = new HttpClientFactory.Builder()
                .vertx(vertx)
                .useNetworkProxy(true)
                .ssl(true)
                .maxPoolSize(Integer.getInteger("vertx.http-client.connections-per-host"
                        , 5))
                .maxChunkSize(65536);
        this.client = HttpClientFactory.createHttpClient(builder);

        // Counts
        this.metricsRegistry = metricsRegistry;
        this.receivedMeter = this.metricsRegistry.meter(STAT_NAME_MESSAGES_RECEIVED_COUNT);
        this.failureMeter = this.metricsRegistry.meter(STAT_NAME_MESSAGES_FAILED_COUNT);
        this.dispatchMeter = this.metricsRegistry.meter(STAT_NAME_MESSAGES_DISPATCHED_COUNT);
        this.connectionExpiryMeter = this.metricsRegistry.meter(STAT_NAME_CONNECTION_EXPIRY_COUNT);

        // Reads the field at each sample, reporting 1 while connected and 0 otherwise.
        this.metricsRegistry
                .gauge(STAT_NAME_IS_CONNECTED, () -> new Gauge<Integer>() {
                    public Integer getValue() {
                        return MessageConsumer.this.isConnected ? 1 : 0;
                    }
                });

        this.metricsRegistry
                .gauge(STAT_NAME_RECONNECT_ATTEMPT_COUNT, () -> new Gauge<Integer>() {
                    public Integer getValue() {
                        return MessageConsumer.this.reconnectAttempt.get();
                    }
                });

        // Single-threaded pools, so scheduled reconnects run one at a time and expiry tasks run
        // one at a time; the thread names carry the class name.
        this.scheduledExecutorService = Executors.newScheduledThreadPool(DEFAULT_SCHEDULER_THREAD_POOL_SIZE,
                r -> new Thread(r, getClass().getSimpleName() + "-scheduled"));
        this.scheduledConnectionExpiryExecutor = Executors.newScheduledThreadPool(DEFAULT_SCHEDULER_THREAD_POOL_SIZE,
                r -> new Thread(r, getClass().getSimpleName() + "-scheduled-http-client-check"));
        // The session is opened before the consumer loop starts; events that arrive first simply
        // wait in the dispatch queue.
        startSession();
        executor.submit(this::consumeRequests);
    }

    /**
     * Shuts down the executors, cancels any pending reconnect and closes the HTTP client.
     */
    public void close() {
        // Plain shutdown lets an already-scheduled expiry still run by default, but its reconnect
        // call then returns early because the reconnect scheduler is already shut down.
        this.scheduledConnectionExpiryExecutor.shutdown();
        // Cancels any pending reconnect, and from now on scheduleReconnect returns at once.
        this.scheduledExecutorService.shutdownNow();
        // Interrupts the consumer thread blocked in take, which ends consumeRequests.
        this.executor.shutdownNow();
        synchronized (this) {
            // A reconnectSession already running sees the cleared flag and returns without opening
            // a session.
            this.isReconnectScheduled = false;
        }
        this.client.close();
    }

    /**
     * Runs on the single executor thread, blocking on the queue and passing each request to the
     * consumer in arrival order; any error from the consumer is counted and answered with a 500
     * error response, and the loop keeps going until the executor is shut down or the thread is
     * interrupted.
     */
    private void consumeRequests() {
        // Dispatch queued requests until we're asked to shutdown
        while (!this.executor.isShutdown()) {
            MessageRequest request = null;
            try {
                request = this.dispatchQueue.take();
                this.consumerFunction.accept(request);
                this.dispatchMeter.mark();
            } catch (InterruptedException e) {
                // Restores the interrupt status cleared by take before leaving the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable t) {
                this.failureMeter.mark();
                logger.log(Level.SEVERE, String.format("Unable to consume request : %s",
                        Utils.toString(t)));
                //Send error response
                ServiceErrorResponse error = ServiceErrorResponse.create(t, 500);
                // Sends the failed request back with the 500 error, over the same transport as the
                // session.
                handleError(request, error);
            }
        }

        logger.info("No longer consuming requests since we've been asked to shutdown...");
    }

    private void startSession() {
        logger.info("Starting session with Le-Mans Server");
        // Drops leftover partial data from the previous stream so it is not joined to the new
        // stream's first chunk.
        this.serverSentEventBuffer = Buffer.buffer();
        if (this.enableNewSessionClients) {
            startSessionHttpClient();
            return;
        }
        startSessionXenonClient();
    }

    /**
     * Receiving headers marks the session connected, each event chunk goes to
     * handleServerSentEvent, and the completion, which runs on success, failure or expiration,
     * schedules the next reconnect.
     */
    private void startSessionXenonClient() {
        Operation op = Operation.createPost(this.serverUri)
                .setReferer(this.getClass().getSimpleName())
                .addRequestHeader("x-xenon-auth-token", this.tokenProvider.getToken())
                .setExpiration(Utils.fromNowMicrosUtc(LemansConstants.SESSION_EXPIRATION_MICROS))
                .setHeadersReceivedHandler(this::successCallback)
                .setServerSentEventHandler(this::handleServerSentEvent)
                .setCompletion(this::scheduleReconnectXenon);
        // Kept so handleServerSentEvent can fail this session on an enqueue error.
        currentOp = op;
        op.sendWith(this.serviceRequestSender);
    }

    private void startSessionHttpClient() {
        String reconnectionMsg = "Connection with gateway lost, reconnecting";
        // Only status 200 marks the session connected, but the body handlers are set for any
        // status, so an error body also passes through handleServerSentEvent.
        this.request = client.postAbs(this.serverUri.toString(), httpClientResponse -> {
            if (httpClientResponse.statusCode() == 200) {
                successCallback(null);
            }
            // Set a handler for the received chunks
            httpClientResponse.handler(this::handleServerSentEvent);
            httpClientResponse.endHandler((aVoid) -> {
                logger.info(reconnectionMsg);
                // Only this path passes the response, so only a response ending with status 400
                // and a retry-immediately header can trigger the short reconnect delay.
                scheduleReconnectHttpClient(httpClientResponse, null);
            });
        }).putHeader("x-xenon-auth-token", tokenProvider.getToken());
        // The request, connection-close and connection-exception handlers all schedule a
        // normal-delay reconnect; repeats for one session are collapsed by isReconnectScheduled.
        request.exceptionHandler((throwable) -> {
            logger.info(reconnectionMsg);
            scheduleReconnectHttpClient(null, throwable);
        });
        request.connectionHandler((httpConnection) -> {
            httpConnection.closeHandler((aVoid -> {
                logger.info(reconnectionMsg);
                scheduleReconnectHttpClient(null, null);
            }));
            httpConnection.exceptionHandler((throwable -> {
                logger.info(reconnectionMsg);
                scheduleReconnectHttpClient(null, throwable);
            }));
        });
        // Sends the POST with no body; the response then stays open as the event stream.
        this.request.end();
    }

    /**
     * Runs on the expiry executor once the interval has passed since the last connect; closing the
     * connection also fires its close handler, and whichever scheduleReconnect call runs first
     * sets the delay while the other is logged and ignored.
     */
    private void expireHttpConnection() {
        logger.info("Expiring client connection...");
        this.request.connection().close();
        this.connectionExpiryMeter.mark();
        // Requests the short reconnect delay, since the server did not fail.
        scheduleReconnect(null, null, true);
    }

    /**
     * Used as the Xenon headers-received handler and called with null on an HTTP 200; resetting
     * the attempt count to 1 means the next failure waits the normal delay again.
     */
    private void successCallback(Operation ignore) {
        logger.log(Level.INFO, String.format("Successfully connected to %s", this.serverUri));
        this.isConnected = true;
        this.reconnectAttempt.set(1);
        if (this.scheduledConnectionExpiryFuture != null) {
            this.scheduledConnectionExpiryFuture.cancel(true);
        }
        // Restarts the expiry clock from this connect, so each session is closed after at most one
        // interval.
        this.scheduledConnectionExpiryFuture = this.scheduledConnectionExpiryExecutor.schedule(this::expireHttpConnection, this.httpConnectionExpiryIntervalMicros, TimeUnit.MICROSECONDS);
    }

    /**
     * With a null response immediateRetry returns false; the throwable is passed only for logging.
     */
    private void scheduleReconnectHttpClient(HttpClientResponse httpClientResponse, Throwable t) {
        scheduleReconnect(null, t, immediateRetry(httpClientResponse));
    }

    private void scheduleReconnectXenon(Operation o, Throwable t) {
        scheduleReconnect(o, t, immediateRetry(o));
    }

    /**
     * Synchronized with reconnectSession and close so that exactly one reconnect can be pending;
     * it also marks the consumer disconnected for the gauge.
     */
    private synchronized void scheduleReconnect(Operation o, Throwable t, boolean immediateRetry) {
        // After close the scheduler is shut down, so no reconnect is scheduled.
        if (this.scheduledExecutorService.isShutdown()) {
            return;
        }

        if (this.isReconnectScheduled) {
            logger.log(Level.WARNING,
                    "Re-connection has already been scheduled");
            return;
        }

        this.isConnected = false;
        this.isReconnectScheduled = true;

        // The short 100 millisecond delay applies whatever the attempt count.
        if (immediateRetry) {
            logger.fine("Server not having data for this agent. Attempting re-connection");
            this.scheduledExecutorService.schedule(this::reconnectSession,
                    DEFAULT_IMMEDIATE_RECONNECT_DELAY_MICROS,
                    TimeUnit.MICROSECONDS);
        } else if (this.reconnectAttempt.get() <= 10) {
            // Attempts 1 to 10 use the normal delay; with defaults the 11th consecutive failed
            // attempt and later ones wait 150 seconds instead of 30.
            logReconnect(o, t, this.sessionReconnectDelayMicros);

            this.scheduledExecutorService.schedule(this::reconnectSession,
                    this.sessionReconnectDelayMicros,
                    TimeUnit.MICROSECONDS);
        } else {
            logReconnect(o, t, this.sessionReconnectAfterTenAttemptsDelayMicros);

            this.scheduledExecutorService.schedule(this::reconnectSession,
                    this.sessionReconnectAfterTenAttemptsDelayMicros,
                    TimeUnit.MICROSECONDS);
        }
    }

    private boolean immediateRetry(HttpClientResponse httpClientResponse) {
        if (httpClientResponse != null) {
            // Only the presence of the header is checked, not its value.
            return httpClientResponse.statusCode() == 400 &&
                    httpClientResponse.headers().contains("retry-immediately");
        }
        return false;
    }

    private boolean immediateRetry(Operation o) {
        // The null checks cover an operation with no error body or with a body that has no
        // details.
        com.vmware.xenon.common.ServiceErrorResponse error = o.getErrorResponseBody();

        // Immediate retry needs status 400 and SHOULD_RETRY in the error details; anything else
        // uses the attempt-based delay.
        return o.getStatusCode() == 400 &&
                error != null && error.details != null &&
                error.details.contains(com.vmware.xenon.common.ServiceErrorResponse.ErrorDetail.SHOULD_RETRY);
    }

    private void reconnectSession() {
        // The flag is checked and cleared under the lock: if close has cleared it, nothing is
        // started, and clearing it before startSession lets failures of the new session schedule
        // again.
        synchronized (this) {
            if (!this.isReconnectScheduled) {
                return;
            }
            this.isReconnectScheduled = false;
        }

        // Counts every reconnect, including immediate ones, toward the 10-attempt threshold until
        // a connect succeeds.
        this.reconnectAttempt.incrementAndGet();
        startSession();
    }

    /**
     * The status is null on the HttpClient path; the delay is shown in whole seconds rounded down,
     * so 30000000 microseconds prints 30 and 100000 prints 0.
     */
    private void logReconnect(Operation o, Throwable t, long delayMicros) {
        logger.log(Level.INFO,
                String.format("Le-Mans Server connection closed. StatusCode: %d, Exception: %s",
                        o != null ? o.getStatusCode() : null, t != null ? t.getMessage() : null));

        logger.log(Level.INFO,
                String.format("Reconnecting in [%d seconds][Attempt:%d]...",
                        TimeUnit.MICROSECONDS.toSeconds(delayMicros), this.reconnectAttempt.get()));
    }

    /**
     * Adds the chunk to the accumulated buffer and tries to decode the whole buffer; a decode
     * failure is taken as incomplete JSON and the data is kept for the next chunk.
     */
    private void handleServerSentEvent(Buffer chunk) {
        //Let's reconstruct the full buffer and decode the full json
        this.serverSentEventBuffer.appendBuffer(chunk);
        //we may receive a partial Buffer
        if (ClientUtils.handleServerErrorResponse(this.serverSentEventBuffer)) {
            // A recognized server error response discards everything gathered so far.
            this.serverSentEventBuffer = Buffer.buffer();
            return;
        }
        ServerSentEvent serverSentEvent;

        try {
            serverSentEvent = Json.decodeValue(this.serverSentEventBuffer, ServerSentEvent.class);
        } catch (Exception e) {
            logger.warning("Did not get complete Json yet!");
            logger.fine(String.format("partial Json %s", this.serverSentEventBuffer.toString()));
            this.partialDataReceivedCount.incrementAndGet();
            return;
        }
        // Decoded successfully, so the event is dispatched and the buffer cleared.
        handleServerSentEvent(serverSentEvent);
        //reset buffer since we've consumed successfully
        this.serverSentEventBuffer = Buffer.buffer();
    }

    /**
     * Heartbeat events are ignored and not counted; any other event is counted, its data parsed as
     * a MessageRequest and queued for the consumer thread.
     */
    private void handleServerSentEvent(ServerSentEvent serverSentEvent) {
        MessageRequest request = null;
        try {
            if ("heartBeatEvent".equals(serverSentEvent.event)) {
                return;
            }
            this.receivedMeter.mark();
            request = Utils.fromJson(serverSentEvent.data, MessageRequest.class);
            // Throws IllegalStateException when the queue is full, which leads to the 503 path
            // below.
            this.dispatchQueue.add(request);
        } catch (Throwable t) {
            this.failureMeter.mark();
            logger.log(Level.SEVERE, String.format("Unable to enqueue request : %s",
                    Utils.toString(t)));
            //Send error response
            if (this.currentOp != null) {
                // Failing the Xenon operation runs its completion, which schedules a reconnect.
                this.currentOp.fail(t);
            }
            // The request may still be null here if parsing the event data failed.
            ServiceErrorResponse error = ServiceErrorResponse.create(t, 503);
            handleError(request, error);
        }
    }

    /**
     * PATCHes the JSON-encoded response to the egress URI with the auth token; a non-200 reply is
     * only logged and not retried.
     */
    private void sendPatchRequest(MessageResponse response) {
        client.requestAbs(HttpMethod.PATCH, this.serverUri.toString(), (httpClientResponse) -> {
            if (httpClientResponse.statusCode() != 200) {
                logger.warning("Not able to send patch request to Message Egress Verticle");
            }
        }).putHeader("x-xenon-auth-token", this.tokenProvider.getToken()).end(Json.encodeToBuffer(response));

    }

    /**
     * Stamps the response with the current UTC time in microseconds and sends it over the
     * transport that matches the session type.
     */
    private void handleError(MessageRequest request, ServiceErrorResponse error) {
        MessageResponse response = new MessageResponse();
        response.error = error;
        response.request = request;
        response.timeStampMicros = Utils.getSystemNowMicrosUtc();
        if (this.enableNewSessionClients) {
            sendPatchRequest(response);
            return;
        }
        Operation.createPatch(this.serverUri)
                .setReferer(this.getClass().getSimpleName())
                .addRequestHeader("x-xenon-auth-token", this.tokenProvider.getToken())
                .setBody(response)
                .sendWith(this.serviceRequestSender);
    }
}
