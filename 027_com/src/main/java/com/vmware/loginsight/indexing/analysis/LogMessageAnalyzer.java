/*
 * Builds the same analysis chain for every field: a LogMessageTokenizer reads the raw text, and a
 * lowercase filter then processes each token it emits.
 */
package com.vmware.loginsight.indexing.analysis;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.LowerCaseFilter;

/**
 * Analyzer that tokenizes log messages and lowercases the tokens.
 */
public final class LogMessageAnalyzer extends Analyzer {

	@Override
	public TokenStreamComponents createComponents(final String fieldName, final Reader reader) {
        final LogMessageTokenizer src = new LogMessageTokenizer(reader);
        TokenStream dest = new LowerCaseFilter(AnalyzerConfig.LUCENE_VERSION, src);
        // The tokenizer is passed as the source, so a new reader given on reuse goes to the
        // tokenizer and its scanner.
        return new TokenStreamComponents(src, dest);
    }
}
