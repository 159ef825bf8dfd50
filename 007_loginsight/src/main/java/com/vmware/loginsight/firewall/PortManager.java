/*
 * Opens firewall access between cluster nodes from the distributed configuration. On configure it
 * works out the local daemon, builds the port list from that daemon's port plus each Thrift
 * service's offset and a fixed set of Cassandra ports, then flushes the firewall rules and adds a
 * rule for every other daemon's host. Reconfigure repeats the flush and re-add only after
 * configure has run and only when it is not a dry run.
 */
package com.vmware.loginsight.firewall;

import com.vmware.loginsight.commons.firewall.FirewallUtils;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

public class PortManager implements Configurable {

    private static final Logger logger = CustomLogger.getLogger(PortManager.class);
    /**
     * Appended unchanged to the port list, whatever the daemon's port is.
     */
    private static final List<Integer> CASSANDRA_PORTS = Arrays.asList(
            7000,
            7001,
            9042
    );

    private final ConfigurationHolder configurationHolder = new ConfigurationHolder()
            .addSectionInterestedByItself(DistributedConfig.class);

    private DaemonInfo selfDaemon;
    private int daemonPort;
    private boolean configured;
    private List<Integer> dynamicPorts;

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        // The order matters: daemonPort must be set before getDynamicPorts, because the Thrift
        // ports are computed from it.
        configurationHolder.configure(configs);
        final DistributedConfig distributedConfig =
                (DistributedConfig) configurationHolder.getConfiguration(DistributedConfig.class);
        selfDaemon = distributedConfig.getDaemonForCurrentHost();
        daemonPort = selfDaemon.getPort();
        dynamicPorts = getDynamicPorts();
        FirewallUtils.flushFirewallRules();
        distributedConfig.getDaemons().forEach(this::setFirewallRule);
        // Until this flag is set, reconfigure passes configs to the holder but leaves the firewall
        // alone.
        configured = true;
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        // daemonPort and dynamicPorts are not recomputed here, so rules are re-added with the
        // ports fixed at configure time.
        configurationHolder.reconfigure(configs, dryRun);
        if (!dryRun && configured) {
            FirewallUtils.flushFirewallRules();
            final DistributedConfig distributedConfig =
                    (DistributedConfig) configurationHolder.getConfiguration(DistributedConfig.class);
            selfDaemon = distributedConfig.getDaemonForCurrentHost();
            distributedConfig.getDaemons().forEach(this::setFirewallRule);
        }
        // Always reports false, whatever changed.
        return false;
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configurationHolder.sectionsInterestedIn();
    }

    private void setFirewallRule(DaemonInfo daemon) {
        // The local daemon gets no rule for its own host.
        if (daemon.equals(selfDaemon)) {
            return;
        }
        if (FirewallUtils.addDynamicPortsFirewallRule(daemon.getHost(), dynamicPorts)) {
            logger.info("Added host {} to firewall rules", daemon.getHost());
        }
    }

    private List<Integer> getDynamicPorts() {
        // For example, a daemon port of 1000 with Thrift offsets 1 and 2 gives 1001 and 1002,
        // followed by the three Cassandra ports.
        List<Integer> thriftPorts = getThriftPorts();
        thriftPorts.addAll(CASSANDRA_PORTS);
        return thriftPorts;
    }

    private List<Integer> getThriftPorts() {
        return ServiceName.getThriftServices()
                .stream()
                .map(sn -> sn.getPortOffset() + daemonPort)
                .collect(Collectors.toList());
    }
}
