/*
 * Merges the query lists returned by each search worker into one entry per query token. The first
 * report of a token creates the entry, with COMPLETED turned into RUNNING. Later reports keep the
 * largest elapsed time and set RUNNING when a worker reports RUNNING or COMPLETED.
 * getAllSuccessResponse and getRequestId then read the shared map.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.LogSearchWorker;
import com.vmware.loginsight.analytics.QueryStatus;
import com.vmware.loginsight.analytics.QueryStatusCode;
import com.vmware.loginsight.commons.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;

/**
 * List Query by Worker Response aggregator. Merges response from multiple LogSearchWorker.listQueries() calls to different Workers
 */
public class ListQueriesResponseAggregator extends AbstractSearchResponseAggregator<LogSearchWorker.Iface, Void, List<QueryStatus>> {
    /**
     * Maps each query token to a new QueryStatus, which is changed in place as more workers
     * report.
     */
    private final Map<String, QueryStatus> merged;

    public ListQueriesResponseAggregator() {
        super(null);

        merged = new HashMap<>();
    }

    @Override
    public List<QueryStatus> getNodeResponse(String node, LogSearchWorker.Iface stub) throws TException {
        return stub.listQueries();
    }

    /**
     * Example: worker A reports a token PENDING at 300 and worker B reports it COMPLETED at 500.
     * The first stores PENDING/300, and the second raises elapse to 500 and status to RUNNING. A
     * later PENDING report leaves the status unchanged.
     */
    @Override
    public void aggregateNodeResponse(String node, List<QueryStatus> queries) {

        for (QueryStatus query : queries) {
            String queryId = query.getToken();
            QueryStatus masterQuery = merged.get(queryId);

            if(masterQuery == null) {
                QueryStatusCode newStatus;
                // Have to change COMPLETED status to RUNNING in Master
                if(query.getStatus() == QueryStatusCode.COMPLETED) {
                    newStatus = QueryStatusCode.RUNNING;
                } else {
                    newStatus = query.getStatus();
                }
                // setStatus returns the object, so the new status is built and stored in one
                // expression.
                merged.put(queryId, new QueryStatus(query).setStatus(newStatus));
                continue;
            }

            //Selecting max elapsed time among workers
            if(query.getElapse() > masterQuery.getElapse()) {
                masterQuery.setElapse(query.getElapse());
            }

            //A query can be either RUNNING or COMPLETED on worker nodes, set to RUNNING in master
            if( (query.getStatus() == QueryStatusCode.RUNNING || query.getStatus() == QueryStatusCode.COMPLETED)
                    && masterQuery.getStatus() != QueryStatusCode.RUNNING) {
                masterQuery.setStatus(QueryStatusCode.RUNNING);
            }
        }
    }

    @Override
    public List<QueryStatus> getAllSuccessResponse() {
        // Returns a fresh list in HashMap order; no merged status is COMPLETED, since both
        // branches turn it into RUNNING.
        return new ArrayList<>(merged.values());
    }

    /**
     * None gives "(nothing merged)", up to ten lists all tokens in map order, and more lists the
     * count plus the first ten sorted tokens.
     */
    @Override
    public String getRequestId() {
        final String name = "ListQueriesResponseAggregator";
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
