/*
 * Summarises configured integrations from the current configuration into one telemetry record. It
 * covers the vSphere credentials, split by syslog protocol, with a count of their configured ESXi
 * hosts, and reports whether vROps is enabled. It also reports whether NSX is set up and counts
 * its log provider types. Each config section is read from the configuration holder inside
 * collect, and ESXi hosts are loaded for each credential through ConfigureEsxiHelper.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.LogProviderConfig;
import com.vmware.loginsight.config.NSXConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.config.VsphereCredential;
import com.vmware.loginsight.web.settings.VsphereEsxiHost;
import com.vmware.loginsight.web.utilities.ConfigureEsxiHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IntegrationReporter extends JsonReporter{

    public static final String NUMBER_OF_VC_INTEGRATIONS               =  "number_of_vc_integrations";
    public static final String NUMBER_OF_NSX_INTEGRATIONS              =  "number_of_nsx_integrations";
    public static final String NUMBER_OF_VROPS_INTEGRATIONS            =  "number_of_vrops_integrations";
    public static final String NUMBER_OF_NSX_CUSTOM_PROVIDERS          =  "number_of_nsx_custom_providers";
    public static final String NUMBER_OF_CONFIGURED_ESXI_HOSTS         =  "number_of_configured_esxi_hosts";
    public static final String NUMBER_OF_NSX_CLEAR_PASS_PROVIDERS      =  "number_of_nsx_clear_pass_providers";
    public static final String NUMBER_OF_NSX_GLOBAL_PROTECT_PROVIDERS  =  "number_of_nsx_global_protect_providers";
    public static final String NUMBER_OF_UDP_AUTOCONFIGURED_VC_INTEGRATIONS  =  "number_of_udp_autoconfigured_vc_integrations";
    public static final String NUMBER_OF_TCP_AUTOCONFIGURED_VC_INTEGRATIONS  =  "number_of_tcp_autoconfigured_vc_integrations";
    public static final String NUMBER_OF_SSL_AUTOCONFIGURED_VC_INTEGRATIONS  =  "number_of_ssl_autoconfigured_vc_integrations";

    public final ConfigurationHolder configurationHolder;

    public IntegrationReporter(ConfigurationHolder config){
            configurationHolder = config;
    }

    @Override
    protected List<ObjectNode> collect() throws Exception {

        List<ObjectNode> report = new ArrayList<>();

        VsphereConfig vsphereConfig = ConfigurationHolder.getConfiguration(configurationHolder.currentConfigurations(), VsphereConfig.class);
        List<VsphereCredential> arrVsphereCredential = vsphereConfig.getCredentials();
        int numberOfVcIntegrations    = 0;
        int numberOfConfiguredEsxiHosts = 0;
        int numberOfUdpAutoConfiguredVcIntegrations = 0;
        int numberOfTcpAutoConfiguredVcIntegrations = 0;
        int numberOfSslAutoConfiguredVcIntegrations = 0;

        // Every credential counts as a VC integration, whatever happens in the protocol tally or
        // the host lookup below.
        numberOfVcIntegrations = arrVsphereCredential.size();
        for ( VsphereCredential vspCredential : arrVsphereCredential ){
          // Only UDP, TCP and SSL are counted; any other protocol is logged and left out, so the
          // three protocol counts can add up to less than the integration count.
          switch (vspCredential.getSyslogProtocol()){
            case UDP:
              numberOfUdpAutoConfiguredVcIntegrations ++;
              break;
            case TCP:
              numberOfTcpAutoConfiguredVcIntegrations ++;
              break;
            case SSL:
              numberOfSslAutoConfiguredVcIntegrations ++;
              break;
            default:
              logger.error("Failed to collect auto-configured protocol for " + vspCredential.getHostname());
          }
          // Each credential has its own handler for host loading, so a failing vCenter adds no
          // configured hosts and the loop continues with the next one.
          try {
            List<VsphereEsxiHost> listEsxiHosts = ConfigureEsxiHelper.loadHosts(vspCredential);
            for (VsphereEsxiHost host : listEsxiHosts){
                // Only hosts flagged as configured are counted, summed across all vCenters.
                if (host.getConfigured())
                  numberOfConfiguredEsxiHosts++;
            }
          }
          catch(Exception e){
            logger.error("Failed to collect hosts in telemetry for" + vspCredential.getHostname() +"vSphere ", e);
          }
        }

        VropsConfig vropsConfig = ConfigurationHolder.getConfiguration(configurationHolder.currentConfigurations(), VropsConfig.class);
        // vROps is a single setting, reported as 1 when enabled and 0 otherwise.
        int numberOfVropsIntegrations = (vropsConfig.getEnabled()==true) ? 1 : 0;

        int numberOfNsxIntegrations             = 0;
        int numberOfNsxGlobalProtectProviders   = 0;
        int numberOfNsxClearPassProviders       = 0;
        int numberOfNsxCustomProviders         = 0;
        NSXConfig nsxConfig = ConfigurationHolder.getConfiguration(configurationHolder.currentConfigurations(), NSXConfig.class);
        // NSX counts as one integration only when a hostname is set, and its providers are counted
        // only in that case.
        if (!nsxConfig.getHostname().equals("")){
            numberOfNsxIntegrations = 1;

            Collection<LogProviderConfig> arrLogProviderConfigs = nsxConfig.getLogProviderConfigs();
            for ( LogProviderConfig logProviderConfig : arrLogProviderConfigs  ){
              // Provider types other than the three listed match no case and are not counted.
              switch (logProviderConfig.getType()){
                case GLOBAL_PROTECT:
                  numberOfNsxGlobalProtectProviders++;
                  break;
                case CLEAR_PASS:
                  numberOfNsxClearPassProviders++;
                  break;
                case CUSTOM:
                  numberOfNsxCustomProviders++;
                  break;
              }
            }
        }

        // All counts go into one record, so the list returned by a completed collect holds exactly
        // one element.
        report.add(createData(
                NUMBER_OF_VC_INTEGRATIONS, numberOfVcIntegrations,
                NUMBER_OF_UDP_AUTOCONFIGURED_VC_INTEGRATIONS, numberOfUdpAutoConfiguredVcIntegrations,
                NUMBER_OF_TCP_AUTOCONFIGURED_VC_INTEGRATIONS, numberOfTcpAutoConfiguredVcIntegrations,
                NUMBER_OF_SSL_AUTOCONFIGURED_VC_INTEGRATIONS, numberOfSslAutoConfiguredVcIntegrations,
                NUMBER_OF_CONFIGURED_ESXI_HOSTS, numberOfConfiguredEsxiHosts,
                NUMBER_OF_VROPS_INTEGRATIONS, numberOfVropsIntegrations,
                NUMBER_OF_NSX_INTEGRATIONS, numberOfNsxIntegrations,
                NUMBER_OF_NSX_GLOBAL_PROTECT_PROVIDERS, numberOfNsxGlobalProtectProviders,
                NUMBER_OF_NSX_CLEAR_PASS_PROVIDERS, numberOfNsxClearPassProviders,
                NUMBER_OF_NSX_CUSTOM_PROVIDERS, numberOfNsxCustomProviders
        ));
        logger.info(getReporterName() +"successfully collect data for sending super collider");
        return report;
    }

    @Override
    public String getReporterName()
    {
        return "li_integration";
    }
}
