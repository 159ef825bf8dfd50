/*
 * Sends a Command's request over HTTP with a Vert.x web client and reports the outcome by filling
 * in that same Command's response and execution state. executeCommand builds the target URI from
 * the host URI and the request path. It merges the command's headers with a default JSON content
 * type and adjuster-supplied headers, then sends the body asynchronously. The response handler
 * records status, body and filtered headers and completes the returned future. Apart from a null
 * command, every outcome, including connection failure and handler errors, completes the future
 * normally with a FINISHED or FAILED stage.
 */
package com.vmware.log.forwarder.lemansclient;

import com.vmware.lemans.client.HttpClientFactory;
import com.vmware.lemans.client.gateway.CommandExecutor;
import com.vmware.lemans.commons.base.model.Command;
import com.vmware.lemans.commons.base.model.CommandResponse;
import com.vmware.lemans.commons.base.model.TaskState;
import com.vmware.lemans.commons.base.utils.UriUtils;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.impl.headers.VertxHttpHeaders;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LeMansSynchronousExecutor implements CommandExecutor {
    private static final Logger logger = LoggerFactory.getLogger(LeMansSynchronousExecutor.class);

    private final WebClient webClient;
    private final URI hostServiceUri;
    /**
     * Called with the request path on every send; the headers it returns are added after the
     * command's own headers and the default content type.
     */
    private final Function<String, Map<String, String>> commandHeadersAdjuster;

    /**
     * Response headers with these keys are dropped before being copied onto the command; matching
     * is exact and case-sensitive, so only these lower-case spellings are removed.
     */
    private static Set<String> CONNECTION_HEADERS = new HashSet<>(Arrays.asList("content-length", "connection", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "content-type")); //$NON-NLS-1$

    public LeMansSynchronousExecutor(URI hostServiceUri, Function<String, Map<String, String>> commandHeadersAdjuster) {
        // Each executor creates its own Vertx instance; the pool size comes from the system
        // property vertx.http-client.connections-per-host, or 4 when it is unset or not an
        // integer.
        final HttpClientFactory.Builder builder = new HttpClientFactory.Builder()
                .vertx(Vertx.vertx())
                .maxPoolSize(Integer.getInteger("vertx.http-client.connections-per-host", 4));
        this.webClient = HttpClientFactory.createWebClient(builder);
        this.hostServiceUri = hostServiceUri;
        this.commandHeadersAdjuster = commandHeadersAdjuster;
    }

    @Override
    public CompletableFuture<Command> executeCommand(Command command) {
        final CompletableFuture<Command> completableFuture = new CompletableFuture<Command>();

        // This is the only path that completes the future exceptionally.
        if (command == null) {
            completableFuture.completeExceptionally(new IllegalStateException("Missing command object."));
            return completableFuture;
        }

        logger.info("Begin executing command id: {}", command.id);
        String requestedPath = command.request.path;
        final URI requestUri = UriUtils.buildUri(hostServiceUri, requestedPath);

        // Runs once the request finishes and replaces any existing response on the command before
        // filling it in.
        final Handler<AsyncResult<HttpResponse<io.vertx.core.buffer.Buffer>>> handler = (res) -> {
            try {
                command.response = new CommandResponse();
                // A transport failure has no HTTP status, so it is recorded as 404 in both status
                // and error code with a fixed message.
                if (res.failed()) {
                    logger.error("Failed executing command for command id: {} due to {}", command.id, res.cause() != null ? res.cause().toString() : "");
                    updateCommand(command, HttpResponseStatus.NOT_FOUND.code(), HttpResponseStatus.NOT_FOUND.code(),
                            "Error while connecting endpoint", TaskState.TaskStage.FAILED);
                    completableFuture.complete(command);
                    return;
                }

                HttpResponse<io.vertx.core.buffer.Buffer> result = res.result();
                command.response.statusCode = result.statusCode();
                command.response.body = result.bodyAsString();
                if (result.headers() != null) {
                    command.response.headers = getRequestHeaders(result.headers());
                }

                // Any status below 400 counts as success, so a 302 yields FINISHED, while a 404
                // from the server yields FAILED with errorCode 404 and the server's body kept.
                if (result.statusCode() < HttpResponseStatus.BAD_REQUEST.code()) {
                    logger.debug("Execution completed for command id: {}", command.id);
                    command.executionState.stage = TaskState.TaskStage.FINISHED;
                } else {
                    logger.warn("Execution failed for command id: {}. Reason: {}", command.id, result.bodyAsString());
                    command.executionState.errorCode = result.statusCode();
                    command.executionState.stage = TaskState.TaskStage.FAILED;
                }

                completableFuture.complete(command);
            } catch (Throwable th) {
                logger.error("Failed executing completion handler for command id: {} due to {}",
                        command.id, th.toString());
                updateCommand(command, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(),
                        HttpResponseStatus.INTERNAL_SERVER_ERROR.code(),
                        "Internal Server error while executing command",
                        TaskState.TaskStage.FAILED);
                completableFuture.complete(command);
            }
        };

        final HttpMethod httpMethod = HttpMethod.valueOf(command.request.action.name());
        final MultiMap requestHeaders = convertToMultiMap(command.request.headers);
        // Adds application/json only when no Content-Type was supplied, so a caller's value takes
        // precedence.
        addDefaultContentType(requestHeaders);
        requestHeaders.addAll(commandHeadersAdjuster.apply(requestedPath));
        webClient.requestAbs(httpMethod, requestUri.toString())
                .putHeaders(requestHeaders)
                .sendBuffer(command.request.body != null ? io.vertx.core.buffer.Buffer.buffer(command.request.body) : null, handler);
        return completableFuture;
    }

    /**
     * Expects command.response to exist already; the last parameter is the stage to set, not a
     * flag.
     */
    private static Command updateCommand(Command command, int responseCode, int errorcode,
                                         String errorMessage,
                                         TaskState.TaskStage failed) {
        command.response.statusCode = responseCode;
        command.executionState.errorCode = errorcode;
        command.response.body = errorMessage;
        command.executionState.stage = failed;
        return command;
    }

    /**
     * When a header name repeats, later values overwrite earlier ones in the map, so only one
     * value survives.
     */
    private static Map<String, String> getRequestHeaders(MultiMap headers) {
        final Map<String, String> map = new HashMap<>();
        if (headers == null || headers.isEmpty()) {
            return map;
        }

        for (Map.Entry<String, String> header : headers.entries()) {
            if (!CONNECTION_HEADERS.contains(header.getKey())) {
                map.put(header.getKey(), header.getValue());
            }
        }

        return map;
    }

    /**
     * Null or empty input still yields a mutable header map for the later additions.
     */
    private static MultiMap convertToMultiMap(Map<String, String> headers) {
        MultiMap multiMap = new VertxHttpHeaders();
        if (headers == null || headers.isEmpty()) {
            return multiMap;
        }
        // Adds headers to multimap from headers map
        multiMap.addAll(headers);
        return multiMap;
    }

    private static void addDefaultContentType(MultiMap multiMap) {
        if (multiMap.get(HttpHeaderNames.CONTENT_TYPE.toString()) == null) {
            multiMap.add(HttpHeaderNames.CONTENT_TYPE.toString(), HttpHeaderValues.APPLICATION_JSON.toString());
        }
    }
}
