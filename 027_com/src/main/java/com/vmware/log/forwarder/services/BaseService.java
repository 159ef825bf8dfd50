/*
 * Gives every REST handler the same five verb entry points, each taking the future to complete and
 * the Vert.x routing context; a handler overrides only the verbs it serves.
 */
package com.vmware.log.forwarder.services;

import com.vmware.log.forwarder.utils.RequestUtils;

import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.CompletableFuture;

public interface BaseService {
    /**
     * Any verb left unoverridden falls through to RequestUtils.methodNotSupported with the same
     * future and request.
     */
    default void handleGet(CompletableFuture f, RoutingContext request) {
        RequestUtils.methodNotSupported(f, request);
    }

    default void handlePost(CompletableFuture f, RoutingContext request) {
        RequestUtils.methodNotSupported(f, request);
    }

    default void handlePatch(CompletableFuture f, RoutingContext request) {
        RequestUtils.methodNotSupported(f, request);
    }

    default void handleDelete(CompletableFuture f, RoutingContext request) {
        RequestUtils.methodNotSupported(f, request);
    }

    default void handlePut(CompletableFuture f, RoutingContext request) {
        RequestUtils.methodNotSupported(f, request);
    }
}
