package com.vmware.loginsight.indexing.analysis;

import java.io.Reader;

/**
 * Query-time tokenizer backed by {@link QueryTextTokenizerImpl}.
 */
public class QueryTextTokenizer extends LogMessageTokenizer {

   /**
    * The same reader is given to both the base tokenizer and the scanner implementation.
    */
   public QueryTextTokenizer(Reader input) {
      super(input, new QueryTextTokenizerImpl(input));
   }
}
