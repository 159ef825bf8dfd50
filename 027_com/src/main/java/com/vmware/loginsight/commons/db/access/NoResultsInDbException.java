/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.vmware.loginsight.commons.db.access;

public class NoResultsInDbException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoResultsInDbException(String message) {
		super(message);
	}
}
