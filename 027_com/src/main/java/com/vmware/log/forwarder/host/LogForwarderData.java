package com.vmware.log.forwarder.host;

import com.vmware.log.forwarder.li.agents.dto.LiAgentsConfig;
import com.vmware.log.forwarder.vsphere.dto.VsphereConfigDto;
import com.vmware.log.forwarder.vsphere.dto.VsphereLogForwarderConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Class to maintain references to data and state objects that influence the logic of the Log Forwarder
 */
public class LogForwarderData {

    /**
     * Latest log-forwarder configuration received from the VC i.e. list of all the instances.
     */
    public static volatile VsphereLogForwarderConfig vsphereConfig;

    /**
     * Mapping of VC id to the tags, to make it easy to query for the tags for a given VC id.
     */
    public static Map<String, Map<String, String>> vcTagsMap = new HashMap<>();

    /**
     * Mapping of VC id to its host aliases.
     */
    public static Map<String, Set<String>> vcHostAliases = new HashMap<>();

    /**
     * Latest log-forwarder configuration to the li-agents i.e. list of different destinations with the configurations.
     */
    public static volatile LiAgentsConfig liAgentsConfig;

    /**
    * Hash cache of computed agent configuration files , the computed file depends on the destination id
     */
    public static Map<String, String> agentsConfigHashCache = new ConcurrentHashMap<>();

    /**
     * Get the set of VC ids present in the VSphere config
     */
    public static Set<String> getExistingVcIds() {
        // A fresh set is built on each call, so callers can change it without touching the shared
        // config.
        Set<String> ids = new HashSet<>();
        // A null config or a null or empty config list gives an empty set rather than null.
        if (vsphereConfig == null || CollectionUtils.isEmpty(vsphereConfig.vsphereConfigs)) {
            return ids;
        }
        for(VsphereConfigDto configDto: vsphereConfig.vsphereConfigs) {
            // Configs sharing an id collapse into one entry, so the set size can be smaller than
            // the list size.
            ids.add(configDto.id);
        }
        return ids;
    }
}
