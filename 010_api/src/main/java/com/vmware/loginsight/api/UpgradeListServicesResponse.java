/*
 * Reply wrapping a set of service names; the no-arg constructor leaves the set null.
 */
package com.vmware.loginsight.api;

import java.util.Set;

public class UpgradeListServicesResponse {
    public Set<String> serviceNames;

    public UpgradeListServicesResponse() {}

    public UpgradeListServicesResponse(Set<String> serviceNames) {
        this.serviceNames = serviceNames;
    }
}
