package com.vmware.vapi.protocol.local;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.protocol.ProtocolHandler;

/**
 * A protocol that directly works with the underlying ApiProvider instead of
 * connecting to it over the network.
 */
public class LocalProtocol implements ProtocolHandler
{
    /**
     * Set by the constructor and replaced by start; getApiProvider returns whichever was set last.
     */
    private ApiProvider provider;

    public LocalProtocol(ApiProvider provider)
    {
        this.provider = provider;
    }

    @Override
    public void start(ApiProvider provider)
    {
        this.provider = provider;
    }

    @Override
    public void stop()
    {
        // Nothing to do
    }

    public ApiProvider getApiProvider()
    {
        return provider;
    }
}
