/*
 * Builds the configuration text for one agent by merging the default configuration with the
 * configuration of every agent class whose matches() accepts the agent's status. getAgentConfig
 * calls findClasses and then getCombinedConfig. getCombinedConfig passes the default text to
 * combineConfig with an empty namespace, then passes each matching class's text with that class's
 * namespace, all into one AgentINIConfig that is saved back to text at the end. The class map is
 * the only mutable state: setMap replaces it, and findClasses reads it in key order. Invalid
 * pieces are logged and skipped, so one bad class config does not fail the whole merge.
 */
package com.vmware.loginsight.agents;

import com.vmware.loginsight.lib.CustomLogger;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.apache.commons.configuration.tree.MergeCombiner;
import org.apache.logging.log4j.Logger;

public class AgentClassManager {
	private static final Logger logger = CustomLogger.getLogger(AgentClassManager.class);
	
	/**
	 * Sections whose names start with one of these type prefixes are renamed per class in
	 * combineConfig. Any other section is merged into a same-named section.
	 */
	private static final String SECTION_TYPE_SEPARATOR = "|";
	private static final String WINLOG_SECTION_PREFIX = "winlog|";
	private static final String FILELOG_SECTION_PREFIX = "filelog|";
	private static final String PARSER_SECTION_PREFIX = "parser|";
	private static final String COMMON_SECTION_PREFIX = "common|";
	private static final String JOURNALDLOG_SECTION_PREFIX = "journaldlog|";

	// Separators placed between the namespace and the section name
	private static final String NAMESPACE_AND_NAME_SEPARATOR_DOT = ".";
	private static final String NAMESPACE_AND_NAME_SEPARATOR_UNDERSCORE = "_";
	
	/**
	 * Unlike the section-name pattern below, this one keeps dots: namespace "a.b:c" becomes
	 * "a.b_c" here, but "a_b_c" through sanitizeSectionName.
	 */
	private static final Pattern namespaceSanitizePattern = Pattern.compile("[,;:{}~!@#$%\\^&*()?<>\\[\\]'\"]");
	
	private static final Pattern sectionNameSanitizePattern = Pattern.compile("[.,;:{}~!@#$%\\^&*()?<>\\[\\]'\"]");
	private static final String REPLACEMENT_CHAR = "_";
	
	
	/**
	 * Keyed by AgentClassId, so matching classes are found and merged in key order. setMap stores
	 * the given map itself.
	 */
	private TreeMap<AgentClassId, AgentClass> classMap = new TreeMap<AgentClassId, AgentClass>();
	private MergeCombiner combiner = new MergeCombiner();

	public AgentConfigData getAgentConfig(AgentStatusData agentStatus) {
		ArrayList<AgentClass> classes = findClasses(agentStatus);
		return getCombinedConfig(classes);
	}

	/**
	 * With no matching class, the stored default object is returned as is. If saving the merged
	 * result fails, the default is returned as well.
	 */
	private AgentConfigData getCombinedConfig(ArrayList<AgentClass> classes) {
		if(classes.isEmpty())
			return AgentDefaultConfig.get();
		
		AgentINIConfig combinedConfig = new AgentINIConfig();
		try {
			// An empty namespace makes combineConfig merge the default's whole tree without
			// renaming any section.
			combineConfig(combinedConfig, AgentDefaultConfig.get().configText, "");
		} catch (ConfigurationException e) {
			logger.warn("Ignoring invalid default agent configuration.");
		}

		for(AgentClass cls : classes) {
			String configStr = cls.getAgentConfig();
			try {
				combineConfig(combinedConfig, configStr, cls.getNamespace());
			} catch (ConfigurationException e) {
				logger.warn("While merging found invalid configuration for class " + cls.getId().toPrintable() + ". Ignoring class configuration.");
			}
		}
		
		StringWriter writer = new StringWriter();
		try {
			combinedConfig.save(writer);
		} catch (ConfigurationException e) {
			logger.error("Cannot write combined configuration. Returning default configuration.", e);
			return AgentDefaultConfig.get();
		}
		String combinedConfigStr = writer.toString();

		return new AgentConfigData(combinedConfigStr);
	}

	/**
	 * True only for the five typed prefixes, each including its "|", so "filelog" alone does not
	 * count.
	 */
	public static boolean isNamespacedSectionName(String sectionName) {
		return 
				sectionName.startsWith(WINLOG_SECTION_PREFIX) ||
				sectionName.startsWith(FILELOG_SECTION_PREFIX) ||
				sectionName.startsWith(PARSER_SECTION_PREFIX) ||
				sectionName.startsWith(JOURNALDLOG_SECTION_PREFIX) ||
				sectionName.startsWith(COMMON_SECTION_PREFIX);
	}

	/**
	 * Journald sections take "_" instead of "." between namespace and name, and dots in their
	 * namespace are replaced.
	 */
	public static boolean isDotAllowedInSectionName(String sectionName) {
		return !sectionName.startsWith(JOURNALDLOG_SECTION_PREFIX);
	}

	protected static String sanitizeNamespace(String name) {
		return namespaceSanitizePattern.matcher(name).replaceAll(REPLACEMENT_CHAR);
	}

	protected static String sanitizeSectionName(String name) {
		return sectionNameSanitizePattern.matcher(name).replaceAll(REPLACEMENT_CHAR);
	}

	/**
	 * Example: namespace "web:app" and section "filelog|sys.x" give "filelog|web_app.sys_x", while
	 * namespace "a.b" and section "journaldlog|j" give "journaldlog|a_b_j".
	 */
	protected void combineConfig(AgentINIConfig combinedConfig, String extraConfigStr, String namespace) throws ConfigurationException {
		AgentINIConfig config = new AgentINIConfig(extraConfigStr);
		if(namespace.isEmpty()) {
			combinedConfig.setRootNode(combiner.combine(config.getRootNode(), combinedConfig.getRootNode()));
		} else {
			namespace = sanitizeNamespace(namespace);
			for(String sectionName : config.getSections()) {
				ConfigurationNode newSection = config.getSectionNode(sectionName);
				// Detaches the section from the freshly parsed config before its node is renamed
				// and added to the combined tree.
				config.removeSection(sectionName);
				// The null entry is the global section, so for class configs, content outside any
				// header (such as leading comments) is not carried over.
				if (sectionName == null)
					continue;
				if(isNamespacedSectionName(sectionName)) {
					String sanitizedNamespace = namespace;	
					boolean dotAllowedInSectionName = isDotAllowedInSectionName(sectionName);
					if (!dotAllowedInSectionName) {
						sanitizedNamespace = sanitizeSectionName(namespace);
					}
					String sectionType = "";
					int idx = sectionName.indexOf(SECTION_TYPE_SEPARATOR);
					// isNamespacedSectionName already guaranteed a "|" in the name, so this branch
					// is always taken here.
					if (idx >= 0) {
						sectionType = sectionName.substring(0, idx + 1);
						sectionName = sanitizeSectionName(sectionName.substring(idx + 1));
					}
					String newSectionName = sectionType + sanitizedNamespace + (dotAllowedInSectionName ? NAMESPACE_AND_NAME_SEPARATOR_DOT : NAMESPACE_AND_NAME_SEPARATOR_UNDERSCORE) + sectionName;
					newSection.setName(newSectionName);
					// Renaming can make two sections collide: "filelog|x.y" and "filelog|x:y" both
					// become "filelog|ns.x_y", and the second is logged and skipped.
					try {
						combinedConfig.addNewSection(newSection);
					} catch (ConfigurationException e) {
						logger.error("Cannot merge section " + newSectionName + ", "+e.getMessage());
					}
					
				} else {
					// Untyped sections from different classes share one name, so they are combined
					// with MergeCombiner instead of being renamed.
					ConfigurationNode origSection = combinedConfig.getSectionNode(sectionName);
					if (origSection != null)
						origSection = combiner.combine(origSection, newSection);
					else
						origSection = newSection;
					combinedConfig.setSection(origSection);
				}
			}
		}
	}

	/**
	 * Tests every class in the map. The result can be empty, which makes getCombinedConfig return
	 * the default.
	 */
	protected ArrayList<AgentClass> findClasses(AgentStatusData agentStatus) {
		ArrayList<AgentClass> list = new ArrayList<AgentClass>();
		
		for(AgentClass cls : classMap.values()) {
			if(cls.matches(agentStatus)) {
				list.add(cls);
			}		
		}
		
		return list;		
	}

	public void setMap(TreeMap<AgentClassId, AgentClass> classMap) {
		this.classMap = classMap;
	}

	public TreeMap<AgentClassId, AgentClass> getMap() {
		return this.classMap;
	}
}
