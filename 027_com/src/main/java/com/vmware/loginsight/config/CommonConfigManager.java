/*
 * Process-wide access point to the active configuration sections: a lazily created singleton that
 * registers interest in every section class listed by ConfigurationName. It forwards configure and
 * reconfigure to one ConfigurationHolder. The typed getters each look up a single section by class
 * through that holder.
 */
package com.vmware.loginsight.config;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommonConfigManager implements Configurable {

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static CommonConfigManager instance;

    /**
     * Built once per instance and returned directly by sectionsInterestedIn, so callers share this
     * mutable set.
     */
    private final Set<Class<? extends IConfigSectionHandler>> allConfigSections =
            new HashSet<>(ConfigurationName.getAllClassNames());
    private final ConfigurationHolder configurationHolder;

    /**
     * Synchronized so that concurrent first calls create only one instance; every later call also
     * takes the class lock.
     */
    public static synchronized CommonConfigManager getInstance() {
        if (instance == null) {
            instance = new CommonConfigManager();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private CommonConfigManager() {
        configurationHolder = new ConfigurationHolder();
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        configurationHolder.configure(configs);
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        return configurationHolder.reconfigure(configs, dryRun);
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return allConfigSections;
    }

    public List<IConfigSectionHandler> getCurrentConfigurations() {
        return configurationHolder.currentConfigurations();
    }

    /**
     * T is inferred from the call site, and the holder's result is assigned to it unchecked. A
     * mismatch between section and T therefore surfaces as a ClassCastException at the caller.
     */
    public <T extends IConfigSectionHandler> T getConfiguration(Class<? extends IConfigSectionHandler> section) throws MissingConfigurationException {
        return configurationHolder.getConfiguration(section);
    }

    /**
     * Each convenience getter passes a section class to getConfiguration, so all of them declare
     * MissingConfigurationException.
     */
    public AuthenticationConfig getAuthenticationConfig() throws MissingConfigurationException {
        return getConfiguration(AuthenticationConfig.class);
    }

    public LogUiConfig getLogUiConfig() throws MissingConfigurationException {
        return getConfiguration(LogUiConfig.class);
    }

    public SmtpConfig getSmtpConfig() throws MissingConfigurationException {
        return getConfiguration(SmtpConfig.class);
    }

    public ApiServerConfig getApiConfig() throws MissingConfigurationException {
        return getConfiguration(ApiServerConfig.class);
    }

    public LoadBalancerConfig getLoadBalancerConfig() throws MissingConfigurationException {
        return getConfiguration(LoadBalancerConfig.class);
    }

    public DistributedConfig getDistributedConfig() throws MissingConfigurationException {
        return getConfiguration(DistributedConfig.class);
    }

    public VsphereConfig getVsphereConfig() throws MissingConfigurationException {
        return getConfiguration(VsphereConfig.class);
    }

    public NtpConfig getNTPConfig() throws MissingConfigurationException {
        return getConfiguration(NtpConfig.class);
    }

    public VropsConfig getVRopsConfig() throws MissingConfigurationException {
        return getConfiguration(VropsConfig.class);
    }

    public NSXConfig getNSXConfig() throws MissingConfigurationException {
        return getConfiguration(NSXConfig.class);
    }

    public VropsConfig getLicenseConfig() throws MissingConfigurationException {
        return getConfiguration(LicenseConfig.class);
    }

    public CollectionAgentsConfig getCollectionAgentConfig() throws MissingConfigurationException {
        return getConfiguration(CollectionAgentsConfig.class);
    }

    public AlertsConfig getAlertsConfig() throws MissingConfigurationException {
        return getConfiguration(AlertsConfig.class);
    }

    public ProxyConfig getProxyConfig() throws MissingConfigurationException {
        return getConfiguration(ProxyConfig.class);
    }

    public ScheduledReportsConfig getScheduledReportsConfig() throws MissingConfigurationException {
        return getConfiguration(ScheduledReportsConfig.class);
    }

    public EventForwardingConfig getEventForwardingConfig() throws MissingConfigurationException {
        return getConfiguration(EventForwardingConfig.class);
    }

    public LogPartitioningConfig getLogPartitioningConfig() throws MissingConfigurationException {
        return getConfiguration(LogPartitioningConfig.class);
    }

    public SearcherConfig getSearcherConfig() throws MissingConfigurationException {
        return getConfiguration(SearcherConfig.class);
    }

}
