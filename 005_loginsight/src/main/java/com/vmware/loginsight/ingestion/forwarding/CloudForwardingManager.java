/*
 * Keeps one forwarder per configured cloud forwarding entry, keyed by name, and passes every
 * observed batch to all of them. configure replaces the whole set, stopping the old forwarders
 * before launching new ones. reconfigure keeps forwarders whose config equals the new entry and
 * replaces or stops the rest. The map is built locally and then published through a volatile
 * field, so observe and the stats gauge see either the old map or the complete new one.
 */
package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.cloud.CloudChannel;
import com.vmware.loginsight.cloud.CloudChannelManager;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.CloudChannelConfig;
import com.vmware.loginsight.config.CloudForwardingConfig;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.ingestion.AbstractLogMessagesObserver;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Gauge;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

public class CloudForwardingManager extends AbstractLogMessagesObserver implements Configurable {
    private static final Logger logger = CustomLogger.getLogger(CloudForwardingManager.class);

    /**
     * These are the config sections reported through sectionsInterestedIn.
     */
    private final Set<Class<? extends IConfigSectionHandler>> configSections = Stream.<Class<? extends IConfigSectionHandler>>of(
            DistributedConfig.class,
            CloudChannelConfig.class,
            CloudForwardingConfig.class
    ).collect(Collectors.toSet());

    // Distributed configuration.
    private volatile DistributedConfig distributedConfig = null;

    /**
     * The map is replaced as a whole and is not changed after it is assigned, so readers can
     * iterate it without locking.
     */
    private volatile Map<String, BaseForwarder> forwarders = new HashMap<String, BaseForwarder>();

    public CloudForwardingManager() {
        initStats();
    }

    /**
     * Passes incoming messages down to all the current forwarders.
     */
    @Override
    public void observe(List<LogMessage> messages) {
        // The field is read once, so a concurrent configure or reconfigure does not change the set
        // being iterated.
        Collection<BaseForwarder> forwarders = this.forwarders.values();
        for (BaseForwarder forwarder : forwarders) {
            forwarder.observe(messages);
        }
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        // Process cloud forwarding config.
        CloudForwardingConfig cloudForwardingConfig = (CloudForwardingConfig) ConfigurationHolder.getConfiguration(configs, CloudForwardingConfig.class);
        // Without a cloud forwarding section, the running forwarders are left as they are.
        if (cloudForwardingConfig == null) {
            return;
        }

        logger.info("Got configuration for {} Cloud forwarders.", cloudForwardingConfig.getForwarderDTOs().size());

        // Stop and release the currently running forwarders.
        Collection<BaseForwarder> forwarders = this.forwarders.values();
        for (BaseForwarder forwarder : forwarders) {
            // Each forwarder is torn down in the order stop, cleanUp, unregister, the same order
            // used everywhere else in this class.
            forwarder.stop();
            forwarder.cleanUp();
            forwarder.unregister();
        }

        // Launch the new ones.
        this.forwarders = createForwarders(cloudForwardingConfig);
    }

    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        // A dry run changes nothing, and every path of this method returns false.
        if (dryRun) return false;

        // Process cloud forwarding config.
        CloudForwardingConfig cloudForwardingConfig = (CloudForwardingConfig) ConfigurationHolder.getConfiguration(configs, CloudForwardingConfig.class);

        if (cloudForwardingConfig == null)
            return false;

        logger.info("Got configuration for {} Cloud forwarders.", cloudForwardingConfig.getForwarderDTOs().size());

        // Process distributed config.
        DistributedConfig distributedConfig = (DistributedConfig) ConfigurationHolder.getConfiguration(configs, DistributedConfig.class);
        if (distributedConfig != null) {
            this.distributedConfig = distributedConfig;
        }

        Map<String, BaseForwarder> resultantForwarders = new HashMap<String, BaseForwarder>();
        // This snapshot of the current map is used both to find forwarders to reuse and to find
        // the ones to stop.
        Map<String, BaseForwarder> forwarders = this.forwarders;

        // Bring back running ones, create new ones.
        for (CloudForwarderDTO forwarderDto : cloudForwardingConfig.getForwarderDTOs()) {
            BaseForwarder forwarder = forwarders.get(forwarderDto.getName());
            // A running forwarder is reused only when its config equals the entry. Any difference
            // tears it down, and a new forwarder is launched under the same name.
            if (forwarder != null && !forwarder.getConfig().equals(forwarderDto)) {
                forwarder.stop();
                forwarder.cleanUp();
                forwarder.unregister();

                forwarder = null;
            }

            if (forwarder == null)
                forwarder = launchForwarder(forwarderDto);

            // If a launch fails, the name is absent from the new map and therefore appears among
            // the redundant names below.
            if (forwarder != null)
                resultantForwarders.put(forwarderDto.getName(), forwarder);
        }

        // Stop and release those forwarders that have not participated in the operation.
        Set<String> redundantForwarderNames = new HashSet<String>(forwarders.keySet());
        // Example: old names {a,b} and new entries {b,c}, with b unchanged, give resultant {b,c}
        // and redundant {a}, so only a is stopped.
        redundantForwarderNames.removeAll(resultantForwarders.keySet());

        for (String forwarderName : redundantForwarderNames) {
            BaseForwarder forwarder = forwarders.get(forwarderName);
            forwarder.stop();
            forwarder.cleanUp();
            forwarder.unregister();
        }

        this.forwarders = resultantForwarders;

        return false;
    }

    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configSections;
    }

    private Map<String, BaseForwarder> createForwarders(CloudForwardingConfig forwarderConfig) {
        Map<String, BaseForwarder> result = new HashMap<String, BaseForwarder>();

        for (CloudForwarderDTO forwarderDTO : forwarderConfig.getForwarderDTOs()) {
            BaseForwarder forwarder = launchForwarder(forwarderDTO);
            if (forwarder != null)
                result.put(forwarderDTO.getName(), forwarder);
        }

        return result;
    }

    /**
     * Wraps the entry's name, disk cache size, worker count, tags and filter into a CFAPI
     * EventTargetDef with a fixed destination and TCP transport, then starts the forwarder. Any
     * exception during creation or start is logged and null is returned, so callers skip that
     * entry.
     */
    private BaseForwarder launchForwarder(CloudForwarderDTO forwarderDTO) {
        BaseForwarder result = null;
        CloudChannel channel = CloudChannelManager.getInstance().getChannel(forwarderDTO.getCloudChannelId());

        try {
            result = ForwarderFactory.createForwarder(new EventTargetDef(
                    forwarderDTO.getName(),
                    CloudChannel.DESTINATION_HOST,
                    6101,
                    EventTargetDef.ProtocolType.CFAPI.getValue(),
                    false,
                    forwarderDTO.getDiskCacheSize(),
                    forwarderDTO.getWorkerCount(),
                    forwarderDTO.getTags(),
                    forwarderDTO.getFilter(),
                    EventTargetDef.TransportProtocol.TCP.getValue(),
                    false));
            result.start();
        } catch (Exception e) {
            logger.error("Failed to create Cloud forwarder '{}'.", forwarderDTO.getName(), e);
            result = null;
        }

        return result;
    }

    private void initStats() {
        // The gauge calls fetchStats on every read, so each value reflects the map that is current
        // at that moment.
        CloudForwardingStatsGauge statsGauge = new CloudForwardingStatsGauge() {
            @Override
            public HashMap<String, EventForwarderStatus> value() {
                return fetchStats();
            }
        };

        LogInsightMetrics.getInstance().createGauge(CloudForwardingStatsGauge.STAT_CLASS, "cloud-forwarding-stats", (Gauge) statsGauge);
    }

    /**
     * Builds a fresh map on each call, holding each forwarder's getForwardingStats under its name,
     * taken from the map current when the call begins.
     */
    private HashMap<String, EventForwarderStatus> fetchStats() {
        HashMap<String, EventForwarderStatus> stats = new HashMap<String, EventForwarderStatus>();

        forwarders.forEach((name, forwarder) -> {
            EventForwarderStatus status = stats.put(name, forwarder.getForwardingStats());
        });

        return stats;
    }
}
