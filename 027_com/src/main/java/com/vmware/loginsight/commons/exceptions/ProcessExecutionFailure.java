/*
 * Checked exception whose exit code is set once at construction. The no-argument form has no
 * message, and only the two-argument form records a code given by the caller.
 */
package com.vmware.loginsight.commons.exceptions;

/**
 * An external process failed; keeps its exit code (-1 when unknown).
 */
public class ProcessExecutionFailure extends Exception {
    private static final long serialVersionUID = 1L;

    private final int exitCode;

    public ProcessExecutionFailure() {
        this.exitCode = -1;
    }

    public ProcessExecutionFailure(String message) {
        this(message, -1);
    }

    public ProcessExecutionFailure(String message, int exitCode) {
        super(message);
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
