package com.vmware.lemans.client.gateway;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

/**
 * Request to use with a {@link GatewayClient}
 */
public class GatewayRequest extends GatewayOperation<GatewayRequest> {

    /**
     * Response handlers in reverse order of registration.
     * The first registered response handler comes last,
     * and is the final responding handler.
     */
    private LinkedList<GatewayResponse.GatewayResponseHandler> responseHandlerDeque =
            new LinkedList<>();

    private long timeoutMicros;

    /**
     * The timeout is left at 0 until setTimeoutMicros is called.
     */
    public static GatewayRequest createRequest(Action action, URI uri) {
        GatewayRequest request = new GatewayRequest();
        request.uri = uri;
        request.action = action;
        return request;
    }

    /**
     * Sets the timeout for this request.
     */
    public GatewayRequest setTimeoutMicros(long timeoutMicros) {
        this.timeoutMicros = timeoutMicros;
        return this;
    }

    public long getTimeoutMicros() {
        return timeoutMicros;
    }

    // For Filter.
    protected void nestGatewayResponseHandler(GatewayResponse.GatewayResponseHandler responseHandler) {
        // addFirst means the most recently nested handler runs first and the first registered
        // handler runs last.
        this.responseHandlerDeque.addFirst(responseHandler);
    }

    // For Filter to invoke handlers in the filters responding phase.
    protected List<GatewayResponse.GatewayResponseHandler> getGatewayResponseHandlers() {
        // Returns the live list, not a copy, so changes made through it affect this request.
        return this.responseHandlerDeque;
    }
}
