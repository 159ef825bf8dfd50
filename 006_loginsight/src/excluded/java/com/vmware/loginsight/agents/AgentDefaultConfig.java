package com.vmware.loginsight.agents;

import com.vmware.loginsight.lib.CustomLogger;

import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.log4j.Logger;

/**
 * Singleton holding the agent default configuration
 */
public class AgentDefaultConfig {

    private final static Logger logger = CustomLogger.getLogger(AgentDefaultConfig.class);

    public final static String INITIAL_CONFIG = "";

    private static AtomicReference<AgentConfigData> config = new AtomicReference<AgentConfigData>(
            new AgentConfigData(INITIAL_CONFIG));

    /**
     * @return the agent default configuration.
     */
    public static AgentConfigData get() {
        return config.get();
    }

    /**
     * Validate and set the agent default configuration. If the config is invalid, an error message is printed
     * and an empty default config is set. A null config is rejected and leaves the existing one unchanged.
     * @param c
     */
    public static void set(AgentConfigData c) {
        if (c != null) {
            config.set(preprocessConfig(c));
        }
        else {
            logger.error("null default config is not allowed");
        }
    }

    private static AgentConfigData preprocessConfig(AgentConfigData c) {
        // Because a custom Configuration class is being used, it needs to go through de-serialization.
        try {
            AgentINIConfig config = new AgentINIConfig(c.configText);
            StringWriter writer = new StringWriter();
            config.save(writer);
            return new AgentConfigData(writer.toString());
        }
        catch (ConfigurationException e) {
            logger.error("Attempted to set invalid default config. Empty default config will be set.", e);
            return new AgentConfigData(INITIAL_CONFIG);
        }
    }
}
