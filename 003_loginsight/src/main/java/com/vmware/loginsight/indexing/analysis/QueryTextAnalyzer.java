/*
 * Builds Lucene analysis chains for query text, where each createComponents call wraps the reader
 * in a QueryTextTokenizer followed by lowercasing and keeps that tokenizer as the newest.
 * getScannerError returns the first non-empty error latched in scannerError, otherwise the newest
 * tokenizer's error, otherwise "".
 */
package com.vmware.loginsight.indexing.analysis;

import com.vmware.loginsight.commons.StringUtils;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.LowerCaseFilter;

public final class QueryTextAnalyzer extends Analyzer {

   QueryTextTokenizer lastTokenizer;
   String             scannerError;

   @Override
   public TokenStreamComponents createComponents(String fieldName, Reader reader) {
      // The previous tokenizer's error is captured here, before lastTokenizer is replaced, so it
      // is not lost when a new stream is built.
      if( StringUtils.empty(scannerError) && lastTokenizer != null ) {
         scannerError = lastTokenizer.getScannerError();
      }

      QueryTextTokenizer src = new QueryTextTokenizer(reader);
      TokenStream dest = new LowerCaseFilter(AnalyzerConfig.LUCENE_VERSION, src);

      lastTokenizer = src;
      return new TokenStreamComponents(src, dest);
   }

   public String getScannerError() {
      if( StringUtils.notEmpty(scannerError) ) {
         return scannerError;
      }
      if( lastTokenizer != null ) {
         return lastTokenizer.getScannerError();
      }
      return "";
   }
}
