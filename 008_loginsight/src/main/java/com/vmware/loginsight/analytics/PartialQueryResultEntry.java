/*
 * Holds the latest partial search results for one query request and builds a new entry for each
 * merge instead of changing the published one. mergeResult combines the stored SearchResults with
 * a new batch through SearchResultsUtil.mergeTopResults, using the request's results-to limit and
 * the query's sort order. updateProgress adds finished quanta, which getCurrentProgress turns into
 * a completion fraction. Every clone made by freshClone shares resultMutex, so reads of the stored
 * result and merges from it lock the same object.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.PIQLQueryHelper;
import com.vmware.loginsight.piql.parser.PIQLParser;
import com.vmware.loginsight.services.logging.ClientInfo;

import java.util.Arrays;

public class PartialQueryResultEntry extends PartialResultEntry<SearchRequest, SearchResults, QueryProgress> {

    /**
     * Parsed query, used to build empty results and to choose the timestamp sort direction.
     */
    protected final PIQLQuery piql;
    protected final boolean sortTimestampDesc;
    protected final double quantaTotal;
    /**
     * Quanta finished so far; with quantaTotal it gives the progress fraction, for example 3 of 12
     * quanta reads as 0.25.
     */
    protected double quantaDone;
    /**
     * Latest finalized time range reported through updateProgress; it is reset to null when a
     * non-accumulative entry restarts.
     */
    protected TimeRange finalizedTimeRange = null;
    /**
     * Lock shared by this entry and every clone built by freshClone.
     */
    protected final Object resultMutex;

    public PartialQueryResultEntry(SearchRequest request, boolean accumulative,
                                   QueryStatusInfo queryStatusInfo, ClientInfo clientInfo, double quantaTotal) {
        // Parses the request's query text with mustParse and gives the entry its own new result
        // lock.
        this(request, PIQLParser.mustParse(request.query), accumulative, queryStatusInfo, clientInfo, quantaTotal);
    }

    protected PartialQueryResultEntry(SearchRequest request, PIQLQuery piql, boolean accumulative,
                                      QueryStatusInfo queryStatusInfo, ClientInfo clientInfo, double quantaTotal) {
        this(request, piql, accumulative, queryStatusInfo, clientInfo, quantaTotal, new Object());
    }

    protected PartialQueryResultEntry(SearchRequest request, PIQLQuery piql,
                                      boolean accumulative, QueryStatusInfo queryStatusInfo,
                                      ClientInfo clientInfo, double quantaTotal, Object resultMutex) {
        super(request, queryStatusInfo, accumulative, clientInfo);
        // Rejecting zero or negative totals keeps the division in getCurrentProgress defined.
        if (quantaTotal <= 0) {
            throw new IllegalArgumentException("Total quanta must be positive");
        }
        this.piql = piql;
        sortTimestampDesc = PIQLQueryHelper.sortByTimestampDesc(this.piql);
        this.quantaTotal = quantaTotal;
        this.resultMutex = resultMutex;
    }

    /**
     * Builds a SearchResults from the stored result and runs it alone through mergeTopResults with
     * the results-to limit and sort order. It then copies over the stored more-to-follow flag and
     * attaches the current progress.
     */
    @Override
    public SearchResults getCurrentResult() {
        synchronized (resultMutex) {
            // With no batch merged yet, an empty result is returned. While the query is
            // unfinished, that result is marked with more to follow and carries the progress.
            if (result == null) {
                SearchResults r = LogSearcher.emptyResults(piql);
                if (!isComplete()) {
                    r.setMoreToFollow(true);
                    r.setProgress(getCurrentProgress());
                }
                return r;
            }
            SearchResults clone = new SearchResults(result);
            SearchResults r = SearchResultsUtil.mergeTopResults(Arrays.asList(clone),
                    request.getResultsTo(), sortTimestampDesc);
            r.setMoreToFollow(result.isMoreToFollow());
            r.setProgress(getCurrentProgress());
            return r;
        }
    }

    public PIQLQuery getPiql()
    {
        return piql;
    }

    /**
     * Leaves this entry untouched and returns a new one. The new entry holds the merged results,
     * the copied quanta and time range, a count of one, and consumed set to false so the next wait
     * delivers it.
     */
    @Override
    public PartialQueryResultEntry mergeResult(SearchResults r) {
        synchronized (resultMutex) {
            TimeRange tr = finalizedTimeRange;
            // A non-accumulative entry whose results were already delivered (consumed) starts
            // over. The new batch is merged into an empty result and the finalized time range is
            // dropped, so each delivery holds only batches merged since the last one.
            boolean restart = !accumulative && consumed;
            if (restart || result == null) {
                result = LogSearcher.emptyResults(piql).setMoreToFollow(!isComplete());
                if (restart) {
                    tr = null;
                }
            }
            SearchResults mergedSearchResult =
                    SearchResultsUtil.mergeTopResults(Arrays.asList(result, r), request.getResultsTo(),
                            sortTimestampDesc);
            // freshClone goes through the constructor, so complete is false and the fields set
            // below are the only state carried over.
            PartialQueryResultEntry merged = freshClone();
            merged.quantaDone = quantaDone;
            merged.finalizedTimeRange = tr;
            merged.increaseCount();
            merged.setConsumed(false);
            merged.result = mergedSearchResult;

            return merged;
        }
    }

    protected PartialQueryResultEntry freshClone() {
        return new PartialQueryResultEntry(request, piql, accumulative, queryStatus, clientInfo,
                quantaTotal, resultMutex);
    }

    /**
     * For accumulative entries, completion sets quantaDone to quantaTotal so progress reads as
     * 1.0. Any existing result gets its more-to-follow flag set to the opposite of complete.
     */
    @Override
    public void setComplete(boolean complete) {
        if (complete && accumulative) {
            quantaDone = quantaTotal;
        }
        if (result != null) {
            synchronized (resultMutex) {
                result.setMoreToFollow(!complete);
            }
        }
        super.setComplete(complete);
    }

    /**
     * Copies the state fields into an entry built by the public constructor. The copy reparses the
     * query and gets its own result lock, but still refers to the same result and query status
     * objects.
     */
    @Override
    public PartialQueryResultEntry duplicateEntry() {
        PartialQueryResultEntry dup =
                new PartialQueryResultEntry(request, accumulative, queryStatus, clientInfo, quantaTotal);
        dup.result = result;
        dup.count = count;
        dup.complete = complete;
        dup.consumed = consumed;

        dup.quantaDone = quantaDone;
        dup.finalizedTimeRange = finalizedTimeRange;
        return dup;
    }

    /**
     * Creates an empty result when none exists and marks it unconsumed, so the next wait delivers
     * the error even if no search batch has arrived.
     */
    @Override
    public void addError(int errorCode, String message) {
        synchronized (resultMutex) {
            if (result == null) {
                result = LogSearcher.emptyResults(piql).setMoreToFollow(!isComplete());
                setConsumed(false);
            }
            ErrorUtils.addError(result, errorCode, message);
        }
    }

    @Override
    public void updateProgress(QueryProgress progress) {
        // Quanta are added, so each report counts as an increment; a null finalized range keeps
        // the earlier one.
        quantaDone += progress.quantaFinished;
        if (progress.finalizedTimeRange != null) {
            this.finalizedTimeRange = progress.finalizedTimeRange;
        }
    }

    /**
     * Progress is quantaDone / quantaTotal, for example 5 of 20 quanta gives 0.25, plus the
     * finalized time range once one is known.
     */
    protected Progress getCurrentProgress() {
        Progress p = new Progress().setPercentage(quantaDone / quantaTotal);
        if (finalizedTimeRange != null) {
            p.setFinalizedTimeRange(finalizedTimeRange);
        }
        return p;
    }

}
