/*
 * Checked exception built only from a message, with no constructor that takes a cause.
 */
package com.vmware.loginsight.commons.executor;

public class ExecutorException extends Exception {
	private static final long serialVersionUID = 1L;
	public ExecutorException(String msg) {
	    super(msg);
	}
}
