package com.vmware.loginsight.api.providers.cluster;

/**
 * Answer to adding a virtual IP: the uuid it is known by from now on.
 */
public class VipAddResponse {

    private final String uuid;

    public VipAddResponse(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
