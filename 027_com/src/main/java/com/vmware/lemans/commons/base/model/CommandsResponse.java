package com.vmware.lemans.commons.base.model;

import java.util.List;

/**
 * Commands response information. Encapsulates a list of commands.
 */
public class CommandsResponse {
    /**
     * Holds full Command documents, each with its own request, response and execution state.
     */
    public List<Command> commands;
}
