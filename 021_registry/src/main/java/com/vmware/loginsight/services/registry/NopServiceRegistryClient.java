package com.vmware.loginsight.services.registry;

/**
 * <p>
 * This is kind of a null object. Every call succeeds without talking to any local or remote service registry.
 * </p>
 */
public class NopServiceRegistryClient implements ServiceRegistryClient {
    @Override
    public String nodeToken() {
        return "";
    }

    @Override
    public UpdateResponse registerInstance(ServiceInstanceLocation instance) {
        return new UpdateResponse().setSuccess(true);
    }

    @Override
    public UpdateResponse deregisterInstance(ServiceInstanceLocation instance) {
        return new UpdateResponse().setSuccess(true);
    }

    @Override
    public LocateResponse locateInstances(LocateRequest request) {
        return new LocateResponse();
    }
}
