/*
 * Polls the gateway's commands endpoint on a fixed schedule, runs each returned command through a
 * CommandExecutor, and PATCHes each executed command back through ClientUtils. The constructor
 * reads system properties, builds a WebClient, and schedules the first poll one interval after
 * construction. An AtomicBoolean lets only one watch run at a time; it is cleared on a failed
 * fetch, a bad status, an unreadable body, an empty batch, or a synchronous error. After a
 * non-empty batch, a shared counter tracks each command's outcome. When the last outcome arrives
 * the next batch is fetched with the same future, so one watch keeps draining until a fetch
 * returns nothing or fails.
 */
package com.vmware.lemans.client.gateway;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.vmware.lemans.client.HttpClientFactory;
import com.vmware.lemans.common.TokenProvider;
import com.vmware.lemans.commons.base.model.Command;
import com.vmware.lemans.commons.base.model.CommandsResponse;
import com.vmware.lemans.commons.base.model.TaskState;
import com.vmware.lemans.commons.base.utils.UriUtils;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandWatcher {
    public static final String METRICS_COMMANDS_WATCH = "lemans.client.commands_watch.";
    public static final String METRICS_COMMANDS_DISPATCH = "lemans.client.commands_dispatch.";

    /**
     * Value is in seconds. The default of 300 becomes 300000 ms between scheduled polls.
     */
    public static final String PROPERTY_NAME_POLLING_INTERVAL_SECONDS = "lemans.commandsPollingIntervalSeconds";
    /**
     * A value of zero or less leaves the limit query parameter off entirely.
     */
    public static final String PROPERTY_NAME_COMMANDS_RESULT_LIMIT = "lemans.commandsResultLimit";
    // {@link Meter}
    // Measure the count of command watch operations by this command watcher:
    // successful, failed and total.
    public static final String METRICS_COMMANDS_WATCH_POLL_SUCCESS_COUNT = METRICS_COMMANDS_WATCH + "success";
    public static final String METRICS_COMMANDS_WATCH_POLL_FAILURE_COUNT = METRICS_COMMANDS_WATCH + "failed";
    public static final String METRICS_COMMANDS_WATCH_POLL_TOTAL_COUNT = METRICS_COMMANDS_WATCH + "total";
    // {@link Meter}
    // Measures the count of commands that were successfully dispatched to an executor.
    public static final String METRICS_COMMANDS_DISPATCH_SUCCESS_COUNT = METRICS_COMMANDS_DISPATCH + "success";
    // {@link Meter}
    // Measures the count of commands that were dispatched to an executor but failed to be dispatched.
    public static final String METRICS_COMMANDS_DISPATCH_FAILURE_COUNT = METRICS_COMMANDS_DISPATCH + "failed";
    private static final Logger logger = LoggerFactory.getLogger(CommandWatcher.class);

    public static final long DEFAULT_POLLING_INTERVAL_SECONDS = 300;
    public static final long DEFAULT_COMMANDS_RESULT_LIMIT = 10;

    /**
     * A single scheduler thread runs ticks one after another. Each tick only starts an
     * asynchronous fetch and then returns, so watches can still overlap, and the
     * isCommandWatchRunning flag is what stops them.
     */
    private static final int DEFAULT_SCHEDULER_THREAD_POOL_SIZE = 1;

    /**
     * 60 s expressed as 60,000,000 microseconds. It is converted back to 60000 ms for the request
     * timeout.
     */
    public static final long DEFAULT_OPERATION_TIMEOUT_MICROS = TimeUnit.SECONDS.toMicros(60);

    private final TokenProvider tokenProvider;
    private final URI lemansServiceUri;
    private final CommandExecutor commandExecutor;
    private final MetricRegistry metricRegistry;
    private final long pollingIntervalMillis;
    private final long getCommandsResultLimit;
    private final ScheduledExecutorService scheduledExecutorService;
    private final Meter watchTotalMeter;
    private final Meter watchSuccessMeter;
    private final Meter watchFailureMeter;
    private final Meter dispatchSuccessMeter;
    private final Meter dispatchFailureMeter;
    private final URI commandsServiceUri;
    private final Vertx vertx;
    private final WebClient webClient;
    private final long operationTimeoutMicros;

    /**
     * Stays true from the start of a watch until its cascade of fetches ends, so scheduled ticks
     * that arrive meanwhile do nothing.
     */
    private final AtomicBoolean isCommandWatchRunning = new AtomicBoolean(false);

    public CommandWatcher(
            URI lemansServiceUri,
            TokenProvider tokenProvider,
            CommandExecutor commandExecutor,
            MetricRegistry metricRegistry,
            Vertx vertx) {
        this.lemansServiceUri = lemansServiceUri;
        this.tokenProvider = tokenProvider;
        this.commandExecutor = commandExecutor;
        this.metricRegistry = metricRegistry;
        this.vertx = vertx;

        // Connections per host come from the vertx.http-client.connections-per-host system
        // property and default to 5.
        HttpClientFactory.Builder builder = new HttpClientFactory.Builder().vertx(vertx).ssl(true)
                .maxPoolSize(Integer.getInteger("vertx.http-client.connections-per-host", 5))
                .useNetworkProxy(true);

        webClient = HttpClientFactory.createWebClient(builder);

        // Long.getLong falls back to the default when the property is missing or not a number. For
        // example, -Dlemans.commandsPollingIntervalSeconds=30 gives 30000 ms.
        long pollingIntervalSecs = Long
                .getLong(PROPERTY_NAME_POLLING_INTERVAL_SECONDS, DEFAULT_POLLING_INTERVAL_SECONDS);
        this.pollingIntervalMillis = TimeUnit.SECONDS.toMillis(pollingIntervalSecs);

        this.getCommandsResultLimit = Long
                .getLong(PROPERTY_NAME_COMMANDS_RESULT_LIMIT, DEFAULT_COMMANDS_RESULT_LIMIT);

        this.commandsServiceUri = UriUtils.buildUri(this.lemansServiceUri, "/le-mans/v1/commands");

        // This property is read in microseconds, unlike the polling interval, which is read in
        // seconds.
        this.operationTimeoutMicros = Long
                .getLong("lemans.client.command.operationExpiryMicros", DEFAULT_OPERATION_TIMEOUT_MICROS);
        // start a scheduler to periodically trigger the commands watch operation.
        this.scheduledExecutorService = Executors.newScheduledThreadPool(
                DEFAULT_SCHEDULER_THREAD_POOL_SIZE,
                r -> new Thread(r, getClass().getSimpleName() + "-scheduled"));

        this.watchTotalMeter = this.metricRegistry.meter(METRICS_COMMANDS_WATCH_POLL_TOTAL_COUNT);
        this.watchSuccessMeter = this.metricRegistry
                .meter(METRICS_COMMANDS_WATCH_POLL_SUCCESS_COUNT);
        this.watchFailureMeter = this.metricRegistry
                .meter(METRICS_COMMANDS_WATCH_POLL_FAILURE_COUNT);
        this.dispatchSuccessMeter = this.metricRegistry
                .meter(METRICS_COMMANDS_DISPATCH_SUCCESS_COUNT);
        this.dispatchFailureMeter = this.metricRegistry
                .meter(METRICS_COMMANDS_DISPATCH_FAILURE_COUNT);
        // start the scheduler after all final fields have been set.
        logger.info("Scheduling periodic patch requests to trigger commands lookups every {} milliseconds",
                this.pollingIntervalMillis);
        // The first poll waits a full interval rather than running at once. If a tick ever throws,
        // ScheduledExecutorService suppresses all later ticks, so triggerWatchCommands only logs
        // failures that arrive through the future.
        this.scheduledExecutorService.scheduleAtFixedRate(
                this::triggerWatchCommands,
                this.pollingIntervalMillis,
                this.pollingIntervalMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels future ticks and interrupts the scheduler thread. It does not close the WebClient or
     * stop a watch that is already running.
     */
    public void stop() {
        if (this.scheduledExecutorService != null) {
            this.scheduledExecutorService.shutdownNow();
        }
    }

    /**
     * The returned future is not awaited, so the scheduler thread is freed as soon as the fetch
     * has been started; failures are only logged.
     */
    private void triggerWatchCommands() {
        watchCommands().whenComplete((aVoid, th) -> {
            if (th != null) {
                logger.error("Triggering commands watch failed with {}", th.getMessage());
            }
        });
    }

    /**
     * When a watch is already running, this returns an already-completed future without fetching,
     * so a caller cannot tell a skipped watch from a finished one.
     */
    protected CompletableFuture<Void> watchCommands() {
        CompletableFuture<Void> completableFuture = new CompletableFuture<>();
        if (!isCommandWatchRunning.compareAndSet(false, true)) {
            logger.info("An existing command watch operation is already in progress.");
            completableFuture.complete(null);
            return completableFuture;
        }
        tryRetrieveAndExecuteCommands(completableFuture);
        return completableFuture;
    }

    /**
     * Catches synchronous errors, such as the token provider throwing while the request is built.
     * It clears the flag and fails the future; asynchronous failures are handled in the response
     * handler instead. It also serves as the re-entry point for each follow-up fetch.
     */
    private void tryRetrieveAndExecuteCommands(CompletableFuture<Void> completableFuture) {
        try {
            retrieveAndExecuteCommands(completableFuture);
        } catch (Exception ex) {
            logger.error("Error while getting and executing commands, reason: [{}]", ex);
            isCommandWatchRunning.set(false);
            completableFuture.completeExceptionally(ex);
        }
    }

    private void retrieveAndExecuteCommands(CompletableFuture<Void> completableFuture) {
        // Marked on every fetch, including the follow-up fetches of a cascade, not just once per
        // scheduled tick.
        this.watchTotalMeter.mark();
        URI uri = this.commandsServiceUri;
        if (this.getCommandsResultLimit > 0) {
            uri = UriUtils.appendQueryParam(
                    uri,
                    "limit",
                    String.valueOf(this.getCommandsResultLimit));
        }

        // get commands from the gateway and execute them
        Handler<AsyncResult<HttpResponse<Buffer>>> handler = res -> {

            if (res.failed()) {
                logger.error("Error getting commands for execution ", res.cause());
                this.watchFailureMeter.mark();
                isCommandWatchRunning.set(false);
                completableFuture.completeExceptionally(res.cause());
                return;
            }

            HttpResponse<Buffer> result = res.result();

            // Only an exact 200 is accepted; any other status, including other 2xx codes, takes
            // the failure branch.
            if (result.statusCode() == HttpResponseStatus.OK.code()) {
                CommandsResponse commandsResponse;
                try {
                    // A body that does not decode, or decodes without a commands list, throws
                    // inside this try and is treated as a failed poll.
                    commandsResponse = result.bodyAsJson(CommandsResponse.class);

                    logger.info("Fetched [{}] commands from gateway.", commandsResponse.commands.size());
                } catch (Exception ex) {
                    logger.error("Error reading commands response ", ex);
                    this.watchFailureMeter.mark();
                    this.isCommandWatchRunning.set(false);
                    completableFuture.completeExceptionally(ex);
                    return;
                }
                // Counts successful fetches, not command outcomes; those are counted by the
                // dispatch meters.
                watchSuccessMeter.mark();
                executeCommands(completableFuture, commandsResponse);
            } else {
                logger.error("Error getting commands for execution, status code = {}, response = {}",
                        result.statusCode(), result.bodyAsString());
                this.watchFailureMeter.mark();
                this.isCommandWatchRunning.set(false);
                completableFuture.completeExceptionally(new Exception(result.bodyAsString()));
            }
        };

        // The timeout is the configured microseconds converted to milliseconds, for example
        // 60,000,000 µs becomes 60000 ms. A fresh token is read for each fetch.
        this.webClient.getAbs(uri.toString())
                .timeout(TimeUnit.MICROSECONDS.toMillis(operationTimeoutMicros))
                .putHeader("x-xenon-auth-token", tokenProvider.getToken())
                .send(handler);
    }

    private void executeCommands(CompletableFuture<Void> completableFuture,
            CommandsResponse commandsResponse) {
        // An empty batch is the only way a cascade ends successfully: the flag is cleared and the
        // future completes empty.
        if (commandsResponse.commands.size() == 0) {
            isCommandWatchRunning.set(false);
            completableFuture.complete(null);
            return;
        }

        // Starts at the batch size, and each command counts down exactly once, through either
        // handleFailure or checkCompletion. With 3 commands, the third outcome brings it to 0 and
        // starts the next fetch.
        AtomicInteger dispatchCount = new AtomicInteger(commandsResponse.commands.size());

        for (Command command : commandsResponse.commands) {
            this.metricRegistry.meter(CommandExecutor.METRICS_EXECUTOR_TOTAL_COUNT).mark();
            // Sets the stage on the command object from the response before it is handed over, so
            // the executor sees it as STARTED.
            command.executionState.stage = TaskState.TaskStage.STARTED;
            try {
                // When the executor fails, the command is counted as a dispatch failure and is not
                // PATCHed back.
                this.commandExecutor.executeCommand(command).whenComplete((command1, e1) -> {
                    if (e1 != null) {
                        handleFailure(e1, dispatchCount, completableFuture, commandsResponse);
                        return;
                    }
                    // command was executed, now, we submit the response back to LeMans.
                    ClientUtils.patchCommandInGateway(
                            command1,
                            metricRegistry,
                            lemansServiceUri,
                            tokenProvider,
                            webClient)
                        .whenComplete((aVoid, e2) -> {
                            if (e2 != null) {
                                handleFailure(e2, dispatchCount, completableFuture, commandsResponse);
                                return;
                            }
                            dispatchSuccessMeter.mark();
                            checkCompletion(dispatchCount, completableFuture, commandsResponse);
                        });
                });
            }catch (Throwable e) {
                handleFailure(e, dispatchCount, completableFuture, commandsResponse);
            }
        }
    }

    /**
     * Counts a failed outcome and still calls checkCompletion, so the batch finishes even when
     * some commands fail.
     */
    private void handleFailure(
            Throwable failure,
            AtomicInteger dispatchCount,
            CompletableFuture<Void> completableFuture,
            CommandsResponse commandsResponse) {
        this.dispatchFailureMeter.mark();
        logger.error("Failed command executor due to ", failure);
        checkCompletion(dispatchCount, completableFuture, commandsResponse);
    }

    /**
     * Whichever callback brings the counter to 0 starts the next fetch on its own thread. The flag
     * stays set the whole time, so scheduled ticks keep skipping.
     */
    private void checkCompletion(
            AtomicInteger dispatchCount,
            CompletableFuture<Void> completableFuture,
            CommandsResponse commandsResponse) {
        if (dispatchCount.decrementAndGet() == 0) {
            // we have attempted to send all the commands to executor.
            logger.info("Finished sending [{}] commands to the executor.",
                    commandsResponse.commands.size());
            // cascade execution.
            tryRetrieveAndExecuteCommands(completableFuture);
        }
    }

    protected long getOperationTimeoutMicros() {
        return this.operationTimeoutMicros;
    }
}
