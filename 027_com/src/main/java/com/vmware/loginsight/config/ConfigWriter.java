/*
 * Serializes configuration section handlers back into XML and saves it as new versioned user
 * config files. generateConfigXml loads the existing user config, or an empty config root when
 * there is none, has a Configurator replace the handlers' sections, and stores the result as a
 * string. The writeUserConfig methods save that string under a new version number, limit file
 * access to the owner, sync the file to disk and prune old versions.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.collections.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;

public class ConfigWriter {
    public static final String CONFIG_ROOT_NAME = "config";

    /**
     * @param outputDefaults - whether default config values should be written to the file.
     */
    public static String generateUserConfigXml(List<IConfigSectionHandler> handlers, boolean outputDefaults) throws Exception {
        // Uses the same fallback as ConfigReader.getConfigSections: on a parse failure the
        // previous user config version is tried, and once config is null the error is rethrown.
        File config = ConfigReader.currentUserConfigFile();
        while (true) {
            try {
                return generateConfigXml(handlers, config, outputDefaults);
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

    /**
     * Write user config after the highest existing version of user config
     */
    public synchronized static void writeUserConfig(String xml) throws IOException {
        // Both writeUserConfig overloads are static synchronized, so they share the class lock and
        // two writes in one JVM do not interleave.
        File userConfig = ConfigReader.nextUserConfigFile();
        writeConfig(userConfig, xml);
        // Delete too old versions, but always leave at least 2 previous configs
        FileUtils.deleteOldFileVersions(
                FileUtils.removeRevisionNumber(userConfig.getAbsolutePath()), 
                (FileUtils.getRevisionNumber(userConfig.getAbsolutePath()) - 2)
        );
    }

    /**
     * Write user config after specific version of user config
     */
    public synchronized static void writeUserConfig(String xml, int version) throws IOException {
        File userConfig = ConfigReader.userConfigWithVersion(version);
        // Refuses to overwrite an existing version, so a caller holding an already used version
        // number gets an IOException instead of replacing that file.
        if (userConfig.exists()) {
            throw new IOException("Config file " + userConfig + " already exists");
        }
        writeConfig(userConfig, xml);
        // Delete too old versions, but always leave at least 2 previous configs
        FileUtils.deleteOldFileVersions(
                FileUtils.removeRevisionNumber(userConfig.getAbsolutePath()), 
                (version - 2)
        );
    }

    protected static void writeConfig(File userConf, String xml) throws IOException {
        FileUtils.writeStringToFile(xml, userConf);
        // Restrict read and write access to the owner
        userConf.setReadable(false, false);
        userConf.setReadable(true, true);
        userConf.setWritable(false, false);
        userConf.setWritable(true, true);
        // do a sys call to sync file contents
        try (RandomAccessFile raf = new RandomAccessFile(userConf, "rws")) {
            raf.getFD().sync();
        }
    }

    public static String generateConfigXml(List<IConfigSectionHandler> handlers, File nullableUserConf, boolean outputDefaults)
            throws Exception {
        Reader reader = null;
        if (nullableUserConf != null) {
            // A missing file is first created holding an empty config root, so the parser has a
            // document to read. The reader opened here is closed by the overload below.
            createConfigFileIfNecessary(nullableUserConf);
            reader = new BufferedReader(new FileReader(nullableUserConf));
        }
        return generateConfigXml(handlers, reader, outputDefaults);
    }

    public static String generateConfigXml(List<IConfigSectionHandler> handlers, Reader nullableUserConf, boolean outputDefaults)
            throws Exception {
        try {
            Configurator configurator = new Configurator();
            List<Pair<String, IConfigSectionHandler>> sections = new ArrayList<Pair<String, IConfigSectionHandler>>();
            for (IConfigSectionHandler handler : handlers) {
                String sectionName = handler.getConfigSectionName();
                sections.add(new Pair<String, IConfigSectionHandler>(sectionName, handler));
            }
            if (nullableUserConf != null) {
                configurator.load(ConfigReader.newSaxBuilder().build(nullableUserConf).getRootElement());
            } else {
                // Without a user config, an empty config root is serialized and parsed back, so
                // the Configurator always starts from a root element.
                ByteArrayOutputStream emptyConfigOutput = new ByteArrayOutputStream();
                outputConfigRoot(emptyConfigOutput);
                configurator.load(ConfigReader.newSaxBuilder().build(new StringReader(emptyConfigOutput.toString()))
                        .getRootElement());
            }
            // Replacement runs after loading, so the stored output is the loaded document with
            // these handlers' sections applied.
            configurator.replaceSections(sections);

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            configurator.store(output, outputDefaults);
            return output.toString();
        } finally {
            // The reader is closed even if parsing or storing throws.
            if (nullableUserConf != null) {
                nullableUserConf.close();
            }
        }
    }

    private static void createConfigFileIfNecessary(File configFile) throws IOException {
        if (!configFile.exists()) {
            FileUtils.createFileStructure(configFile);
            try (OutputStream out = new FileOutputStream(configFile)) {
                outputConfigRoot(out);
            }
        }
    }

    private static void outputConfigRoot(OutputStream outputStream) throws IOException {
        // Writes a document holding only an empty config root element, in the shared output
        // format.
        Element rootEl = new Element(CONFIG_ROOT_NAME);
        new XMLOutputter(IConfigSectionHandler.XML_OUTPUT_FORMAT).output(new Document().addContent(rootEl), outputStream);
    }
}
