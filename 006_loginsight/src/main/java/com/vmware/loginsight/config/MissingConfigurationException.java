/*
 * Signals that a required configuration section class is absent, naming it by its simple name.
 */
package com.vmware.loginsight.config;

public class MissingConfigurationException extends ConfigurationException
{
	private static final long serialVersionUID = 1L;

	public MissingConfigurationException(Class<? extends IConfigSectionHandler> missing)
	{
		super("Missing configuration section " + missing.getSimpleName());
	}
}
