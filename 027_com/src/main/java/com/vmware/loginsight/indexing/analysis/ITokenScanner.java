package com.vmware.loginsight.indexing.analysis;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * Interface for a token scanner from a lexer instance, which can return tokens and
 * provide other information about the current token.
 */
public interface ITokenScanner {
	/**
	 * Null means end of input. Any other value means the fill methods now describe a current
	 * token.
	 */
	Integer getNextToken() throws IOException;
	
	void fillCharTermAttribute(CharTermAttribute termAtt);

	void fillOffsetAttribute(OffsetAttribute offsetAtt);

	void reset(Reader _reader);

	String getError();

}
