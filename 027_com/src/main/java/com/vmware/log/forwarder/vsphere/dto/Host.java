/*
 * Per-host state: address, whether it is configured and connected, protocol, OS and version
 * details, and any error or warning. The five setters return this so calls can be chained; the
 * other fields are assigned directly.
 */
package com.vmware.log.forwarder.vsphere.dto;

public class Host {
    public String host;
    public boolean configured;
    public Protocol protocol;
    public String os;
    public String version;
    public short majorVersion;
    public String build;
    public boolean pre4;
    public boolean pre5;
    public boolean supported;
    public String error;
    public String warning;
    public String vimName;
    public boolean connected;

    public Host setHost(String host) {
        this.host = host;
        return this;
    }

    public Host setOs(String os) {
        this.os = os;
        return this;
    }

    public Host setVersion(String version) {
        this.version = version;
        return this;
    }

    public Host setBuild(String build) {
        this.build = build;
        return this;
    }

    public Host setConnected(boolean connected) {
        this.connected = connected;
        return this;
    }
}
