/*
 * Holds one cluster node's fields, which callers fill one setter at a time and read through
 * getters; the class checks none of them. Any field a caller does not set keeps its Java default:
 * null for the strings and for lastRestartTime, false for primary.
 */
package com.vmware.loginsight.api.providers.deployment;

/**
 * One cluster node as the API lists it: token, version, status and network settings. A node that
 * does not answer carries only its id and the "disconnected" status.
 */
public class NodeInfoResponse {

    private String id;
    private String version;
    private String status;
    private String ip;
    private String netmask;
    private String gateway;
    /**
     * The DNS servers are kept as one string, not a list, so any joining of several servers is
     * left to whoever sets it.
     */
    private String dnsServers;
    /**
     * This is a plain boolean, so a node that is never marked reads as not primary.
     */
    private boolean primary;
    /**
     * Unlike primary, this is boxed, so an unset restart time stays null instead of reading as
     * zero.
     */
    private Long lastRestartTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIp() {
        return ip;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getDnsServers() {
        return dnsServers;
    }

    public void setDnsServers(String dnsServers) {
        this.dnsServers = dnsServers;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public Long getLastRestartTime() {
        return lastRestartTime;
    }

    public void setLastRestartTime(Long lastRestartTime) {
        this.lastRestartTime = lastRestartTime;
    }
}
