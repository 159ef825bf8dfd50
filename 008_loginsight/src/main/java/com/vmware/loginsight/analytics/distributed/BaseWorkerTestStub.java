/*
 * Base for LogSearchWorker.Iface stubs where only search does work. Search registers the request
 * token with the cancellation manager under the method name "search" and then hands off to the
 * subclass's doSearch. Afterwards it finishes the RPC for that token whether doSearch returns or
 * throws. Every other interface method throws UnsupportedOperationException.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.AutoCompleteFieldRequest;
import com.vmware.loginsight.analytics.AutoCompleteFieldResults;
import com.vmware.loginsight.analytics.GetIndexedFieldsRequest;
import com.vmware.loginsight.analytics.GetIndexedFieldsResponse;
import com.vmware.loginsight.analytics.LogSearchWorker;
import com.vmware.loginsight.analytics.MoreResultsRequest;
import com.vmware.loginsight.analytics.QueryStatus;
import com.vmware.loginsight.analytics.RetrieveLogSegmentRequest;
import com.vmware.loginsight.analytics.RetrieveLogSegmentResponse;
import com.vmware.loginsight.analytics.RetrieveMessagesRequest;
import com.vmware.loginsight.analytics.RetrieveMessagesResponse;
import com.vmware.loginsight.analytics.SearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.rpc.cancellation.CancellableMethodName;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchWorkerCancellationManager;

import java.util.List;

import org.apache.thrift.TException;

public abstract class BaseWorkerTestStub implements  LogSearchWorker.Iface {

    @Override
    public SearchResults search(SearchRequest request, long waitMillis)
        throws TException {
        String token = request.getRequestToken();
        // Registration happens before doSearch, so the token is known to the cancellation manager
        // for the whole time the search runs.
        LogSearchWorkerCancellationManager.getInstance().add(token, new CancellableMethodName(this, "search"));
        try {
            return doSearch(request, waitMillis);
        } finally {
            LogSearchWorkerCancellationManager.getInstance().finishRpc(token);
        }
    }

    /**
     * Subclasses supply only the search result. The token registration and cleanup around it are
     * handled by search.
     */
    public abstract SearchResults doSearch(SearchRequest request, long waitMillis) throws TException;

    @Override
    public SearchResults getMoreResults(MoreResultsRequest request, long waitMillis) throws TException {
        // Follow-up paging is unsupported here. Callers get an unchecked exception rather than a
        // TException.
        throw new UnsupportedOperationException();
    }

    @Override
    public AutoCompleteFieldResults autoCompleteField(AutoCompleteFieldRequest request) throws TException {
        throw new UnsupportedOperationException();
    }

    @Override
    public TimeRange getTimeRange() throws TException {
        throw new UnsupportedOperationException();
    }

    @Override
    public RetrieveMessagesResponse retrieveMessages(RetrieveMessagesRequest request) throws TException {
        throw new UnsupportedOperationException();
    }

    @Override
    public RetrieveLogSegmentResponse retrieveLogSegment(RetrieveLogSegmentRequest request) throws TException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<QueryStatus> listQueries() throws TException {
        throw new UnsupportedOperationException();
    }

    @Override
    public GetIndexedFieldsResponse getIndexedFields(GetIndexedFieldsRequest request) throws TException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancel(String requestToken) throws TException {
        // Cancel also throws, so cancellation cannot be requested through this method. Only the
        // registration done in search touches the cancellation manager.
        throw new UnsupportedOperationException();
    }
}
