package com.vmware.loginsight.processing;

import com.vmware.loginsight.commons.executor.MaskedCommand;

/**
 * The outcome of an external command: its captured output, error output and exit code.
 */
public class ProcessCommandResult {
    public final MaskedCommand command;
    public final String stdout;
    public final String stderr;
    public final int exitCode;

    public ProcessCommandResult(MaskedCommand command, String stdout, String stderr, int exitCode) {
        this.command = command;
        this.stdout = stdout;
        this.stderr = stderr;
        this.exitCode = exitCode;
    }

    @Override
    public String toString() {
        return "Command: " + command + ", exit code: " + exitCode + ", stdout: " + stdout + ", stderr: " + stderr;
    }
}
