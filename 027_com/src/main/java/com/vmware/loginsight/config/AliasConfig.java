/*
 * Holds the alias section of the configuration: whether query aliases are on, whether alias
 * learning is on, and the alias limit. The getters read the current setting values, and the base
 * class reaches the settings through getSettings and the section name.
 */
package com.vmware.loginsight.config;

import org.jdom.Element;

public class AliasConfig extends SimplerWriteableSectionHandler {
    public static final String CONFIG_SECTION = "alias";

    public static final boolean DEFAULT_ENABLE = true;

    /**
     * The default is the literal true rather than DEFAULT_ENABLE, so changing that constant does
     * not change this default.
     */
    private final SimpleSetting<Boolean> enabled = new SimpleSetting<>("enable-query-alias", true);

    public static final boolean DEFAULT_ENABLE_LEARNING = true;

    private final SimpleSetting<Boolean> enabledLearning = new SimpleSetting<>("enable-alias-learning", true);

    public static final long DEFAULT_MAX_ALIASES = 100000;

    private final SimpleSetting<Long> maxAliases = new SimpleSetting<>("alias-max", DEFAULT_MAX_ALIASES);
    
    /**
     * getSettings returns this array, so a new setting must also be listed here.
     */
    private final SimpleSetting[] settings = new SimpleSetting[]{
        enabled,
        enabledLearning,
        maxAliases,
    };
    
    public boolean isEnabled() {
        return enabled.get();
    }
    
    public boolean isEnabledLearning() {
        return enabledLearning.get();
    }
    
    public long getMaxAliases() {
        return maxAliases.get();
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    protected SimpleSetting<?>[] getSettings() {
        return settings;
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }
}
