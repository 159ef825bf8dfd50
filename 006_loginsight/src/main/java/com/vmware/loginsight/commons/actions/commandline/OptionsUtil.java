/*
 * Factories for commons-cli Option objects, either with a short and a long name or with a long
 * name only.
 */
package com.vmware.loginsight.commons.actions.commandline;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class OptionsUtil {

	public static Option build(String shortOption, String longOption, String description, boolean hasArg, boolean isRequired) {
		Option option = new Option(shortOption, longOption, hasArg, description);
		option.setRequired(isRequired);
		return option;
	}
	
	/**
	 * Sets each property on the static OptionBuilder one call at a time; `create()` must come last
	 * to turn the gathered settings into the Option.
	 */
	@SuppressWarnings("static-access")
	public static Option build(String longOption, String description, boolean hasArg, boolean isRequired) {
		OptionBuilder.withLongOpt(longOption);
		OptionBuilder.withDescription(description);
		OptionBuilder.hasArg(hasArg);
		OptionBuilder.isRequired(isRequired);
		return OptionBuilder.create();
	}

}
