/*
 * Keeps a long-lived streaming POST session open to the Le-Mans gateway and reacts to the
 * server-sent events it delivers. A constructor flag picks the transport: a Xenon request sender
 * on the v1 sessions path, or a Vert.x HTTP client on the v2 path. Chunks collect in a buffer
 * until they decode as a ServerSentEvent. Heartbeats only refresh a timestamp,
 * "triggerCommandWatcher" documents call the watcher, and Command documents go to the executor,
 * whose result is patched back to the gateway. Stream end, errors, stale heartbeats and connection
 * expiry all lead to scheduleReconnect, which schedules one delayed restart. stop shuts down all
 * three schedulers and closes the HTTP client.
 */
package com.vmware.lemans.client.gateway;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.vmware.lemans.client.HttpClientFactory;
import com.vmware.lemans.common.TokenProvider;
import com.vmware.lemans.commons.base.LemansConstants;
import com.vmware.lemans.commons.base.model.Command;
import com.vmware.lemans.commons.base.model.ServiceDocument;
import com.vmware.lemans.commons.base.utils.UriUtils;
import com.vmware.lemans.commons.base.utils.Utils;
import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.ServerSentEvent;
import com.vmware.xenon.common.ServiceRequestSender;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.json.Json;

import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client that subscribes to event-stream from the Le-Mans router and invokes appropriate Executors
 */
public class SessionClient {
    private static final Logger logger = LoggerFactory.getLogger(SessionClient.class);

    /**
     * These are system property names read with Long.getLong. Values are in microseconds, and the
     * built-in defaults apply when a property is absent or cannot be parsed as a long.
     */
    public static final String PROPERTY_NAME_SESSION_RECONNECT_AFTER_TEN_ATTEMPTS_DELAY_MICROS =
            "lemans.client.sessionReconnectAfterTenAttemptsDelayMicros";

    public static final String PROPERTY_NAME_SESSION_RECONNECT_AFTER_FIFTEEN_ATTEMPTS_DELAY_MICROS =
            "lemans.client.sessionReconnectAfterFifteenAttemptsDelayMicros";

    public static final String PROPERTY_NAME_HEARTBEAT_CHECK_INTERVAL_MICROS =
            "lemans.client.heartbeatCheckIntervalMicros";

    public static final String PROPERTY_NAME_HEARTBEAT_FAILURE_INTERVAL_MICROS =
            "lemans.client.heartbeatFailureIntervalMicros";

    public static final String PROPERTY_NAME_CONNECTION_EXPIRY_INTERVAL_MICROS =
            "lemans.client.connectionExpiryIntervalMicros";

    /**
     * Each of the three schedulers has a single thread, so tasks on the same executor never
     * overlap.
     */
    private static final int DEFAULT_SCHEDULER_THREAD_POOL_SIZE = 1;
    /**
     * With these defaults the heartbeat is checked every 30 seconds. The session is treated as
     * dead once more than 150 seconds pass without any event.
     */
    private static final long DEFAULT_HEART_BEAT_CHECK_INTERVAL_MICROS = TimeUnit.SECONDS.toMicros(30);
    private static final long DEFAULT_HEART_BEAT_FAILURE_INTERVAL_MICROS = TimeUnit.SECONDS.toMicros(150);
    private final URI lemansServiceUri;


    // delay before attempting to reconnect, after 10 failed attempts.
    private final long sessionReconnectAfterTenAttemptsDelayMicros;

    // delay before attempting to reconnect, after 15 failed attempts.
    private final long sessionReconnectAfterFifteenAttemptsDelayMicros;
    private final TokenProvider tokenProvider;

    /**
     * Starts at 1, goes up by one before each reconnect, and is reset to 1 on a successful
     * connection. Its value picks the delay tier in scheduleReconnect and is also exported as a
     * gauge.
     */
    private final AtomicInteger reconnectAttempt = new AtomicInteger(1);
    private final ScheduledExecutorService scheduledExecutorService;

    private final ServiceRequestSender requestSender;
    private final AtomicBoolean isConnected = new AtomicBoolean(false);
    private final CommandExecutor commandExecutor;
    private final CommandWatcher commandWatcher;
    private final ScheduledExecutorService scheduledHeartBeatCheckExecutor;
    private final ScheduledExecutorService scheduledConnectionExpiryExecutor;
    private final long heartBeatCheckIntervalMicros;
    private final long heartBeatFailureIntervalMicros;
    private final long httpConnectionExpiryIntervalMicros;
    /**
     * Zero means no connection has succeeded yet, and successCallback uses that to start the
     * periodic heartbeat check only once. After that it holds the time of the last success or the
     * last received event.
     */
    private final AtomicLong lastHeartBeatReceivedTimeMicros = new AtomicLong(0);
    /**
     * Id of the most recent Xenon session operation, so that completions of older, superseded
     * operations can be ignored.
     */
    private final AtomicLong currentSessionOpId = new AtomicLong(0);
    private final MetricRegistry metricRegistry;
    private final HttpClient client;
    private final boolean enableNewSessionClients;

    /**
     * Collects raw chunks until they form one complete JSON event. It is replaced with an empty
     * buffer on each session start, after an error response and after each decoded event.
     */
    private Buffer serverSentEventBuffer = Buffer.buffer();

    /**
     * Only the v2 path sets this. expireHttpConnection uses it to close the underlying connection.
     */
    private HttpClientRequest request;
    private ScheduledFuture<?> scheduledConnectionExpiryFuture;

    /**
     * Guarded by this object's monitor. It stays true from scheduling until reconnectSession runs,
     * so several failure signals for one dropped connection produce a single reconnect.
     */
    private boolean isReconnectScheduled;

    private final Meter heartbeatbFailureReconnectAttemptMeter;
    private final Meter sseEventsReceivedMeter;
    private final Meter partialDataReceivedMeter;
    private final Meter httpConnectionExpiryMeter;

    /**
     * Used for the first ten attempts. logReconnect compares a delay against this value to decide
     * whether to report the reconnect as immediate.
     */
    public static final long DEFAULT_RECONNECT_DELAY_MICROS = TimeUnit.MILLISECONDS.toMicros(100);

    /**
     * Reads the tuning values, registers metrics, creates the schedulers and the HTTP client, and
     * then opens the first session, so the caller does not need a separate start call.
     */
    public SessionClient(URI lemansServiceUri,
                         TokenProvider tokenProvider,
                         CommandExecutor commandExecutor,
                         CommandWatcher commandWatcher,
                         ServiceRequestSender requestSender,
                         MetricRegistry metricRegistry,
                         boolean enableNewSessionClients,
                         Vertx vertx) {
        this.tokenProvider = tokenProvider;
        this.lemansServiceUri = lemansServiceUri;
        this.requestSender = requestSender;
        this.commandExecutor = commandExecutor;
        this.commandWatcher = commandWatcher;
        this.metricRegistry = metricRegistry;

        // Defaults are 5 seconds for attempts 11 to 15 and 1 minute for attempt 16 onward.
        this.sessionReconnectAfterTenAttemptsDelayMicros =
                Long.getLong(PROPERTY_NAME_SESSION_RECONNECT_AFTER_TEN_ATTEMPTS_DELAY_MICROS,
                        TimeUnit.SECONDS.toMicros(5));
        this.sessionReconnectAfterFifteenAttemptsDelayMicros =
                Long.getLong(PROPERTY_NAME_SESSION_RECONNECT_AFTER_FIFTEEN_ATTEMPTS_DELAY_MICROS,
                        TimeUnit.MINUTES.toMicros(1));
        this.heartBeatCheckIntervalMicros = Long.getLong(PROPERTY_NAME_HEARTBEAT_CHECK_INTERVAL_MICROS,
                DEFAULT_HEART_BEAT_CHECK_INTERVAL_MICROS);
        this.heartBeatFailureIntervalMicros = Long.getLong(PROPERTY_NAME_HEARTBEAT_FAILURE_INTERVAL_MICROS,
                DEFAULT_HEART_BEAT_FAILURE_INTERVAL_MICROS);
        this.httpConnectionExpiryIntervalMicros = Long.getLong(PROPERTY_NAME_CONNECTION_EXPIRY_INTERVAL_MICROS,
                LemansConstants.SESSION_EXPIRATION_MICROS);


        // The outer lambda is the supplier the registry calls to build the gauge, and the inner
        // lambda is the gauge read on each report. The result is 1 while connected and 0
        // otherwise.
        this.metricRegistry.gauge("lemans.client.sessionclient.is-connected",
                () -> () -> isConnected.get() ? 1 : 0);

        this.metricRegistry.gauge("lemans.client.sessionclient.reconnect.attempt",
                () -> reconnectAttempt::intValue);

        this.heartbeatbFailureReconnectAttemptMeter =
                this.metricRegistry.meter("lemans.client.sessionclient.reconnect.attempt.heartbeat-failure");

        this.sseEventsReceivedMeter =
                this.metricRegistry.meter("lemans.client.sessionclient.received.sse-events");

        this.partialDataReceivedMeter =
                this.metricRegistry.meter("lemans.client.sessionclient.received.partial-data");

        this.httpConnectionExpiryMeter =
                this.metricRegistry.meter("lemans.client.sessionclient.http.connection.expiry");

        this.scheduledHeartBeatCheckExecutor = Executors.newScheduledThreadPool(DEFAULT_SCHEDULER_THREAD_POOL_SIZE,
                (r) -> new Thread(r, getClass().getSimpleName() + "-scheduled-heart-beat-check"));
        this.scheduledExecutorService = Executors.newScheduledThreadPool(DEFAULT_SCHEDULER_THREAD_POOL_SIZE,
                (r) -> new Thread(r, getClass().getSimpleName()  + "-scheduled"));
        this.scheduledConnectionExpiryExecutor =
                Executors.newScheduledThreadPool(DEFAULT_SCHEDULER_THREAD_POOL_SIZE,
                        (r) -> new Thread(r, getClass().getSimpleName() + "-scheduled-http-client-check"));

        this.enableNewSessionClients = enableNewSessionClients;
        // The HTTP client uses the network proxy and TLS. Its pool size comes from the
        // vertx.http-client.connections-per-host property (default 10), and its maximum chunk size
        // is 64 KiB.
        HttpClientFactory.Builder builder = new HttpClientFactory.Builder()
                .vertx(vertx)
                .useNetworkProxy(true)
                .ssl(true)
                .maxPoolSize(Integer.getInteger("vertx.http-client.connections-per-host", 10))
                .maxChunkSize(64 * 1024);
        this.client = HttpClientFactory.createHttpClient(builder);

        startSession();
    }


    private void startSession() {
        logger.info("Starting session with Le-Mans Server");
        // Starting with an empty buffer keeps leftover partial data from a dropped stream from
        // being prefixed to the new stream's first event.
        this.serverSentEventBuffer = Buffer.buffer();

        if (enableNewSessionClients) {
            startSessionHttpClient();
        } else {
            startSessionXenonClient();
        }
    }

    /**
     * The v1 session: headers received count as a successful connection, each event goes to
     * handleServerSentEvent, and the completion, whether success or failure, requests a reconnect.
     */
    private void startSessionXenonClient() {
        URI uri = UriUtils.buildUri(this.lemansServiceUri, "/le-mans/v1/sessions");

        Operation op = Operation.createPost(uri)
            .setReferer(getClass().getSimpleName())
            .addRequestHeader("x-xenon-auth-token", this.tokenProvider.getToken())
            .setExpiration(Utils.fromNowMicrosUtc(LemansConstants.SESSION_EXPIRATION_MICROS))
            .setHeadersReceivedHandler(this::successCallback)
            .setServerSentEventHandler(this::handleServerSentEvent)
            .setCompletion(this::scheduleReconnectXenon);

        // The id is recorded before sending so that this operation's completion is recognised as
        // belonging to the current session.
        this.currentSessionOpId.set(op.getId());
        this.requestSender.sendRequest(op);
    }

    private void startSessionHttpClient() {
        final String reconnectionMsg = "Connection with gateway lost, reconnecting";
        URI uri = UriUtils.buildUri(this.lemansServiceUri, "/le-mans/v2/sessions");

        this.request = this.client.postAbs(uri.toString(), httpClientResponse -> {
                // Only a 200 status counts as connected. The body handler is still attached on
                // other statuses, so an error body reaches handleServerSentEvent, and the end of
                // the body still triggers a reconnect.
                if (httpClientResponse.statusCode() == Operation.STATUS_CODE_OK) {
                    successCallback(null);
                } else {
                    logger.info("Received status code {}", httpClientResponse.statusCode());
                }
                httpClientResponse.handler(this::handleServerSentEvent);
                httpClientResponse.endHandler((aVoid) -> {
                    logger.info(reconnectionMsg);
                    scheduleReconnect(null, null);
                });
            })
            .putHeader("x-xenon-auth-token", this.tokenProvider.getToken());

        // The request, its connection and the response can each report the same failure. The
        // isReconnectScheduled flag turns every call after the first into a no-op.
        this.request.exceptionHandler(throwable -> {
            logger.info(reconnectionMsg);
            scheduleReconnect(null, throwable);
        });

        this.request.connectionHandler(httpConnection -> {
            httpConnection.closeHandler(aVoid -> {
                logger.info(reconnectionMsg);
                scheduleReconnect(null, null);
            });
            httpConnection.exceptionHandler(throwable -> {
                logger.info(reconnectionMsg);
                scheduleReconnect(null, throwable);
            });
        });

        this.request.end();
    }

    /**
     * Runs one expiry interval after each successful connection. In v2 mode it closes the current
     * connection, which may also fire the close handler, and the dedup flag absorbs that second
     * signal. In Xenon mode request is null, so only the reconnect happens.
     */
    private void expireHttpConnection() {
        logger.info("Expiring client connection...");
        if (this.request != null) {
            this.request.connection().close();
        }
        this.httpConnectionExpiryMeter.mark();
        scheduleReconnect(null, null);
    }

    /**
     * Completion handler for Xenon session operations. A completion whose id differs from
     * currentSessionOpId belongs to an earlier session and is dropped, so it cannot restart a
     * session that is already being replaced.
     */
    private void scheduleReconnectXenon(Operation o, Throwable t) {
        // if o is null, process the request immediately.
        if (o != null && this.currentSessionOpId.get() != o.getId()) {
            logger.info("Not scheduling reconnection since the operation id does not match currentSessionOpId");
            return;
        }

        this.scheduleReconnect(o, t);
    }

    /**
     * Delay tiers by attempt count: attempts 1 to 10 wait 100 ms, 11 to 15 wait the ten-attempts
     * delay (5 s by default), and 16 onward wait the fifteen-attempts delay (1 minute by default).
     * For example, attempt 12 waits 5 seconds.
     */
    private synchronized void scheduleReconnect(Operation o, Throwable t) {
        // After stop has called shutdownNow, isShutdown is true, so no new reconnect task is
        // scheduled.
        if (this.scheduledExecutorService.isShutdown()) {
            return;
        }

        if (this.isReconnectScheduled) {
            logger.warn("Re-connection has already been scheduled");
            return;
        }

        this.isReconnectScheduled = true;
        // The connection is marked down as soon as the loss is noticed, not when the reconnect
        // runs.
        this.isConnected.set(false);

        if (this.reconnectAttempt.get() <= 10) {
            logReconnect(o, t, DEFAULT_RECONNECT_DELAY_MICROS);
            this.scheduledExecutorService.schedule(this::reconnectSession, DEFAULT_RECONNECT_DELAY_MICROS,
                    TimeUnit.MICROSECONDS);
        } else if (this.reconnectAttempt.get() <= 15) {
            logReconnect(o, t, this.sessionReconnectAfterTenAttemptsDelayMicros);
            this.scheduledExecutorService.schedule(this::reconnectSession,
                    this.sessionReconnectAfterTenAttemptsDelayMicros, TimeUnit.MICROSECONDS);
        } else {
            logReconnect(o, t, this.sessionReconnectAfterFifteenAttemptsDelayMicros);
            this.scheduledExecutorService.schedule(this::reconnectSession,
                    this.sessionReconnectAfterFifteenAttemptsDelayMicros,
                    TimeUnit.MICROSECONDS);
        }
    }

    /**
     * Clears the flag under the lock before reconnecting, so failures of the new attempt can
     * schedule the next one. If stop has already cleared the flag, the task returns without
     * reconnecting.
     */
    private void reconnectSession() {
        synchronized (this) {
            if (!this.isReconnectScheduled) {
                return;
            }

            this.isReconnectScheduled = false;
        }
        // The counter is raised before the new session starts. A later success resets it, and
        // repeated failures move it into the longer delay tiers.
        this.reconnectAttempt.incrementAndGet();
        startSession();
    }

    /**
     * Example with the defaults: if the last event came at time 0, a check at 180 seconds finds
     * 180 > 150 and requests a reconnect. The check keeps running across reconnects, and repeat
     * requests while one is pending are deduplicated.
     */
    private void checkHeartBeatInterval() {
        if (this.heartBeatFailureIntervalMicros < Utils.getSystemNowMicrosUtc()
                - this.lastHeartBeatReceivedTimeMicros.get()) {
            logger.info("Reconnecting since the last heart beat received on {} is beyond the failure interval of {} micros",
                    this.lastHeartBeatReceivedTimeMicros.get(), this.heartBeatFailureIntervalMicros);
            this.heartbeatbFailureReconnectAttemptMeter.mark();
            scheduleReconnect(null, null);
        }
    }

    private void logReconnect(Operation o, Throwable t, long delayMicros) {
        logger.info("Le-Mans Server connection lost. StatusCode: {}, Exception: {}",
                (o != null ? o.getStatusCode() : null),
                (t != null ? t.getMessage() : null));
        // Any other delay is printed in whole seconds, truncated. For example, 5,000,000
        // microseconds prints as 5.
        if (delayMicros == DEFAULT_RECONNECT_DELAY_MICROS) {
            logger.info("Reconnecting immediately [Attempt:{}]...", this.reconnectAttempt.get());
        } else {
            logger.info("Reconnecting in [{} seconds][Attempt:{}]...",
                    TimeUnit.MICROSECONDS.toSeconds(delayMicros), this.reconnectAttempt.get());
        }
    }

    /**
     * The Operation parameter is not used, and the v2 path passes null.
     */
    private void successCallback(Operation ignore) {
        logger.info("Successfully connected to Le-Mans Server");
        this.isConnected.set(true);
        this.reconnectAttempt.set(1);

        // Because the timestamp is set further down, only the first success finds it at zero. The
        // periodic heartbeat check is therefore scheduled exactly once per client.
        if (this.lastHeartBeatReceivedTimeMicros.get() == 0) {
            this.scheduledHeartBeatCheckExecutor.scheduleAtFixedRate(this::checkHeartBeatInterval,
                    this.heartBeatCheckIntervalMicros, this.heartBeatCheckIntervalMicros,
                    TimeUnit.MICROSECONDS);
        }

        // Cancelling the previous timer leaves a single pending expiry, counted from the most
        // recent successful connection.
        if (this.scheduledConnectionExpiryFuture != null) {
            this.scheduledConnectionExpiryFuture.cancel(true);
        }
        this.scheduledConnectionExpiryFuture = this.scheduledConnectionExpiryExecutor
                .schedule(this::expireHttpConnection, this.httpConnectionExpiryIntervalMicros, TimeUnit.MICROSECONDS);
        // Refreshing the timestamp here gives each new session a full failure interval before the
        // heartbeat check can fire.
        this.lastHeartBeatReceivedTimeMicros.set(Utils.getSystemNowMicrosUtc());
        notifyCommandWatcher();
    }

    /**
     * Example: if an event arrives split across two chunks, the first decode fails, the
     * partial-data meter is marked and the buffer is kept. The second chunk completes the JSON,
     * the event is handled and the buffer is emptied.
     */
    private void handleServerSentEvent(Buffer chunk) {
        this.serverSentEventBuffer.appendBuffer(chunk);

        // check if this is an error response (all successful responses are valid json)
        if (com.vmware.lemans.client.ClientUtils.handleServerErrorResponse(this.serverSentEventBuffer)) {
            this.serverSentEventBuffer = Buffer.buffer();
            return;
        }

        ServerSentEvent serverSentEvent;
        try {
            serverSentEvent = Json.decodeValue(this.serverSentEventBuffer, ServerSentEvent.class);
        } catch (Exception e) {
            logger.warn("Did not get complete Json yet!");
            logger.debug("partial Json [{}]", this.serverSentEventBuffer.toString());
            this.partialDataReceivedMeter.mark();
            return;
        }

        handleServerSentEvent(serverSentEvent);
        this.serverSentEventBuffer = Buffer.buffer();
    }

    /**
     * Every decoded event, not only heartbeats, refreshes the liveness timestamp.
     */
    private void handleServerSentEvent(ServerSentEvent serverSentEvent) {
        this.sseEventsReceivedMeter.mark();

        this.lastHeartBeatReceivedTimeMicros.set(Utils.getSystemNowMicrosUtc());

        // Non-heartbeat data is parsed as a ServiceDocument first. A null document or missing kind
        // is logged and ignored, and kinds other than the two handled below are dropped without
        // logging.
        if (serverSentEvent.data.equals("heartBeatEvent")) {
            logger.info("Received heart-beat event");
        } else {
            ServiceDocument document = Utils.fromJson(serverSentEvent.data, ServiceDocument.class);
            if (document == null || document.documentKind == null) {
                logger.info("Unknown event received: [{}]", Utils.toJsonHtml(serverSentEvent));
                return;
            }

            if (document.documentKind.equals("triggerCommandWatcher")) {
                notifyCommandWatcher();
            } else if (document.documentKind.equals("com:vmware:lemans:common:model:Command")) {
                Command command = Utils.fromJson(serverSentEvent.data, Command.class);
                notifyExecutor(command);
            }
        }
    }

    /**
     * Failures of the watcher are only logged and do not affect the session.
     */
    private void notifyCommandWatcher() {
        this.commandWatcher.watchCommands()
            .whenComplete((aVoid, th) -> {
                if (th != null) {
                    logger.error("Failed to fetch command. Exception: {}", Utils.toString(th));
                }
            });
    }

    /**
     * The executor's resulting command is patched back over the same transport the session uses:
     * the Vert.x client in v2 mode, or the Xenon request sender otherwise.
     */
    private void notifyExecutor(Command command) {
        this.metricRegistry.meter("lemans.client.executor.total").mark();
        this.commandExecutor.executeCommand(command)
                .whenComplete((command1, th) -> {
                    // When execution fails, the error is logged and no patch is sent for that
                    // command.
                    if (th != null) {
                        logger.error("Failed notifying command executor due to {}", Utils.toString(th));
                        return;
                    }

                    if (enableNewSessionClients) {
                        ClientUtils.patchCommandInGateway(command1,
                               this.metricRegistry,
                               this.lemansServiceUri,
                               this.tokenProvider,
                               this.client)
                               .whenComplete(this::patchCommandInGatewayHandler);
                    } else {
                        ClientUtils.patchCommandInGateway(command1,
                                this.metricRegistry,
                                this.lemansServiceUri,
                                this.tokenProvider,
                                this.requestSender,
                                SessionClient.class.getSimpleName())
                                .whenComplete(this::patchCommandInGatewayHandler);
                    }
                });
    }

    private void patchCommandInGatewayHandler(Void aVoid, Throwable th) {
        if (th != null) {
            logger.error("Failed sending patch command to gateway due to {}", Utils.toString(th));
        }
    }

    /**
     * Clearing the flag first makes any reconnect task that is already running return early.
     * shutdownNow then drops pending scheduled tasks, and closing the client ends the HTTP
     * transport.
     */
    public void stop() {
        synchronized (this) {
            this.isReconnectScheduled = false;
        }

        if (this.scheduledConnectionExpiryExecutor != null) {
            this.scheduledConnectionExpiryExecutor.shutdownNow();
        }

        if (this.scheduledExecutorService != null) {
            this.scheduledExecutorService.shutdownNow();
        }

        if (this.scheduledHeartBeatCheckExecutor != null) {
            this.scheduledHeartBeatCheckExecutor.shutdownNow();
        }

        this.client.close();
    }
}
