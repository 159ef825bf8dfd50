/*
 * Provides static helpers for a gateway client. They convert header maps between plain Maps and
 * Vert.x MultiMaps, dropping connection-level headers on the way back, and they send an executed
 * Command to the gateway as a PATCH. Every public patchCommandInGateway overload goes through one
 * of two private routers. Each router looks up the executor success and failure meters, builds the
 * command's URI, and picks a transport: a Vert.x HttpClient when one is given, otherwise a
 * WebClient or a Xenon ServiceRequestSender. Each transport returns a CompletableFuture that
 * completes empty on success and fails otherwise, marking the matching meter.
 */
package com.vmware.lemans.client.gateway;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.vmware.lemans.common.TokenProvider;
import com.vmware.lemans.commons.base.model.Command;
import com.vmware.lemans.commons.base.utils.UriUtils;
import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.ServiceRequestSender;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.impl.headers.VertxHttpHeaders;
import io.vertx.core.json.Json;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ClientUtils {

    private static final Logger logger = LoggerFactory.getLogger(ClientUtils.class);

    /**
     * Matching is an exact, case-sensitive string compare on each entry key, so only keys spelled
     * in lower case are dropped.
     */
    private static Set<String> CONNECTION_HEADERS = new HashSet<String>(Arrays.asList("content-length", "connection", "content-type"));

    private ClientUtils() {
    }

    /**
     * Both a null map and an empty map give a new empty header map, so callers never get null
     * back. Otherwise addAll copies every entry, one value per name.
     */
    public static MultiMap convertToMultiMap(Map<String, String> headers) {
        MultiMap multiMap = new VertxHttpHeaders();
        if (headers == null) {
            return multiMap;
        } else if (headers.isEmpty()) {
            return multiMap;
        }
        multiMap.addAll(headers);
        return multiMap;
    }

    /**
     * Adds application/json only when no Content-Type is present; an existing value of any kind is
     * left untouched.
     */
    public static void addDefaultContentType(MultiMap multiMap) {
        if (multiMap.get(HttpHeaderNames.CONTENT_TYPE.toString()) == null) {
            multiMap.add(HttpHeaderNames.CONTENT_TYPE.toString(), HttpHeaderValues.APPLICATION_JSON.toString());
        }
    }

    /**
     * Flattens a MultiMap into a mutable HashMap and skips the names in CONNECTION_HEADERS. A name
     * that repeats keeps only its last value: entries Accept=a then Accept=b leave Accept=b. Null
     * or empty input gives an empty map.
     */
    public static Map<String, String> getRequestHeaders(MultiMap headers) {
        Map<String, String> map = new HashMap<>();
        if (headers == null) {
            return map;
        }
        if (headers.isEmpty()) {
            return map;
        }

        for (Map.Entry<String, String> entry : headers.entries()) {
            if (!CONNECTION_HEADERS.contains(entry.getKey())) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }


    /**
     * The action goes straight to HttpMethod.valueOf, so it must be the method's exact name, such
     * as "PATCH"; no trimming or case folding is done here.
     */
    public static HttpMethod httpMethod(String action) {
        return HttpMethod.valueOf(action);
    }

    /**
     * The cast pins the call to the WebClient/HttpClient router, and the null HttpClient makes
     * that router take the WebClient path.
     */
    public static CompletableFuture<Void> patchCommandInGateway(
            Command command,
            MetricRegistry metricRegistry,
            URI lemansServiceUri,
            TokenProvider tokenProvider,
            WebClient webClient) {
        return patchCommandInGateway(command, metricRegistry, lemansServiceUri, tokenProvider, webClient, (HttpClient) null);
    }

    /**
     * httpClient must be non-null here, because with both clients null the router falls through to
     * the WebClient path.
     */
    public static CompletableFuture<Void> patchCommandInGateway(
            Command command,
            MetricRegistry metricRegistry,
            URI lemansServiceUri,
            TokenProvider tokenProvider,
            HttpClient httpClient) {
        return patchCommandInGateway(command, metricRegistry, lemansServiceUri, tokenProvider, null, httpClient);
    }

    /**
     * Meters are marked as soon as the response status arrives, but the future is settled only
     * once the whole body has been read, so a caller may see the meter move before the future
     * completes.
     */
    private static CompletableFuture<Void> patchCommandInGatewayHttpClient(
            Command command,
            TokenProvider tokenProvider,
            URI uri,
            Meter executorFailureMeter,
            Meter executorSuccessMeter,
            HttpClient httpClient) {
        CompletableFuture<Void> completableFuture = new CompletableFuture<>();

        // The status code decides which meter is marked. When the response body ends, the future
        // completes for a status below 400 and otherwise fails with the body text, or it fails
        // with the body's error.
        httpClient.requestAbs(HttpMethod.PATCH, uri.toString(), ar -> {
            if (ar.statusCode() < 400) {
                logger.debug("updated command [{}] in gateway", command.id);
                executorSuccessMeter.mark();
            } else {
                executorFailureMeter.mark();
            }
            // Errors while the response body is being read fail the future without marking a meter
            // again, since one was already marked above.
            ar.exceptionHandler(completableFuture::completeExceptionally);
            ar.bodyHandler(body -> {
                if (ar.statusCode() < 400) {
                    completableFuture.complete(null);
                } else {
                    completableFuture.completeExceptionally(new Exception(body.toString()));
                }
            });
        })
                .putHeader("x-xenon-auth-token", tokenProvider.getToken())
                .exceptionHandler(throwable -> {
                    // Request-level errors, such as a failed connect, never reach the response
                    // handler, so this handler both fails the future and marks the failure meter.
                    logger.warn("unable to connect to gateway [{}]", throwable.getMessage());
                    completableFuture.completeExceptionally(throwable);
                    executorFailureMeter.mark();
                })
                .end(Json.encodeToBuffer(command));

        // Returned before the request finishes; callers must chain on the future to see the
        // outcome.
        return completableFuture;
    }

    /**
     * A single handler covers transport failures and responses alike, so each call marks one meter
     * and settles the future once.
     */
    private static CompletableFuture<Void> patchCommandInGatewayWebClient(
            Command command,
            TokenProvider tokenProvider,
            URI uri,
            Meter executorFailureMeter,
            Meter executorSuccessMeter,
            WebClient webClient) {
        CompletableFuture<Void> completableFuture = new CompletableFuture<>();

        Handler<AsyncResult<HttpResponse<Buffer>>> handler = res -> {
            if (res.failed()) {
                logger.warn("unable to connect to gateway [{}]", res.cause().getMessage());
                executorFailureMeter.mark();
                completableFuture.completeExceptionally(res.cause());
                return;
            }
            HttpResponse<Buffer> result = res.result();
            // The boundary is 400: a 204 or 399 counts as success, while 400 or any 5xx counts as
            // failure.
            if (result.statusCode() < HttpResponseStatus.BAD_REQUEST.code()) {
                logger.debug("updated command [{}] in gateway", command.id);
                executorSuccessMeter.mark();
                completableFuture.complete(null);
            } else {
                executorFailureMeter.mark();
                // The response body text becomes the exception message, so the gateway's error
                // reply reaches whoever waits on the future.
                completableFuture.completeExceptionally(new Exception(result.bodyAsString()));
            }
        };

        // sendJson encodes the command as the JSON body. The auth token is read from the provider
        // once, when the request is built.
        webClient.patchAbs(uri.toString())
                .putHeader("x-xenon-auth-token", tokenProvider.getToken())
                            .sendJson(command, handler);

        return completableFuture;
    }


    /**
     * registry.meter returns the meter already registered under a name or creates it, so these
     * counts are shared with anything else using the CommandExecutor metric names. The target is
     * the commands path under the service URI, extended with command.id.
     */
    private static CompletableFuture<Void> patchCommandInGateway(
            Command command,
            MetricRegistry metricRegistry,
            URI lemansServiceUri,
            TokenProvider tokenProvider,
            WebClient webClient,
            HttpClient httpClient) {
        Meter executorFailureMeter = metricRegistry.meter(
                CommandExecutor.METRICS_EXECUTOR_FAILURE_COUNT);
        Meter executorSuccessMeter = metricRegistry.meter(
                CommandExecutor.METRICS_EXECUTOR_SUCCESS_COUNT);

        URI uri = UriUtils.buildUri(lemansServiceUri, "/le-mans/v1/commands");
        uri = UriUtils.extendUri(uri, command.id);

        // A non-null HttpClient always wins over the WebClient, even when both are supplied.
        if(httpClient != null ) {
            return patchCommandInGatewayHttpClient(command, tokenProvider, uri, executorFailureMeter, executorSuccessMeter, httpClient);
        }

        return patchCommandInGatewayWebClient(command, tokenProvider, uri, executorFailureMeter, executorSuccessMeter, webClient);
    }

    /**
     * No status code is checked on this path: success is any completion without an exception, and
     * Xenon reports failed operations through e.
     */
    private static CompletableFuture<Void> patchCommandInGatewayRequestSender(
            Command command,
            TokenProvider tokenProvider,
            URI uri,
            Meter executorFailureMeter,
            Meter executorSuccessMeter,
            ServiceRequestSender requestSender,
            String referer) {
        CompletableFuture<Void> completableFuture = new CompletableFuture<>();

        Operation op = Operation
                .createPatch(uri)
                .setBody(command)
                .addRequestHeader("x-xenon-auth-token", tokenProvider.getToken())
                .setReferer(referer)
                .setCompletion((o, e) -> {
                    // The future is failed before the meter is marked, so a caller chained on it
                    // may run before the failure count moves.
                    if (e != null) {
                        completableFuture.completeExceptionally(e);
                        executorFailureMeter.mark();
                        return;
                    }

                    logger.debug("updated command [{}] in gateway", command.id);
                    executorSuccessMeter.mark();
                    completableFuture.complete(null);
                });
        op.sendWith(requestSender);

        return completableFuture;
    }

    /**
     * Passes a null HttpClient, so the router always takes the ServiceRequestSender path.
     */
    public static CompletableFuture<Void> patchCommandInGateway(
            Command command,
            MetricRegistry metricRegistry,
            URI lemansServiceUri,
            TokenProvider tokenProvider,
            ServiceRequestSender requestSender,
            String referer) {
        return patchCommandInGateway(command, metricRegistry, lemansServiceUri, tokenProvider, requestSender, referer, null);
    }

    /**
     * Its only caller passes a null httpClient, so in practice this router always uses the
     * requestSender branch.
     */
    private static CompletableFuture<Void> patchCommandInGateway(
            Command command,
            MetricRegistry metricRegistry,
            URI lemansServiceUri,
            TokenProvider tokenProvider,
            ServiceRequestSender requestSender,
            String referer,
            HttpClient httpClient) {
        Meter executorFailureMeter = metricRegistry.meter(CommandExecutor.METRICS_EXECUTOR_FAILURE_COUNT);
        Meter executorSuccessMeter = metricRegistry.meter(CommandExecutor.METRICS_EXECUTOR_SUCCESS_COUNT);

        URI uri = UriUtils.buildUri(lemansServiceUri, "/le-mans/v1/commands");
        uri = UriUtils.extendUri(uri, command.id);

        if(httpClient != null ) {
            return patchCommandInGatewayHttpClient(command, tokenProvider, uri, executorFailureMeter, executorSuccessMeter, httpClient);
        }

        return patchCommandInGatewayRequestSender(command, tokenProvider, uri, executorFailureMeter, executorSuccessMeter, requestSender, referer);
    }
}
