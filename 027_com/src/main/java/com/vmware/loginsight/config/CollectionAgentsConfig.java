/*
 * Reads and writes the collection-agents section: the default agent config text, a global
 * auto-update flag, the parallel download limit, a forget-agent time and a map of agent classes
 * keyed by id. loadElement first resets the scalars to their defaults, then overrides them from
 * whichever child elements are present. It then rebuilds the class map, skipping classes with
 * empty names, duplicate ids or criteria that fail to parse. generateVisibleRoot writes each
 * scalar only when defaults are requested or the value differs from its default, and it writes
 * every class in full. isAgentClassAutoUpdateEnabled combines the global flag with per-class
 * criteria evaluated against one agent's status.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.agents.AgentAttrParserContext;
import com.vmware.loginsight.agents.AgentClassId;
import com.vmware.loginsight.agents.AgentStatusData;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

public class CollectionAgentsConfig extends SimpleWriteableSectionHandler {
    private final Logger logger = CustomLogger.getLogger(CollectionAgentsConfig.class);

    protected static final String CONFIG_SECTION = "collection-agents";
    protected static final String AGENT_DEFAULT_NODE = "agent-default";
    protected static final String AGENT_AUTOUPDATE_NODE = "agent-autoupdate";
    protected static final String AGENT_DOWNLOAD_NODE = "agent-download";
    protected static final String CONFIG_TEXT_NODE = "config-text";
    protected static final String DEFAULT_AGENT_CONFIG_TEXT = "";

    /**
     * The scalar defaults are boxed, so generateVisibleRoot and equals compare them by value with
     * equals rather than ==.
     */
    protected static final Boolean AGENT_AUTOUPDATE_DEFAULT = false;
    protected static final Integer AGENT_PARALLEL_DOWNLOAD_LIMIT_DEFAULT = 10;

    protected static final Integer FORGET_AGENT_TIME_SECS_DEFAULT = 7890000;


    protected static final String AGENT_CLASSES_NODE = "agent-classes";
    protected static final String AGENT_CLASS_NODE = "class";
    protected static final String AGENT_CLASS_NAME_ATTR = "name";
    protected static final String AGENT_CLASS_NAMESPACE_ATTR = "namespace";
    protected static final String AGENT_CLASS_INFO_NODE = "info";
    protected static final String AGENT_CLASS_AUTO_UPDATE_NODE = "autoUpdate";
    protected static final String AGENT_CLASS_AUTO_UPDATE_ENABLED_ATTR = "enabled";
    protected static final String AGENT_CLASS_CRITERIA_NODE = "criteria";


    protected static final String AGENT_AUTOUPDATE_ENABLED_ATTR = "enabled";
    protected static final String AGENT_PARALLEL_DOWNLOAD_LIMIT_ATTR = "parallel-limit";
    protected static final String FORGET_AGENT_TIME_SECS_NODE  = "forget-agent-time-secs";
    protected static final String VALUE_ATTR = "value";


    /**
     * Current section state. The scalars have setters, while classMap can only be changed through
     * the live map that getClassMap returns.
     */
    private String agentConfigText = DEFAULT_AGENT_CONFIG_TEXT;
    private Boolean agentAutoUpdateEnabled = AGENT_AUTOUPDATE_DEFAULT;
    private Integer parallelDownloadLimit = AGENT_PARALLEL_DOWNLOAD_LIMIT_DEFAULT;
    private Integer forgetAgentsTimeSecs = FORGET_AGENT_TIME_SECS_DEFAULT;
    private TreeMap<AgentClassId, AgentClassConfig> classMap = new TreeMap<>();

    @Override
    protected void loadElement(Element element) throws Exception {
        // The reset lets a reload that lacks an element return that field to its default instead
        // of keeping the value from an earlier load.
        agentConfigText = DEFAULT_AGENT_CONFIG_TEXT;
        agentAutoUpdateEnabled = AGENT_AUTOUPDATE_DEFAULT;
        parallelDownloadLimit = AGENT_PARALLEL_DOWNLOAD_LIMIT_DEFAULT;
        forgetAgentsTimeSecs = FORGET_AGENT_TIME_SECS_DEFAULT;

        Element node = element.getChild(AGENT_DEFAULT_NODE);
        if (node != null) {
            Element configText = node.getChild(CONFIG_TEXT_NODE);
            if (configText != null) {
                agentConfigText = configText.getTextTrim();
            }
        }

        node = element.getChild(AGENT_AUTOUPDATE_NODE);
        if (node != null) {
            // Boolean.valueOf gives true only for "true" in any case. A missing attribute (null)
            // or any other text yields false.
            agentAutoUpdateEnabled = Boolean.valueOf(node.getAttributeValue(AGENT_AUTOUPDATE_ENABLED_ATTR));
        }

        node = element.getChild(AGENT_DOWNLOAD_NODE);
        if (node != null) {
            // Integer.valueOf throws NumberFormatException on a missing or non-numeric attribute,
            // and that exception leaves loadElement. Fields set before this point keep their new
            // values, and classMap is not rebuilt.
            parallelDownloadLimit = Integer.valueOf(node.getAttributeValue(AGENT_PARALLEL_DOWNLOAD_LIMIT_ATTR));
        }


        node = element.getChild(FORGET_AGENT_TIME_SECS_NODE);
        if (node != null) {
            // A missing or non-numeric value throws here in the same way as the parallel limit.
            forgetAgentsTimeSecs = Integer.valueOf(node.getAttributeValue(VALUE_ATTR));
        }

        node = element.getChild(AGENT_CLASSES_NODE);
        // The class map is rebuilt only after all scalars have parsed successfully.
        classMap = new TreeMap<>();
        if (node != null)
        {
            List<Element> classes = node.getChildren(AGENT_CLASS_NODE);
            for (Element clsNode : classes) {
                String clsName = clsNode.getAttributeValue(AGENT_CLASS_NAME_ATTR);
                if (StringUtils.empty(clsName)) {
                    logger.warn("Found agent class with empty name. Ignoring.");
                    continue;
                }
                String namespace = clsNode.getAttributeValue(AGENT_CLASS_NAMESPACE_ATTR);
                // A missing namespace, info, criteria or config text becomes "", so the
                // constructor never receives null for these.
                if (namespace == null) namespace = "";
                String info = clsNode.getChildTextTrim(AGENT_CLASS_INFO_NODE);
                if (info == null) info = "";
                String criteria = clsNode.getChildTextTrim(AGENT_CLASS_CRITERIA_NODE);
                if (criteria == null) criteria = "";

                String config = clsNode.getChildTextTrim(CONFIG_TEXT_NODE);
                if (config == null) config = "";

                // autoUpdate stays null when the autoUpdate element or its enabled attribute is
                // absent. Otherwise it is true only for "true" in any case.
                Boolean autoUpdate = null;
                Element nodeAutoUpdate = clsNode.getChild(AGENT_CLASS_AUTO_UPDATE_NODE);
                if (nodeAutoUpdate != null) {
                    String autoUpdateStr = nodeAutoUpdate.getAttributeValue(AGENT_CLASS_AUTO_UPDATE_ENABLED_ATTR);
                    if (autoUpdateStr != null) {
                        autoUpdate = Boolean.parseBoolean(autoUpdateStr);
                    }
                }

                // AgentClassConfig's constructor can throw ParseError, which is caught below. That
                // skips just this class and loading continues with the next one.
                try {
                    AgentClassConfig cls = new AgentClassConfig(clsName, criteria, config, info, namespace, autoUpdate);
                    // Classes are keyed by their id, and the first class loaded with an id wins.
                    // The TreeMap also fixes the order in which classes are evaluated and written.
                    if (!classMap.containsKey(cls.getId())) {
                        classMap.put(cls.getId(), cls);
                    } else {
                        logger.warn("Duplicate agent class " + cls.getId().toPrintable() + ". Ignoring class.");
                    }
                } catch (ParseError e) {
                    logger.error("Error parsing criteria for class " + clsName + ". Ignoring class.", e);
                }
            }
        }
    }

    public Integer getForgetAgentsTimeSecs() {
        return forgetAgentsTimeSecs;
    }

    public void setForgetAgentsTimeSecs(Integer forgetAgentsTimeSecs) {
        this.forgetAgentsTimeSecs = forgetAgentsTimeSecs;
    }

    public String getAgentConfigText() {
        return agentConfigText;
    }

    public void setAgentConfigText(String configText) {
        this.agentConfigText = configText;
    }

    public Boolean isAgentAutoUpdateEnabled() {
        return agentAutoUpdateEnabled;
    }

    public Boolean isAgentClassAutoUpdateEnabled(AgentStatusData agentStatusData) {
        // When the global flag is true, every agent qualifies without any class being checked.
        Boolean result = isAgentAutoUpdateEnabled();
        if (result) {
            return result;
        }
        // Classes are tried in id order, and the first one with auto-update on whose criteria
        // match returns true. The criteria are parsed again on each call, and a parse error is
        // logged and that class skipped.
        for (AgentClassConfig cls : classMap.values()) {
            try {
                if (!cls.getAutoUpdate()) continue;
                ExprNode condition = ExprNode.parse(cls.getCriteriaText(), new AgentAttrParserContext());
                if (condition.eval(agentStatusData)) {
                    return true;
                }
            } catch (ParseError ex) {
                logger.error("Could not parse agent class config", ex);
            }
        }
        // This is reached when no class with auto-update on has criteria matching this agent.
        return false;
    }

    public void setAgentAutoUpdateEnabled(Boolean agentAutoUpdateEnabled) {
        this.agentAutoUpdateEnabled = agentAutoUpdateEnabled;
    }

    public Integer getParallelDownloadLimit() {
        return parallelDownloadLimit;
    }

    public void setParallelDownloadLimit(Integer parallelDownloadLimit) {
        this.parallelDownloadLimit = parallelDownloadLimit;
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element root = new Element(CONFIG_SECTION);
        // Each scalar is written only when it differs from its default or defaults are requested.
        // For example, a limit of 10 with outputDefaults false writes no agent-download element,
        // and loading that output restores 10 through the reset.
        if (outputDefaults || !agentConfigText.equals(DEFAULT_AGENT_CONFIG_TEXT)) {
            Element agentDefault = new Element(AGENT_DEFAULT_NODE);
            Element configText = new Element(CONFIG_TEXT_NODE);
            configText.setText(agentConfigText);
            agentDefault.addContent(configText);
            root.addContent(agentDefault);
        }
        if (outputDefaults || !agentAutoUpdateEnabled.equals(AGENT_AUTOUPDATE_DEFAULT)) {
            Element agentUpdate = new Element(AGENT_AUTOUPDATE_NODE);
            agentUpdate.setAttribute(AGENT_AUTOUPDATE_ENABLED_ATTR, agentAutoUpdateEnabled.toString());
            root.addContent(agentUpdate);
        }
        if (outputDefaults || !parallelDownloadLimit.equals(AGENT_PARALLEL_DOWNLOAD_LIMIT_DEFAULT)) {
            Element agentDownload = new Element(AGENT_DOWNLOAD_NODE);
            agentDownload.setAttribute(AGENT_PARALLEL_DOWNLOAD_LIMIT_ATTR, parallelDownloadLimit.toString());
            root.addContent(agentDownload);
        }
        if (outputDefaults || !forgetAgentsTimeSecs.equals(FORGET_AGENT_TIME_SECS_DEFAULT)) {
            Element node = new Element(FORGET_AGENT_TIME_SECS_NODE);
            node.setAttribute(VALUE_ATTR, forgetAgentsTimeSecs.toString());
            root.addContent(node);
        }

        // Classes are written whether or not outputDefaults is set. Each class gets name and
        // namespace attributes plus criteria, config-text, info and autoUpdate child elements, the
        // same ones loadElement reads back.
        if (classMap != null && classMap.size() > 0) {
            Element classes = new Element(AGENT_CLASSES_NODE);
            for (AgentClassConfig cls : classMap.values()) {
                Element clsNode= new Element(AGENT_CLASS_NODE);
                AgentClassId clsId = cls.getId();
                clsNode.setAttribute(AGENT_CLASS_NAME_ATTR, clsId.name);
                clsNode.setAttribute(AGENT_CLASS_NAMESPACE_ATTR, clsId.cpNamespace);

                Element criteriaNode = new Element(AGENT_CLASS_CRITERIA_NODE);
                criteriaNode.setText(cls.getCriteriaText());
                clsNode.addContent(criteriaNode);

                Element configNode = new Element(CONFIG_TEXT_NODE);
                configNode.setText(cls.getAgentConfig());
                clsNode.addContent(configNode);

                Element infoNode = new Element(AGENT_CLASS_INFO_NODE);
                infoNode.setText(cls.getInfo());
                clsNode.addContent(infoNode);

                Element autoUpdateNode = new Element(AGENT_CLASS_AUTO_UPDATE_NODE);
                autoUpdateNode.setAttribute(AGENT_CLASS_AUTO_UPDATE_ENABLED_ATTR, Boolean.toString(cls.getAutoUpdate()));
                clsNode.addContent(autoUpdateNode);

                classes.addContent(clsNode);
            }
            root.addContent(classes);
        }
        return root;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof check lets a subclass instance compare equal. All five fields take part,
        // and classMap equality relies on the map's keys and AgentClassConfig values.
        if (!(o instanceof CollectionAgentsConfig)) return false;
        CollectionAgentsConfig that = (CollectionAgentsConfig) o;
        return this.agentConfigText.equals(that.agentConfigText) &&
                Objects.equals(agentAutoUpdateEnabled, that.agentAutoUpdateEnabled) &&
                Objects.equals(parallelDownloadLimit, that.parallelDownloadLimit) &&
                Objects.equals(forgetAgentsTimeSecs, that.forgetAgentsTimeSecs) &&
                classMap.equals(that.classMap);
    }

    /**
     * The map is returned directly, so callers can change the classes this config holds and
     * writes.
     */
    public TreeMap<AgentClassId, AgentClassConfig> getClassMap() {
        return classMap;
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }
}
