/*
 * Reports one record describing the local node. It holds the node token, the core count, memory
 * and storage figures from the health monitor, FIPS mode, the DoD consent setting, and whether the
 * daemon reports a custom certificate. The authentication section comes from the supplied
 * ConfigurationHolder, while the distributed section is read through ConfigReader.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.security.FIPS;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.health.protocol.HealthStatus;
import com.vmware.loginsight.health.service.HealthMonitor;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.ArrayList;
import java.util.List;

public class ClusterConfigurationReporter extends JsonReporter{


    public static final String CPU = "cpu";
    public static final String MEMORY = "memory";
    public static final String STORAGE = "storage";
    public static final String NUMBER_OF_NODES = "number_of_nodes";
    public static final String DOD_ENABLED = "dod_enabled";
    public static final String NUMBER_OF_VIPS = "number_of_vips";
    public static final String FIPS_MODE_ENABLED = "fips_mode_enabled";
    public static final String NUMBER_OF_NODES_DOWN = "number_of_nodes_down";
    public static final String IS_CUSTOM_CERTIFICATE = "is_custom_certificate";
    public static final String IS_CUSTOM_CERTIFICATE_USED = "isCustomCertificateUsed";


    /**
     * Source of the current configuration sections; only the authentication section is read from
     * it.
     */
    private final ConfigurationHolder configurationHolder;

    /**
     * Creates a reporter that reads configuration from the given holder.
     */
    public ClusterConfigurationReporter(ConfigurationHolder conf) {
        this.configurationHolder = conf;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<ObjectNode> collect() {
        List<ObjectNode> report = new ArrayList<>();
        try {
            DaemonCommands.Iface client = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE,
                IS_CUSTOM_CERTIFICATE_USED);
            AuthenticationConfig authenticationConfig = (AuthenticationConfig)ConfigurationHolder.getConfiguration(configurationHolder.currentConfigurations(), AuthenticationConfig.class);
            DistributedConfig config = ConfigReader.getConfigSection(DistributedConfig.class);
            DaemonInfo daemonForCurrentHost = config.getDaemonForCurrentHost();
            // Token of the daemon on the host running this reporter, not the cluster token the
            // base class uses as the resource id.
            String nodeToken = daemonForCurrentHost.getToken();
            int numberOfVips = 0;
            int numberOfNodesDown = 0;
            int numberOfNodes = 0;

            boolean isCustomCertificateUsed = false;
            // Without a client stub, the custom-certificate flag is reported as false instead of
            // failing the collection.
            if(client!=null){
                isCustomCertificateUsed = client.isCustomCertificateUsed();
            }

            HealthStatus hltStatus = HealthMonitor.getInstance().getHealthStatus();
            // The record is added only after every value has been read, so any exception leaves
            // the list empty and output sends nothing.
            report.add(createData(
                    NODE_TOKEN, nodeToken,
                    CPU, hltStatus.getCpu().getCores(),
                    MEMORY, hltStatus.getMemory().getMemProcessInfoSize(),
                    STORAGE, hltStatus.getStorage().getDiskPartitionsSize(),
                    NUMBER_OF_NODES, numberOfNodes,
                    FIPS_MODE_ENABLED,FIPS.getInstance().isFIPSModeEnabled(),
                    DOD_ENABLED, authenticationConfig.getDodConsentEnabled(),
                    NUMBER_OF_VIPS, numberOfVips,
                    NUMBER_OF_NODES_DOWN, numberOfNodesDown,
                    IS_CUSTOM_CERTIFICATE, isCustomCertificateUsed
            ));
            logger.info(getReporterName() + "successfully collect data for sending super collider");
        } catch (Exception e) {
            // The failure is logged here and call never sees it; the empty list is still returned.
            logger.error("Failed to collect in HealthStatus telemetry for cluster configuration" , e);
        }
        return report;
    }

    @Override
    public String getReporterName() {
        // Used as the resource type of every record this reporter sends.
        return "li_cluster_configuration";
    }
}
