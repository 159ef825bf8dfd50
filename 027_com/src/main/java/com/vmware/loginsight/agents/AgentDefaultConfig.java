/*
 * Keeps the process-wide default agent configuration in an AtomicReference, starting from empty
 * text. set normalizes the given text by parsing it and saving it again through AgentINIConfig, so
 * the stored text has the same layout as merged output. Invalid text resets the default to empty,
 * and null is rejected, leaving the previous value in place.
 */
package com.vmware.loginsight.agents;

import com.vmware.loginsight.lib.CustomLogger;

import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.logging.log4j.Logger;

public class AgentDefaultConfig {
	private static final Logger logger = CustomLogger.getLogger(AgentDefaultConfig.class);
	
	public static final String INITIAL_CONFIG = "";
	private static AtomicReference<AgentConfigData> config = new AtomicReference<AgentConfigData>(new AgentConfigData( INITIAL_CONFIG));
	
	public static AgentConfigData get(){
		return config.get();
	}
	
	public static void set(AgentConfigData c) {
		if( c != null ) {
			config.set(preprocessConfig(c));
		} else 
			logger.error("null default config is not allowed");
	
	}

	/**
	 * Example: "[a]\nk = v" is stored as "[a]\nk=v", because load trims values and save writes no
	 * spaces.
	 */
	private static AgentConfigData preprocessConfig(AgentConfigData c) {
		try {
			AgentINIConfig config = new AgentINIConfig(c.configText);
			StringWriter writer = new StringWriter();
			config.save(writer);
			return new AgentConfigData( writer.toString());
		} catch (ConfigurationException e) {
			logger.error("Attempted to set invalid default config. Empty default config will be set.", e);
			return new AgentConfigData( INITIAL_CONFIG);
		}
	}
}
