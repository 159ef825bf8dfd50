package com.vmware.loginsight.api.providers.cluster;

/**
 * One virtual IP as the API shows it. Its IP doubles as its uuid; tags come from the tagging rule
 * for that IP, and the status from the cluster's leadership for it.
 */
public class VipGetResponse {

    public enum HaVipStatus {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    private String uuid;
    private String ip;
    private String fqdn;
    private String tags;
    private HaVipStatus status;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public HaVipStatus getStatus() {
        return status;
    }

    public void setStatus(HaVipStatus status) {
        this.status = status;
    }
}
