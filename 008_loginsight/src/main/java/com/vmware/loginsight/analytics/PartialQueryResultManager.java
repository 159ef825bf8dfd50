/*
 * Narrows the generic partial result manager to search requests, results and query progress, with
 * a default expiration of 3 × 60 × 60 × 1000 = 10,800,000 ms, three hours.
 */
package com.vmware.loginsight.analytics;

public abstract class PartialQueryResultManager
        extends PartialResultManager<SearchRequest, SearchResults, QueryProgress> {

    protected PartialQueryResultManager(String role) {
        this(role, 3 * 60 * 60 * 1000L);
    }

    protected PartialQueryResultManager(String role, long expirationMillis) {
        super(role, expirationMillis);
    }

    /**
     * The casts assume every entry inserted here is a PartialQueryResultEntry.
     */
    @Override
    public PartialQueryResultEntry waitForResult(String token, long timeToWait) {
        return (PartialQueryResultEntry) super.waitForResult(token, timeToWait);
    }

    @Override
    public PartialQueryResultEntry peekResult(String token) {
        return (PartialQueryResultEntry) super.peekResult(token);
    }

}
