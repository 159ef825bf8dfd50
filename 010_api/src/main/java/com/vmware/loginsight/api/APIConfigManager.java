/*
 * Gives API code one place to read every configuration section. The configuration system pushes
 * sections in through configure and reconfigure, which hand them straight to a
 * ConfigurationHolder. Readers pull them back out by section class through getConfiguration or the
 * typed getters built on it. sectionsInterestedIn reports every class from ConfigurationName, so
 * this manager subscribes to all sections rather than a chosen few. A process-wide instance is
 * shared through the static getInstance and setInstance; nothing here creates it, so setInstance
 * must run before code that relies on getInstance.
 */
package com.vmware.loginsight.api;

import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.CollectionAgentsConfig;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.ConfigurationName;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.EventForwardingConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LicenseConfig;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogPartitioningConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.NSXConfig;
import com.vmware.loginsight.config.NtpConfig;
import com.vmware.loginsight.config.ProxyConfig;
import com.vmware.loginsight.config.ScheduledReportsConfig;
import com.vmware.loginsight.config.SearcherConfig;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.config.salt.SaltMinionConfig;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class APIConfigManager implements Configurable
{
    /**
     * Plain static field with no synchronization or lazy creation; getInstance returns null until
     * setInstance has been called, and a later setInstance replaces the manager for all later
     * callers.
     */
    private static APIConfigManager instance;

    private final ConfigurationHolder configurationHolder;

    /**
     * Built once per manager from ConfigurationName.getAllClassNames(), with duplicates collapsing
     * in the set. sectionsInterestedIn hands out this same set object, so a caller that changes it
     * changes what this manager reports afterwards.
     */
    private final Set<Class<? extends IConfigSectionHandler>> allConfigSections = new HashSet<>(ConfigurationName.getAllClassNames());

    public APIConfigManager()
    {
        configurationHolder = new ConfigurationHolder();
    }

    public static APIConfigManager getInstance()
    {
        return instance;
    }

    public static void setInstance(APIConfigManager manager)
    {
        instance = manager;
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException
    {
        configurationHolder.configure(configs);
    }

    /**
     * Passes dryRun through unchanged; the returned flag and any ConfigurationException come from
     * the holder.
     */
    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException
    {
        return configurationHolder.reconfigure(configs, dryRun);
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn()
    {
        return allConfigSections;
    }

    public List<IConfigSectionHandler> getCurrentConfigurations()
    {
        return configurationHolder.currentConfigurations();
    }

    /**
     * T is inferred from the caller's target type and the cast is unchecked, so a mismatch between
     * the section class and the expected type shows up as a ClassCastException where the result is
     * used, not inside this method. The MissingConfigurationException declared here comes from the
     * holder's lookup.
     */
    @SuppressWarnings("unchecked")
    public <T extends IConfigSectionHandler> T getConfiguration(Class<? extends IConfigSectionHandler> section)
            throws MissingConfigurationException
    {
        return (T) configurationHolder.getConfiguration(section);
    }

    /**
     * Each typed getter below is a one-line call to getConfiguration with a fixed section class;
     * its declared return type fixes T, and it throws whatever that lookup throws.
     */
    public AuthenticationConfig getAuthenticationConfig() throws MissingConfigurationException
    {
        return getConfiguration(AuthenticationConfig.class);
    }

    public LogUiConfig getLogUiConfig() throws MissingConfigurationException
    {
        return getConfiguration(LogUiConfig.class);
    }

    public SmtpConfig getSmtpConfig() throws MissingConfigurationException
    {
        return getConfiguration(SmtpConfig.class);
    }

    public ApiServerConfig getApiConfig() throws MissingConfigurationException
    {
        return getConfiguration(ApiServerConfig.class);
    }

    public LoadBalancerConfig getLoadBalancerConfig() throws MissingConfigurationException
    {
        return getConfiguration(LoadBalancerConfig.class);
    }

    public DistributedConfig getDistributedConfig() throws MissingConfigurationException
    {
        return getConfiguration(DistributedConfig.class);
    }

    public VsphereConfig getVsphereConfig() throws MissingConfigurationException
    {
        return getConfiguration(VsphereConfig.class);
    }

    public NtpConfig getNTPConfig() throws MissingConfigurationException
    {
    	return getConfiguration(NtpConfig.class);
    }

    public VropsConfig getVRopsConfig() throws MissingConfigurationException
    {
        return getConfiguration(VropsConfig.class);
    }

    public NSXConfig getNSXConfig() throws MissingConfigurationException
    {
        return getConfiguration(NSXConfig.class);
    }

    public VropsConfig getLicenseConfig() throws MissingConfigurationException
    {
        return getConfiguration(LicenseConfig.class);
    }

    public CollectionAgentsConfig getCollectionAgentConfig() throws MissingConfigurationException
    {
        return getConfiguration(CollectionAgentsConfig.class);
    }

    public AlertsConfig getAlertsConfig() throws MissingConfigurationException
    {
        return getConfiguration(AlertsConfig.class);
    }

    public ProxyConfig getProxyConfig() throws MissingConfigurationException
    {
        return getConfiguration(ProxyConfig.class);
    }

    public ScheduledReportsConfig getScheduledReportsConfig() throws MissingConfigurationException
    {
        return getConfiguration(ScheduledReportsConfig.class);
    }

    public EventForwardingConfig getEventForwardingConfig() throws MissingConfigurationException
    {
        return getConfiguration(EventForwardingConfig.class);
    }

    public LogPartitioningConfig getLogPartitioningConfig() throws MissingConfigurationException
    {
        return getConfiguration(LogPartitioningConfig.class);
    }

    public SearcherConfig getSearcherConfig() throws MissingConfigurationException
    {
        return getConfiguration(SearcherConfig.class);
    }

    public SaltMinionConfig getSaltMinionConfig() throws MissingConfigurationException
    {
        return getConfiguration(SaltMinionConfig.class);
    }
}
