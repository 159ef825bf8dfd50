package com.vmware.loginsight.agents;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalINIConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.apache.log4j.Logger;

public class AgentINIConfig extends HierarchicalINIConfiguration {
    private static final long serialVersionUID = 1L;
    /** Constant for the comment key. */
    private static final String COMMENT_KEY = ";comment@";
    private static final Logger logger = CustomLogger.getLogger(AgentINIConfig.class);

    public AgentINIConfig() {
        super();
        super.setDelimiterParsingDisabled(true);
    }

    public AgentINIConfig(String configStr) throws ConfigurationException {
        this();
        load(new StringReader(configStr));
    }

    @Override
    public void setDelimiterParsingDisabled(boolean delimiterParsingDisabled) {
        // we're always set this to true.
        // if it's false, and a value contains a comma, then the rest of the
        // value gets truncated. If comma is part of a path, then the path gets truncated.
    }

    //
    // Loads the INI content, logging duplicate sections, duplicate keys and keys outside any section.
    //
    @SuppressWarnings("deprecation")
    @Override
    public void load(Reader reader) throws ConfigurationException {

        try {
            BufferedReader bufferedReader = new BufferedReader(reader);
            ConfigurationNode sectionNode = null;
            int lineNum = 1;
            String line = bufferedReader.readLine();
            String section = "";     // For logging only dups

            while (line != null) {
                line = line.trim();

                if (isCommentLine(line)) {
                    createCommentNode(sectionNode, line);
                }

                else if (isSectionLine(line)) {
                    // cut of the brackets
                    section = line.substring(1, line.length() - 1).trim();
                    sectionNode = createSectionNode(section);
                    if (sectionNode == null) {
                        logger.warn("duplicate section [" + section + "] on line " + Integer.toString(lineNum));
                    }
                }
                else {
                    String key = "", value = "";

                    int index = line.indexOf("=");

                    if (index >= 0) {
                        // line contains a value
                        key = line.substring(0, index);
                        value = line.substring(index + 1).trim();
                    }
                    else {
                        key = line;
                    }
                    key = key.trim();

                    if (sectionNode != null)
                    {
                        if (key.length() < 1) {
                            logger.warn("empty key found in section [" + section + "] on line " + Integer.toString(lineNum));
                        }
                        else {
                            // remove duplicate keys - keep first value
                            if (sectionNode.getChildrenCount(key) == 0) {
                                createValueNode(sectionNode, key, value);
                            }
                            else {
                                logger.warn("duplicate key " + key + " found in section [" + section + "] on line " + Integer.toString(lineNum));
                            }
                        }
                    }
                    else
                    {
                        logger.warn("found key " + key + " out of any section on line " + Integer.toString(lineNum));
                        } // if sectionNode
                }

                line = bufferedReader.readLine();
                lineNum++;
            }
        } catch (IOException e) {
            throw new ConfigurationException(
                    "Unable to load the configuration", e);
        }
    }

    /**
     * Puts a new section node in the hierarchy, unless a section with the given name already exists.
     *
     * @param sectionName the name of the new section
     * @return the newly created section node, or null if the section already exists
     */
    private ConfigurationNode createSectionNode(String sectionName) {

        List<ConfigurationNode> nodes = getRootNode().getChildren(sectionName);
        if (!nodes.isEmpty()) {
            return null;
        } else {
            ConfigurationNode node = createNode(sectionName);
            markSectionNode(node);

            getRootNode().addChild(node);
            return node;
        }

    }

    /**
     * Put a marker on the specified node that marks it as section node.
     *
     * @param node the node to be marked
     */
    private static void markSectionNode(ConfigurationNode node) {
        node.setReference(Boolean.TRUE);
    }

    /**
     * Create a value node for the specified key and the given value. This node
     * will be added to the given section.
     *
     * @param sectionNode the target section
     * @param key the key
     * @param value the value
     */
    private void createValueNode(ConfigurationNode sectionNode, String key, String value) {
        ConfigurationNode node = createNode(key);
        node.setValue(value);
        sectionNode.addChild(node);
    }
    
    /**
     * Creates a comment node under a new unique comment key.
     * @param sectionNode
     * @param value
     */
    private void createCommentNode(ConfigurationNode sectionNode, String value)  {
        if(sectionNode == null || StringUtils.empty(value)) {
            return;
        }
        String key = COMMENT_KEY + UUID.randomUUID().toString();
        ConfigurationNode node = createNode(key);
        node.setValue(value);
        sectionNode.addChild(node);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void save(Writer writer) throws ConfigurationException {
        PrintWriter out = new PrintWriter(writer);

        Iterator<String> it = getSections().iterator();
        while (it.hasNext()) {
            String section = it.next();
            if (section != null)
                out.println("[" + section + "]");

            Configuration subset = getSection(section);
            Iterator<String> keys = subset.getKeys();

            while (keys.hasNext()) {
                String key = keys.next();
                Object value = subset.getProperty(key);
                
                if(key.startsWith(COMMENT_KEY)) {
                    out.println(value.toString());
                } else {
                    out.println(key + "=" + value.toString());
                }
            }
            if (it.hasNext())
                out.println();
        }
        out.flush();
    }

    public ConfigurationNode getSectionNode(String sectionName) {
        List<ConfigurationNode> nodes = getRootNode().getChildren(sectionName);
        if (nodes.isEmpty()) {
            return null;
        } else {
            return nodes.get(0);
        }
    }

    public void addNewSection(ConfigurationNode section) throws ConfigurationException {
        if (hasSection(section.getName())) {
            throw new ConfigurationException("Duplicate section name " + section.getName());
        }
        getRootNode().addChild(section);
    }

    public boolean hasSection(String name) {
        return getRootNode().getChildrenCount(name) > 0;
    }

    public void setSection(ConfigurationNode section) {
        getRootNode().removeChild(section.getName());
        getRootNode().addChild(section);
    }

    public void removeSection(String sectionName) {
        getRootNode().removeChild(sectionName);
    }

    public String GetAsText() throws ConfigurationException
    {
        StringWriter writer = new StringWriter();
        save(writer);
        return writer.toString();
    }

    //
    // Static methods for INI file manipulation
    //

    /**
     * @param line - line to check
     * @return true if the given string begins with '[' and ends with ']'
     */
    public static boolean isSection(String line) {
        if (line == null || !line.startsWith("[") || !line.endsWith("]")) {
            return false;
        }

        return true;
    }

}
