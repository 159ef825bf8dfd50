package com.vmware.loginsight.agents;

import com.vmware.loginsight.commons.expr.VersionVal;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.apache.commons.configuration.tree.MergeCombiner;
import org.apache.log4j.Logger;

public class AgentClassManager {

    private static final Logger logger = CustomLogger.getLogger(AgentClassManager.class);
    private static final String SECTION_TYPE_SEPARATOR = "|";
    private static final String WINLOG_SECTION_PREFIX = "winlog" + SECTION_TYPE_SEPARATOR;
    private static final String FILELOG_SECTION_PREFIX = "filelog" + SECTION_TYPE_SEPARATOR;
    private static final String PARSER_SECTION_PREFIX = "parser" + SECTION_TYPE_SEPARATOR;

    private static final String NAMESPACE_AND_NAME_SEPARATOR_NEW = ".";
    private static final String NAMESPACE_AND_NAME_SEPARATOR_OLD = "_";

    // Characters replaced in namespaces: ,;:{}~!@#$%^&*()?<>[]'"
    // Section names additionally have "." replaced.
    private static final Pattern namespaceSanitizePattern
        = Pattern.compile("[,;:{}~!@#$%\\^&*()?<>\\[\\]'\"]");
    private static final Pattern sectionNameSanitizePattern
        = Pattern.compile("[.,;:{}~!@#$%\\^&*()?<>\\[\\]'\"]");
    private static final String REPLACEMENT_CHAR = "_";

    private static final VersionVal NEW_AGENT_VER = new VersionVal("2.6");

    // Map of agent classes, sorted in the order of their Ids.
    private TreeMap<AgentClassId, AgentClass> classMap = new TreeMap<AgentClassId, AgentClass>();

    private MergeCombiner combiner;

    public AgentClassManager() {
        combiner = new MergeCombiner();
    }

    /**
     * Get the configuration to be sent to the specified agent. The configuration will be the default config
     * combined with the configuration from all the matching classes.
     * @param agentStatus
     * @return combined config, or the default config if no class matches.
     */
    public AgentConfigData getAgentConfig(AgentStatusData agentStatus) {
        ArrayList<AgentClass> classes = findClasses(agentStatus);

        // If the agent's version is below 2.6, we cannot include new sections in the configuration,
        // because the agent will not be able to parse it resulting in a transmission error.
        boolean oldAgent = new VersionVal(agentStatus.getVersion()).compareTo(NEW_AGENT_VER) < 0;

        return getCombinedConfig(classes, oldAgent);
    }


    private AgentConfigData getCombinedConfig(ArrayList<AgentClass> classes, boolean compatMode) {

        if (classes.isEmpty()) {
            return AgentDefaultConfig.get();
        }

        AgentINIConfig combinedConfig = new AgentINIConfig();
        try {
            combineConfig(combinedConfig, AgentDefaultConfig.get().configText, "", compatMode);
        }
        catch (ConfigurationException e) {
            logger.warn("Ignoring invalid default agent configuration.");
        }

        // Iterate in the order of the classes, and not in the order found in classMap.
        // In name/value fields, classes that are first will take priority.
        for (AgentClass cls : classes) {
            String configStr = cls.getAgentConfig();
            try {
                combineConfig(combinedConfig, configStr, cls.getNamespace(), compatMode);
            }
            catch (ConfigurationException e) {
                logger.warn("While merging found invalid configuration for class " + cls.getId().toPrintable()
                        + ". Ignoring class configuration.");
            }
        }

        StringWriter writer = new StringWriter();
        try {
            combinedConfig.save(writer);
        } catch (ConfigurationException e) {
            // this should not happen, as it serialize an internal Configuration object to a string.
            logger.error("Cannot write combined configuration. Returning default configuration.", e);
            return AgentDefaultConfig.get();
        }
        String combinedConfigStr = writer.toString();

        return new AgentConfigData(combinedConfigStr);
    }

    public static boolean isNamespacedSectionName(String sectionName) {
        return sectionName.startsWith(WINLOG_SECTION_PREFIX)
            || sectionName.startsWith(FILELOG_SECTION_PREFIX)
            || sectionName.startsWith(PARSER_SECTION_PREFIX);
    }

    public static boolean isSectionForNewAgentsOnly(String sectionName) {
        return sectionName.startsWith(PARSER_SECTION_PREFIX);
    }

    protected static String sanitizeNamespace(String name) {
        return namespaceSanitizePattern.matcher(name).replaceAll(REPLACEMENT_CHAR);
    }

    protected static String sanitizeSectionName(String name) {
        return sectionNameSanitizePattern.matcher(name).replaceAll(REPLACEMENT_CHAR);
    }

    protected void combineConfig(AgentINIConfig combinedConfig, String extraConfigStr, String namespace,
            boolean compatMode)
        throws ConfigurationException {

        AgentINIConfig config =  new AgentINIConfig(extraConfigStr);
        if (namespace.isEmpty()) {
            // If there is no namespace, then there is only the "default" agent config

            combinedConfig.setRootNode(combiner.combine(config.getRootNode(), combinedConfig.getRootNode()));
        }
        else {
            namespace = sanitizeNamespace(namespace);
            for (String sectionName : config.getSections()) {
                ConfigurationNode newSection = config.getSectionNode(sectionName);
                config.removeSection(sectionName);

                if (compatMode && isSectionForNewAgentsOnly(sectionName)) {
                    continue;
                }

                if (isNamespacedSectionName(sectionName)) {
                    if (compatMode) {
                        namespace = sanitizeSectionName(namespace);
                    }
                    // Inject namespace into section name.
                    String sectionType = "";
                    int idx = sectionName.indexOf(SECTION_TYPE_SEPARATOR);
                    if (idx >= 0) {
                        sectionType = sectionName.substring(0, idx+1);
                        sectionName = sanitizeSectionName(sectionName.substring(idx+1));
                    }

                    String newSectionName = sectionType + namespace
                        + (compatMode ? NAMESPACE_AND_NAME_SEPARATOR_OLD : NAMESPACE_AND_NAME_SEPARATOR_NEW)
                        + sectionName;
                    newSection.setName(newSectionName);
                    try {
                        combinedConfig.addNewSection(newSection);
                    }
                    catch (ConfigurationException e) {
                        // We get this exception if we try to add a section that has the same name. In this case
                        // we shouldn't override the first value, and the rest of these config rows will be ignored.
                        logger.error("Cannot merge section " + newSectionName + ", " + e.getMessage());
                    }
                }
                else {
                    ConfigurationNode origSection = combinedConfig.getSectionNode(sectionName);
                    if (origSection != null) {
                        origSection = combiner.combine(origSection, newSection);
                    }
                    else {
                        origSection = newSection;
                    }
                    combinedConfig.setSection(origSection);
                }
            }
        }
    }

    /**
     * Find all the classes matching the given agent, and return them in the order of their ids.
     * @param agentStatus
     * @return
     */
    protected ArrayList<AgentClass> findClasses(AgentStatusData agentStatus) {
        ArrayList<AgentClass> list = new ArrayList<AgentClass>();
        for (AgentClass cls : classMap.values()) {
            if (cls.matches(agentStatus)) {
                list.add(cls);
            }
        }

        return list;
    }

    public void setMap(TreeMap<AgentClassId, AgentClass> classMap) {
        this.classMap = classMap;
    }

    public TreeMap<AgentClassId, AgentClass> getMap() {
        return classMap;
    }
}
