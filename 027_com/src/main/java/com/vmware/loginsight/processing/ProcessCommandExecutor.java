package com.vmware.loginsight.processing;

import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Logger;

public class ProcessCommandExecutor {

    private static final Logger logger = CustomLogger.getLogger(ProcessCommandExecutor.class);

    /**
     * Execute command
     *
     * @param options The command with arguments to execute
     * @return command result includes exit code, error and output
     * @throws IOException
     */
    public static ProcessCommandResult execute(List<String> options, Optional<Long> oTimeout) throws IOException {

        // Both streams are buffered whole in memory and decoded with the platform default charset.
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();

        MaskedCommand command = new MaskedCommand(options);
        logger.debug("Execute command: " + command);
        ProcessExecutor pe = new ProcessExecutor(new PrintStream(stdout), new PrintStream(stderr), command);

        int exitCode = oTimeout.isPresent() ? pe.startProcessAndWait(oTimeout.get()) : pe.startProcessAndWait();

        // Built only after startProcessAndWait returns, so the captured output is complete up to
        // that point.
        ProcessCommandResult result = new ProcessCommandResult(command, stdout.toString(), stderr.toString(), exitCode);

        logger.debug(result.toString());

        return result;
    }

    /**
     * Execute command without timeout
     *
     * @param options The command with arguments to execute
     * @return command result includes exit code, error and output
     * @throws IOException
     */
    public static ProcessCommandResult execute(List<String> options) throws IOException {

        // Same as passing Optional.empty(), which waits until the process exits.
        return execute(options, Optional.empty());
    }
}
