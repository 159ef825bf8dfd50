/*
 * Helps the Vert.x handlers read the request's path, headers and JSON body, and complete their
 * CompletableFuture. All setException overloads end in the five-argument one, which defaults the
 * status to 500, the message to the exception's and the headers to an empty map.
 */
package com.vmware.log.forwarder.utils;

import com.vmware.log.forwarder.verticle.VertxResponse;

import io.vertx.core.http.HttpHeaders;
import io.vertx.ext.web.RoutingContext;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Reads requests and completes the handlers' futures: with a VertxResponse on success, with a
 * RequestException carrying the HTTP status on failure.
 */
public class RequestUtils {

    /**
     * A failed request: its status code and the message sent back.
     */
    public static class RequestException extends RuntimeException {
        public final int statusCode;
        /**
         * Headers to send back with the error response.
         */
        public final Map<String, String> responseHeaders;

        public RequestException(Throwable cause, int statusCode, String message, Map<String, String> responseHeaders) {
            super(message, cause);
            this.statusCode = statusCode;
            this.responseHeaders = responseHeaders;
        }
    }

    public static String getUri(RoutingContext routingContext) {
        // path() excludes the query string.
        return routingContext.request().path();
    }

    public static String getRequestHeader(RoutingContext routingContext, String name) {
        return routingContext.request().getHeader(name);
    }

    public static String getReferer(RoutingContext routingContext) {
        return routingContext.request().getHeader(HttpHeaders.REFERER);
    }

    public static <T> T getBody(RoutingContext routingContext, Class<T> clazz) {
        // Utils here is this package's Jackson helper; invalid JSON throws UncheckedIOException.
        return Utils.fromJson(routingContext.getBodyAsString(), clazz);
    }

    public static VertxResponse createVertxResponse(Object body, String contentType, Map<String, String> headers) {
        VertxResponse response = new VertxResponse();
        response.body = body;
        // A null content type keeps VertxResponse's default.
        if (contentType != null) {
            response.contentType = contentType;
        }
        if (headers != null) {
            response.responseHeaders.putAll(headers);
        }
        return response;
    }

    public static void setResponse(CompletableFuture future) {
        // Completes with no body and an empty header map.
        future.complete(createVertxResponse(null, null, new HashMap<>()));
    }

    public static void setResponse(CompletableFuture future, Object body, String contentType,
            Map<String, String> headers) {
        future.complete(createVertxResponse(body, contentType, headers));
    }

    public static void setException(CompletableFuture future, Throwable e) {
        // Uses status 500 and the exception's message, which may be null.
        setException(future, e, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
    }

    public static void setException(CompletableFuture future, Throwable e, int statusCode, String message) {
        setException(future, e, statusCode, message, new HashMap<>());
    }

    public static void setException(CompletableFuture future, Throwable e, int statusCode, String message,
            Map<String, String> responseHeaders) {
        future.completeExceptionally(new RequestException(e, statusCode, message, responseHeaders));
    }

    public static void methodNotSupported(CompletableFuture future, RoutingContext routingContext) {
        RuntimeException e = new UnsupportedOperationException(
                "Method " + routingContext.request().method() + " not supported on " + getUri(routingContext));
        // A DELETE on /x, for example, fails with 405 and "Method DELETE not supported on /x".
        setException(future, e, HttpURLConnection.HTTP_BAD_METHOD, e.getMessage());
    }
}
