/*
 * Signals that a named configuration could not be found, and keeps the requested name so a caller
 * can read it back after catching the exception.
 */
package com.vmware.loginsight.config;

public final class ConfigNotFoundException extends InvalidConfigException {
    private static final long serialVersionUID = 1L;
    private final String configName;

    public ConfigNotFoundException(String configName) {
        super("Could not find configuration \"" + configName + "\"");
        this.configName = configName;
    }

    public String getConfigName() {
        return configName;
    }
}
