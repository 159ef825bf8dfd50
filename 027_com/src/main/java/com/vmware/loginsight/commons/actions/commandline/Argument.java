package com.vmware.loginsight.commons.actions.commandline;

/**
 * A command line argument as shown in the help: its name and a one-line description.
 */
public record Argument(String name, String description) {
}
