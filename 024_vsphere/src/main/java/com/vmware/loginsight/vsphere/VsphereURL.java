/*
 * Wraps the HTTPS address of a vSphere SDK endpoint built from a host name, and exposes it only as
 * text.
 */
package com.vmware.loginsight.vsphere;

import java.net.MalformedURLException;
import java.net.URL;

public final class VsphereURL {
    private static final String protocol = "https";
    private static final String apiEndpoint = "/sdk";
    private final URL url;
    
    public VsphereURL( final String host ) throws MalformedURLException {
        this.url = new URL( protocol, host, apiEndpoint );
    }

    public String toString() {
        return url.toString();
    }

    public String toExternalForm() {
        return url.toExternalForm();
    }
}
