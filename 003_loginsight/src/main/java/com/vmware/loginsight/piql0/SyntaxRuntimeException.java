/*
 * Unchecked query error carrying the column and row it refers to.
 */
package com.vmware.loginsight.piql0;

public class SyntaxRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public final int col;
	public final int row;

	public SyntaxRuntimeException(String msg, int col, int row) {
		super(msg);
		this.col = col;
		this.row = row;
	}
}
