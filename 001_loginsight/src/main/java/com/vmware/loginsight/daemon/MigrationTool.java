/*
 * Standalone entry point that runs the Cassandra upgrade step and then exits the JVM. main sets up
 * console logging, makes sure the projects directory exists and loads every known configuration
 * section. It hands the Cassandra section to the shared CassandraUtil instance and then runs the
 * migration. The exit status is 1 if the migration throws and 0 otherwise.
 */
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigurationName;
import com.vmware.loginsight.config.Configurations;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.daemon.upgrade.UpgradeManager;

import java.util.List;

import org.apache.logging.log4j.Level;

public class MigrationTool {

    public static void runCassandraMigration() {
        try {
            UpgradeManager.ensureCassandraUpToDate();
        } catch (Exception e) {
            // Migration failures are printed and rethrown so main can exit with a failure status.
            System.out.println(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Keys each section by its runtime class, which is the key main later passes to
     * getConfiguration.
     */
    private static Configurations makeConfigurations(List<IConfigSectionHandler> sections) {
        Configurations results = new Configurations();
        for (IConfigSectionHandler s : sections) {
            results.put(s.getClass(), s);
        }
        return results;
    }

    private static Configurations getAllConfigurations() throws Exception {
        // Reads the sections for every class name that ConfigurationName reports.
        List<IConfigSectionHandler> sections = ConfigReader.getConfigSections(new ConfigReader.ConfigSections(ConfigurationName.getAllClassNames()));
        return makeConfigurations(sections);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("MigrationTool starting.");

        LoggingConfig.configForConsoleLogging(Level.INFO);
        System.out.println("Console logging configured.");

        ProjectsRootManager manager = new ProjectsRootManager();
        manager.createProjectsDirectory();

        Configurations allConfigs = getAllConfigurations();
        CassandraConfig cassandraConfig = allConfigs.getConfiguration(CassandraConfig.class);
        CassandraUtil.instance().setCassandraConfig(cassandraConfig);

        System.out.println("Running Cassandra migration script.");
        try {
            runCassandraMigration();
        } catch (RuntimeException e) {
            // The failure was already printed inside runCassandraMigration, so only the nonzero
            // status is left to report.
            System.exit(1);
        }

        // Terminate any remaining threads so the application can return.
        System.exit(0);
    }
}
