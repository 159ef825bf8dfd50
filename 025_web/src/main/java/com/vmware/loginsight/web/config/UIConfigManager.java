/*
 * Holds the UI process's copy of the user configuration as typed sections in a
 * ConfigurationHolder, created once through getInstance. At construction every class in CONFIGS is
 * registered with the holder and loaded from ConfigReader. After that, update takes whole XML
 * blobs tagged with a generation number, applies only the sections that differ from the last blob,
 * and the holder passes the change to registered Configurable objects. setConfig works in the
 * other direction: it writes the given sections to XML, sends them through the provider set by
 * setConfigProvider, and on success applies the same change locally through update. The static
 * getters read single sections from the singleton.
 */
package com.vmware.loginsight.web.config;

import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.BrowserSessionConfig;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.config.CollectionAgentsConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigReader.ConfigSections;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.ContentPacksConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.EventForwardingConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.IConfigurationProvider;
import com.vmware.loginsight.config.InventoryConfig;
import com.vmware.loginsight.config.JMXConfig;
import com.vmware.loginsight.config.LicenseConfig;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.Log4JConfig;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.NtpConfig;
import com.vmware.loginsight.config.PhoneHomeConfig;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.config.ScheduledReportsConfig;
import com.vmware.loginsight.config.SearcherConfig;
import com.vmware.loginsight.config.SecurityConfig;
import com.vmware.loginsight.config.ServiceGroupConfig;
import com.vmware.loginsight.config.ServiceRegistryConfig;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.config.TaggingConfig;
import com.vmware.loginsight.config.UpgradeConfig;
import com.vmware.loginsight.config.UsageLogConfig;
import com.vmware.loginsight.config.UsageReportsConfig;
import com.vmware.loginsight.config.VapiServiceConfig;
import com.vmware.loginsight.config.VersionConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Singleton access to the user config data used by the UI.
 */
public class UIConfigManager {
    private static final Logger logger = CustomLogger.getLogger(UIConfigManager.class);

    /**
     * Owns the parsed sections and the registered Configurable objects, and every read and
     * reconfigure in this class goes through it.
     */
    private final ConfigurationHolder configHolder;
    private IConfigurationProvider configProvider;
    /**
     * Generation of the last applied blob. It is -1 before any update, so the first update with a
     * generation of 0 or more is accepted.
     */
    private int currentVersion = -1;
    /**
     * XML of the last applied blob, which update diffs against. It is empty until the first
     * update.
     */
    private String currentBlob = "";

    /**
     * Every section this manager tracks. Each class is registered with the holder and loaded at
     * construction, so a section class not listed here is not loaded at startup by this class.
     */
    @SuppressWarnings("unchecked")
    protected final static List<Class<? extends IConfigSectionHandler>> CONFIGS = CollectionUtils.list(SmtpConfig.class,
            LoadBalancerConfig.class, AlertsConfig.class, ScheduledReportsConfig.class, InventoryConfig.class,
            DistributedConfig.class, ServiceGroupConfig.class, LogUiConfig.class, VropsConfig.class,
            VsphereConfig.class, UsageLogConfig.class, AuthenticationConfig.class, VapiServiceConfig.class,
            PhoneHomeConfig.class, BrowserSessionConfig.class, RepositoryConfig.class, LogImporterConfig.class,
            NtpConfig.class, CollectionAgentsConfig.class, CassandraConfig.class, ServiceRegistryConfig.class,
            ApiServerConfig.class, EventForwardingConfig.class, Log4JConfig.class, SearcherConfig.class,
            ContentPacksConfig.class, UpgradeConfig.class, SecurityConfig.class, TaggingConfig.class, 
            LicenseConfig.class, JMXConfig.class, UsageReportsConfig.class);

    /**
     * Set only after the constructor returns normally. If initial loading throws, it stays null
     * and the next getInstance call tries construction again.
     */
    private static UIConfigManager instance;

    public synchronized static UIConfigManager getInstance() {
        if (instance == null) {
            instance = new UIConfigManager();
        }
        return instance;
    }

    /**
     * Registers every listed section with the holder, then loads initial values. A load failure
     * leaves getInstance as a RuntimeException.
     */
    private UIConfigManager() {
        configHolder = new ConfigurationHolder();
        for (Class<? extends IConfigSectionHandler> section : CONFIGS) {
            configHolder.addSectionInterestedByItself(section);
        }
        initInitialConfig();
    }

    @SuppressWarnings("unchecked")
    private void initInitialConfig() {
        // Initial values are read through ConfigReader with no reader argument, unlike update,
        // which parses the blob it is given.
        ConfigSections sections = new ConfigSections();
        for (Class<? extends IConfigSectionHandler> section : CONFIGS) {
            sections.add(section);
        }
        try {
            configHolder.configure(loadConfigSections(sections));
        } catch (Exception e) {
            logger.error("Failed to load initial config", e);
            throw new RuntimeException(e);
        }
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    private List<IConfigSectionHandler> loadConfigSections(ConfigSections sections) throws Exception {
        return ConfigReader.getConfigSections(sections);
    }

    /**
     * Must be called before setConfig. A setConfig call made earlier fails inside its try and
     * comes back as an error result.
     */
    public synchronized void setConfigProvider(IConfigurationProvider provider) {
        configProvider = provider;
    }

    /**
     * Updates configuration data for UI.
     *
     * @param blob
     *            Configuration blob received from the controller.
     * @param configGeneration
     *            Generation (version) of the given configuration blob.
     * @return true if restart of UI needed as a result of the configuration change.
     */
    public synchronized boolean update(String blob, int configGeneration) {
        // Generations only move forward. With currentVersion 5, generation 4 is dropped as stale
        // and 5 as a duplicate, and both return false without touching the holder.
        if (configGeneration < currentVersion) {
            logger.warn("Received unexpected stale config update, my version = " + currentVersion + ", their version = "
                    + configGeneration + ". Ignoring this update");
            return false;
        } else if (configGeneration == currentVersion) {
            logger.info("Received duplicate config update for version = " + configGeneration + ", Ignoring.");
            return false;
        }
        try {
            // Determine which sections changed compared to the current blob.
            ConfigSections changedSections = ConfigReader.diffConfigSections(blob, currentBlob);
            // Parse only the changed sections from the new blob.
            List<IConfigSectionHandler> changedSectionValues = ConfigReader.getConfigSections(changedSections,
                    new StringReader(blob));
            boolean restartNeeded = configHolder.reconfigure(changedSectionValues, false);
            // Version and blob are recorded only after reconfigure succeeds. If parsing or
            // reconfigure throws, state stays at the old generation and that generation can be
            // applied again later.
            currentVersion = configGeneration;
            currentBlob = blob;
            // Runs after every applied update, handing CassandraUtil the current Cassandra and log
            // importer sections even when neither was among the changed sections.
            CassandraUtil.instance().setConfigIfNew(getCassandraConfig(),
                    (LogImporterConfig) configHolder.getConfiguration(LogImporterConfig.class));
            return restartNeeded;
        } catch (Exception e) {
            logger.error("Failed to reconfigure with version#" + configGeneration, e);
            // Failures reach the caller as a RuntimeException. When the caller is setConfig, it is
            // caught there and turned into an error result.
            throw new RuntimeException(e);
        }
    }

    /**
     * The object is first configured with the current sections and only then registered for later
     * changes, so if configure throws, it is never registered.
     */
    public synchronized void registerConfigurable(Configurable configurable) throws ConfigurationException {
        configurable.configure(configHolder.currentConfigurations());
        configHolder.register(configurable);
    }

    public synchronized SetConfigResult setConfig(IConfigSectionHandler section) {
        List<IConfigSectionHandler> sections = Arrays.asList(section);
        return setConfig(sections);
    }

    public synchronized SetConfigResult setConfig(List<IConfigSectionHandler> sections) {
        try {
            // The sections are serialized on their own, with no base blob, and proposed as the
            // next generation. For example, with currentVersion 7 the provider receives generation
            // 8.
            String xml = ConfigWriter.generateConfigXml(sections, (Reader) null, true);
            logger.info("UIConfigManager received setConfigRequest");
            SetConfigRequest configRequest = new SetConfigRequest().setConfigBlob(xml).setConfigGeneration(currentVersion + 1);
            SetConfigResult res = configProvider.setConfig(configRequest);
            // if the request is successfully saved at the controller, apply the same request to the local user configuration
            if (!res.isSetError()){
                // The change XML alone is not the full user blob, so it is first rebuilt against
                // currentBlob and then handed to update.
                String updatedConfigBlob = generateUserConfigBlobForChange(xml);
                // This is still the generation sent above, since nothing can change currentVersion
                // in between while both methods hold this object's lock. The update then raises
                // currentVersion to it.
                update(updatedConfigBlob, currentVersion + 1);
                logger.info("UIConfigManager setConfigRequest successfully saved and applied locally, local user config version updated to " + currentVersion);
            }
            else
                logger.warn("UIConfigManager setConfigRequest unsuccessful, reason: " + res.getError());
            return res;
        } catch (Exception e) {
            // Any exception from serialization, the provider or the local update comes back as an
            // error result instead of propagating.
            return new SetConfigResult().setError(e.getMessage());
        }
    }

    /**
     * After logging, returns null when the holder has no such section, so every static getter
     * below can return null.
     */
    @SuppressWarnings("unchecked")
    private <T extends IConfigSectionHandler> T getConfig(Class<T> section) {
        try {
            return (T) configHolder.getConfiguration(section);
        } catch (MissingConfigurationException e) {
            logger.error("Missing configuration", e);
            return null;
        }
    }

    /**
     * Parses the sections named in changeXml, puts a VersionConfig at the front, and writes them
     * out with currentBlob as the reader source; the output is the blob setConfig passes to
     * update. The list from getConfigSections must accept an insert at index 0.
     */
    private String generateUserConfigBlobForChange(String changeXml) throws Exception {
        ConfigSections sections = ConfigReader.getSections(changeXml);
        List<IConfigSectionHandler> handlers = ConfigReader.getConfigSections(sections, new StringReader(changeXml));
        handlers.add(0, new VersionConfig());
        return ConfigWriter.generateConfigXml(handlers, new StringReader(currentBlob), false);
    }

    /**
     * Each static accessor goes through getInstance, so the first call from any of them builds the
     * manager and loads all sections.
     */
    public static List<IConfigSectionHandler> getAllConfigSections() {
        return getInstance().configHolder.currentConfigurations();
    }

    public static AuthenticationConfig getAuthConfig() {
        return getInstance().getConfig(AuthenticationConfig.class);
    }

    public static VropsConfig getVropsConfig() {
        return getInstance().getConfig(VropsConfig.class);
    }

    public static VsphereConfig getVsphereConfig() {
        return getInstance().getConfig(VsphereConfig.class);
    }

    public static SmtpConfig getSmtpConfig() {
        return getInstance().getConfig(SmtpConfig.class);
    }

    public static LoadBalancerConfig getLoadBalancerConfig() {
        return getInstance().getConfig(LoadBalancerConfig.class);
    }

    public static AlertsConfig getAlertsConfig() {
        return getInstance().getConfig(AlertsConfig.class);
    }

    public static ScheduledReportsConfig getScheduledReportsConfig() {
        return getInstance().getConfig(ScheduledReportsConfig.class);
    }

    public static InventoryConfig getInventoryConfig() {
        return getInstance().getConfig(InventoryConfig.class);
    }

    public static LogUiConfig getLogUiConfig() {
        return getInstance().getConfig(LogUiConfig.class);
    }

    public static DistributedConfig getDistributedConfig() {
        return getInstance().getConfig(DistributedConfig.class);
    }

    public static ServiceGroupConfig getServiceGroupConfig() {
        return getInstance().getConfig(ServiceGroupConfig.class);
    }

    public static UsageLogConfig getUsageLogConfig() {
        return getInstance().getConfig(UsageLogConfig.class);
    }

    public static VapiServiceConfig getVapiServiceConfig() {
        return getInstance().getConfig(VapiServiceConfig.class);
    }

    public static PhoneHomeConfig getPhoneHomeConfig() {
        return getInstance().getConfig(PhoneHomeConfig.class);
    }

    public static BrowserSessionConfig getBrowserSessionConfig() {
        return getInstance().getConfig(BrowserSessionConfig.class);
    }

    public static RepositoryConfig getRepoConfig() {
        return getInstance().getConfig(RepositoryConfig.class);
    }

    public static LogImporterConfig getLogImporterConfig() {
        return getInstance().getConfig(LogImporterConfig.class);
    }

    public static NtpConfig getNtpConfig() {
        return getInstance().getConfig(NtpConfig.class);
    }

    public static CollectionAgentsConfig getCollectionAgentConfig() {
        return getInstance().getConfig(CollectionAgentsConfig.class);
    }

    public static CassandraConfig getCassandraConfig() {
        return getInstance().getConfig(CassandraConfig.class);
    }

    public static ServiceRegistryConfig getServiceRegistryConfig() {
        return getInstance().getConfig(ServiceRegistryConfig.class);
    }

    public static ApiServerConfig getApiServerConfig() {
        return getInstance().getConfig(ApiServerConfig.class);
    }

    public static EventForwardingConfig getEventForwardingConfig() {
        return getInstance().getConfig(EventForwardingConfig.class);
    }

    public static Log4JConfig getLoggingServerConfig() {
        return getInstance().getConfig(Log4JConfig.class);
    }

    public static ContentPacksConfig getContentPacksConfig() {
        return getInstance().getConfig(ContentPacksConfig.class);
    }

    public static UpgradeConfig getUpgradeConfig() {
        return getInstance().getConfig(UpgradeConfig.class);
    }
    
    public static SearcherConfig getSearcherConfig() {
        return getInstance().getConfig(SearcherConfig.class);
    }

    public static SecurityConfig getSecurityConfig() {
        return getInstance().getConfig(SecurityConfig.class);
    }
    
    public static TaggingConfig getTaggingConfig() {
        return getInstance().getConfig(TaggingConfig.class);
    }
    
    public static LicenseConfig getLicenseConfig() {
        return getInstance().getConfig(LicenseConfig.class);
    }
    
    public static UsageReportsConfig getUsageReportsConfig() {
		return getInstance().getConfig(UsageReportsConfig.class);
	}

    /**
     * Same lookup as getAuthConfig.
     */
    public static AuthenticationConfig getAuthenticationConfig() {
		return getInstance().getConfig(AuthenticationConfig.class);
	}

    /**
     * Reads the section's default through ConfigReader rather than the holder, so values applied
     * through update are not reflected.
     */
    public static IConfigSectionHandler readSavedDefaultConfig(Class<? extends IConfigSectionHandler> section)
            throws Exception {
        return ConfigReader.getDefaultConfigSection(section);
    }

    /**
     * Generic form of the getters above. It also returns null when the section is missing.
     */
    public static <T extends IConfigSectionHandler> T getUserConfig(Class<T> section) {
        return getInstance().getConfig(section);
    }
}
