/*
 * Response holder for ESXi host data, carrying either a list of hosts, a single host, or both,
 * plus an optional warning text.
 */
package com.vmware.loginsight.api.providers.vsphere;

import com.vmware.loginsight.web.settings.VsphereEsxiHost;

import java.util.List;

public class EsxiResponse {
	/**
	 * Filled for replies that concern several hosts; the single-host field below serves one-host
	 * replies.
	 */
	private List<VsphereEsxiHost> hosts;
	private VsphereEsxiHost host;
	
	/**
	 * Free-text warning returned alongside the host data.
	 */
	private String warning;

    public List<VsphereEsxiHost> getHosts() {
        return hosts;
    }

    public void setHosts(List<VsphereEsxiHost> hosts) {
        this.hosts = hosts;
    }

    public VsphereEsxiHost getHost() {
        return host;
    }

    public void setHost(VsphereEsxiHost host) {
        this.host = host;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

}
