/*
 * Builds cluster membership from the distributed configuration section: the daemon for the current
 * host becomes the self node, and every configured daemon becomes a cluster node carrying its
 * token. Configuration arrives through configure(), through reconfigure(), or through
 * reloadConfig(), which reads the section from disk and then calls configure(). Each path ends in
 * updateState(), which rebuilds the nodes under a mutex. The getters throw IllegalStateException
 * until configure() has completed once. Nodes start DISCONNECTED, and only the one whose token
 * matches self, ignoring case, is set CONNECTED.
 */
package com.vmware.loginsight.cluster;

import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.ConfigurationName;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class ConfigClusterMembershipReader implements IClusterMembershipReader, Configurable {

    private final static Logger logger = CustomLogger.getLogger(ConfigClusterMembershipReader.class);

    private final Object mutex = new Object();
    private final ConfigurationHolder configurationHolder;
    private StrataNodeInfo selfNode;
    private List<StrataNodeInfo> clusterNodes;
    /**
     * Set only after a configure() call completes; the getters and reconfigure() check it.
     */
    private boolean configured = false;

    private DistributedConfig currentDistributedConfig;

    public ConfigClusterMembershipReader() {
        this.configurationHolder = new ConfigurationHolder();
        // Registers DistributedConfig with the holder; configure() later fetches that section from
        // it and fails if it is absent.
        configurationHolder.addSectionInterestedByItself(DistributedConfig.class);
    }

    @Override
    public StrataNodeInfo getSelfNode() {
        if (!configured)
            throw new IllegalStateException("ClusterStateManager has not been configured yet");
        return selfNode;
    }

    @Override
    public List<StrataNodeInfo> getClusterNodes() {
        if (!configured)
            throw new IllegalStateException("ClusterStateManager has not been configured yet");
        return clusterNodes;
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        configurationHolder.configure(configs);
        this.currentDistributedConfig = configurationHolder.getConfiguration(DistributedConfig.class);
        // On a missing section this throws before updateState runs, so configured and the node
        // state are left unchanged.
        if (this.currentDistributedConfig == null) {
            throw new MissingConfigurationException(DistributedConfig.class);
        }

        updateState();
        // Set after updateState, so if updateState throws on the first configure() the getters
        // keep throwing.
        this.configured = true;
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun)
            throws ConfigurationException {
        // Dry runs, and calls made before the first configure(), are ignored; the method returns
        // false on every path, whether or not the state was rebuilt.
        if (dryRun) {
            return false;
        }
        if (!configured) {
            return false;
        }

        this.configurationHolder.reconfigure(configs, dryRun);
        DistributedConfig distCfg = configurationHolder.getConfiguration(DistributedConfig.class);
        // If the holder has no distributed section after reconfiguring, the previous config and
        // node state are kept.
        if (distCfg != null) {
            this.currentDistributedConfig = distCfg;
            updateState();
        }
        return false;
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configurationHolder.sectionsInterestedIn();
    }

    /**
     * Reads only the distributed config section from disk and runs the full configure() path, so
     * it also works before the first configure().
     */
    public void reloadConfig() throws Exception {
        logger.info("Reloading configuration from disk");
        ConfigReader.ConfigSections sections = new ConfigReader.ConfigSections();
        sections.add(ConfigurationName.DISTRIBUTED_CONFIG.getConfigClass());
        List<IConfigSectionHandler> configs = ConfigReader.getConfigSections(sections);
        configure(configs);
    }

    private void updateState() throws DistributedConfigException {
        synchronized (mutex) {
            DaemonInfo newSelfDaemon = currentDistributedConfig.getDaemonForCurrentHost();
            StrataNodeInfo newSelfNode = getNodeForDaemon(newSelfDaemon);
            // selfNode is replaced only when it is missing or not equal to the new node; the new
            // node comes back DISCONNECTED and is set CONNECTED only when it is adopted.
            if (selfNode == null || !selfNode.equals(newSelfNode)) {
                newSelfNode.setStatus(StrataNodeStatus.CONNECTED);
                this.selfNode = newSelfNode;
            }

            List<DaemonInfo> newDaemons = currentDistributedConfig.getDaemons();
            List<StrataNodeInfo> newNodes = new ArrayList<>();
            for (DaemonInfo d : newDaemons) {
                StrataNodeInfo n = getNodeForDaemon(d);
                // After the check above, this.selfNode is set; tokens are matched ignoring case.
                if (n.getToken().equalsIgnoreCase(this.selfNode.getToken())) {
                    n.setStatus(StrataNodeStatus.CONNECTED);
                }
                newNodes.add(n);
            }
            this.clusterNodes = newNodes;
        }
    }

    private StrataNodeInfo getNodeForDaemon(DaemonInfo daemon) {
        // The node name is the textual IP address of the daemon's socket address, not a hostname.
        String nodeName = daemon.getSocket().getAddress().getHostAddress();
        return new StrataNodeInfo(nodeName, daemon.getPort()).setToken(daemon.getToken())
                .setStatus(StrataNodeStatus.DISCONNECTED);

    }

}
