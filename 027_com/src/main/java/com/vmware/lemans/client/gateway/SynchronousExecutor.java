/*
 * Runs a command by sending its stored request over HTTP to a host service and records the outcome
 * on the same Command object. executeCommand builds the target path, adding the namespace prefix
 * when one is set, sends the request with the command's method, headers and body, and completes
 * the returned future from the response handler. A null command fails the future. A transport
 * failure or an error inside the handler is written onto the command as FAILED with a status code,
 * and the future still completes normally.
 */
package com.vmware.lemans.client.gateway;

import com.vmware.lemans.commons.base.model.Command;
import com.vmware.lemans.commons.base.model.CommandResponse;
import com.vmware.lemans.commons.base.model.TaskState;
import com.vmware.lemans.commons.base.utils.UriUtils;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchronousExecutor implements CommandExecutor {

    /**
     * Optional prefix joined in front of each command's path; when null, the command's path is
     * used as given.
     */
    private final String namespaceLink;
    private final URI hostServiceUri;
    private final WebClient webClient;

    private static final Logger logger = LoggerFactory.getLogger(SynchronousExecutor.class);

    public SynchronousExecutor(String namespaceLink, URI hostServiceUri, WebClient webClient) {
        this.namespaceLink = namespaceLink;
        this.hostServiceUri = hostServiceUri;
        this.webClient = webClient;
    }

    @Override
    public CompletableFuture<Command> executeCommand(Command command) {

        CompletableFuture<Command> completableFuture = new CompletableFuture<Command>();

        // Checked before any field of the command is read; this is the only case in which the
        // future completes exceptionally.
        if (command == null) {
            completableFuture.completeExceptionally(new IllegalStateException("Missing command object."));
            return completableFuture;
        }

        logger.info("Begin executing command id: {}", command.id);

        String requestedPath = command.request.path;

        if (this.namespaceLink != null) {
            requestedPath = UriUtils.buildUriPath(this.namespaceLink, requestedPath);
        }

        URI routerUri = UriUtils.buildUri(this.hostServiceUri, requestedPath);

        Handler<AsyncResult<HttpResponse<Buffer>>> handler = res -> {

            try {
                // A fresh response is set before any branch, so updateCommand and the success path
                // both have an object to write into.
                command.response = new CommandResponse();

                if (res.failed()) {
                    logger.error("Failed executing command for command id: {} due to {}", command.id,
                            (res.cause() != null ? res.cause().toString() : ""));
                    // No HTTP response exists here, so a connection failure is recorded as 404
                    // with a fixed body and a FAILED stage.
                    updateCommand(command, HttpResponseStatus.NOT_FOUND.code(),
                            HttpResponseStatus.NOT_FOUND.code(), "Error while connecting endpoint",
                            TaskState.TaskStage.FAILED);
                    completableFuture.complete(command);
                    return;
                }

                HttpResponse<Buffer> result = res.result();

                command.response.statusCode = result.statusCode();
                command.response.body = result.bodyAsString();

                if (result.headers() != null) {
                    command.response.headers = ClientUtils.getRequestHeaders(result.headers());
                }

                // Any status below 400, redirects included, counts as FINISHED. A status of 400 or
                // more is FAILED with errorCode set to that status; for example, 503 gives FAILED
                // with errorCode 503.
                if (result.statusCode() < HttpResponseStatus.BAD_REQUEST.code()) {
                    logger.debug("Execution completed for command id: {}", command.id);
                    command.executionState.stage = TaskState.TaskStage.FINISHED;
                } else {
                    logger.warn("Execution failed for command id: {}. Reason: {}", command.id,
                            result.bodyAsString());
                    command.executionState.errorCode = result.statusCode();
                    command.executionState.stage = TaskState.TaskStage.FAILED;
                }
                completableFuture.complete(command);
            } catch (Throwable th) {
                logger.error("Failed executing completion handler for command id: {} due to {}", command.id,
                        th.toString());
                // An exception while filling in the result is recorded as 500 and FAILED instead
                // of leaving the future pending.
                updateCommand(command, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(),
                        HttpResponseStatus.INTERNAL_SERVER_ERROR.code(),
                        "Internal Server error while executing command",
                        TaskState.TaskStage.FAILED);
                completableFuture.complete(command);
            }
        };

        // The HTTP method is derived from the name of the action enum constant.
        HttpMethod httpMethod = ClientUtils.httpMethod(command.request.action.name());
        MultiMap requestHeaders = ClientUtils.convertToMultiMap(command.request.headers);

        ClientUtils.addDefaultContentType(requestHeaders);

        webClient.requestAbs(httpMethod, routerUri.toString())
                .putHeaders(requestHeaders)
                .sendBuffer(command.request.body != null ? Buffer.buffer(command.request.body) : null, handler);
        // Returns before the request finishes, so callers must chain on the future to see the
        // result.
        return completableFuture;
    }

    /**
     * Writes the status, error code, body and stage onto the command; command.response must
     * already be set, which the handler does first.
     */
    private static Command updateCommand(
            Command command,
            int statusCode,
            int errorCode,
            String body,
            TaskState.TaskStage stage) {
        command.response.statusCode = statusCode;
        command.executionState.errorCode = errorCode;
        command.response.body = body;
        command.executionState.stage = stage;

        return command;
    }
}
