package com.vmware.saasops.kubernetes;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Resolves services by their "app" label into URIs or pod IPs.
 */
public interface UriResolver {

    Map<String, SortedSet<ServiceInfo>> getAppLabelToServiceMap();

    /**
     * Returns every service URI registered under the label.
     */
    Collection<URI> getAllServiceUris(String appLabel);

    /**
     * @param appLabel the label used from service to find associated uris
     * @return service uri (cluster configured)
     */
    URI getServiceUri(String appLabel);

    /**
     * @param serviceName the name of the service
     * @return a set of the ip addresses of the running pods associated with a
     * particular service
     */
    Set<String> getPodIpAddrsByService(String serviceName);

}
