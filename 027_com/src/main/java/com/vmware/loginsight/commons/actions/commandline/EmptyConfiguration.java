package com.vmware.loginsight.commons.actions.commandline;

/**
 * Configuration for commands that take no arguments.
 */
public class EmptyConfiguration {
}
