package com.vmware.lemans.commons.base.model;

/**
 * Determines how a command should be executed.
 */
public enum CommandExecutionPolicy {
    /**
     * Command.validate() picks this value when no policy is set.
     */
    AT_LEAST_ONCE,
    AT_MOST_ONCE
}
