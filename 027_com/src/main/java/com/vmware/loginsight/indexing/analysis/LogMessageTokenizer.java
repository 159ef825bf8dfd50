/*
 * Adapts an ITokenScanner lexer to Lucene's Tokenizer API. Each incrementToken call asks the
 * scanner for its next token and copies the token's text and offsets into the shared attributes. A
 * lexer internal error ends the stream and increments a counter instead of propagating. Both reset
 * methods pass the reader on to the scanner.
 */
package com.vmware.loginsight.indexing.analysis;

import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Counter;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * A {@link Tokenizer} for the log messages.
 */
public class LogMessageTokenizer extends Tokenizer {
	// The actual lexer implementation
	protected final ITokenScanner scanner;
	/** token type: word */
	public static final int WORD = 0;
	/** token type: a compound term */
	public static final int COMPOUND = 1;

	private final CharTermAttribute termAtt;
	private final OffsetAttribute offsetAtt;
	protected static final Counter LEXER_INTERNAL_ERRORS = LogInsightMetrics.getInstance().createCounter(LogMessageTokenizer.class, "lexer-internal-error");
	
	/**
	 * Largest possible value for a max. term length
	 */
	public static final int MAX_TERM_LENGTH = 2 * 8192 - 1;
	
	public LogMessageTokenizer(Reader input) {
		this(input, new LogMessageTokenizerImpl(input));
	}

	protected LogMessageTokenizer(Reader input, ITokenScanner scanner) {
		super(input);
		this.scanner = scanner;
		termAtt = addAttribute(CharTermAttribute.class);
		offsetAtt = addAttribute(OffsetAttribute.class);
	}

	@Override
	public final boolean incrementToken() throws IOException {
		// Clears the previous token's values so none of them carry over into this token.
		clearAttributes();
		try {
			if (scanner.getNextToken() == null) {
				return false;
			}
		} catch (final LexerInternalException e) {
			// A LexerInternalException ends this input's tokens just as running out of input
			// would. The only record of it is this counter.
			LEXER_INTERNAL_ERRORS.inc();
			return false;
		}

		scanner.fillCharTermAttribute(termAtt);
		scanner.fillOffsetAttribute(offsetAtt);
		
		return true;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		this.scanner.reset(input);
	}

	public void reset(Reader input) throws IOException {
		super.reset();
		// The scanner gets the new reader directly. The inherited input field is updated
		// afterwards by setReader.
		this.scanner.reset(input);
		setReader(input);
	}
	
	public String getScannerError() {
		return this.scanner.getError();
	}
}
