/*
 * Merges autocomplete results from several worker nodes. Each node is queried with the same
 * request through autoCompleteField, and the frequencies it returns are added into a map keyed by
 * match string. If any node reports incomplete results, the whole result is marked incomplete.
 * After collection, the summed entries pass through a priority queue sized by the request limit,
 * and the survivors are sorted with the term-frequency comparator.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.AutoCompleteFieldRequest;
import com.vmware.loginsight.analytics.AutoCompleteFieldResult;
import com.vmware.loginsight.analytics.AutoCompleteFieldResults;
import com.vmware.loginsight.analytics.LogSearchWorker;
import com.vmware.loginsight.analytics.LogSearcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;

/**
 * Response collector for autocomplete requests
 */
public class AutoCompleteFieldResponseAggregator extends AbstractSearchResponseAggregator<LogSearchWorker.Iface,
        AutoCompleteFieldRequest,
        AutoCompleteFieldResults> {

    /**
     * Running total of frequencies per match across all nodes. For example, "foo" with freq 3 from
     * one node and 5 from another ends up as 8.
     */
    private final Map<String, Integer> merged = new HashMap<>();
    private boolean incomplete = false;

    public AutoCompleteFieldResponseAggregator(AutoCompleteFieldRequest request) {
        super(request);
    }

    @Override
    public AutoCompleteFieldResults getNodeResponse(String nodeId, LogSearchWorker.Iface client)
            throws TException {
        return client.autoCompleteField(request);
    }

    @Override
    public void aggregateNodeResponse(String nodeId, AutoCompleteFieldResults r) {
        if (r.getResultsSize() > 0) {
            for (AutoCompleteFieldResult result : r.getResults()) {
                String key = result.getMatch();
                int value = result.getFreq();

                if (merged.containsKey(key)) {
                    merged.put(key, merged.get(key) + value);
                } else {
                    merged.put(key, value);
                }
            }
        }
        // This flag only ever goes from false to true, so one incomplete node keeps the merged
        // result incomplete.
        if (r.isIncompleteResults()) {
            incomplete = true;
        }
    }

    @Override
    public AutoCompleteFieldResults getAllSuccessResponse() {
        // The queue's capacity is the request limit, and every merged entry is offered to it
        // through insertWithOverflow.
        LogSearcher.AutoCompleteFieldPriorityQueue heap = new LogSearcher.AutoCompleteFieldPriorityQueue(
                request.getLimit());

        for (Map.Entry<String, Integer> entry : merged.entrySet()) {
            heap.insertWithOverflow(
                    new AutoCompleteFieldResult(entry.getKey(), entry.getValue())
            );
        }

        AutoCompleteFieldResults results = new AutoCompleteFieldResults(heap.toArraylist(), incomplete);
        // The list taken from the queue is re-sorted with the term-frequency comparator before it
        // is returned.
        Collections.sort(results.results, LogSearcher.TERM_FREQ_COMPARATOR);
        return results;
    }

    @Override
    public AutoCompleteFieldResults getPartialFailureResponse(int nUnavailNodes, int nNodes) {
        // The base class logs the failure and aggregates only the nodes that answered. The result
        // is then flagged incomplete because the failed nodes' matches are missing.
        AutoCompleteFieldResults r = super.getPartialFailureResponse(nUnavailNodes, nNodes);
        r.setIncompleteResults(true);
        return r;
    }
}
