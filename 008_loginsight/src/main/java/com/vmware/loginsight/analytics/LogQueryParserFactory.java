/*
 * Creates LogQueryParser instances for an index reader and analyzer, passing along the regex
 * field-value length threshold from the searcher config. The no-argument constructor keeps a
 * default-constructed SearcherConfig.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.config.SearcherConfig;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;

public class LogQueryParserFactory {

    private SearcherConfig searcherConfig = new SearcherConfig();

    public LogQueryParserFactory(SearcherConfig searcherConfig) {
        this.searcherConfig = searcherConfig;
    }

    public LogQueryParserFactory() {
    }

    public LogQueryParser create(IndexReader indexReader, Analyzer analyzer) {
        return new LogQueryParser(indexReader, analyzer,
                searcherConfig.getOptimizationRegexFieldValueLengthThreshold());
    }

}
