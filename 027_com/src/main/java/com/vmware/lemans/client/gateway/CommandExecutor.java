package com.vmware.lemans.client.gateway;

import com.vmware.lemans.commons.base.model.Command;

import java.util.concurrent.CompletableFuture;

/**
 * An executor that takes commands and completes a CompletableFuture.
 */
public interface CommandExecutor {

    /**
     * Metrics constants.
     */
    public static final String METRICS_EXECUTOR = "lemans.client.executor.";

    // {@link Meter}
    // Measures the total count of commands that were executed by the executor,
    // regardless of success or failure.
    String METRICS_EXECUTOR_TOTAL_COUNT = METRICS_EXECUTOR + "total";

    // {@link Meter}
    // Measures the count of commands that were executed by the executor,
    // and failed.
    String METRICS_EXECUTOR_FAILURE_COUNT = METRICS_EXECUTOR + "failed";

    // {@link Meter}
    // Measures the count of commands that were executed by the executor,
    // and succeeded
    String METRICS_EXECUTOR_SUCCESS_COUNT = METRICS_EXECUTOR + "success";

    /**
     * Executes a command and returns a completable future,
     * which completes when the command completes.
     * @param command the command to execute
     */
    CompletableFuture<Command> executeCommand(Command command);
}
