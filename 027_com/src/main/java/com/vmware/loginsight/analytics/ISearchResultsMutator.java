package com.vmware.loginsight.analytics;

/**
 * A pluggable interface for mutating and/or evaluating SearchResults.
 *
 */
public interface ISearchResultsMutator {
    /**
     * Takes the results to mutate or evaluate and returns the SearchResults the caller should use.
     */
    SearchResults mutate(SearchResults results);
}
