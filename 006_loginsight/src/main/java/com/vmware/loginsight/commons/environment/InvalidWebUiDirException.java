/*
 * Checked exception that takes just a message, with serialization version 1.
 */
package com.vmware.loginsight.commons.environment;

public class InvalidWebUiDirException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public InvalidWebUiDirException(String message) {
		super(message);
	}
	
}
