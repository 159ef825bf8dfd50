/*
 * Reads and writes the user configuration and reports its defaults, limited to the repository, log
 * importer and Log4J sections. setConfig checks the XML against the schema, keeps only those
 * sections and writes the result as user configuration. getConfig and getDefaultConfig produce XML
 * for the current and the default values. Each operation counts its successes and failures in
 * public fields and turns any failure into InternalServerError carrying the cause's message. A
 * non-null userTestConf replaces the stored configuration as the source for reads and suppresses
 * the write.
 */
package com.vmware.loginsight.api.impl;

import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.Log4JConfig;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.vapi.Message;
import com.vmware.vapi.bindings.exception.InternalServerError;
import com.vmware.vapi.bindings.exception.InvalidRequest;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Reads and writes the user configuration.
 *
 */
public class StrataConfigService {
    protected static final Logger logger = CustomLogger.getLogger(StrataConfigService.class);

    private static final StrataConfigService instance = new StrataConfigService();

    /**
     * Counters are incremented inside synchronized (this), since ++ on a long is a separate read
     * and write that could lose updates across threads.
     */
    public long failedSetConfig = 0L;
    public long successfulSetConfig = 0L;
    public long failedGetConfig = 0L;
    public long successfulGetConfig = 0L;
    public long failedGetDefaultConfig = 0L;
    public long successfulGetDefaultConfig = 0L;
    protected String userTestConf = null; // unit tests can override this

    private StrataConfigService() {
    }

    public static StrataConfigService getInstance() {
        return instance;
    }

    /**
     * Persists user configuration.
     */
    public void setConfig(String configXml) throws InternalServerError, InvalidRequest {
        // Runs outside the try, so a schema failure reaches the caller as InvalidRequest and is
        // not counted in failedSetConfig.
        StrataServiceValidator.validateConfig(configXml);
        try {
            String userConfigXml = toUserXml(configXml);
            if (userTestConf == null) { // if we're running a unit test, calling writeUserConfig will throw an exception
                ConfigWriter.writeUserConfig(userConfigXml);
            }
            // With userTestConf set, the XML is still converted and the call counts as a success
            // without anything being written.
            synchronized (this) { successfulSetConfig++; }
        } catch (Exception e) {
            synchronized (this) { failedSetConfig++; }
            logger.error("Failed to write user config", e);
            throw new InternalServerError(new Message[]{
                    StrataServiceUtil.message("Failed to write configuration: " + e.getMessage())});
        }
    }

    protected String toUserXml(String configXml) throws Exception {
        // Only the three sections from configurableSections are read out of the given XML; the
        // same text is passed again through a second reader when generating the output.
        List<IConfigSectionHandler> sections = ConfigReader.getConfigSections(configurableSections(), new StringReader(configXml));
        return ConfigWriter.generateConfigXml(sections, new StringReader(configXml), false);
    }

    /**
     * Retrieves user configuration.
     */
    public String getConfig() throws InternalServerError {
        try {
            ConfigReader.ConfigSections configSections = configurableSections();

            // Without userTestConf the sections come from the stored configuration; with it they
            // are parsed from that string instead.
            String out = userTestConf == null ?
                    ConfigWriter.generateUserConfigXml(ConfigReader.getConfigSections(configSections), true) :
                    ConfigWriter.generateConfigXml(
                            ConfigReader.getConfigSections(configSections, new StringReader(userTestConf)),
                            new StringReader(userTestConf), true);
            synchronized (this) { successfulGetConfig++; }
            return out;
        } catch (Exception e) {
            synchronized (this) { failedGetConfig++; }
            logger.error("Failed to load user config", e);
            throw new InternalServerError(new Message[]{
                    StrataServiceUtil.message("Failed to load configuration: " + e.getMessage())});
        }
    }

    /**
     * Retrieves default configuration.  Does NOT contain user's current configuration.
     */
    public String getDefaultConfig() throws InternalServerError {
        try {
            ConfigReader.ConfigSections configSections = configurableSections();
            // The cast selects the generateConfigXml overload that takes a Reader, so the null
            // argument is not ambiguous; the output is built only from default section values.
            String out = ConfigWriter.generateConfigXml(ConfigReader.getDefaultConfigSections(configSections),
                    (Reader) null, true);
            synchronized (this) { successfulGetDefaultConfig++; }
            return out;
        } catch (Exception e) {
            synchronized (this) { failedGetDefaultConfig++; }
            logger.error("Failed to load default config", e);
            throw new InternalServerError(new Message[]{
                    StrataServiceUtil.message("Failed to load default configuration: " + e.getMessage())});
        }
    }

    /**
     * A new set is built on each call; a section added here becomes readable, writable and part of
     * the defaults for all three operations.
     */
    private ConfigReader.ConfigSections configurableSections() {
        return new ConfigReader.ConfigSections()
                .add(RepositoryConfig.class)
                .add(LogImporterConfig.class)
                .add(Log4JConfig.class);
    }
}
