package com.vmware.loginsight.indexing.analysis;

/**
 * Thrown to indicate there was some internal error in the lexer itself or its implementation.
 */
public class LexerInternalException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Unchecked, so getNextToken can throw it; LogMessageTokenizer counts it and ends the stream.
	 */
	public LexerInternalException(String message) {
		super(message);
	}

	public LexerInternalException(String message, Throwable cause) {
		super(message, cause);
	}

}
