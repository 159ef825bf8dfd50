package com.vmware.vapi.config;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.protocol.ProtocolHandler;

import java.util.List;

/**
 * Used to configure the services and protocols provided by vapi src
 */
public interface Configurator {

    /**
     * Create the aggregator ApiProvider, and configure it according to the
     * properties.
     */
    public ApiProvider createApiProvider();

    /**
     * Returns list of configured protocol handlers.
     */
    public List<ProtocolHandler> createProtocolHandlers();
}
