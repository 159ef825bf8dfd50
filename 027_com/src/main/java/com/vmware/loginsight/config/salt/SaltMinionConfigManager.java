/*
 * Routes the salt-minion configuration section into a private ConfigurationHolder. After each
 * configure, and each reconfigure that is not a dry run, it rewrites the minion's settings from
 * the SaltMinionConfig in the supplied sections. The holder is always updated before the minion
 * settings are applied. An IOException while applying them is only logged, so it does not fail the
 * configuration call.
 */
package com.vmware.loginsight.config.salt;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.salt.SaltMinionUtil;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * A configuration manager class for salt minion config sections.
 * It passes the config sections to the underlying {@link com.vmware.loginsight.config.ConfigurationHolder}
 * and updates the salt-minion configuration.
 *
 */
public class SaltMinionConfigManager implements Configurable {
    private static final Logger logger = CustomLogger.getLogger(SaltMinionConfigManager.class);

    /**
     * Static configuration objects interested in accessing via this config manager.
     */
    private static final Set<Class<? extends IConfigSectionHandler>> CONFIGS = CollectionUtils.set(
            SaltMinionConfig.class
    );

    /**
     * The underlying configuration holder handling the configurations.
     */
    private final ConfigurationHolder configurationHolder;

    /**
     * Default constructor - initializes an internal {@link ConfigurationHolder}.
     */
    public SaltMinionConfigManager() {
        configurationHolder = new ConfigurationHolder();
    }


    /**
     * Stores the sections in the holder first and then applies the SaltMinionConfig among them. A
     * ConfigurationException from the holder stops the call before the minion settings are
     * touched.
     */
    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        configurationHolder.configure(configs);
        updateSaltMinionConfigFile(configs);
    }

    /**
     * A dry run skips the minion update and returns the holder's restart flag. Otherwise the
     * holder's restart flag is returned after the update has run.
     */
    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun)
            throws ConfigurationException {

        boolean needsRestart = configurationHolder.reconfigure(configs, dryRun);
        if (dryRun) {
            return needsRestart;
        }
        updateSaltMinionConfigFile(configs);
        return needsRestart;
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return CONFIGS;
    }

    /**
     * Finds the SaltMinionConfig among the given sections by class and hands it to SaltMinionUtil,
     * which updates the minion's config and service status. An IOException is logged at info level
     * and swallowed, so configure and reconfigure still return normally.
     */
    private void updateSaltMinionConfigFile(Collection<IConfigSectionHandler> configs) {
        SaltMinionConfig saltMinionConfig = (SaltMinionConfig) ConfigurationHolder.getConfiguration(configs,
                SaltMinionConfig.class);
        try {
            SaltMinionUtil.updateSaltConfigAndServiceStatus(saltMinionConfig);
        } catch (IOException e) {
            logger.info("IOException while updating salt-minion config", e);
        }
    }
}
