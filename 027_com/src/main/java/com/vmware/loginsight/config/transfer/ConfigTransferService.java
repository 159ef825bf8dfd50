/*
 * Runs a full configuration export or import as a sequence of drivers sharing one tar archive.
 * Export first writes a meta.json entry holding the product's numeric version, then lets each
 * driver append its entries; import refuses a package whose version differs and then gives each
 * driver the subdirectory named after its key. The driver list is rebuilt on every call: one
 * Cassandra driver per non-ignored table found in the listed keyspaces, followed by the fixed
 * config and fix-users drivers. Configuration received through configure and reconfigure is held
 * in a ConfigurationHolder and passed on to the drivers.
 */
package com.vmware.loginsight.config.transfer;

import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.logging.log4j.Logger;

public class ConfigTransferService implements Configurable {
    
    private static final Logger logger = CustomLogger.getLogger(ConfigTransferService.class);
    
    /**
     * Metadata entry placed at the archive root ahead of every driver's output and read first on
     * import.
     */
    private static final String METADATA_FILE = "meta.json";
    
    /**
     * Created when the class loads; setInstance lets callers swap in another instance, with both
     * accessors synchronized on the class.
     */
    private static ConfigTransferService instance = new ConfigTransferService();
    
    /**
     * Carries the exporting version; the no-argument constructor lets the JSON parser build it on
     * import.
     */
    public static class ConfigMeta {
        public String version;
        
        public ConfigMeta(){}
        
        public ConfigMeta(String version) {
            this.version = version;
        }
    }
    
    public synchronized static ConfigTransferService getInstance() {
        return instance;
    }
    
    public synchronized static void setInstance(ConfigTransferService instance) {
        ConfigTransferService.instance = instance;
    }
    
    /**
     * Instance field initializers run before this body, so the collections and holder declared
     * below already exist here.
     */
    public ConfigTransferService() {
        
        // Only tables in these keyspaces are turned into Cassandra drivers.
        exportedKeyspaces.add("logdb");
        exportedKeyspaces.add("machine_learning");
        
        // Keyspace and table pairs that getDrivers skips even though they live in an exported
        // keyspace.
        ignoredTables.add(new Pair<>("logdb", "in_production_checks"));
        ignoredTables.add(new Pair<>("logdb", "ingestion_hosts_v2"));
        ignoredTables.add(new Pair<>("logdb", "ingestion_hosts_v3"));
        ignoredTables.add(new Pair<>("logdb", "inv_clients"));
        ignoredTables.add(new Pair<>("logdb", "inv_clients_v2"));
        ignoredTables.add(new Pair<>("logdb", "inv_events"));
        ignoredTables.add(new Pair<>("logdb", "inv_settings"));
        ignoredTables.add(new Pair<>("logdb", "inv_source_clients"));
        ignoredTables.add(new Pair<>("logdb", "inv_source_items"));
        ignoredTables.add(new Pair<>("logdb", "inv_sources"));
        ignoredTables.add(new Pair<>("logdb", "inv_sources_v2"));
        ignoredTables.add(new Pair<>("logdb", "osi_count"));
        ignoredTables.add(new Pair<>("logdb", "osi_histogram"));
        ignoredTables.add(new Pair<>("logdb", "osi_histogram_daily"));
        ignoredTables.add(new Pair<>("logdb", "service_registry"));
        ignoredTables.add(new Pair<>("logdb", "user_directory_groups"));
        ignoredTables.add(new Pair<>("logdb", "tomcat_sessions"));
        ignoredTables.add(new Pair<>("logdb", "leaders"));
        ignoredTables.add(new Pair<>("logdb", "ssl_keystore"));
        
        // These drivers are added to every driver list after the table drivers, in this insertion
        // order.
        registeredDrivers.put("config", new ConfigImportExportDriver("config"));
        registeredDrivers.put("fix-users", new FixUserImportExportDriver("fix-users"));
        
        // Registering with the holder routes configuration to these drivers; the per-table drivers
        // are configured separately when created.
        registeredDrivers.values().forEach(configurationHolder::register);
    }
    
    private final Map<String, ImportExportDriver> registeredDrivers = new LinkedHashMap<>();
    
    private final List<String> exportedKeyspaces = new ArrayList<>();
    private final Set<Pair<String,String>> ignoredTables = new HashSet<>();
    
    private final ConfigurationHolder configurationHolder = new ConfigurationHolder();
    
    /**
     * Builds an ordered map of drivers: first a driver per non-ignored table of each exported
     * keyspace, then the registered drivers.
     */
    protected Map<String,ImportExportDriver> getDrivers() throws CassandraException, ConfigurationException {
        Map<String, ImportExportDriver> drivers = new LinkedHashMap<>();
        for (String keyspace : exportedKeyspaces) {
            // Lists the table names the live Cassandra schema holds for this keyspace, so new
            // tables are picked up without code changes.
            for (Row r : CassandraUtil.instance().execute("select table_name from system_schema.tables where keyspace_name = ?", keyspace)) {
                Pair<String,String> table = new Pair<>(keyspace, r.getString(0));
                if (ignoredTables.contains(table)) {
                    logger.info(String.format("Skipping table: %s.%s", table.getFirst(), table.getSecond()));
                } else {
                    logger.info(String.format("Adding driver for table: %s.%s", table.getFirst(), table.getSecond()));
                    // For logdb.users the key is cassandra-logdb-users; it names both the driver
                    // and the import subdirectory.
                    String key = String.format("cassandra-%s-%s", table.getFirst(), table.getSecond());
                    ImportExportDriver driver = new CassandraImportExportDriver(key, table.getFirst(), table.getSecond());
                    drivers.put(key, driver);
                    // Each fresh table driver receives the holder's current sections, which its
                    // export and import read.
                    driver.configure(configurationHolder.currentConfigurations());
                }
            }
        }
        // Appending last means imports restore the tables first, then config, then fix-users,
        // which repairs users the restored tables brought in.
        drivers.putAll(registeredDrivers);
        return drivers;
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
        return configurationHolder.sectionsInterestedIn();
    }
    
    public void exportConfig(TarArchiveOutputStream destination) throws ImportExportException {
        try {
            configurationHolder.currentConfigurations().stream().forEach(s -> logger.info(String.format("Registered section: %s %s", s.getClass(), s.getConfigSectionName())));
            // Records the running version so import can compare it exactly.
            String metaJson = JsonUtils.toPrettyString(JsonUtils.thriftToJson(new ConfigMeta(Version.getDefaultInstance().numericVersion())));
            byte[] metaData= metaJson.getBytes();
            TarArchiveEntry entry = new TarArchiveEntry(METADATA_FILE);
            entry.setSize(metaData.length);
            destination.putArchiveEntry(entry);
            destination.write(metaData);
            destination.closeArchiveEntry();
            
            // Drivers export in map order; wrapping in RuntimeException lets the first failure
            // leave the lambda and end the export.
            getDrivers().entrySet().stream().forEach(driver -> { 
                try {
                    driver.getValue().exportConfig(destination);
                } catch (ImportExportException e) {
                    throw new RuntimeException(e);
                } });
            
        } catch (Exception e) {
            throw new ImportExportException(e);
        }
    }
    
    public void importConfig(File source) throws ImportExportException {
        try {
            logger.info(String.format("Importing config from %s", source));
            
            ConfigMeta meta = JsonUtils.parseToClass(FileUtils.getFileAsString(new File(source, METADATA_FILE)), ConfigMeta.class);
            // The comparison is exact string equality, so any version difference rejects the
            // package before any driver runs.
            if (!Version.getDefaultInstance().numericVersion().equals(meta.version)) {
                throw new ImportExportException(
                        String.format("Import package does not match current version. Required %s found %s", 
                                Version.getDefaultInstance().numericVersion(), meta.version));
            }
            
            getDrivers().entrySet().stream().forEach(driver -> {
                logger.info(String.format("Running import task: %s", driver.getKey()));
                // Each driver reads from the subdirectory named by its key, such as
                // source/cassandra-logdb-users.
                File componentSource = new File(source, driver.getKey());
                try {
                    driver.getValue().importConfig(componentSource);
                } catch (ImportExportException e) {
                    throw new RuntimeException(e);
                }
            });
            
            logger.info(String.format("Config import from %s complete", source));
        } catch (Exception e) {
            // Logged here as well as rethrown, so the failing source path appears in the log.
            logger.error(String.format("Failed to import config from %s", source), e);
            throw new ImportExportException(e);
        }
    }

}
