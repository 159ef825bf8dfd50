/*
 * Keeps the single registry of cloud channels, keyed by channel id, and brings it in line with
 * incoming configuration. configure handles the first load. It stops the host through a throwaway
 * channel for each configured DTO, then launches one channel per DTO. reconfigure diffs the new
 * config against the current map: equal DTOs keep their channel, changed ones are stopped and
 * relaunched, and ids no longer configured are stopped. The new map then replaces the old one in a
 * single volatile write.
 */
package com.vmware.loginsight.cloud;

import com.vmware.loginsight.config.CloudChannelConfig;
import com.vmware.loginsight.config.CloudChannelDTO;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

public class CloudChannelManager implements Configurable {
    protected static final Logger logger = CustomLogger.getLogger(CloudChannelManager.class);
    /**
     * Eagerly created singleton; getInstance only returns this reference.
     */
    private static final CloudChannelManager instance = new CloudChannelManager();

    private final Set<Class<? extends IConfigSectionHandler>> configSections =
        Stream.<Class<? extends IConfigSectionHandler>>of(DistributedConfig.class, CloudChannelConfig.class)
            .collect(Collectors.toSet());
    /**
     * The map is built fully and then published by replacing the reference; it is never changed
     * afterwards, so getChannel always reads a complete snapshot.
     */
    private volatile Map<String, CloudChannel> channels = new HashMap<>();
    /**
     * Kept across reconfigure calls whose sections lack a DistributedConfig, so later launches
     * reuse the last known topology.
     */
    private volatile DistributedConfig distributedConfig = null;

    public static synchronized CloudChannelManager getInstance() {
        return instance;
    }

    public CloudChannel getChannel(String id) {
        return channels.get(id);
    }

    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        CloudChannelConfig cloudChannelConfig = ConfigurationHolder.getConfiguration(configs,
            CloudChannelConfig.class);
        // Without a cloud section, current channels and the stored distributed config stay
        // untouched.
        if (cloudChannelConfig == null) {
            return;
        }
        logger.info("Got configuration for {} Cloud channels.", cloudChannelConfig.getChannelDTOs().size());
        // Unlike reconfigure, this overwrites the stored config even with null.
        distributedConfig = ConfigurationHolder.getConfiguration(configs, DistributedConfig.class);
        // Stop all running existing cloudChannel connections.
        for (CloudChannelDTO channel : cloudChannelConfig.getChannelDTOs()) {
            // These instances exist only to call stop. Because the host handles are static, each
            // call reaches the same host, and a config with zero DTOs stops nothing.
            CloudChannel cloudChannel = new CloudChannel(channel, distributedConfig);
            cloudChannel.stop();
        }

        channels = createChannels(cloudChannelConfig, distributedConfig);
    }

    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun)
        throws ConfigurationException {
        // A dry run changes nothing; this method returns false on every path.
        if (dryRun) {
            return false;
        }

        CloudChannelConfig cloudChannelConfig = ConfigurationHolder.getConfiguration(configs,
            CloudChannelConfig.class);
        if (cloudChannelConfig == null) {
            return false;
        }
        logger.info("Got configuration for {} Cloud channels.", cloudChannelConfig.getChannelDTOs().size());
        DistributedConfig distributedConfig = ConfigurationHolder.getConfiguration(configs, DistributedConfig.class);
        if (distributedConfig != null) {
            this.distributedConfig = distributedConfig;
        }


        Map<String, CloudChannel> resultantChannels = new HashMap<>();
        // A local copy keeps the loop and the stale-id pass working on the same map while the
        // field is replaced at the end.
        Map<String, CloudChannel> channels = this.channels;

        for (CloudChannelDTO channelDto : cloudChannelConfig.getChannelDTOs()) {
            CloudChannel channel = channels.get(channelDto.getId());
            // Reuse depends only on DTO equality; any difference stops the old channel and
            // launches a fresh one.
            if (channel != null && !channel.getChannelDto().equals(channelDto)) {
                channel.stop();
                channel = null;
            }
            if (channel == null) {
                channel = launchChannel(channelDto, this.distributedConfig);
            }
            if (channel != null) {
                resultantChannels.put(channelDto.getId(), channel);
            }
        }

        // Example: current ids {a, b} and configured {b, c} give a result of {b, c}, so a is left
        // over and stopped.
        Set<String> redundantChannelIds = new HashSet<>(channels.keySet());
        redundantChannelIds.removeAll(resultantChannels.keySet());

        for(String channelId : redundantChannelIds) {
            CloudChannel channel = channels.get(channelId);
            channel.stop();
        }

        // Replaced only after every stop and launch, so getChannel sees either the old map or the
        // new one, never a partly built one.
        this.channels = resultantChannels;
        return false;
    }

    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configSections;
    }

    private Map<String, CloudChannel> createChannels(CloudChannelConfig cloudConfig,
            DistributedConfig distributedConfig) {
        Map<String, CloudChannel> result = new HashMap<>();
        for (CloudChannelDTO channelDTO : cloudConfig.getChannelDTOs()) {
            CloudChannel channel = launchChannel(channelDTO, distributedConfig);
            if (channel != null) {
                result.put(channelDTO.getId(), channel);
            }
        }
        return result;
    }

    /**
     * The channel is assigned before start runs. If start throws, the error is logged and the
     * constructed channel is still returned and stored by callers. Only a constructor failure
     * yields null.
     */
    protected CloudChannel launchChannel(CloudChannelDTO channelDTO, DistributedConfig distributedConfig) {
        CloudChannel result = null;
        try {
            result = new CloudChannel(channelDTO, distributedConfig);
            result.start();
        } catch (Exception e) {
            logger.error("Failed to launch Cloud channel '{}'.", channelDTO.getName(), e);
        }
        return result;
    }
}
