package com.vmware.log.forwarder.vsphere.dto;

import java.net.MalformedURLException;
import java.net.URL;

public final class VsphereURL {
    private static final String protocol = "https";
    private static final String apiEndpoint = "/sdk";

    private final URL url;

    public VsphereURL(String host) throws MalformedURLException {
        this.url = new URL(protocol, host, apiEndpoint);
    }

    @Override
    public String toString() {
        return this.url.toString();
    }

    public String toExternalForm() {
        return this.url.toExternalForm();
    }
}
