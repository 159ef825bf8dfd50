/*
 * Checked exception that takes just a message; callers must catch or declare it.
 */
package com.vmware.loginsight.commons.environment;

public class InvalidInstallationRootDirException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public InvalidInstallationRootDirException(String message) {
		super(message);
	}

}
