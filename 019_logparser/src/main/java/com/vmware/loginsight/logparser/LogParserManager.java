package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.parsedlog.TimestampPattern;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class is responsible for loading parser configurations and timestamp
 * patterns from files.
 */
public class LogParserManager {
    private static Logger logger = CustomLogger.getLogger(LogParserManager.class);

    /**
     * Name of the parser that defaultConfig loads.
     */
    public static String DEFAULT_PARSER_NAME = "default-imported";

    private static final String MAIN_PARSER_ENTRY = "main.xml";

    /**
     * Parsed XML root plus the wall-clock time it was loaded, used for the reload-interval check.
     */
    private static class ParserElement {
        private final Element element;
        private long lastUpdateTime;

        private ParserElement(Element element, long lastUpdateTime) {
             this.element = element;
             this.lastUpdateTime = lastUpdateTime;
        }
    }

    /**
     * Stores parsers to every parser name in each entry. Thread-safe as long
     * as only static synchronized methods are used for updating and querying
     * this map.
     */
    private static Map<String, ParserElement> parserConfigs = new HashMap<String, ParserElement>();

    /**
     * Written only together with timestampList, inside the synchronized TimestampConfigReader.
     */
    private static ParserElement timestampPattern = null;

    private static List<TimestampPattern> timestampList = null;

    /**
     * Get a list of available parsers.
     *
     * @return A list of parser names. The list is sorted alphabetically.
     */
    public static List<String> getAvailableParsers() {
        // Built-in names are listed first, then data-directory names; a name present in both
        // appears twice. Any failure is logged, and the names gathered so far are returned sorted.
        List<String> parserNames = new ArrayList<String>();
        try {
             File dir = FileManager.getFileInApplication(IInstallationNames.LOG_PARSERS_BUILTIN);
             for (File f :dir.listFiles()) {
                 if (f.isDirectory()) {
                     parserNames.add(f.getName());
                 }
             }
             dir = FileManager.getUnsafeFileInData("parsers");
             // The data parsers directory may be absent. In that case only built-in parsers are
             // listed.
             if (dir.exists()) {
                 for (File f :dir.listFiles()) {
                     if (f.isDirectory()) {
                         parserNames.add(f.getName());
                     }
                 }
             }
        } catch (Exception e) {
             logger.error("Failed to load parsers", e);
        }
        Collections.sort(parserNames);
        return parserNames;
    }

    /**
     * @param parserName
     * @return a directory for the parser by name, never null
     * @throws ParserNotFoundException
     */
    public static File parserDirectoryForName(String parserName) throws ParserNotFoundException {
        // first check the file path to allow overriding of system parser
        File dir = FileManager.getUnsafeFileInData(FileUtils.join(new String[]{"parsers", parserName}));
        if (dir.exists()) {
             return dir;
        } else {
             dir = FileManager.getUnsafeFileInApplication(FileUtils.join(new String[]{IInstallationNames.LOG_PARSERS_BUILTIN, parserName}));
             if (dir.exists()) {
                 return dir;
             } else {
                 throw new ParserNotFoundException(parserName);
             }
        }
    }

    public static ParserConfigReader parserConfigForName(String parserName) throws ParserNotFoundException, InvalidParserException {
        // -1 caches the config on first load and never reloads it by age.
        return parserConfigForName(parserName, -1);
    }

    /**
     * @param parserName
     * @param reloadIntervalInSec
     *            negative value means to load the parser only once, unless
     *            manually reloaded
     * @return the parsing config for the specified parser, will be generated if
     *         cache doesn't hit or expired
     * @throws ParserNotFoundException
     * @throws InvalidParserException
     */
    public static synchronized ParserConfigReader parserConfigForName(String parserName, int reloadIntervalInSec)
             throws ParserNotFoundException, InvalidParserException {
        ParserElement el = parserConfigs.get(parserName);
        boolean forceReload = false;
        // An interval of zero or less disables age-based reload. With 60, an entry loaded 60000 ms
        // ago or more is read again.
        if (el != null && reloadIntervalInSec > 0) {
             long interval = System.currentTimeMillis() - el.lastUpdateTime;
             // 1000L keeps the product in long arithmetic, so large second counts cannot overflow
             // int.
             if (interval >= reloadIntervalInSec * 1000L) {
                forceReload = true;
             }
        }

        if (el == null || forceReload) {
             File parserDir = parserDirectoryForName(parserName);
             try {
                 Element xmlRoot = newSaxBuilder().build(new File(parserDir, MAIN_PARSER_ENTRY)).getRootElement();
                 el = new ParserElement(xmlRoot, System.currentTimeMillis());
                 // The cache is replaced only after a successful build. On failure the previous
                 // entry stays and the caller gets InvalidParserException.
                 parserConfigs.put(parserName, el);
                 logger.debug("Parsing config reloaded");
             } catch (Exception e) {
                 logger.error("Invalid parser format", e);
                 throw new InvalidParserException(parserName);
             }
        }

        try {
             // Each call builds a new reader from the cached element, so an element that fails to
             // initialize fails on every call.
             return new ParserConfigReader(el.element, parserName);
        } catch (Exception e) {
             logger.error("Parser initialization failed: " + e);
             throw new InvalidParserException(parserName);
        }
    }

    public static ParserConfigReader defaultConfig() throws ParserNotFoundException, InvalidParserException {
        return LogParserManager.parserConfigForName(DEFAULT_PARSER_NAME);
    }

    /**
     * @param reloadIntervalSec
     *            set the value to -1 to load timeStampList only once
     * @return retrieve the timeStampList:
     *         The timeStampList contains a series of timestamp patterns.
     * @throws InvalidParserException
     */
    public static synchronized List<TimestampPattern> TimestampConfigReader(int reloadIntervalSec) throws InvalidParserException {
        boolean forceReload = false;
        if (timestampPattern != null && reloadIntervalSec > 0) {
             long interval = System.currentTimeMillis() - timestampPattern.lastUpdateTime;
             if (interval >= reloadIntervalSec * 1000L) {
                 forceReload = true;
             }
        }

        if (timestampPattern == null || forceReload) {
             try {
                 // Resolved through the parser directory lookup, so a copy in the data directory
                 // takes precedence over the built-in one.
                 File path = parserDirectoryForName("timestamplist.xml");
                 Element xmlRoot = newSaxBuilder().build(path).getRootElement();
                 if (!xmlRoot.getName().equals("timestamplist")) {
                     throw new JDOMException("Element <timestamplist> not found");
                 }
                 // Parsed before timestampPattern is set, so a parse failure leaves the previous
                 // cache and its load time in place.
                 timestampList = ParserConfigReader.parseTimeStampElement(xmlRoot);
                 timestampPattern = new ParserElement(xmlRoot, System.currentTimeMillis());
             } catch (Exception e) {
                 logger.error("Invalid parser format", e);
                 throw new InvalidParserException("timestamplist");
             }
        }

        return timestampList;
    }

    // Builder that does not resolve external entities
    private static SAXBuilder newSaxBuilder() {
        SAXBuilder builder = new SAXBuilder();
        // External general and parameter entities are disabled, so parsing a config never pulls in
        // outside files or URLs.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return builder;
    }
}
