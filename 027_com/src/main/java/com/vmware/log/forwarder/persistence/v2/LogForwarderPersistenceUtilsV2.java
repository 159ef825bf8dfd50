/*
 * Reads and stores a forwarder's configuration through a gateway client taken from the shared
 * LemansClientState map by access key. Both calls build a request to the persistence service path
 * and send it. Each bridges the send result into a new CompletableFuture. That future is completed
 * with the body decoded as LogForwarderPersistenceDto, or exceptionally with the send error. A
 * fetch uses GET on the path plus "/" and the forwarder id; a store uses POST with a body carrying
 * only the id and config.
 */
package com.vmware.log.forwarder.persistence.v2;

import com.vmware.lemans.client.gateway.GatewayClient;
import com.vmware.lemans.client.gateway.GatewayOperation;
import com.vmware.lemans.client.gateway.GatewayRequest;
import com.vmware.lemans.client.gateway.LemansClient;
import com.vmware.log.forwarder.lemansclient.LemansClientState;
import com.vmware.log.forwarder.utils.LogForwarderUtils;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * <p>
 * This utility class serves following functions.
 * 1. handles fetching requests
 * 2. handles persisting requests
 * </p>
 */

public class LogForwarderPersistenceUtilsV2 {
    /**
     * Full request path is the selector followed by the service URI:
     * "/lint-log-forwarder-persistence-service/lint/log-forwarders/persistence".
     */
    public static final String LOG_FORWARDER_PERSISTENCE_SERVICE_SELECTOR =
            "/lint-log-forwarder-persistence-service";
    public static final String LOG_FORWARDER_PERSISTENCE_SERVICE_URI =
            "/lint/log-forwarders/persistence";

    public static CompletableFuture<LogForwarderPersistenceDto> fetchLogForwarderConfigurationV2() {
        // A client must already be registered under the current access key; the map result is used
        // without a check.
        LemansClient lemansClient = LemansClientState.accessKeyVsLemansClient
                .get(LogForwarderUtils.getLemansClientAccessKey());
        GatewayClient gatewayClient = lemansClient.getGatewayClient();
        // Create a gateway request
        GatewayRequest gatewayRequest = GatewayRequest.createRequest(
                GatewayOperation.Action.GET,
                URI.create(LOG_FORWARDER_PERSISTENCE_SERVICE_SELECTOR
                        + LOG_FORWARDER_PERSISTENCE_SERVICE_URI + "/"
                        + LogForwarderUtils.getForwarderId()));
        // Create a completable future and return the same to achieve asynchronous operation
        CompletableFuture<LogForwarderPersistenceDto> completableFuture =
                new CompletableFuture<>();
        // whenComplete gets either a response or an error, and the callback runs on whichever
        // thread completes the send future.
        gatewayClient.sendRequest(gatewayRequest)
                .whenComplete((resp, ex) -> {
                    if (ex != null) {
                        completableFuture.completeExceptionally(ex);
                    } else {
                        LogForwarderPersistenceDto persistenceDto = resp.getBody(
                                LogForwarderPersistenceDto.class);
                        completableFuture.complete(persistenceDto);
                    }
                });
        return completableFuture;
    }

    public static CompletableFuture<LogForwarderPersistenceDto> persistLogForwarderConfigurationV2(Map<String, String> config) {
        // Only id and config are set; cspOrgId and both timestamps go out as null.
        LogForwarderPersistenceDto request = LogForwarderPersistenceDto.builder()
                .id(LogForwarderUtils.getForwarderId())
                .config(config)
                .build();
        LemansClient lemansClient = LemansClientState.accessKeyVsLemansClient
                .get(LogForwarderUtils.getLemansClientAccessKey());
        GatewayClient gatewayClient = lemansClient.getGatewayClient();
        // Create a gateway request
        GatewayRequest gatewayRequest = GatewayRequest.createRequest(
                GatewayOperation.Action.POST, URI.create(LOG_FORWARDER_PERSISTENCE_SERVICE_SELECTOR
                        + LOG_FORWARDER_PERSISTENCE_SERVICE_URI)).setBody(request);
        // Create a completable future and return the same to achieve asynchronous operation
        CompletableFuture<LogForwarderPersistenceDto> completableFuture =
                new CompletableFuture<>();
        // Same bridging as the fetch; the caller gets whatever body the service returns, decoded
        // as the DTO.
        gatewayClient.sendRequest(gatewayRequest)
                .whenComplete((resp, ex) -> {
                    if (ex != null) {
                        completableFuture.completeExceptionally(ex);
                    } else {
                        LogForwarderPersistenceDto persistenceDto = resp.getBody(
                                LogForwarderPersistenceDto.class);
                        completableFuture.complete(persistenceDto);
                    }
                });
        return completableFuture;
    }
}
