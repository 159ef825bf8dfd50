/*
 * ProcessExecutionFailure subclass whose constructors only forward the message and exit code, so
 * handlers that catch the failure type also catch this warning.
 */
package com.vmware.loginsight.commons.exceptions;

public class ProcessExecutionWarning extends ProcessExecutionFailure {
	private static final long serialVersionUID = 1L;
	public ProcessExecutionWarning() { }
	public ProcessExecutionWarning(String message) { super(message); }
	public ProcessExecutionWarning(String message, int exitCode) { super(message, exitCode); }
}
