/*
 * Contract for a vSphere configurer: reconfigure receives the configurer, log importer, vSphere
 * and distributed config sections, and the other three calls each turn a request or credentials
 * into a response for listing hosts, configuring hosts or reading vCenter about-info.
 */
package com.vmware.loginsight.vsphere.config;

import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.config.VsphereConfigurerConfig;

public interface IVsphereConfigurer {
    void reconfigure(VsphereConfigurerConfig config, LogImporterConfig logImporterConfig, VsphereConfig vSphereConfig, DistributedConfig distributedConfig);

    GetVsphereHostsResponse getHosts(GetVsphereHostsRequest request);

    ConfigureVsphereHostsResponse configureHosts(ConfigureVsphereHostsRequest request);

    VcenterAboutInfoResponse getVcenterAboutInfo(Credentials credentials);
}
