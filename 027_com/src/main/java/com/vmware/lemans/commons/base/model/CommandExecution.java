package com.vmware.lemans.commons.base.model;

/**
 * Tracks the execution of a command.
 */
public class CommandExecution {
    /** Field name to use in queries */
    public static final String FIELD_NAME_STAGE = "stage";
    public static final String FIELD_NAME_LAST_STAGE_CHANGE_TIME_MICROS = "lastStageChangeTimeMicros";

    // Error codes
    public static final int CMD_ERROR_CODE_TIMEOUT = Integer.MIN_VALUE + 1;
    /**
     * Both error codes sit just above Integer.MIN_VALUE, away from ordinary non-negative codes.
     * errorCode is 0 when never set.
     */
    public static final int CMD_ERROR_CODE_RETRY_ATTEMPTS_EXHAUSTED = Integer.MIN_VALUE + 2;

    /**
     * Determines how the command should be executed.
     * Default is at-least-once.
     */
    public CommandExecutionPolicy policy;

    /**
     * Determines which executor instance runs this command.
     * Default is synchronous.
     */
    public String executorLink;

    /** Current stage of the command execution */
    public TaskState.TaskStage stage;

    /** Last stage change timestamp.*/
    public long lastStageChangeTimeMicros;

    /** Retry attempt (indexer value). */
    public int retryAttempt;

    /** Error code. */
    public int errorCode;

    /**
     * Only executorLink and stage are required; policy may be null here. Command.validate() fills
     * all three before calling this.
     */
    public boolean validate() {
        return this.executorLink != null && this.stage != null;
    }
}
