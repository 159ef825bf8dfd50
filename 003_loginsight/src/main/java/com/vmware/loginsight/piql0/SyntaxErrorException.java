/*
 * Checked error for an invalid query, with an optional cause.
 */
package com.vmware.loginsight.piql0;

public class SyntaxErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public SyntaxErrorException(String msg) {
		this(msg, null);
	}

	public SyntaxErrorException(String msg, Exception cause) {
		super(msg, cause);
	}
}
