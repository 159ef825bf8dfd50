/*
 * Holds, in final fields, a SearchRequest and its SearchResults; ILogSearcher.getMoreResults
 * returns this pair.
 */
package com.vmware.loginsight.analytics;

public class FollowupResults {
    public final SearchRequest request;
    public final SearchResults results;

    public FollowupResults(SearchRequest request, SearchResults results) {
        this.request = request;
        this.results = results;
    }
}
