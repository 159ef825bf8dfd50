package com.vmware.loginsight.commons;

import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.ProcessExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * This class provides a static helper interface to the most common scenarios of
 * using {@link ProcessExecutor}
 */
public class ProcessExecutorUtils {
    /**
     * The class encapsulates the results of running the process under
     * {@link ProcessExecutor} include an exit code, and content of stdout and
     * stderr.
     */
    public static class ProcessExecutorResult {
        public ProcessExecutorResult(int exitCode, String stdOut,
                String stdError) {
            this.exitCode = exitCode;
            // Both outputs are stored trimmed, so trailing newlines from the process are dropped.
            this.stdOut = StringUtils.safeString(stdOut).trim();
            this.stdErr = StringUtils.safeString(stdError).trim();
        }

        @Override
        public String toString() {
            return "[exitCode=" + exitCode + ", stdOut=" + stdOut + ", stdErr="
                    + stdErr + "]";
        }

        public String getErrorOutput() {
            // Prefers stderr and falls back to stdout when stderr is empty.
            return StringUtils.notEmpty(this.stdErr) ? this.stdErr : this.stdOut;
        }

        public final int exitCode;
        public final String stdOut;
        public final String stdErr;
    }

    /**
     * Carries the result so a caller can still read the exit code and output.
     */
    public static class ProcessExecutorException extends Exception {
        private static final long serialVersionUID = 1L;

        public ProcessExecutorException(String msg,
                ProcessExecutorResult result) {
            super(msg);
            this.result = result;
        }

        public final ProcessExecutorResult result;
    }

    // Runs a command with no input, no working directory using
    // ProcessExecutor()
    public static ProcessExecutorResult executeProcess(MaskedCommand command)
            throws IOException {
        return executeProcess(command, null, null);
    }

    // Runs a command with optional working directory and optional input using
    // ProcessExecutor()
    public static ProcessExecutorResult executeProcess(MaskedCommand command,
            String nullableStdIn, File nullableWorkingDir)
            throws IOException {
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        // All output is held in memory and later decoded with the platform default charset.
        ProcessExecutor proc = new ProcessExecutor(new PrintStream(stdout),
                new PrintStream(stderr), command);
        if (nullableStdIn != null) {
            proc.setStdIn(nullableStdIn);
        }
        if (nullableWorkingDir != null) {
            proc.setWorkingDir(nullableWorkingDir);
        }
        int exitCode = -1;
        String stdOutStr;
        String stdErrStr;
        try {
            // Blocks until the process exits.
            exitCode = proc.startProcessAndWait();
        } finally {
            // Done in finally so output is read and the buffers are closed even if the wait
            // throws; the exception still propagates and no result is returned.
            stdOutStr = stdout.toString();
            stdErrStr = stderr.toString();
            stdout.close();
            stderr.close();
        }
        return new ProcessExecutorResult(exitCode, stdOutStr, stdErrStr);
    }
}
