/*
 * A lazily created singleton that holds authentication and API server configuration in a
 * ConfigurationHolder and turns the authentication sections into DirectoryProvider objects.
 * Providers come from a static DirectoryProviderFactory installed with
 * setDirectoryProviderFactory. Until one is installed, every make method returns null and
 * makeDirectoryProviders returns an empty list. Configuration arrives through configure and
 * reconfigure, and the make methods without arguments read the current AuthenticationConfig on
 * each call.
 */
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.config.ADAuthenticationConfig;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.VIDBAuthenticationConfig;
import com.vmware.loginsight.config.VIDMAuthenticationConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

public class DirectoryManager implements Configurable {


    private static final Logger logger = CustomLogger.getLogger(DirectoryManager.class);

    /**
     * The sections returned by sectionsInterestedIn, and so the ones this class asks to receive.
     */
    protected static final Set<Class<? extends IConfigSectionHandler>> CONFIGS =
            CollectionUtils.set(
                    AuthenticationConfig.class,
                    ApiServerConfig.class
            );

    private final ConfigurationHolder configurationHolder = new ConfigurationHolder();

    /**
     * Created on the first getInstance call; the method is synchronized, so concurrent first calls
     * share one instance.
     */
    private static DirectoryManager instance;

    /**
     * Static and set apart from configuration, so it is shared by every caller and may still be
     * null after configure.
     */
    private static DirectoryProviderFactory directoryProviderFactory;

    public static synchronized DirectoryManager getInstance() {
        if (instance == null) {
            instance = new DirectoryManager();
        }
        return instance;
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        this.configurationHolder.configure(configs);
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        return this.configurationHolder.reconfigure(configs, dryRun);
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return CONFIGS;
    }

    /**
     * Unchecked cast to the caller's T; a missing section is logged and gives null, so callers
     * such as getAuthConfig must handle null, and a mismatched T fails with ClassCastException at
     * the caller.
     */
    public <T extends IConfigSectionHandler> T getConfiguration(Class<? extends IConfigSectionHandler> section) {
        try {
            return (T) this.configurationHolder.getConfiguration(section);
        } catch (MissingConfigurationException e) {
            logger.error("Missing configuration", e);
            return null;
        }
    }

    public AuthenticationConfig getAuthConfig() {
        return this.getConfiguration(AuthenticationConfig.class);
    }

    public List<DirectoryProvider> makeDirectoryProviders() {
        return makeDirectoryProviders(getAuthConfig());
    }

    /**
     * The AD provider comes first, then VIDM, then VIDB. Disabled or unconfigured providers are
     * dropped. A null config gives an empty list.
     */
    public List<DirectoryProvider> makeDirectoryProviders(AuthenticationConfig authConfig) {
        List<DirectoryProvider> providers = new ArrayList<>();
        if (authConfig == null) {
            return providers;
        }
        providers.add(makeAdProvider(authConfig.getADAuthConfig()));
        providers.add(makeVidmProvider(authConfig.getVIDMAuthConfig()));
        providers.add(makeVidbProvider(authConfig.getVIDBAuthConfig()));
        return providers.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Null when no authentication section is configured; otherwise the overload below makes the
     * final decision.
     */
    public DirectoryProvider makeAdProvider() {
        if (getAuthConfig() == null) {
            return null;
        }
        return makeAdProvider(getAuthConfig().getADAuthConfig());
    }

    /**
     * A provider is built only when all three hold: a factory is installed, the section exists,
     * and it is enabled.
     */
    public DirectoryProvider makeAdProvider(ADAuthenticationConfig authConfig) {
        if (directoryProviderFactory != null && authConfig != null && authConfig.isEnabled()) {
            return directoryProviderFactory.makeAdProvider(authConfig);
        }
        return null;
    }

    public DirectoryProvider makeVidmProvider() {
        if (getAuthConfig() == null) {
            return null;
        }
        return makeVidmProvider(getAuthConfig().getVIDMAuthConfig());
    }

    /**
     * Same three conditions as makeAdProvider, applied to the VIDM section.
     */
    public DirectoryProvider makeVidmProvider(VIDMAuthenticationConfig authConfig) {
        if (directoryProviderFactory != null && authConfig != null && authConfig.isEnabled()) {
            return directoryProviderFactory.makeVidmProvider(authConfig);
        }
        return null;
    }

    public DirectoryProvider makeVidbProvider() {
        if (getAuthConfig() == null) {
            return null;
        }
        return makeVidbProvider(getAuthConfig().getVIDBAuthConfig());
    }

    /**
     * Same three conditions as makeAdProvider, applied to the VIDB section.
     */
    public DirectoryProvider makeVidbProvider(VIDBAuthenticationConfig authConfig) {
        if (directoryProviderFactory != null && authConfig != null && authConfig.isEnabled()) {
            return directoryProviderFactory.makeVidbProvider(authConfig);
        }
        return null;
    }

    /**
     * Supplied from outside; the overloads above call it only with a non-null config whose
     * isEnabled is true.
     */
    public static abstract class DirectoryProviderFactory {
        public abstract DirectoryProvider makeAdProvider(ADAuthenticationConfig authConfig);

        public abstract DirectoryProvider makeVidmProvider(VIDMAuthenticationConfig authConfig);

        public abstract DirectoryProvider makeVidbProvider(VIDBAuthenticationConfig authConfig);
    }

    /**
     * Replaces the factory for all later make calls; providers already built are not touched.
     */
    public static void setDirectoryProviderFactory(DirectoryProviderFactory providerFactory) {
        directoryProviderFactory = providerFactory;
    }
}
