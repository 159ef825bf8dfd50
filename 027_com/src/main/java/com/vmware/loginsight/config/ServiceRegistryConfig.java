/*
 * Holds the service-registry section's settings (two node limits, registry type, online timeout in
 * seconds and a preset self address), each a named SimpleSetting with a default. All five are
 * handed to the superclass in one array through getSettings. Merging is delegated to the
 * superclass's mergeFirstChild. Only the self address has a setter here.
 */
package com.vmware.loginsight.config;

import org.jdom.Element;

public class ServiceRegistryConfig extends SimplerWriteableSectionHandler {

    public static final int DEFAULT_MAX_SUPPORTED_NODES = 18;
    private final SimpleSetting<Integer> maxSupportedNodes =
            new SimpleSetting<Integer>("max-supported-nodes", Integer.valueOf(DEFAULT_MAX_SUPPORTED_NODES));
    public int getMaxSupportedNodes() {
        return maxSupportedNodes.get().intValue();
    }

    public static final int DEFAULT_MAX_ALLOWED_NODES = 24;
    private final SimpleSetting<Integer> maxAllowedNodes =
            new SimpleSetting<Integer>("max-allowed-nodes", DEFAULT_MAX_ALLOWED_NODES);
    public int getMaxAllowedNodes() {
        return maxAllowedNodes.get().intValue();
    }
    
    public static final String DEFAULT_REGISTRY_TYPE = "local-cassandra";
    private final SimpleSetting<String> registryType =
            new SimpleSetting<String>("type", DEFAULT_REGISTRY_TYPE);
    public String getRegistryType() {
        return registryType.get();
    }

    public static final int DEFAULT_ONLINE_TIMEOUT_SECONDS = 60;
    private final SimpleSetting<Integer> onlineTimeout =
            new SimpleSetting<Integer>("online-timeout-seconds", DEFAULT_ONLINE_TIMEOUT_SECONDS);
    public int getOnlineTimeout() {
        return onlineTimeout.get().intValue();
    }
    
    /**
     * The empty default means that no self address has been preset.
     */
    public static final String DEFAULT_PRESET_SELF_ADDRESS = "";
    private final SimpleSetting<String> presetSelfAddress =
            new SimpleSetting<String>("self-address", DEFAULT_PRESET_SELF_ADDRESS);
    /**
     * @return the preset self address, empty by default
     */
    public String getPresetSelfAddress() {
        return presetSelfAddress.get();
    }
    /**
     * Changes the held value in memory; no other setting in this class can be changed this way.
     */
    public void setPresetSelfAddress(String addr) {
        presetSelfAddress.set(addr);
    }
    
    /**
     * Instance fields initialize in source order, so this array must stay below the five settings
     * it lists; placed above them, it would capture nulls. A new setting must also be added here
     * to be returned by getSettings.
     */
    private final SimpleSetting<?>[] settings = new SimpleSetting<?>[] {
        maxSupportedNodes,
        maxAllowedNodes,
        registryType,
        onlineTimeout,
        presetSelfAddress
    };
    
    public static final String CONFIG_SECTION = "service-registry";

    @Override
    protected SimpleSetting<?>[] getSettings() {
        return settings;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public void merge(Element element) throws Exception {
        // Passes the whole section element to the superclass's mergeFirstChild instead of merging
        // here.
        super.mergeFirstChild(element);
    }
    
}
