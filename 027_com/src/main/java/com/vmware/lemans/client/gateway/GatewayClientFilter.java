package com.vmware.lemans.client.gateway;

import java.util.Optional;

/**
 * Filter interface for gateway client requests.
 */
interface GatewayClientFilter {

    /**
     * Apply the filter and any pre/post processing around it.
     * @param request the gateway request to be filtered
     * @return the gateway response, or empty
     */
    Optional<GatewayResponse> applyFilter(GatewayRequest request);
}
