/*
 * Holds deserialized search results and endIndex, the last result position they cover;
 * QueryResultsCache serves one only when the requested resultsTo is at most endIndex.
 */
package com.vmware.loginsight.analytics.cache;

import com.vmware.loginsight.analytics.SearchResults;

public class QueryResultsValue {

    public final SearchResults results;
    public final int           endIndex;

    public QueryResultsValue(SearchResults results, int endIndex) {
        this.results = results;
        this.endIndex = endIndex;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof QueryResultsValue)) {
            return false;
        }

        QueryResultsValue compare = (QueryResultsValue) other;
        return this.endIndex == compare.endIndex && this.results.equals(compare.results);
    }
}
