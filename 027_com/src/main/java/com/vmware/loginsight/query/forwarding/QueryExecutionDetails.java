/*
 * Pairs a forwarded query with the outcome of running it: the original QueryDetails, the search
 * results, the first and last response times and a token, all fixed at construction and exposed
 * through getters. The string form embeds the original query's own string form, which re-parses
 * its PIQL text on each call.
 */
package com.vmware.loginsight.query.forwarding;

import com.vmware.loginsight.analytics.SearchResults;

public class QueryExecutionDetails {

    private final QueryDetails originalQuery;
    private final SearchResults searchResults;
    /**
     * Response times are stored as given, with no unit conversion and no check that first precedes
     * last.
     */
    private final long firstResponseTime;
    private final long lastResponseTime;
    private final String token;

    public QueryExecutionDetails(QueryDetails originalQuery,
            SearchResults searchResults, long firstResponseTime,
            long lastResponseTime, String token) {
        this.originalQuery = originalQuery;
        this.searchResults = searchResults;
        this.firstResponseTime = firstResponseTime;
        this.lastResponseTime = lastResponseTime;
        this.token = token;
    }

    public QueryDetails getOriginalQuery() {
        return originalQuery;
    }

    public SearchResults getSearchResults() {
        return searchResults;
    }

    public long getFirstResponseTime() {
        return firstResponseTime;
    }

    public long getLastResponseTime() {
        return lastResponseTime;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "QueryExecutionDetails [originalQuery=" + getOriginalQuery()
                + ", searchResults=" + getSearchResults() + ", firstResponseTime="
                + getFirstResponseTime() + ", lastResponseTime="
                + getLastResponseTime() + ", token=" + getToken() + "]";
    }
}
