/*
 * Reads and writes INI agent configurations with stricter loading and compact saving. load builds
 * the node tree by hand: each header becomes a child of the root, each key line becomes a child of
 * the current section, and each non-empty comment line is stored under a generated key so save can
 * print it back in place. Duplicate sections, duplicate keys, empty keys and keys outside any
 * section are logged and dropped. The public section helpers edit the root's children directly for
 * AgentClassManager's merging.
 */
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
import org.apache.logging.log4j.Logger;

public class AgentINIConfig extends HierarchicalINIConfiguration {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = CustomLogger.getLogger(AgentINIConfig.class);

	/**
	 * Prefix for generated comment keys. save recognizes it and prints only the stored line.
	 */
	private static final String COMMENT_KEY = ";comment@";

	public AgentINIConfig() {
		super();
		// Calls the parent setter directly because the override below ignores its argument.
		super.setDelimiterParsingDisabled(true);
	}

	public AgentINIConfig(String configStr) throws ConfigurationException {
		this();
		load(new StringReader(configStr));
	}
	
	@Override
	public void setDelimiterParsingDisabled(boolean delimiterParsingDisabled) {
		// ignore the set-flag, delimiter parsing always stays disabled
	}
	
	@Override
	public void load(Reader reader) throws ConfigurationException {
		// NOTE: differs from parent class handling that it skips wrong lines
		// and checks the file for correctness

		try {
			BufferedReader bufferedReader = new BufferedReader(reader);
			ConfigurationNode sectionNode = null;
			int lineNum = 1;
			String line = bufferedReader.readLine();
			String section = "";
			while (line != null) {
				line = line.trim();
				// A comment line before any header is attached to the root.
				if (!isCommentLine(line)) {
					if (isSectionLine(line)) {
						// Process new section
						section = line.substring(1, line.length() - 1).trim();
						sectionNode = createSectionNode(section);
						// After a duplicate header, sectionNode is null, so keys up to the next
						// header are logged as out of section and dropped.
						if (sectionNode == null) {
							logger.warn("duplicate section [" + section
									+ "] on line " + Integer.toString(lineNum));
						}
					} else {
						// Process new key
						String key = "";
						String value = "";
						// The split is on the first "=": "a=b=c" gives key "a" and value "b=c". A
						// line with no "=" becomes a key with an empty value.
						int index = line.indexOf("=");
						if (index >= 0) {
							key = line.substring(0, index);
							value = line.substring(index + 1).trim();
						} else {
							key = line;
						}
						key = key.trim();
						if (sectionNode != null) {
							if (key.length() < 1) {
								logger.warn("empty key found in section ["
										+ section + "] on line "
										+ Integer.toString(lineNum));
							} else {
								// The first occurrence of a key wins, and later repeats are only
								// logged.
								if (sectionNode.getChildrenCount(key) == 0) {
									createValueNode(sectionNode, key, value);
								} else {
									logger.warn("duplicate key " + key
											+ " found in section [" + section
											+ "] on line "
											+ Integer.toString(lineNum));
								}
							}
						} else {
							logger.warn("found key " + key
									+ " out of any section on line "
									+ Integer.toString(lineNum));
						}
					}
				} else {
					createCommentNode(sectionNode, line);
				}

				line = bufferedReader.readLine();
				lineNum++;
			}
		} catch (IOException e) {
			throw new ConfigurationException("Unable to load the configuration", e);
		}
	}

	@Override
	public void save(Writer writer) throws ConfigurationException {
		// NOTE: differs from parent class handling to avoid adding spaces
		PrintWriter out = new PrintWriter(writer);
		// The null (global) section has no header line, so its entries are printed bare.
		for (Iterator<String> it = getSections().iterator(); it.hasNext();) {
			String section = it.next();
			if (section != null) {
				out.println("[" + section + "]");
			}

			Configuration subset = getSection(section);
			for (Iterator<?> keys = subset.getKeys(); keys.hasNext();) {
				String key = (String) keys.next();
				Object value = subset.getProperty(key);
				// Comments are printed as the original trimmed line, including their leading
				// comment character.
				if (key.startsWith(COMMENT_KEY)) {
					out.println(value.toString());
				} else {
					out.println(key + "=" + value.toString());
				}
			}
			// A blank line is written between sections, but none after the last one.
			if (it.hasNext()) {
				out.println();
			}
		}
		out.flush();
	}

	/**
	 * Returns the first root child with this name, or null if there is none.
	 */
	public ConfigurationNode getSectionNode(String sectionName) {
		 List<ConfigurationNode> nodes = getRootNode().getChildren(sectionName);
		 if(nodes.isEmpty()) return null;
		
		return nodes.get(0);
	}

	/**
	 * Unlike setSection, this refuses an existing name. combineConfig relies on that to detect
	 * renamed-section collisions.
	 */
	public void addNewSection(ConfigurationNode section) throws ConfigurationException {
		if(hasSection(section.getName())) throw new ConfigurationException("Duplicate section name "+section.getName());
		
		getRootNode().addChild(section);
	}

	public boolean hasSection(String name) {
		return getRootNode().getChildrenCount(name) > 0;
	}

	/**
	 * Drops the existing same-named child and appends the given node, so the section is written
	 * after those already present.
	 */
	public void setSection(ConfigurationNode section) {
		getRootNode().removeChild(section.getName());
		getRootNode().addChild(section);
	}

	public void removeSection(String sectionName) {
		getRootNode().removeChild(sectionName);
	}

	public String GetAsText() throws ConfigurationException {
		StringWriter writer = new StringWriter();
		save(writer);
		return writer.toString();
	}
	
	/**
	 * Checks only the brackets and accepts null, returning false.
	 */
	public static boolean isSection( String line) {
		if(line != null && line.startsWith("[") && line.endsWith("]"))
			return true;
		
		return false;
	}
	
	/**
	 * Returning null signals a duplicate header to load.
	 */
	private ConfigurationNode createSectionNode(String sectionName) {
		List<ConfigurationNode> nodes = getRootNode().getChildren(sectionName);

		if (!nodes.isEmpty())
			return null;

		ConfigurationNode node = createNode(sectionName);
		markSectionNode(node);
		getRootNode().addChild(node);
		return node;
		
	}

	private static void markSectionNode(ConfigurationNode node) {
		// A non-null reference lets a section with no keys still count as a section.
		node.setReference(Boolean.TRUE);
	}

	private void createValueNode(ConfigurationNode sectionNode, String key, String value) {
		ConfigurationNode node = createNode(key);
		node.setValue(value);
		sectionNode.addChild(node);
	}

	private void createCommentNode(ConfigurationNode sectionNode, String value) {
		// Empty lines are not stored, so saving does not reproduce blank lines.
		if(StringUtils.empty(value)) return;
		// The random UUID gives each comment a distinct key, so the duplicate-key check never
		// drops repeated comment text.
		String commentKey = COMMENT_KEY + UUID.randomUUID().toString();
		ConfigurationNode node = createNode(commentKey);
		node.setValue(value);
		if(sectionNode == null) {
			sectionNode = getRootNode();
		}
		sectionNode.addChild(node);
	}
}
