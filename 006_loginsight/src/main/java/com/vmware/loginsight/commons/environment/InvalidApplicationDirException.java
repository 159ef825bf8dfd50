/*
 * Checked exception built from either a message string or a wrapped underlying cause.
 */
package com.vmware.loginsight.commons.environment;

public class InvalidApplicationDirException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public InvalidApplicationDirException(String message) {
		super(message);
	}

	public InvalidApplicationDirException(Throwable theProblem) {
		super(theProblem);
	}
	
}
