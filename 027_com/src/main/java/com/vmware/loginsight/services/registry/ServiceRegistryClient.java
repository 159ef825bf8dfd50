/*
 * Declares a registry client's node token and its register, deregister and locate operations on
 * service instances.
 */
package com.vmware.loginsight.services.registry;

public interface ServiceRegistryClient {

    public String nodeToken();

    public UpdateResponse registerInstance(ServiceInstanceLocation instanceLoc);

    public UpdateResponse deregisterInstance(ServiceInstanceLocation instanceLoc);

    public LocateResponse locateInstances(LocateRequest request);

}
