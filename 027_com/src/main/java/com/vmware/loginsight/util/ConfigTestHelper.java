/*
 * Test helper that builds a ConfigurationHolder, either empty or configured from section handler
 * classes resolved through ConfigReader, and points FileManager's installation and projects roots
 * at a fresh temporary directory. setUpRootDirLocation must run before writeConfig, because
 * writeConfig resolves its target under the projects root that setUpRootDirLocation sets. The same
 * call seeds a minimal default configuration file under the installation root, and
 * resetRootDirLocation later restores only the installation root.
 */
package com.vmware.loginsight.util;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class ConfigTestHelper {
    public final ConfigurationHolder configurationHolder;

    /**
     * HEADER followed directly by FOOTER forms an XML document with an empty config element, which
     * setupConfigDir writes as the default configuration.
     */
    public final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n";
    public final String FOOTER = "</config>";

    public ConfigTestHelper() {
        configurationHolder = new ConfigurationHolder();
    }

    /**
     * Resolves handler instances for the given classes first, then hands them to the holder so
     * that getConfig can return them by class.
     */
    public ConfigTestHelper(List<Class<? extends IConfigSectionHandler>> configs) throws Exception {
        ConfigReader.ConfigSections configSections = new ConfigReader.ConfigSections(configs);
        Collection<IConfigSectionHandler> configHandlers = ConfigReader.getConfigSections(configSections);

        configurationHolder = new ConfigurationHolder();
        configurationHolder.configure(configHandlers);
    }

    public void setUpRootDirLocation() throws Exception {
        // getClass() gives the runtime class, so a subclass gets a temporary directory named after
        // itself.
        File tmpDir = FileUtils.createTempDirectory(this.getClass().getSimpleName());

        // The projects root is a "projects" directory inside the same temporary directory that
        // becomes the installation root.
        FileManager.resetProjectsRootDirLocation(FileUtils.join(tmpDir.getAbsolutePath(), "projects"));
        FileManager.resetInstallationRootDirLocation(tmpDir.getAbsolutePath());
        // This runs last because setupConfigDir resolves its path against the installation root
        // that was just reset.
        setupConfigDir();
    }

    public void resetRootDirLocation() {
        // Takes the installation root back from the LOGINSIGHT_HOME system property; the projects
        // root keeps the temporary value.
        FileManager.resetInstallationRootDirLocation(System.getProperty("LOGINSIGHT_HOME"));
    }

    public void writeConfig(String config) throws IOException {
        // The path is resolved under the current projects root, so after setUpRootDirLocation the
        // file lands in the temporary directory.
        String userConfig = FileManager.getUnsafeLocationInProjectsRoot(IInstallationNames.USER_CONFIGURATION);
        File userConfigNextVersion = FileUtils.getNextFileVersion(userConfig);
        FileUtils.writeStringToFile(config, userConfigNextVersion);
    }

    public Collection<IConfigSectionHandler> getConfigSectionsFromFile(Class<? extends IConfigSectionHandler> section) throws Exception {
        // Reads the one requested section through ConfigReader, independent of
        // configurationHolder.
        ConfigReader.ConfigSections sections = new ConfigReader.ConfigSections();
        sections.add(section);

        return ConfigReader.getConfigSections(sections);
    }

    /**
     * The cast to T is unchecked, so the caller's expected type must match the section class
     * passed.
     */
    public <T extends IConfigSectionHandler> T getConfig(Class<? extends IConfigSectionHandler> section) throws Exception {
        return configurationHolder.getConfiguration(section);
    }

    private void setupConfigDir() throws IOException {
        File defaultConfig = new File(FileManager.getUnsafeLocationInInstallationRoot(
                FileUtils.join("application", IInstallationNames.DEFAULT_LOG_INSIGHT_CONFIGURATION)));
        // Builds the directory structure for the file before it is written.
        FileUtils.createFileStructure(defaultConfig);
        // Writes the empty config document assembled from HEADER and FOOTER.
        FileUtils.writeStringToFile(HEADER + FOOTER, defaultConfig);
    }
}
