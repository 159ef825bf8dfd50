// Stand-in for the gateway client library's LemansClient (not on Maven Central): one registered
// agent of the gateway with its gateway client.
package com.vmware.lemans.client.gateway;

import java.net.URI;
import java.util.UUID;

public class LemansClient {

    private final String agentId = UUID.randomUUID().toString();
    private final GatewayClient gatewayClient;

    public LemansClient(URI serverUri, String accessKey) {
        this.gatewayClient = new GatewayClient(serverUri, accessKey);
    }

    public GatewayClient getGatewayClient() {
        return gatewayClient;
    }

    public String getAgentId() {
        return agentId;
    }
}
