package com.vmware.vapi.provider.aggregator;

/**
 * Components can implement this interface if they need a reference to
 * the aggregator in order to perform their work. An example might be
 * an interposer.
 *
 */
public interface AggregatingApiProviderAware {
    /**
     * ApiAggregator calls this when the component is registered as a local interface.
     */
    void setAggregator(AggregatingApiProvider aggregator);
}
