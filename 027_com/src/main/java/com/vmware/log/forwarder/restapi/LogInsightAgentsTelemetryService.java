/*
 * Keeps the latest reported status of each agent in a static map and returns the whole map as JSON
 * on GET.
 */
package com.vmware.log.forwarder.restapi;

import com.vmware.log.forwarder.li.agents.dto.AgentStatusDto;
import com.vmware.log.forwarder.services.BaseService;
import com.vmware.log.forwarder.utils.RequestUtils;

import io.vertx.ext.web.RoutingContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.entity.ContentType;

/**
 * A service to contain statuses of connected LI agents.
 *
 */
public class LogInsightAgentsTelemetryService implements BaseService {
    public static final String SELF_LINK = "/log-forwarder/log-insight-agents-telemetry";

    /**
     * The map is static and concurrent because the status service's PUT handler writes it and this
     * service reads it. Keys are agent ids, and each new report replaces the previous one for that
     * id.
     */
    public static Map<String, AgentStatusDto> logInsightAgentStatusRequestMap = new ConcurrentHashMap<>();

    /**
     * Handle GET call to return the known agents' current statuses.
     */
    @Override
    public void handleGet(CompletableFuture future, RoutingContext routingContext) {
        processGet(future, routingContext);
    }

    private void processGet(CompletableFuture future, RoutingContext routingContext) {

        // The map itself, not a copy made here, is handed to setResponse with no extra headers.
        RequestUtils.setResponse(future, logInsightAgentStatusRequestMap, ContentType.APPLICATION_JSON.toString(),
                new HashMap<>());
    }
}
