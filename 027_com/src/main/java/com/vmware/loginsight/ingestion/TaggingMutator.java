/*
 * Adds fixed tag fields to log messages using incoming-address rules from a TaggingConfig.
 * configure must run before mutate so that a config is stored, and reconfigure may later swap in a
 * differing one. mutate takes the config once per batch. For each incoming-address rule list, it
 * copies the tags of every rule that matches a message into that message's fields, in place, and
 * returns the same list.
 */
package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.enums.TaggingRuleType;
import com.vmware.loginsight.commons.parsedlog.FieldType;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.tagging.TaggingRule;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.TaggingConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class TaggingMutator extends AbstractLogMessagesMutator implements Configurable {

	private static final int INVALID_FIELD_START_POSITION = -1;
	private static final Logger logger = CustomLogger.getLogger(TaggingMutator.class);
	
	private final Set<Class<? extends IConfigSectionHandler>> configSections = Collections.singleton(TaggingConfig.class);
	private TaggingConfig taggingConfig;

	@Override
	public void configure(Collection<IConfigSectionHandler> sectionHandlers) throws ConfigurationException {
		TaggingConfig taggingConfig = ConfigurationHolder.getConfiguration(sectionHandlers, TaggingConfig.class);
		if (taggingConfig == null) {
			throw new MissingConfigurationException(TaggingConfig.class);
		}
		
		if (logger.isDebugEnabled()) {
    		logger.debug("Configuring TaggingConfig to '" + taggingConfig + "'");
    	}
		
    	this.taggingConfig = taggingConfig;

	}

	@Override
	public boolean reconfigure(Collection<IConfigSectionHandler> sectionHandlers, boolean reconfigure)
			throws ConfigurationException {
		// A true flag returns at once without reading the sections; every path returns false.
		if(reconfigure){
			return false;
		}
		
		TaggingConfig taggingConfig = ConfigurationHolder.getConfiguration(sectionHandlers, TaggingConfig.class);
		// Keeps the current config when the sections hold none or hold an equal one.
		if(null != taggingConfig && !this.taggingConfig.equals(taggingConfig)){
			if (logger.isDebugEnabled()) {
	    		logger.debug("Reconfiguring TaggingConfig to '" + taggingConfig + "'");
	    	}
			this.taggingConfig = taggingConfig;
		}
		return false;
	}

	@Override
	public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
		return configSections;
	}

	@Override
	public List<LogMessage> mutate(List<LogMessage> messages, Pair<Integer, Integer> processingStageRange) {
		// Batches whose stage range starts above 10000 pass through untouched.
		if (processingStageRange.first > 10000) {
			return messages;
		}

		// Reading the field once keeps the whole batch on one config, even if reconfigure replaces
		// the field during the loop.
		TaggingConfig taggingConfig = this.taggingConfig; //switch to local config
		if(!taggingConfig.isTaggingEnabled() || taggingConfig.getTaggingRules().isEmpty()){
			return messages;
		}
		for (Map.Entry<TaggingRuleType, List<TaggingRule>> tagRule : taggingConfig.getTaggingRules().entrySet()) {
			// Only incoming-address rule lists are applied; entries of any other rule type are
			// skipped.
			if (tagRule.getKey() == TaggingRuleType.INCOMING_ADDRESS_BASED_TAGGING) {
				for (LogMessage logMessage : messages) {
					if(logger.isDebugEnabled()){
						logger.debug("Applying tagging rule '"+tagRule+"' on log message '"+logMessage+"'");
					}
					applyIncomingAddressTagging(logMessage, tagRule.getValue());
				}
			}
		}

		return messages;
	}

	private void applyIncomingAddressTagging(LogMessage logMessage, List<TaggingRule> taggingRules) {
		for (TaggingRule rule : taggingRules) {
			// Matching ignores case, so identifier "HostA" tags a message from "hosta". A null
			// incoming address never matches, and when several rules match, all are applied in
			// list order.
			if (rule.getIndentifier().equalsIgnoreCase(logMessage.getIncomingAddress())) {
				applyTaggingRule(logMessage, rule);
			}
		}

	}

	private void applyTaggingRule(LogMessage logMessage, TaggingRule rule) {
		for (Map.Entry<String, String> entry : rule.getTagsMap().entrySet()) {
			final LogField field = new LogField();
			field.setValue(entry.getValue());
			field.setStartPosition(INVALID_FIELD_START_POSITION);
			field.setType(FieldType.STRING);
			// put replaces any field of the same name, so when two matching rules set the same
			// tag, the later rule's value remains.
			logMessage.fields.put(entry.getKey(), field);
		}
	}
}
