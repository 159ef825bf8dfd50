/*
 * Validates, converts and reads configuration XML for the repository, log importer and Log4J
 * sections. It keeps a success and a failure counter for each public call. setConfig first checks
 * the XML against the schema through StrataServiceValidator, then rebuilds it through the section
 * handlers in toUserXml, and writes it unless userTestConf is set. getConfig renders either
 * from userTestConf or from the stored user config, and getDefaultConfig renders the defaults with
 * no source reader. All three calls share one singleton; any failure bumps the matching failure
 * counter and is rethrown as InternalServerError.
 */
package com.vmware.loginsight.api;

import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigReader.ConfigSections;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.Log4JConfig;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class StrataConfigService {
  protected final static Logger logger = CustomLogger.getLogger(StrataConfigService.class);

  private final static StrataConfigService instance = new StrataConfigService();

  /**
   * Each call that gets past validation increments exactly one counter of its pair; a setConfig
   * rejected by schema validation moves neither.
   */
  public long failedSetConfig = 0;
  public long successfulSetConfig = 0;
  public long failedGetConfig = 0;
  public long successfulGetConfig = 0;
  public long failedGetDefaultConfig = 0;
  public long successfulGetDefaultConfig = 0;

  /**
   * When non-null, getConfig renders from this string instead of the stored config, and setConfig
   * converts without writing.
   */
  protected String userTestConf;

  private StrataConfigService() {
  }

  public static StrataConfigService getInstance() {
    return instance;
  }

  /**
   * Sets a new config on the system.
   *
   * @param xml Contents of configuration.xml
   * @throws InternalServerError if an internal error occurred
   * @throws InvalidRequest if the configuration was rejected for some reason (e.g. failure to validate)
   */
  public void setConfig(String xml) throws InternalServerError, InvalidRequest {
    // Validation runs outside the try, so its InvalidRequest reaches the caller unwrapped and is
    // not counted as a failure.
    StrataServiceValidator.validateConfig(xml);
    try {
      xml = toUserXml(xml);

      if (userTestConf == null) {
        ConfigWriter.writeUserConfig(xml);
      }
      synchronized (this) { successfulSetConfig++; }
    } catch (Exception ex) {
      synchronized (this) { failedSetConfig++; }
      logger.error("Failed to write user config", ex);
      throw new InternalServerError("Failed to write configuration: " + ex.getMessage());
    }
  }

  // converts incoming XML to a userXml
  protected String toUserXml(String xml) throws Exception {
    ConfigSections configSections = configurableSections();
    // The handlers consume one StringReader, so the generator gets a fresh StringReader over the
    // same text and reads it from the start.
    List<IConfigSectionHandler> handlers = ConfigReader.getConfigSections(configSections, new StringReader(xml));
    return ConfigWriter.generateConfigXml(handlers, new StringReader(xml), false);
  }
  
  /**
   * Gets the current config
   *
   * @throws InternalServerError if an internal error occurred
   */
  public String getConfig() throws InternalServerError {
    try {
      ConfigSections configSections = configurableSections();
      String config;
      // A non-null userTestConf is parsed exactly like incoming XML, so tests can see getConfig
      // output without stored files.
      if (userTestConf != null) {
        List<IConfigSectionHandler> handlers = ConfigReader.getConfigSections(configSections, new StringReader(userTestConf));
        config = ConfigWriter.generateConfigXml(handlers, new StringReader(userTestConf), true);
      } else {
        List<IConfigSectionHandler> handlers = ConfigReader.getConfigSections(configSections);
        config = ConfigWriter.generateUserConfigXml(handlers, true);
      }
      synchronized (this) { successfulGetConfig++; }
      return config;
    } catch (Exception ex) {
      synchronized (this) { failedGetConfig++; }
      logger.error("Failed to load user config", ex);
      throw new InternalServerError("Failed to load configuration: " + ex.getMessage());
    }
  }

  /**
   * Gets the default config
   *
   * @throws InternalServerError if an internal error occurred
   */
  public String getDefaultConfig() throws InternalServerError {
    try {
      ConfigSections configSections = configurableSections();
      List<IConfigSectionHandler> handlers = ConfigReader.getDefaultConfigSections(configSections);
      // The cast picks the Reader overload of generateConfigXml for a null argument, so output
      // comes from the default handlers alone.
      String config = ConfigWriter.generateConfigXml(handlers, (Reader) null, true);
      synchronized (this) { successfulGetDefaultConfig++; }
      return config;
    } catch (Exception ex) {
      synchronized (this) { failedGetDefaultConfig++; }
      logger.error("Failed to load default config", ex);
      throw new InternalServerError("Failed to load default configuration: " + ex.getMessage());
    }
  }

  /**
   * A new ConfigSections is built on every call; only these three sections can be read or written
   * through this service.
   */
  private ConfigSections configurableSections() {
    return new ConfigSections()
        .add(RepositoryConfig.class)
        .add(LogImporterConfig.class)
        .add(Log4JConfig.class);
  }
}
