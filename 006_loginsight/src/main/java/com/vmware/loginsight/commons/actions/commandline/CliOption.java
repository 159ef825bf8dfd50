package com.vmware.loginsight.commons.actions.commandline;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface CliOption {
	public String description();
	public String shortOption(); //e.g. "h" for "-h"
	public String longOption(); //e.g. "help" for "--help"
	public boolean hasArg() default false; //Does this option require an argument?
	public boolean isRequired() default false; //is this option required?
}
