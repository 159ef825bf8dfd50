/*
 * INI configuration with its own line parser and writer. load reads text into section nodes under
 * the root and keeps comment lines as specially keyed child nodes. save prints the sections back
 * in order, turning those comment nodes into their original lines. Delimiter parsing is switched
 * off in the constructor and the setter is then made a no-op, so values with commas stay single
 * strings. The section helpers let AgentConfigComputeService add, replace and look up section
 * nodes directly on the tree.
 */
package com.vmware.log.forwarder.li.agents.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalINIConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentINIConfig extends HierarchicalINIConfiguration {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private static final long serialVersionUID = 1L;
	/**
	 * Prefix for comment node keys; a random UUID suffix keeps the keys unique within a section,
	 * and save recognizes them by this prefix.
	 */
	private static final String COMMENT_KEY = ";comment@";

	public AgentINIConfig() {
		super();
		super.setDelimiterParsingDisabled(true);
	}

	public AgentINIConfig(String configStr) throws ConfigurationException {
		this();
		load(new StringReader(configStr));
	}

	/**
	 * No-op, so delimiter parsing stays disabled after construction.
	 */
	@Override
	public void setDelimiterParsingDisabled(boolean delimiterParsingDisabled) {}

	@Override
	public void load(Reader reader) throws ConfigurationException {
		try {
			BufferedReader bufferedReader = new BufferedReader(reader);

			String line, section = "";
			ConfigurationNode sectionNode = null;

			// lineNum is bumped after each read, so warnings report the line just processed.
			int lineNum = 1;
			line = bufferedReader.readLine();
			while (line != null) {
				line = line.trim();

				// Keep comment lines as comment nodes
				if (isCommentLine(line)) {
					// createCommentNode discards comments that come before the first section, and
					// empty ones.
					createCommentNode(sectionNode, line); /* sectionNode might be null */
				} else if (isSectionLine(line)) {
					section = line.substring(1, line.length() - 1).trim();
					sectionNode = createSectionNode(section);
					// A duplicate header yields a null section node, so keys up to the next header
					// are dropped with out-of-section warnings rather than merged into the first
					// section.
					if (sectionNode == null) {
						logger.warn("duplicate section [" + section + "] on line " + lineNum);
					}
				} else {
					String key = "";
					String value = "";

					// this is not an empty line, so it is either a option
					// definition
					// with name/value pair seperated by an =, or it is simply
					// a value
					// like in the list option
					int index = line.indexOf("=");
					// Splits at the first '=', so later equals signs stay in the value, e.g. a=b=c
					// gives key a and value b=c. A line without '=' becomes a key with an empty
					// value.
					if (index >= 0) {
						key = line.substring(0, index);
						value = line.substring(index + 1).trim();
					} else {
						key = line;
					}

					key = key.trim();

					if (sectionNode != null) {
						if (key.length() < 1) {
							logger.warn("empty key found in section [" + section + "] on line " + lineNum);
						} else {
							// The first occurrence of a key wins; later duplicates are only
							// logged.
							if (sectionNode.getChildrenCount(key) == 0) {
								createValueNode(sectionNode, key, value);
							} else {
								logger.warn("duplicate key " + key + " found in section [" + section + "] on line "
										+ lineNum);
							}
						}
					} else {
						logger.warn("found key " + key + " out of any section on line " + lineNum);
					}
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
		PrintWriter out = new PrintWriter(writer);
		Iterator<String> it = getSections().iterator();
		while (it.hasNext()) {
			String section = it.next();

			// getSections reports properties outside any section under a null name, which is
			// written without a header.
			if (section != null) {
				out.println("[" + section + "]");
			}

			Configuration subset = getSection(section);
			Iterator<String> keys = subset.getKeys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = subset.getProperty(key);
				// Comment nodes print their stored line verbatim, without a key.
				if (key.startsWith(COMMENT_KEY)) {
					out.println(value.toString());
				} else {
					out.println(key + "=" + value.toString());
				}
			}

			// A blank line goes only between sections, not after the last one.
			if (it.hasNext()) {
				out.println();
			}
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
		return (getRootNode().getChildrenCount(name) > 0);
	}

	/**
	 * Removes every root child with that name before adding, so the new node replaces rather than
	 * duplicates.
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

	public static boolean isSection(String line) {
		if (line != null && line.startsWith("[") && line.endsWith("]")) {
			return true;
		} else {
			return false;
		}
	}

	private ConfigurationNode createSectionNode(String sectionName) {
		List<ConfigurationNode> nodes = getRootNode().getChildren(sectionName);
		if (!nodes.isEmpty()) {
			return null;
		}

		ConfigurationNode node = this.createNode(sectionName);
		// A non-null reference marks the node as a section, so it still counts as one when it has
		// no keys.
		markSectionNode(node);
		getRootNode().addChild(node);

		return node;
	}

	private static void markSectionNode(ConfigurationNode node) {
		node.setReference(Boolean.TRUE);
	}

	private void createValueNode(ConfigurationNode sectionNode, String key, String value) {
		ConfigurationNode node = this.createNode(key);
		node.setValue(value);
		sectionNode.addChild(node);
	}

	private void createCommentNode(ConfigurationNode sectionNode, String value) {
		if (sectionNode == null || StringUtils.isEmpty(value)) {
			return;
		}
		String commentKey = COMMENT_KEY + UUID.randomUUID().toString();
		ConfigurationNode node = this.createNode(commentKey);
		node.setValue(value);
		sectionNode.addChild(node);
	}
}
