/*
 * Keeps a WebSocket session open to the gateway's v3 sessions endpoint, decodes binary messages
 * into server-sent events, and hands commands to a command executor and a command watcher. The
 * constructor reads timing settings from system properties, registers metrics, builds an SSL HTTP
 * client and opens the session at once. Connect failures, exceptions, close and end events, a
 * stale heartbeat and the periodic connection expiry all go through scheduleReconnect. Under the
 * object's lock, it allows one pending reconnect and picks a delay from the attempt count;
 * reconnectSession then opens a new socket. A pong marks success, and stop clears the pending flag
 * and shuts the executors down so no further reconnect runs.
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
import com.vmware.xenon.common.ServerSentEvent;

import io.netty.handler.codec.http.HttpScheme;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.WebSocket;
import io.vertx.core.http.WebSocketConnectOptions;
import io.vertx.core.http.impl.headers.VertxHttpHeaders;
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

public class SessionClientV3 {

    private static final Logger logger = LoggerFactory.getLogger(SessionClientV3.class);

    private static final int DEFAULT_SCHEDULER_THREAD_POOL_SIZE = 1;

    /**
     * System property for the reconnect delay used on attempts 11 to 15; the constructor defaults
     * it to 5 seconds.
     */
    public static final String PROPERTY_NAME_SESSION_RECONNECT_AFTER_TEN_ATTEMPTS_DELAY_MICROS =
            "lemans.client.sessionReconnectAfterTenAttemptsDelayMicros";

    /**
     * System property for the reconnect delay used from attempt 16 on; the constructor defaults it
     * to 1 minute.
     */
    public static final String PROPERTY_NAME_SESSION_RECONNECT_AFTER_FIFTEEN_ATTEMPTS_DELAY_MICROS =
            "lemans.client.sessionReconnectAfterFifteenAttemptsDelayMicros";

    /**
     * Delay for the first ten attempts, 100 ms or 100000 micros; logReconnect compares against
     * this value to print "immediately".
     */
    public static final long DEFAULT_RECONNECT_DELAY_MICROS =
            TimeUnit.MILLISECONDS.toMicros(100);

    public static final String PROPERTY_NAME_HEARTBEAT_CHECK_INTERVAL_MICROS =
            "lemans.client.heartbeatCheckIntervalMicros";

    public static final String PROPERTY_NAME_HEARTBEAT_FAILURE_INTERVAL_MICROS =
            "lemans.client.heartbeatFailureIntervalMicros";

    private static final long DEFAULT_HEART_BEAT_CHECK_INTERVAL_MICROS =
            TimeUnit.SECONDS.toMicros(30);

    private static final long DEFAULT_HEART_BEAT_FAILURE_INTERVAL_MICROS =
            TimeUnit.SECONDS.toMicros(150); // 5 times the heart-beat interval

    /**
     * The interval after which the session connection is closed and re-established.
     */
    public static final String PROPERTY_NAME_CONNECTION_EXPIRY_INTERVAL_MICROS =
            "lemans.client.connectionExpiryIntervalMicros";

    /**
     * Caps a single WebSocket message; the constructor defaults it to 2 * 1024 * 1024 = 2097152
     * bytes.
     */
    public static final String PROPERTY_NAME_MAX_WEBSOCKET_MESSAGE_SIZE_BYTES =
            "lemans.client.maxWebSocketMessageSizeBytes";

    private final URI lemansServiceUri;

    // Configurable reconnect intervals
    private final long sessionReconnectAfterTenAttemptsDelayMicros;
    private final long sessionReconnectAfterFifteenAttemptsDelayMicros;

    private final TokenProvider tokenProvider;

    /**
     * Starts at 1 and is incremented before each reconnect; successCallback resets it to 1, and
     * scheduleReconnect uses it to pick the delay tier.
     */
    private final AtomicInteger reconnectAttempt = new AtomicInteger(1);

    private final ScheduledExecutorService scheduledExecutorService;

    /**
     * Set true by successCallback and false when a reconnect is scheduled; published as a 1/0
     * gauge.
     */
    private final AtomicBoolean isConnected = new AtomicBoolean(false);

    private final CommandExecutor commandExecutor;
    private final CommandWatcher commandWatcher;

    /**
     * The heartbeat check, the reconnects and the expiry each run on their own single-thread
     * scheduler, so one can't block another.
     */
    private final ScheduledExecutorService scheduledHeartBeatCheckExecutor;
    private final ScheduledExecutorService scheduledConnectionExpiryExecutor;

    private final long heartBeatCheckIntervalMicros;
    private final long heartBeatFailureIntervalMicros;
    private final long httpConnectionExpiryIntervalMicros;

    /**
     * Zero means no successful connection yet, which makes successCallback start the heartbeat
     * checker once; every decoded event refreshes it.
     */
    private final AtomicLong lastHeartBeatReceivedTimeMicros = new AtomicLong(0);

    private final MetricRegistry metricRegistry;

    private final HttpClient client;

    /**
     * Replaced on each successful handshake and read by the handlers, the heartbeat check, the
     * expiry task and stop.
     */
    private WebSocket webSocket;
    private ScheduledFuture<?> scheduledConnectionExpiryFuture;

    /**
     * Guarded by this object's lock; true from scheduleReconnect until reconnectSession runs, so
     * several handlers firing for one lost connection cause only one reconnect.
     */
    private boolean isReconnectScheduled;

    private final Meter heartbeatbFailureReconnectAttemptMeter;
    private final Meter sseEventsReceivedMeter;
    private final Meter httpConnectionExpiryMeter;

    public SessionClientV3(URI lemansServiceUri,
                           TokenProvider tokenProvider,
                           CommandExecutor commandExecutor,
                           CommandWatcher commandWatcher,
                           MetricRegistry metricRegistry,
                           Vertx vertx) {

        this.tokenProvider = tokenProvider;
        this.lemansServiceUri = lemansServiceUri;
        this.commandExecutor = commandExecutor;
        this.commandWatcher = commandWatcher;
        this.metricRegistry = metricRegistry;

        // Long.getLong returns the given default when the property is absent or not a valid long.
        this.sessionReconnectAfterTenAttemptsDelayMicros = Long.getLong(
                PROPERTY_NAME_SESSION_RECONNECT_AFTER_TEN_ATTEMPTS_DELAY_MICROS,
                TimeUnit.SECONDS.toMicros(5)
        );

        this.sessionReconnectAfterFifteenAttemptsDelayMicros = Long.getLong(
                PROPERTY_NAME_SESSION_RECONNECT_AFTER_FIFTEEN_ATTEMPTS_DELAY_MICROS,
                TimeUnit.MINUTES.toMicros(1)
        );

        this.heartBeatCheckIntervalMicros = Long.getLong(
                PROPERTY_NAME_HEARTBEAT_CHECK_INTERVAL_MICROS,
                DEFAULT_HEART_BEAT_CHECK_INTERVAL_MICROS
        );

        this.heartBeatFailureIntervalMicros = Long.getLong(
                PROPERTY_NAME_HEARTBEAT_FAILURE_INTERVAL_MICROS,
                DEFAULT_HEART_BEAT_FAILURE_INTERVAL_MICROS
        );

        this.httpConnectionExpiryIntervalMicros = Long.getLong(
                PROPERTY_NAME_CONNECTION_EXPIRY_INTERVAL_MICROS,
                LemansConstants.SESSION_EXPIRATION_MICROS
        );

        // init metrics
        this.metricRegistry.gauge(
                "lemans.client.sessionclient.ws.is-connected", () -> () -> isConnected.get() ? 1 : 0);
        this.metricRegistry.gauge(
                "lemans.client.sessionclient.ws.reconnect.attempt", () -> () -> reconnectAttempt.intValue());
        this.heartbeatbFailureReconnectAttemptMeter = this.metricRegistry.meter(
                "lemans.client.sessionclient.ws.reconnect.attempt.heartbeat-failure");
        this.sseEventsReceivedMeter = this.metricRegistry.meter("lemans.client.sessionclient.ws.received.sse-events");
        this.httpConnectionExpiryMeter = this.metricRegistry.meter("lemans.client.sessionclient.ws.http.connection.expiry");

        // Thread names carry the class's simple name plus a suffix, which tells the three
        // schedulers apart in thread dumps.
        this.scheduledHeartBeatCheckExecutor = Executors.newScheduledThreadPool(
                DEFAULT_SCHEDULER_THREAD_POOL_SIZE,
                r -> new Thread(r, getClass().getSimpleName() + "-scheduled-heart-beat-check"));
        this.scheduledExecutorService = Executors.newScheduledThreadPool(
                DEFAULT_SCHEDULER_THREAD_POOL_SIZE,
                r -> new Thread(r, getClass().getSimpleName() + "-scheduled"));
        this.scheduledConnectionExpiryExecutor =  Executors.newScheduledThreadPool(
                DEFAULT_SCHEDULER_THREAD_POOL_SIZE,
                r -> new Thread(r, getClass().getSimpleName() + "-scheduled-http-client-check"));


        int maxWebSocketMessageSizeBytes = Integer.getInteger(
                PROPERTY_NAME_MAX_WEBSOCKET_MESSAGE_SIZE_BYTES,
                2 * 1024 * 1024
        );

        // The pool size comes from vertx.http-client.connections-per-host (default 10); this same
        // client also carries the command PATCH calls in notifyExecutor.
        HttpClientFactory.Builder builder = new HttpClientFactory.Builder()
                .vertx(vertx)
                .useNetworkProxy(true)
                .ssl(true)
                .maxPoolSize(Integer.getInteger(
                        "vertx.http-client.connections-per-host",
                        10
                ))
                .maxWebSocketMessageSize(maxWebSocketMessageSizeBytes)
                .maxChunkSize(65536);

        this.client = HttpClientFactory.createHttpClient(builder);

        // Called last, so every field that the handlers and schedulers read is already assigned.
        startSession();
    }

    private void startSession() {
        logger.info("Starting session with Le-Mans Server");
        startSessionHttpClient();
    }

    private void startSessionHttpClient() {

        String reconnectionMsg = "Connection with gateway lost, reconnecting";

        URI uri = UriUtils.buildUri(this.lemansServiceUri, "/le-mans/v3/sessions");

        MultiMap headers = new VertxHttpHeaders();

        // The token is fetched again on every connect, so each reconnect sends whatever the
        // provider returns at that moment.
        headers.add("x-xenon-auth-token", this.tokenProvider.getToken());

        WebSocketConnectOptions connectOptions = new WebSocketConnectOptions();

        connectOptions.setHeaders(headers);

        connectOptions.setHost(uri.getHost());
        connectOptions.setPort(
                uri.getPort() != -1 ? uri.getPort() :
                        uri.getScheme().equals(HttpScheme.HTTP.name().toString()) ?
                                HttpScheme.HTTP.port() :
                                HttpScheme.HTTPS.port()
        );
        connectOptions.setSsl(!uri.getScheme().equals(HttpScheme.HTTP.name().toString()));

        connectOptions.setURI(uri.getPath());

        this.client.webSocket(connectOptions, ctx -> {

            // A failed handshake schedules a reconnect with its cause, and the attempt counter
            // keeps climbing toward the longer delays.
            if (!ctx.succeeded()) {
                logger.error("Error while establishing WebSocket Session {}", Utils.toString(ctx.cause()));
                logger.info(reconnectionMsg);
                scheduleReconnect(ctx.cause());
                return;
            }

            // Stored before the handlers are attached because the close handler, the heartbeat
            // check, the expiry task and stop all act on this field.
            this.webSocket = ctx.result();

            // The exception, close and end handlers may all fire for one loss; the
            // isReconnectScheduled flag turns the later calls into no-ops.
            ctx.result()
                    .binaryMessageHandler(msg -> handleServerSentEvent(msg))
                    .exceptionHandler(e -> {
                        logger.warn("WebSocket Session: Received Exception {}", Utils.toString(e));
                        logger.info(reconnectionMsg);
                        scheduleReconnect(e);
                    })
                    .closeHandler(__ -> {
                        logger.warn("WebSocket Session: Close Handler Invoked Status code = {} Reason = {}",
                                webSocket.closeStatusCode(),
                                webSocket.closeReason());
                        logger.info(reconnectionMsg);
                        scheduleReconnect(null);
                    })
                    .endHandler(en -> {
                        logger.warn("WebSocket Session: End Handler Invoked ");
                        logger.info(reconnectionMsg);
                        scheduleReconnect(null);
                    })
                    .pongHandler(buffer -> {
                        logger.info("Pong Message Received, msg = {}", buffer == null ? "" : buffer.toString());
                        successCallback();
                    });
        });
    }

    /**
     * Resets the attempt counter to 1, so the next loss starts again with the short 100 ms delays.
     */
    private void successCallback() {
        logger.info("Successfully connected to Le-Mans Server");
        this.isConnected.set(true);
        this.reconnectAttempt.set(1);

        // if this is the first connection, start the heart-beat checker thread
        if (this.lastHeartBeatReceivedTimeMicros.get() == 0) {
            this.scheduledHeartBeatCheckExecutor.scheduleAtFixedRate(
                    this::checkHeartBeatInterval,
                    this.heartBeatCheckIntervalMicros,
                    this.heartBeatCheckIntervalMicros,
                    TimeUnit.MICROSECONDS);
        }

        // cancel the connection expiry monitor if scheduled already
        if (this.scheduledConnectionExpiryFuture != null) {
            // Cancels the expiry timer from the previous connection so that only one expiry is
            // pending at a time.
            this.scheduledConnectionExpiryFuture.cancel(true);
        }

        // schedule a client expiry to initiate every time re-connect succeeds
        this.scheduledConnectionExpiryFuture = this.scheduledConnectionExpiryExecutor.schedule(
                this::expireHttpConnection,
                this.httpConnectionExpiryIntervalMicros,
                TimeUnit.MICROSECONDS
        );

        // initialize the heart beat received time
        this.lastHeartBeatReceivedTimeMicros.set(Utils.getSystemNowMicrosUtc());

        // notify the command watcher
        notifyCommandWatcher();
    }

    /**
     * With the defaults it runs every 30 s. If the last event is more than 150 s old, for example
     * 151 s, it closes the socket and reconnects. Because the comparison is strict, exactly 150 s
     * does not trigger.
     */
    private void checkHeartBeatInterval() {
        long currentTime = Utils.getSystemNowMicrosUtc();

        if (this.heartBeatFailureIntervalMicros < currentTime - this.lastHeartBeatReceivedTimeMicros.get()) {
            logger.info("Reconnecting since the last heart beat received on {} is beyond the failure interval of {} micros",
                    this.lastHeartBeatReceivedTimeMicros.get(), this.heartBeatFailureIntervalMicros);
            heartbeatbFailureReconnectAttemptMeter.mark();
            // Closing may also fire the close handler; whichever of the two calls runs second
            // finds the flag set and returns.
            this.webSocket.close();
            scheduleReconnect(null);
        }
    }

    /**
     * Forces a fresh connection on a timer even when the session is healthy, and counts each
     * forced expiry in httpConnectionExpiryMeter.
     */
    private void expireHttpConnection() {

        logger.info("Expiring client connection...");

        this.webSocket.close();
        httpConnectionExpiryMeter.mark();

        // schedule a reconnect as soon as expiration occurs
        scheduleReconnect(null);
    }

    /**
     * Returns at once after stop has shut the reconnect executor down. Otherwise it sets the
     * pending flag and picks the delay from the attempt count: attempts 1 to 10 wait 100 ms, 11 to
     * 15 wait 5 s by default, and 16 on wait 1 minute by default. For example, attempt 12 waits 5
     * s.
     */
    private synchronized void scheduleReconnect(Throwable t) {

        if (this.scheduledExecutorService.isShutdown()) {
            return;
        }

        if (this.isReconnectScheduled) {
            logger.warn("Re-connection has already been scheduled");
            return;
        }

        this.isReconnectScheduled = true;
        isConnected.set(false);

        if (this.reconnectAttempt.get() <= 10) {
            // Immediate re-connection for the first 10 attempts
            logReconnect(t, DEFAULT_RECONNECT_DELAY_MICROS);
            scheduledExecutorService.schedule(this::reconnectSession,
                    DEFAULT_RECONNECT_DELAY_MICROS, TimeUnit.MICROSECONDS);
        } else if (this.reconnectAttempt.get() <= 15) {
            logReconnect(t, this.sessionReconnectAfterTenAttemptsDelayMicros);
            scheduledExecutorService.schedule(this::reconnectSession,
                    this.sessionReconnectAfterTenAttemptsDelayMicros, TimeUnit.MICROSECONDS);
        } else {
            logReconnect(t, this.sessionReconnectAfterFifteenAttemptsDelayMicros);
            scheduledExecutorService.schedule(this::reconnectSession,
                    this.sessionReconnectAfterFifteenAttemptsDelayMicros, TimeUnit.MICROSECONDS);
        }
    }

    /**
     * The flag is checked and cleared under the lock, so a reconnect queued before stop returns
     * without connecting. The counter goes up only after that check.
     */
    private void reconnectSession() {
        synchronized (this) {
            // If the connection was terminated explicitly prevent reconnection
            if (!this.isReconnectScheduled) {
                return;
            }

            this.isReconnectScheduled = false;
        }

        this.reconnectAttempt.incrementAndGet();
        startSession();
    }

    /**
     * A configured tier delay equal to 100000 micros would also print "immediately". toSeconds
     * truncates, so 1500000 micros prints as 1 second.
     */
    private void logReconnect(Throwable t, long delayMicros) {
        logger.info("Le-Mans Server connection lost. Exception: {}",
                (t != null ? t.getMessage() : null));
        if (delayMicros == DEFAULT_RECONNECT_DELAY_MICROS) {
            logger.info("Reconnecting immediately [Attempt:{}]...",
                    this.reconnectAttempt.get());
        } else {
            logger.info("Reconnecting in [{} seconds][Attempt:{}]...",
                    TimeUnit.MICROSECONDS.toSeconds(delayMicros),
                    this.reconnectAttempt.get());
        }
    }

    /**
     * A message that fails to decode is logged and dropped without refreshing the heartbeat time.
     */
    private void handleServerSentEvent(Buffer chunk) {

        ServerSentEvent serverSentEvent;

        try {
            serverSentEvent = Json.decodeValue(chunk, ServerSentEvent.class);
        } catch (Exception e) {
            logger.error("Error while decoding the response {}", Utils.toString(e));
            return;
        }

        handleServerSentEvent(serverSentEvent);
    }

    private void handleServerSentEvent(ServerSentEvent serverSentEvent) {

        // Every decoded event counts as proof of life, whatever its content, so any traffic keeps
        // the heartbeat check from reconnecting.
        this.sseEventsReceivedMeter.mark();

        // reset the heart beat received time in micros when ever an event is received from the service
        this.lastHeartBeatReceivedTimeMicros.set(Utils.getSystemNowMicrosUtc());

        if (serverSentEvent.data.equals("heartBeatEvent")) {
            logger.info("Received heart-beat event");
            return;
        }

        // The same data is parsed twice: first as a ServiceDocument to read documentKind, then as
        // a Command when that kind matches.
        ServiceDocument document = Utils.fromJson(serverSentEvent.data, ServiceDocument.class);

        // Payloads that don't parse or carry no kind are logged and ignored; kinds other than the
        // two below are ignored without a log.
        if (document == null || document.documentKind == null) {
            logger.info("Unknown event received: [{}]", Utils.toJsonHtml(serverSentEvent));
            return;
        }

        // Trigger the command watcher on request
        if (document.documentKind.equals("triggerCommandWatcher")) {
            notifyCommandWatcher();
        } else if (document.documentKind.equals("com:vmware:lemans:common:model:Command")) {
            Command command = Utils.fromJson(serverSentEvent.data, Command.class);
            notifyExecutor(command);
        }
    }

    /**
     * Failures are only logged; the next trigger event or reconnect calls the watcher again.
     */
    private void notifyCommandWatcher() {
        commandWatcher.watchCommands().whenComplete((aVoid, th) -> {
            if (th != null) {
                logger.error("Failed to fetch command. Exception: {}", Utils.toString(th));
            }
        });
    }

    /**
     * Each command is counted, executed, and then sent back to the gateway with the same URI,
     * token and HTTP client; an error at either step is only logged.
     */
    private void notifyExecutor(Command command) {

        metricRegistry.meter("lemans.client.executor.total").mark();

        commandExecutor.executeCommand(command).whenComplete((executedCommand, th) -> {

            if (th != null) {
                logger.error("Failed notifying command executor due to {}", Utils.toString(th));
                return;
            }

            ClientUtils.patchCommandInGateway(
                    executedCommand,
                    metricRegistry,
                    this.lemansServiceUri,
                    this.tokenProvider,
                    this.client
            ).whenComplete(this::patchCommandInGatewayHandler);
        });
    }

    private void patchCommandInGatewayHandler(Void aVoid, Throwable th) {
        if (th != null) {
            logger.error("Failed sending patch command to gateway due to {}", Utils.toString(th));
        }
    }

    /**
     * The flag is cleared first so that a queued reconnect returns. The executors are shut down
     * before the socket is closed, so the close handler's scheduleReconnect sees the shutdown and
     * returns.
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

        if (this.webSocket != null) {
            this.webSocket.close();
        }
        this.client.close();
    }
}
