package com.vmware.loginsight.commons.actions.commandline;

import java.util.List;

import org.apache.commons.cli.Options;

public interface ICommandLine {
	/**
	 * Handle input arguments
	 * 
	 * @param args the arguments from the command line
	 */
	public void handle(String[] args) throws CommandLineOptionsException, Exception;
	
	/**
	 * The valid options
	 */
	public Options validOptions();
	
	/**
	 * Help message describing what you can do with this command
	 */
	public String help();
	
	/**
	 * One line description of what this command line performs
	 */
	public String oneLineHelp();
	
	/**
	 * The name of the command you will use on the command line
	 */
	public String name();
	
	/**
	 * How to call this command line instruction from the command line.
	 */
	public String commandLine();
	
	/**
	 * Get all optional trailing argument objects for help handling
	 */
	public List<Argument> optionalArguments();
	
	/**
	 * Get all trailing argument objects for help handling
	 */
	public List<Argument> arguments();
}
