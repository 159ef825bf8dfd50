package com.vmware.vapi.provider.aggregator;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.provider.ApiInterface;

/**
 * An API aggregator is a specialized API provider with additional capabilities.
 * Unlike an API provider, API aggregators can aggregate multiple providers and
 * API interfaces under one API provider.
 *
 */
public interface AggregatingApiProvider extends ApiProvider {

    /**
     * Registers an API provider with this aggregator.
     *
     * @param provider Non-<code>null</code> instance of the API provider to register.
     * @param source Non-<code>null</code> name of the API provider source.
     */
    void registerProvider(ApiProvider provider, String source);

    /**
     * Unregister an API provider from this aggregator.
     *
     * @param source Non-<code>null</code> name of the API provider to unregister.
     *
     * @see #registerProvider(ApiProvider, String)
     */
    void unregisterProviderByName(String source);

    /**
     * Unregisters an API provider from this aggregator.
     *
     * @param provider Non-<code>null</code> instance of the API provider to unregister.
     *
     * @see #registerProvider(ApiProvider, String)
     */
    void unregisterProvider(ApiProvider provider);

    /**
     * Unregisters all API providers and interfaces from this aggregator.
     *
     * @see #registerProvider(ApiProvider, String)
     * @see #registerInterface(InterfaceIdentifier, ApiProvider)
     * @see #registerLocalInterface(ApiInterface)
     */
    void unregisterAll();

    /**
     * Registers an additional (non-default) implementation of an API interface
     * with this aggregator.
     *
     * @param iface Non-<code>null</code> API interface identifier.
     * @param provider Non-<code>null</code> instance of the API provider that
     *                 provides the given interface.
     */
    void registerInterface(InterfaceIdentifier iface, ApiProvider provider);

    /**
     * Registers an ApiInterface with the aggregator.
     *
     * @param iface Non-<code>null</code> instance of the API interface.
     */
    void registerLocalInterface(ApiInterface iface);

    /**
     * Remove the registered API interface from this aggregator.
     *
     * @param iface Non-<code>null</code> API interface identifier.
     *
     * @see #registerInterface(InterfaceIdentifier, ApiProvider)
     */
    void unregisterInterface(InterfaceIdentifier iface);

    /**
     * In ApiAggregator each call builds a new object, so the provider count is the one at the time
     * of the call and does not follow later registrations.
     */
    AggregatorStats getStats();

}
