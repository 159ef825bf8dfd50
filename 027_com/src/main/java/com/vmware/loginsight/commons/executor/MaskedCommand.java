/*
 * Builds a command as an ordered list of arguments and marks some of them as hidden. toString then
 * gives a printable form with the hidden arguments replaced by the mask, while asList returns the
 * real arguments.
 */
package com.vmware.loginsight.commons.executor;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MaskedCommand {
	
	private List<String> commands;
	/**
	 * Hidden values are matched by equality in toString, so a plain argument equal to a masked one
	 * is also shown as the mask.
	 */
	private List<String> hide;
	private String mask;
	
	public MaskedCommand() {
		commands = new LinkedList<String>();
		hide = new LinkedList<String>();
		mask = "*****";
	}
	
	public MaskedCommand(String...command) {
		this();
		for (int i = 0;i<command.length;i++) {
			add(command[i]);
		}
	}
	
	public MaskedCommand(List<String> command) {
		this();
		commands.addAll(command);
	}
	
	public static MaskedCommand fromList(String... args) {
		return new MaskedCommand(args);
	}
	
	public void add(String command) {
		commands.add(command);
	}
	
	public void addAll(List<String> command) {
		commands.addAll(command);
	}
	
	public void addMasked(String command) {
		commands.add(command);
		hide.add(command);
	}
	
	public void setMask(String mask) {
		this.mask = mask;
	}
	
	/**
	 * Returns a read-only view that reflects later add calls but rejects changes made through it.
	 */
	public List<String> asList() {
		return Collections.unmodifiableList(commands);
	}
	
	public boolean isEmpty() {
		return commands.isEmpty();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		boolean space = false;
		for(String command: commands) {
			if (space) {
				builder.append(' ');
			}
			if (hide.contains(command)) {
				builder.append(mask);
			} else {
				builder.append(command);
			}
			space = true;
		}
		return builder.toString();
	}
}
