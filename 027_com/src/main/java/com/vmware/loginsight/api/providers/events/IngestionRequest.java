/*
 * Carries one ingestion call from the provider to a worker thread: the JSON body, the sender and
 * receiver addresses, and for CFAPI calls the agent id and the authorized and legacy flags. The
 * constructor used fixes the IngestionType, and that type supplies the handler the worker runs.
 * The result future goes to SuspendedRequest, whose reply methods the worker calls.
 */
package com.vmware.loginsight.api.providers.events;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.api.providers.SuspendedRequest;

import java.util.concurrent.CompletableFuture;

import play.mvc.Result;

public class IngestionRequest extends SuspendedRequest {
    private final JsonNode request;

    private String agentId = null;
    private final String remoteAddress;
    private final String incomingAddress;
    private boolean authorized = false;
    private boolean legacy = false;
    private final IngestionType ingestionType;

    public IngestionRequest(JsonNode request, CompletableFuture<Result> resultFuture, String agentId, String remoteAddress, String incomingAddress, boolean authorized, boolean legacy) {
        super(resultFuture);
        this.request = request;
        this.agentId = agentId;
        this.remoteAddress = remoteAddress;
        this.incomingAddress = incomingAddress;
        this.authorized = authorized;
        this.legacy = legacy;
        ingestionType = IngestionType.CFAPI;
    }

    /**
     * JSON requests keep agentId null and both flags false, so they never carry an agent id and
     * never count as authorized or legacy.
     */
    public IngestionRequest(JsonNode request, CompletableFuture<Result> resultFuture, String remoteAddress, String incomingAddress) {
        super(resultFuture);
        this.request = request;
        this.remoteAddress = remoteAddress;
        this.incomingAddress = incomingAddress;
        ingestionType = IngestionType.JSON;
    }

    public JsonNode getBody() {
        return request;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getIncomingAddress() {
        return incomingAddress;
    }

    public boolean getAuthorized() {
        return authorized;
    }

    public boolean isLegacy() {
        return legacy;
    }

    public IngestionType getIngestionType() {
        return ingestionType;
    }

    /**
     * Each constant holds one handler, created when the enum is first used. That instance serves
     * every request of its type on every worker thread, so handlers must not keep per-request
     * state.
     */
    public enum IngestionType {
        CFAPI(new CFApiIngestionRequestHandler()),
        JSON(new JsonIngestionRequestHandler());

        private final IngestionRequestHandler ingestionRequestHandler;

        IngestionType(IngestionRequestHandler ingestionRequestHandler) {
            this.ingestionRequestHandler = ingestionRequestHandler;
        }

        public IngestionRequestHandler getIngestionRequestHandler() {
            return ingestionRequestHandler;
        }
    }
}
