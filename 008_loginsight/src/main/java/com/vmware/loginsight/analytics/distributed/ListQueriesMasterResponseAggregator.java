/*
 * Merges the query lists from several search masters, each asked only for its own queries, into
 * one entry per query token. Master entries arrive through the node-response callbacks and are
 * stored once per token; repeats are logged and dropped. Worker reports passed to
 * aggregateWorkersListQueryResponse update the same map, keeping the larger elapsed time and
 * lifting PENDING to RUNNING.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterListQueriesRequest;
import com.vmware.loginsight.analytics.QueryStatus;
import com.vmware.loginsight.analytics.QueryStatusCode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * List Query by Master Response aggregator. Merges response from multiple LogSearchMaster.listQueries() calls to multiple different Masters
 */
public class ListQueriesMasterResponseAggregator extends AbstractSearchResponseAggregator<LogSearchMaster.Iface, Void, List<QueryStatus>> {
    private static final Logger logger = CustomLogger.getLogger(ListQueriesMasterResponseAggregator.class);

    /**
     * Maps each query token to its merged status; stored objects are changed in place by the
     * worker merge.
     */
    private final Map<String, QueryStatus> merged;

    protected ListQueriesMasterResponseAggregator() {
        // The request type is Void, so null is passed to the base class.
        super(null);

        merged = new HashMap<>();
    }

    @Override
    public List<QueryStatus> getNodeResponse(String node, LogSearchMaster.Iface stub) throws TException {
        // Each master is asked with localOnly set, so a token is expected from one master only; a
        // repeat is handled as a duplicate below.
        return stub.listQueries(new MasterListQueriesRequest().setLocalOnly(true));
    }

    @Override
    public void aggregateNodeResponse(String node, List<QueryStatus> response) {
        aggregateMasterQueries(node, response);
    }

    /**
     * A token not yet present is stored as the worker's own object; otherwise the stored entry is
     * updated. Example: stored PENDING with elapse 200, worker reports RUNNING with 350, result is
     * RUNNING with 350.
     */
    public void aggregateWorkersListQueryResponse(List<QueryStatus> workerResponse) {

        for (QueryStatus query : workerResponse) {
            String queryId = query.getToken();
            QueryStatus masterQuery = merged.get(queryId);

            if(masterQuery == null) {
                merged.put(queryId, query);
                continue;
            }

            //Selecting max elapsed time among workers
            if(query.getElapse() > masterQuery.getElapse()) {
                masterQuery.setElapse(query.getElapse());
            }

            //A query is only PENDING if all are pending
            if(masterQuery.getStatus() == QueryStatusCode.PENDING
                    && query.getStatus() != QueryStatusCode.PENDING) {
                // Only PENDING is raised, to RUNNING, by any report that is not PENDING. A
                // worker's PENDING never changes the stored status.
                masterQuery.setStatus(QueryStatusCode.RUNNING);
            }

        }
    }

    @Override
    public List<QueryStatus> getAllSuccessResponse() {
        // Returns a fresh list in HashMap order, which is not stable between calls.
        return new ArrayList<>(merged.values());
    }

    /**
     * Stores a new QueryStatus built from each entry; if the token is already present, from
     * another master or an earlier worker merge, the first entry stays.
     */
    private void aggregateMasterQueries(String node, List<QueryStatus> response) {

        for (QueryStatus masterQuery : response) {
            String queryId = masterQuery.getToken();
            QueryStatus existingQueryStatus = merged.get(queryId);

            if(existingQueryStatus == null) {
                QueryStatus newQuery = new QueryStatus(masterQuery);
                merged.put(queryId, newQuery);
                continue;
            }

            // Same master is not returning distinct query tokens, log warning
            logger.warn("Duplicate master query token detected and being ignored, token: " + queryId + ", node: " + node);
        }
    }

    /**
     * With no tokens it says "(nothing merged)", up to ten lists them all in map order, and more
     * than ten sorts them. Example: 12 tokens give "merged 12, first 10:" and the first ten in
     * sorted order.
     */
    @Override
    public String getRequestId() {
        final String name = "ListQueriesMasterResponseAggregator";
        final int maxNumberOfItems = 10;
        final int numberOfItems = merged.keySet().size();
        if (numberOfItems == 0) {
            return name + "(nothing merged)";
        } else if (numberOfItems <= maxNumberOfItems) {
            return name + " merged " + StringUtils.join(merged.keySet());
        } else {
            List<String> list = new ArrayList<>(merged.keySet());
            Collections.sort(list);
            return name + " merged " + numberOfItems + ", first " + maxNumberOfItems + ":" + StringUtils.join(list.subList(0, maxNumberOfItems));
        }
    }
}
