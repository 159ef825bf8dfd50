/*
 * Builds configuration section handlers from XML. Each requested handler class is instantiated and
 * registered with a Configurator under its section name; then the bundled default config is loaded
 * and the user config is merged into it. The user config lives in versioned files, and reading
 * steps back to older versions when parsing fails. The class can also find which sections an XML
 * string contains, and can compare two XML strings section by section by serializing each handler
 * and comparing the text. All parsing goes through newSaxBuilder, and a missing or unreadable file
 * becomes a null reader that is skipped.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ConfigReader {

    public static class ConfigSections {
        /**
         * Ordered list of the handler classes to instantiate. The list constructor stores the
         * given list itself, and add returns this so calls can be chained.
         */
        public final List<Class<? extends IConfigSectionHandler>> configClasses;

        public ConfigSections() {
            configClasses = new ArrayList<>();
        }
        
        public ConfigSections(List<Class<? extends IConfigSectionHandler>> classes) {
            configClasses = classes;
        }

        public ConfigSections add(Class<? extends IConfigSectionHandler> clazz) {
            this.configClasses.add(clazz);
            return this;
        }
    }

    public static List<IConfigSectionHandler> getConfigSections(ConfigSections sections) throws Exception {
        // Starts from the current user config version. On a parse failure it steps back one
        // version and tries again, and once config is null a further failure is rethrown. An
        // unreadable file yields a null reader, so only the defaults are loaded.
        File config = currentUserConfigFile();
        while (true) {
            try {
                return getConfigSections(sections, toReader(config));
            } catch (JDOMException e) {
                // User configuration might be corrupted
                // Fallback to the previous version of user config
                if (config != null) {
                    config = FileUtils.getDecrementedFileVersion(config.getAbsolutePath());
                } else {
                    throw e;
                }
            }
        }
    }

    public static List<IConfigSectionHandler> getConfigSections(ConfigSections sections, Reader userConf)
            throws Exception {
        // Defaults always come from the application's bundled default config file. When userConf
        // is null, only the defaults are loaded.
        return getConfigSections(sections, toReader(FileManager.getFileInApplication(defaultConfigLocation())),
                userConf);
    }

    public static List<IConfigSectionHandler> getDefaultConfigSections(ConfigSections sections) throws Exception {
        return getConfigSections(sections, (Reader) null);
    }

    public static List<IConfigSectionHandler> getConfigSections(ConfigSections sections, File defaultConf,
            File userConf) throws Exception {
        return getConfigSections(sections, toReader(defaultConf), toReader(userConf));
    }

    public static List<IConfigSectionHandler> getConfigSections(ConfigSections sections, Reader nullableDefaultConf,
            Reader nullableUserConf) throws Exception {
        try {
            List<IConfigSectionHandler> handlers = new ArrayList<IConfigSectionHandler>();
            Configurator configurator = new Configurator();
            for (Class<? extends IConfigSectionHandler> clazz : sections.configClasses) {
                // Each class needs an accessible no-argument constructor. Handlers are returned in
                // configClasses order, and getConfigSection relies on this when it takes index 0.
                IConfigSectionHandler handler = clazz.newInstance();
                handlers.add(handler);
                String sectionName = handler.getConfigSectionName();
                configurator.registerSectionHandler(sectionName, handler);
            }
            // With no handlers nothing is parsed, so an empty input string does no harm.
            // diffConfigSections relies on this when it is given an empty string.
            if (!handlers.isEmpty()) {
                // The order is load, then merge: the defaults form the base document and the user
                // config is merged into it.
                if (nullableDefaultConf != null) {
                    configurator.load(newSaxBuilder().build(nullableDefaultConf).getRootElement());
                }
                if (nullableUserConf != null) {
                    configurator.merge(newSaxBuilder().build(nullableUserConf).getRootElement());
                }
            }
            return handlers;
        } finally {
            // Both readers are closed here even when parsing throws, so callers hand over
            // ownership of the readers they pass in.
            if (nullableDefaultConf != null) {
                nullableDefaultConf.close();
            }
            if (nullableUserConf != null) {
                nullableUserConf.close();
            }
        }
    }

    public static ConfigSections getSections(String xml) throws Exception {
        ConfigSections sections = new ConfigSections();
        // A null or empty xml gives an empty section list without any parsing.
        if (StringUtils.empty(xml)) {
            return sections;
        }
        Element element = newSaxBuilder().build(new StringReader(xml)).getRootElement();
        List<Element> topLevel = element.getChildren();
        // Only direct children of the root count as sections. Unknown names are logged and skipped
        // instead of failing the whole call.
        for (Element elmt : topLevel) {
            String section = elmt.getName();
            try {
                sections.add(ConfigurationName.fromConfigSection(section).getConfigClass());
            } catch (ConfigNotFoundException e) {
                logger.warn("Going to skip unknown config section: " + section
                        + ". This might indicate an incorrectly named or outdated section. Reason: " + e.getMessage());
            }
        }
        return sections;
    }

    public static List<IConfigSectionHandler> getAllConfigSections(String xml) throws Exception {
        ConfigSections sections = getSections(xml);
        // The same xml is parsed twice: once by getSections to learn which sections are present,
        // and again as the user config merged over the defaults.
        try (Reader reader = new StringReader(xml)) {
            return getConfigSections(sections, reader);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends IConfigSectionHandler> T getConfigSection(Class<T> configClass) throws Exception {
        // A list with one class yields exactly one handler, so index 0 is that handler.
        return (T) getConfigSections(new ConfigSections().add(configClass)).get(0);
    }

    public static IConfigSectionHandler getDefaultConfigSection(Class<? extends IConfigSectionHandler> configClass)
            throws Exception {
        return getDefaultConfigSections(new ConfigSections().add(configClass)).get(0);
    }

    public static File currentUserConfigFile() {
        return FileUtils.getCurrentFileVersion(userConfigFile());
    }

    public static File userConfigWithVersion(int version) {
        // The version number is appended after '#'; for example, version 3 gives the user config
        // path followed by "#3".
        return new File(userConfigFile() + "#" + version);
    }

    protected static File nextUserConfigFile() {
        return FileUtils.getNextFileVersion(userConfigFile());
    }

    public static String userConfigFile() {
        // When the PATTERNINSIGHT_USER_CONFIG environment variable is set and non-empty, it
        // overrides the location under the projects root.
        String userConfigPath = System.getenv("PATTERNINSIGHT_USER_CONFIG");
        String configPath = null;
        if (!StringUtils.empty(userConfigPath)) {
            configPath = userConfigPath;
        } else {
            configPath = userConfigLocation();
        }
        return configPath;
    }

    /**
     * Parses the xml string representing a future version of config. Returns a list of all config
     * section handlers that differ from the current ones for a subset of sections that were changed.
     */
    public static List<IConfigSectionHandler> diffAgainstCurrent(String xml) throws Exception {
        // If there is no current file, or it cannot be read, the current config is treated as
        // empty, so every section in xml counts as changed.
        String currentUserConfig = "";
        File current = currentUserConfigFile();
        if (current != null) {
            try {
                currentUserConfig = FileUtils.getFileAsString(current);
            } catch (IOException e) {
            }
        }
        ConfigSections diffSections = diffConfigSections(currentUserConfig, xml);
        // Only the changed sections are instantiated, each filled from the defaults with xml
        // merged on top.
        return getConfigSections(diffSections, new StringReader(xml));
    }

    /**
     * Deserializes @param xml1 and @param xml2 and returns the sections that are present in only one of them
     * or present in both but not equal.
     */
    public static ConfigSections diffConfigSections(String xml1, String xml2) throws Exception {
        // Both sides are built the same way, defaults plus the given xml, so a section that only
        // restates defaults can still compare equal to one that omits it.
        List<IConfigSectionHandler> config1 = getConfigSections(getSections(xml1),
                                                                toReader(FileManager.getFileInApplication(defaultConfigLocation())),
                                                                new StringReader(xml1));
        List<IConfigSectionHandler> config2 = getConfigSections(getSections(xml2),
                                                                toReader(FileManager.getFileInApplication(defaultConfigLocation())),
                                                                new StringReader(xml2));
        // Keyed by handler class. Matched entries are removed below, so whatever is left
        // afterwards exists only in xml2. Example: xml1 has sections A and B, xml2 has B and C,
        // and B is unchanged; the result is A from the first loop and C from the second.
        Map<Class<? extends IConfigSectionHandler>, IConfigSectionHandler> config2Map =
                new TinyMap<Class<? extends IConfigSectionHandler>, IConfigSectionHandler>();
        for (IConfigSectionHandler c : config2) {
            config2Map.put(c.getClass(), c);
        }
        ConfigSections diffSections = new ConfigSections();
        for (IConfigSectionHandler c1 : config1) {
            @SuppressWarnings("unchecked")
            Class<? extends IConfigSectionHandler> clazz =
                    (Class<? extends IConfigSectionHandler>) c1.getClass();
            if (!config2Map.containsKey(clazz)) {
                // Config2 does not contain that section -> add it
                diffSections.add(clazz);
                continue;
            }
            IConfigSectionHandler c2 = config2Map.remove(clazz);
            
            // Sections are compared by their XML, serialized without defaults, rather than by
            // equals, so the result does not depend on each handler class defining equals.
            String x1 = ConfigWriter.generateConfigXml(Arrays.asList(c1), (Reader) null, false);
            String x2 = ConfigWriter.generateConfigXml(Arrays.asList(c2), (Reader) null, false);
            if (!x1.equals(x2)) {
                // Both config 1 & 2 have that section, but it differs -> add it
                diffSections.add(clazz);
            } 
        }
        for (Class<? extends IConfigSectionHandler> clazz : config2Map.keySet()) {
            // All remaining sections in config 2 are not present in config 1 -> add them
            diffSections.add(clazz);
        }
        return diffSections;
    }

    /**
     * Creates a parser for configuration XML that does not resolve external entities or DTDs.
     */
    static SAXBuilder newSaxBuilder() {
        SAXBuilder builder = new SAXBuilder();
        // External general and parameter entities and external DTD loading are switched off, so
        // parsing configuration XML does not fetch outside resources.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    private static String defaultConfigLocation() {
        return IInstallationNames.DEFAULT_LOG_INSIGHT_CONFIGURATION;
    }

    private static String userConfigLocation() {
        return FileManager.getUnsafeLocationInProjectsRoot(IInstallationNames.USER_CONFIGURATION);
    }

    /**
     * Any failure, including a null or missing file, gives null, and callers treat null as an
     * absent config.
     */
    private static Reader toReader(File file) {
        try {
            return new BufferedReader(new FileReader(file));
        } catch (Exception e) {
            return null;
        }
    }

    private static Logger logger = CustomLogger.getLogger(ConfigReader.class);
}
