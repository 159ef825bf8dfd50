package com.vmware.loginsight.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Enum containing each configuration class and its configuration section name.
 *
 **/
public enum ConfigurationName {

    /**
     * Each section name must be unique: fromConfigSection returns the first constant in
     * declaration order whose name matches, so a duplicate name would make later constants
     * unreachable by name.
     */
    SEARCHER_CONFIG(SearcherConfig.class, "searcher"),
    LI_CACHE_CONFIG(LICacheConfig.class, "caches"),
    DISTRIBUTED_CONFIG(DistributedConfig.class, "distributed"),
    SERVICE_GROUP_CONFIG(ServiceGroupConfig.class, "service-groups"),
    SERVICE_RUNTIME_CONFIG(ServiceRuntimeConfig.class, "service-runtime"),
    USAGE_LOG_CONFIG(UsageLogConfig.class, "usage-log"),
    ALERT_CONFIG(AlertsConfig.class, "alerts"),
    REPORTS_CONFIG(ScheduledReportsConfig.class, "scheduled-reports"),
    AUTHENTICATION_CONFIG(AuthenticationConfig.class, "authentication"),
    LOG4J_CONFIG(Log4JConfig.class, "logging"),
    SPOCK_CONFIG(SpockConfig.class, "spock"),
    LOG_IMPORTER_CONFIG(LogImporterConfig.class, "importer"),
    LOG_INDEXER_CONFIG(IndexerConfig.class, "indexer"),
    LOG_UI_CONFIG(LogUiConfig.class, "ui"),
    SMTP_CONFIG(SmtpConfig.class, "smtp"),
    VAPI_SERVICE_CONFIG(VapiServiceConfig.class, "vapi"),
    REPOSITORY_CONFIG(RepositoryConfig.class, "repository"),
    VERSION_CONFIG(VersionConfig.class, "version"),
    NTP_CONFIG(NtpConfig.class, "ntp"),
    VROPS_CONFIG(VropsConfig.class, "vcops"),
    VSPHERE_CONFIG(VsphereConfig.class, "vsphere"),
    VSPHERE_CONFIGURER_CONFIG(VsphereConfigurerConfig.class, "vsphere-configurer"),
    PHONEHOME_CONFIG(PhoneHomeConfig.class, "phone-home"),
    COLLECTIONAGENTS_CONFIG(CollectionAgentsConfig.class, "collection-agents"),
    API_SERVER_CONFIG(ApiServerConfig.class, "api-server"),
    BROWSER_SESSION_CONFIG(BrowserSessionConfig.class, "browser-session"),
    CONTENT_PACKS(ContentPacksConfig.class, "content-packs"),
    CASSANDRA_CONFIG(CassandraConfig.class, "cassandra"),
    LOAD_BALANCER_CONFIG(LoadBalancerConfig.class, "load-balancer"),
    EVENTFORWARDER_CONFIG(EventForwardingConfig.class, "event-forwarding"),
    CLOUD_CONFIG(CloudForwardingConfig.class, "cloud-forwarding"),
    SERVICE_REGISTRY_CONFIG(ServiceRegistryConfig.class, "service-registry"),
    UPGRADE_CONFIG(UpgradeConfig.class, "upgrade"),
    LEADER_ELECTION_CONFIG(LeaderElectionConfig.class, "leader-election"),
    CONFIG_PULLER_CONFIG(ConfigPullerConfig.class, "config-puller"),
    SSL_CERTIFICATE_MANAGER_CONFIG(SslCertificateManagerConfig.class, "ssl-certificate-manager"),
    SECURITY_CONFIG(SecurityConfig.class, "security"),
    INVENTORY_CONFIG(InventoryConfig.class, "inventory"),
    TAGGING_CONFIG(TaggingConfig.class, "tagging"),
    LICENSE_CONFIG(LicenseConfig.class, "license"),
    IN_PRODUCTION_CHECKS_CONFIG(InProductionChecksConfig.class, "in-production-checks"),
    QUERY_FORWARDER_CONFIG(QueryForwarderConfig.class, "query-forwarder"),
    JMX_CONFIG(JMXConfig.class, "jmx"),
    ALIAS_CONFIG(AliasConfig.class, "alias"),
    EXPORT_CONFIG(ExportConfig.class, "export-data"),
    LOG_PARTITIONING_CONFIG(LogPartitioningConfig.class, "log-partitioning"),
    LOG_FILTER_CONFIG(LogFilterConfig.class, "log-filter"), 
    LOG_MASK_CONFIG(LogMaskConfig.class, "log-mask"),
    WATERMARK_CONFIG(WatermarkConfig.class, "watermark"),
    NSX_CONFIG(NSXConfig.class, "nsx"),
    PROXY_CONFIG(ProxyConfig.class, "web-proxy"),
    CLOUD_CHANNEL_CONFIG(CloudChannelConfig.class, "cloud"),
    USAGE_REPORTS_CONFIG(UsageReportsConfig.class, "usage-reports"),
    LIMITS_CONFIG(LimitsConfig.class, LimitsConfig.CONFIG_SECTION),
    SALT_MINION_CONFIG(com.vmware.loginsight.config.salt.SaltMinionConfig.class, com.vmware.loginsight.config.salt.SaltMinionConfig.CONFIG_SECTION);


    /**
     * Handler class that getAllClassNames reports for this section.
     */
    private final Class<? extends IConfigSectionHandler> configClass;
    /**
     * Root XML tag of the section, compared case-sensitively by fromConfigSection.
     */
    private final String configSection;

    /**
     * Constructor.
     * @param configClass Configuration class for configurationName. Must not be <code>null</code>.
     * @param configSection Configuration root XML tag for configurationName. Must not be <code>null</code> or empty.
     */
    ConfigurationName(Class<? extends IConfigSectionHandler> configClass, String configSection) {
        this.configClass = configClass;
        this.configSection = configSection;
    }

    /**
     * Returns the configuration class.
     * @return the configuration class.
     */
    public Class<? extends IConfigSectionHandler> getConfigClass() {
        return configClass;
    }

    /**
     * Returns the name of configuration section.
     * @return The name of configuration section.
     */
    public String getConfigSection() {
        return this.configSection;
    }

    /**
     * Returns a configuration container enumeration element for a given configuration section name.
     * @param fileName The configuration section name.
     * @return Configuration container enumeration element for the given configuration section name. Will never return <code>null</code>.
     * @throws ConfigNotFoundException If no configuration element was found for the given configuration section name.
     */
    public static ConfigurationName fromConfigSection(String fileName) throws ConfigNotFoundException {
        // Linear scan over every constant on each call. The comparison is exact and
        // case-sensitive, so "Searcher" does not match "searcher".
        for (ConfigurationName cn : values()) {
            // A null name matches nothing, because equals(null) is false, so it ends in
            // ConfigNotFoundException rather than a NullPointerException.
            if (cn.getConfigSection().equals(fileName))
                return cn;
        }
        // Also reached for an empty string or an unknown name. Callers must handle this exception
        // rather than check for null.
        throw new ConfigNotFoundException(fileName);
    }

    /**
     * Returns the full list of configuration classes in declaration order.
     * @return the full list of configuration classes. Never <code>null</code>.
     */
    public static List<Class<? extends IConfigSectionHandler>> getAllClassNames() {
        // Each call builds a new mutable list, one class per constant. Changing it does not affect
        // the enum or other callers.
        List<Class<? extends IConfigSectionHandler>> allClasses = new ArrayList<>();
        for (ConfigurationName cn : values()) {
            allClasses.add(cn.getConfigClass());
        }
        return allClasses;
    }
}
