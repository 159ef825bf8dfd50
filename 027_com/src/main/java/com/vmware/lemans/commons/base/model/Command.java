package com.vmware.lemans.commons.base.model;

import com.vmware.lemans.commons.base.utils.Utils;

import java.net.URI;

/**
 * Command state model. Used to represent Action command.
 */
public class Command {
    /**
     * These strings equal the names of the fields below; if agentId or executionState is renamed
     * they must change with it.
     */
    public static final String KIND = "com:vmware:lemans:common:model:Command";
    public static final String FIELD_NAME_EXECUTION_STATE = "executionState";
    public static final String FIELD_NAME_AGENT_ID = "agentId";

    /**
     * Command ID.
     */
    public String id;

    /**
     * Agent ID.
     */
    public String agentId;

    /**
     * The tracking state for the execution of this command.
     * Initialized with defaults by {@link #validate()} if not provided.
     *
     * The executorLink is initialized by default to the synchronous executor.
     */
    public CommandExecution executionState;

    /**
     * Request information for this command.
     */
    public CommandRequest request;

    /**
     * Response information for this command.
     */
    public CommandResponse response;

    /**
     * If defined this URI overrides the target URI for this command.
     * Must not be set for direct commands.
     */
    public URI notificationTargetUri;

    /**
     * Identifies that this is a direct command.
     */
    public boolean isDirect = false;

    /**
     * Validate command document.
     * @return null if valid, Exception instance if not.
     */
    public IllegalArgumentException validate() {
        // Defaults are filled in before any check, so this method changes the command even when it
        // returns an error. It also means executionState is never null at the check below.
        intializeExecutionState();

        if (this.agentId == null) {
            return new IllegalArgumentException("agentId cannot be null");
        }
        if (this.request == null) {
            return new IllegalArgumentException("request cannot be null");
        }
        if (!this.request.validate()) {
            return new IllegalArgumentException("request is invalid");
        }
        if (!this.executionState.validate()) {
            return new IllegalArgumentException("executionState is invalid");
        }
        // Direct commands may not carry a notification target. Other commands may leave it null.
        if (this.isDirect && this.notificationTargetUri != null) {
            return new IllegalArgumentException(
                    "direct commands cannot have a notification target set");
        }
        return null;
    }

    /**
     * Intialize the execution state with defaults if not provided.
     * Stage and stage change time are always set to initial values.
     */
    private void intializeExecutionState() {
        if (this.executionState == null) {
            this.executionState = new CommandExecution();
        }
        if (this.executionState.executorLink == null) {
            // default is synchronous
            this.executionState.executorLink = "/le-mans/synchronous-command-executor";
        }
        if (this.executionState.policy == null) {
            this.executionState.policy = CommandExecutionPolicy.AT_LEAST_ONCE;
        }
        // Stage and timestamp are overwritten on every call, so validating a command already in
        // progress puts it back to CREATED with a fresh time.
        this.executionState.stage = TaskState.TaskStage.CREATED;
        this.executionState.lastStageChangeTimeMicros = Utils.getSystemNowMicrosUtc();
    }
}
