/*
 * Merges the indexed-field answers of several search workers into one response. For each worker,
 * getNodeResponse sends the same stored request to that worker's stub, and aggregateNodeResponse
 * folds the reply into shared state: a set of fields and one error string. getAllSuccessResponse
 * then builds the final response from that state, sorted and cut to the request limit.
 * getPartialFailureResponse adds a message naming the share of workers that did not answer.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.GetIndexedFieldsRequest;
import com.vmware.loginsight.analytics.GetIndexedFieldsResponse;
import com.vmware.loginsight.analytics.IndexedField;
import com.vmware.loginsight.analytics.LogSearchWorker;
import com.vmware.loginsight.commons.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.thrift.TException;

public class GetIndexedFieldsResponseAggregator
        extends AbstractSearchResponseAggregator<LogSearchWorker.Iface, GetIndexedFieldsRequest, GetIndexedFieldsResponse>{

    /**
     * A HashSet, so a field reported by more than one worker is kept once, going by IndexedField
     * equality.
     */
    private final Set<IndexedField> mergedFields = new HashSet<IndexedField>();
    private String error = null;

    public GetIndexedFieldsResponseAggregator(GetIndexedFieldsRequest request) {
        super(request);
    }

    @Override
    public GetIndexedFieldsResponse getNodeResponse(String targetNode,
            LogSearchWorker.Iface stub) throws TException {
        return stub.getIndexedFields(this.request);
    }

    @Override
    public void aggregateNodeResponse(String targetNode,
            GetIndexedFieldsResponse r) {
        if (r.isSetFields()) {
            this.mergedFields.addAll(r.getFields());
        }
        if (r.isSetError()) {
            String e = r.getError();
            // The first error is taken as is, and later ones are appended with a "; " separator.
            if (this.error == null) {
                this.error = e;
            } else if (!this.error.contains(e)) {
                this.error += "; ";
                this.error += e;
            }
        }
    }

    @Override
    public GetIndexedFieldsResponse getAllSuccessResponse() {
        GetIndexedFieldsResponse result = new GetIndexedFieldsResponse();
        List<IndexedField> fields = new ArrayList<IndexedField>(this.mergedFields);
        // Sorting comes before truncation, so the fields kept follow IndexedField order, not the
        // order in which workers answered. With limit 2 and merged {c, a, b}, the result is [a,
        // b].
        Collections.sort(fields);
        if (fields.size() > this.request.getLimit()) {
            result.setFields(fields.subList(0, this.request.getLimit()));
        } else {
            result.setFields(fields);
        }
        // An error is set only if at least one worker reported a non-empty one.
        if (StringUtils.notEmpty(this.error)) {
            result.setError(this.error);
        }
        return result;
    }

    @Override
    public GetIndexedFieldsResponse getPartialFailureResponse(int failed,
            int total) {
        GetIndexedFieldsResponse r = super.getPartialFailureResponse(failed, total);
        // Keeps any error the base response carries and appends the unavailable-workers text after
        // "; ".
        if (r.getError() != null) {
            r.setError(r.getError() + "; " + unavailableWorkersError(failed, total));
        } else {
            r.setError(unavailableWorkersError(failed, total));
        }
        return r;
    }

}
