/*
 * Sends searches and time-range requests to the local search worker through pooled local stubs,
 * with no user data-set constraints. `QueryClient.Base` drives each search by calling `launch`,
 * then `cancel` with the token from the results.
 */
package com.vmware.loginsight.api.query;

import com.vmware.loginsight.analytics.FieldConstraint;
import com.vmware.loginsight.analytics.LogSearchWorker;
import com.vmware.loginsight.analytics.SearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchWorkerTokenGenerator;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogSearchWorkerClientPools;
import com.vmware.loginsight.services.logging.ClientInfo;

import java.util.List;

import org.apache.thrift.TException;

/**
 * A query client that, given a range, launches a query on the local search
 * worker and returns its results.
 */
public class LocalQueryClient extends QueryClient.Base {

    public LocalQueryClient() {
        // Uses `Base`'s default client info, priority 0 and the default fallback timeout.
        super();
    }

    public LocalQueryClient(ClientInfo clientInfo) {
        super(clientInfo);
    }

    public LocalQueryClient(ClientInfo clientInfo, int priority) {
        super(clientInfo, priority);
    }

    public LocalQueryClient(ClientInfo clientInfo, int priority, int fallbackClientTimeoutMillis) {
        super(clientInfo, priority, fallbackClientTimeoutMillis);
    }

    @Override
    public TimeRange getTimeRange(int timeoutMillis) throws TException {
        LogSearchWorker.Iface logSearchWorker = getStub(timeoutMillis);
        // Unlike the master version, the worker's `getTimeRange` takes no request object.
        return logSearchWorker.getTimeRange();
    }

    @Override
    protected SearchResults launch(String query, List<FieldConstraint> nullableExtractedFields, int resultsFrom,
            int resultsTo, long serverTimeoutMillis, int rpcTimeoutMillis) throws TException {
        // create a new request token

        String token = LogSearchWorkerTokenGenerator.next();

        // The token comes from the worker token generator, and `Base` later uses it to cancel the
        // search.
        SearchRequest request = new SearchRequest().setVersion(VERSION).setRequestToken(token)
                .setResultsFrom(resultsFrom).setResultsTo(resultsTo).setPriority(priority).setClientInfo(clientInfo)
                .setQuery(query);
        
        // Left unset when null, so the worker gets no list of fields to extract.
        if (nullableExtractedFields != null) {
            request.setFieldsToExtract(nullableExtractedFields);
        }
        
        // The RPC timeout bounds the call, while the server timeout limits the search itself.
        return getStub(rpcTimeoutMillis).search(request, serverTimeoutMillis);
    }

    @Override
    protected void cancel(String token) throws TException {
        getStub().cancel(token);
    }

    protected LogSearchWorker.Iface getStub(int timeout) throws TException {
        return LogSearchWorkerClientPools.getInstance().getLocalClientStub(timeout);
    }
    
    protected LogSearchWorker.Iface getStub() throws TException {
        return LogSearchWorkerClientPools.getInstance().getLocalClientStub();
    }
}
