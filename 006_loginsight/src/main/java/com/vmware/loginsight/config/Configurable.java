package com.vmware.loginsight.config;

import java.util.Collection;
import java.util.Set;

public interface Configurable {
	public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException;
	
	/**
	 * Check required configuration changes of current component against the specified config sections
	 * and apply the feasible ones.
	 * 
	 * @param newConfigurations
	 *            the new configs to which reConfig will try to bring this component
	 * @param dryRun
	 *            if set then only check potential config changes, no config modifications
	 *            performed.
	 * @return true if there are config changes detected against this component but cannot be
	 *         applied.
	 * @throws ConfigurationException
	 */
	boolean reconfigure(Collection<IConfigSectionHandler> newConfigurations, boolean dryRun)
			throws ConfigurationException;
	public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn();
	
	
}
