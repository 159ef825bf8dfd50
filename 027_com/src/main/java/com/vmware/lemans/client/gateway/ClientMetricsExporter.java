/*
 * Forwards metrics that are already serialized to the gateway as a JSON POST on the
 * /streams/<telemetryStream> path. Sending is fire-and-forget: the outcome is only logged, and
 * nothing is returned or rethrown to the caller.
 */
package com.vmware.lemans.client.gateway;

import com.vmware.lemans.common.MetricsExporter;
import com.vmware.lemans.commons.base.utils.UriUtils;
import com.vmware.lemans.commons.base.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientMetricsExporter implements MetricsExporter {
    private static final Logger logger = LoggerFactory.getLogger(ClientMetricsExporter.class);

    private GatewayClient gatewayClient;
    private String telemetryStream;

    public ClientMetricsExporter(GatewayClient gatewayClient, String telemetryStream) {
        this.gatewayClient = gatewayClient;
        this.telemetryStream = telemetryStream;
    }

    @Override
    public void exportSerializedMetrics(String serializedMetrics) {
        logger.debug("Publishing serialized metrics");
        GatewayRequest request = GatewayRequest.createRequest(
                GatewayOperation.Action.POST,
                UriUtils.buildUri(UriUtils.buildUriPath("/streams", telemetryStream)))
                .setContentType("application/json")
                .setBody(serializedMetrics);

        // whenComplete only logs the result, so a failed export is not retried and never reaches
        // the caller of exportSerializedMetrics.
        this.gatewayClient.sendRequest(request).whenComplete((response, th) -> {
            if (th != null) {
                logger.error("Failed exporting metrics due to {}", Utils.toString(th));
            } else {
                logger.debug("Exporting metrics successful");
            }
        });
    }
}
