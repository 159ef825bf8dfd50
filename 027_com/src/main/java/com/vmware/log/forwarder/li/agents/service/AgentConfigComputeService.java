/*
 * Builds the INI configuration text sent to one agent. getAgentConfig picks the non-default groups
 * whose criteria match the agent's status, looks up the default group, and derives compatibility
 * mode from the agent version. getCombinedConfig merges the default group's INI text first and
 * then each matching group's text, in configuration order, into one AgentINIConfig and serializes
 * it. Groups are read from LogForwarderData.liAgentsConfig on each call. combineConfig merges
 * whole trees, or, given a namespace, renames and adds sections one by one.
 */
package com.vmware.log.forwarder.li.agents.service;

import com.vmware.log.forwarder.host.LogForwarderData;
import com.vmware.log.forwarder.li.agents.dto.AgentConfig;
import com.vmware.log.forwarder.li.agents.dto.AgentGroupDto;
import com.vmware.log.forwarder.li.agents.dto.AgentStatusDto;
import com.vmware.log.forwarder.li.agents.expr.ExprNode;
import com.vmware.log.forwarder.li.agents.expr.MatchNothingExpr;
import com.vmware.log.forwarder.li.agents.expr.ParseError;
import com.vmware.log.forwarder.li.agents.expr.VersionVal;
import com.vmware.log.forwarder.li.agents.utils.AgentConstants;

import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.apache.commons.configuration.tree.MergeCombiner;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentConfigComputeService {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * One combiner shared by whole-tree merges and per-section merges.
	 */
	private MergeCombiner combiner = new MergeCombiner();

	public AgentConfigComputeService() {
	}

	public AgentConfig getAgentConfig(AgentStatusDto agentStatus) {
		ArrayList<AgentGroupDto> groups = findGroups(agentStatus);
		// Agents whose version sorts below AgentConstants.NEW_AGENT_VER count as old, which turns
		// on compatibility mode for the merge.
		boolean oldAgent = new VersionVal(agentStatus.version).compareTo(AgentConstants.NEW_AGENT_VER) < 0;
		AgentGroupDto defaultGroup = findDefaultGroup();
		return getCombinedConfig(groups, oldAgent, defaultGroup);
	}

	/**
	 * Returns the first group flagged as default, or null when no configuration, no groups or no
	 * default group exists.
	 */
	private AgentGroupDto findDefaultGroup() {
		if (LogForwarderData.liAgentsConfig == null) { // Safety check
			return null;
		}
		if (CollectionUtils.isEmpty(LogForwarderData.liAgentsConfig.agentGroups)) {
			return null;
		}
		for (AgentGroupDto group : LogForwarderData.liAgentsConfig.agentGroups) {
			if (group.isDefault) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Returns the non-default groups whose criteria evaluate true for the status, in configuration
	 * order; the list is empty when no configuration or no groups are loaded.
	 */
	private ArrayList<AgentGroupDto> findGroups(AgentStatusDto status) {
		ArrayList<AgentGroupDto> groups = new ArrayList<>();
		if (LogForwarderData.liAgentsConfig == null) {
			return groups;
		}
		if (CollectionUtils.isEmpty(LogForwarderData.liAgentsConfig.agentGroups)) {
			return groups;
		}
		for (AgentGroupDto group : LogForwarderData.liAgentsConfig.agentGroups) {
			if (group.isDefault) {
				continue;
			}
			// Empty criteria, or criteria that fail to parse, leave MatchNothingExpr in place, so
			// the group is skipped rather than matched.
			ExprNode exprNode = new MatchNothingExpr();
			try {
				if (!StringUtils.isEmpty(group.criteria)) {
					exprNode = ExprNode.parse(group.criteria, new AgentAttrParserContext());
				}
			} catch (ParseError ex) {
				logger.error("Error while parsing criteria " + group.criteria, ex);
			}
			if (exprNode.eval(status)) {
				groups.add(group);
			}
		}
		return groups;
	}

	private AgentConfig getCombinedConfig(ArrayList<AgentGroupDto> groups, boolean compatMode,
			AgentGroupDto defaultGroup) {

		AgentConfig emptyConfig = new AgentConfig("");

		// With no matching group and no default group, the agent gets empty text instead of a
		// serialized empty tree.
		if (groups.isEmpty() && (defaultGroup == null)) {
			return emptyConfig;
		}

		AgentINIConfig combinedConfig = new AgentINIConfig();
		try {
			// Stays empty when there is no default group or its text is empty, so the merge still
			// runs for the matched groups.
			String defaultConfig = emptyConfig.configText;
			if ((defaultGroup != null) && !StringUtils.isEmpty(defaultGroup.agentConfig)) {
				defaultConfig = defaultGroup.agentConfig;
			}
			// The default is merged before any group; if it is invalid, it is logged and skipped.
			combineConfig(combinedConfig, defaultConfig, "", compatMode);
		} catch (ConfigurationException e) {
			logger.warn("Ignoring invalid default agent configuration.");
		}

		for (AgentGroupDto group : groups) {
			String configStr = group.agentConfig;
			try {
				// The empty namespace makes each group's whole tree merge into the accumulated
				// one. A group whose INI fails to load is logged and left out, and the others
				// still merge.
				combineConfig(combinedConfig, configStr, "", compatMode);
			} catch (ConfigurationException e) {
				logger.warn("While merging found invalid configuration for group " + group.id
						+ ". Ignoring class configuration.");
			}
		}
		StringWriter writer = new StringWriter();
		try {
			// save method writes the file in correct INI format
			combinedConfig.save(writer);
		} catch (ConfigurationException e) {
			logger.error("Cannot write combined configuration. Returning default configuration.", e);
			// A save failure yields empty text rather than partial output.
			return new AgentConfig("");
		}
		String combinedConfigStr = writer.toString();
		return new AgentConfig(combinedConfigStr);
	}

	/**
	 * Merge extra INI configuration from extraConfigStr into combinedConfig. In case
	 * namespace is not empty, namespaced sections are renamed with the namespace
	 * as prefix to avoid name conflicts with already defined sections
	 */
	public void combineConfig(AgentINIConfig combinedConfig, String extraConfigStr, String namespace,
			boolean compatMode) throws ConfigurationException {
		// Parsing first means malformed text throws before combinedConfig is touched.
		AgentINIConfig config = new AgentINIConfig(extraConfigStr);
		// With an empty namespace, the parsed root is passed first and the accumulated root
		// second, and the result replaces combinedConfig's root.
		if (namespace.isEmpty()) {
			// Combine all sections with all other sections
			combinedConfig.setRootNode(combiner.combine(config.getRootNode(), combinedConfig.getRootNode()));
		} else {
			namespace = sanitizeNamespace(namespace);
			// Merge section from config to combinedConfig
			Iterator<String> secIdt = config.getSections().iterator();
			// Each section is detached from the parsed tree before it is attached to
			// combinedConfig.
			while (secIdt.hasNext()) {
				String sectionName = secIdt.next();
				ConfigurationNode newSection = config.getSectionNode(sectionName);
				config.removeSection(sectionName);

				if (compatMode && isSectionForNewAgentsOnly(sectionName)) {
					// When dealing with older LI agents skip sections that apply only to new agents
					continue;
				}

				if (isNamespacedSectionName(sectionName)) {
					// In compatMode the namespace is sanitized like a section name
					if (compatMode) {
						namespace = sanitizeSectionName(namespace);
					}

					// Compute the new name of section by appending to namespace the
					// section name
					String sectionType = "";
					// The type prefix keeps its pipe. E.g. namespace g with section filelog|app
					// becomes filelog|g.app, or filelog|g_app in compatibility mode, when
					// sanitizing leaves g and app unchanged.
					int idx = sectionName.indexOf("|");
					if (idx >= 0) {
						sectionType = sectionName.substring(0, idx + 1);
						sectionName = sanitizeSectionName(sectionName.substring(idx + 1));
					}

					String newSectionName = sectionType + namespace + (compatMode ? "_" : ".") + sectionName;
					newSection.setName(newSectionName);

					try {
						// addNewSection refuses a name that is already present, so the first group
						// to claim a namespaced name keeps it.
						combinedConfig.addNewSection(newSection);
					} catch (ConfigurationException e) {
						// If more than one groups tries to set the same section name
						logger.error("Cannot merge section " + newSectionName + ", " + e.getMessage());
					}
				} else {
					// Sections without namespace will overwrite previously
					// defined sections with same name
					ConfigurationNode origSection = combinedConfig.getSectionNode(sectionName);
					// An existing section is combined with the new one, the existing node passed
					// first, and the result replaces every section of that name.
					if (origSection != null) {
						origSection = combiner.combine(origSection, newSection);
					} else {
						origSection = newSection;
					}
					combinedConfig.setSection(origSection);
				}
			}
		}
	}

	/**
	 * Prefixes of sections that get the namespace inserted after the pipe.
	 */
	public static boolean isNamespacedSectionName(String sectionName) {
		return sectionName.startsWith("winlog|") || sectionName.startsWith("filelog|")
				|| sectionName.startsWith("parser|") || sectionName.startsWith("journaldlog|")
				|| sectionName.startsWith("common|");
	}

	public static boolean isSectionForNewAgentsOnly(String sectionName) {
		return sectionName.startsWith("parser|");
	}

	/**
	 * Namespace names and section names use separate patterns from AgentConstants; each match
	 * becomes an underscore.
	 */
	private static String sanitizeNamespace(String name) {
		return AgentConstants.namespaceSanitizePattern.matcher(name).replaceAll("_");
	}

	private static String sanitizeSectionName(String name) {
		return AgentConstants.sectionNameSanitizePattern.matcher(name).replaceAll("_");
	}
}
