/*
 * Sends searches and time-range requests to the master search service through pooled local stubs.
 * It is built on `QueryClient.Base`, whose search path calls `launch` and then `cancel` with the
 * token from the results. When an `RBACUser` is supplied, every search also carries constraints
 * serialized from that user's effective data sets.
 */
package com.vmware.loginsight.api.query;

import com.vmware.loginsight.analytics.FieldConstraint;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterGetTimeRangeRequest;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogSearchMasterClientPools;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.services.logging.ClientInfo;

import java.util.List;

import org.apache.thrift.TException;

/**
 * A query client that, given a range, launches a query on the master query
 * engine and returns its results.
 */
public class GlobalQueryClient extends QueryClient.Base {

    /**
     * Null means no data-set constraints are attached to the requests.
     */
    private final RBACUser user;

    public GlobalQueryClient() {
        // Passes a null `ClientInfo`, so this client does not get `Base`'s default client info.
        this(null);
    }

    public GlobalQueryClient(ClientInfo clientInfo) {
        this(null, clientInfo);
    }

    public GlobalQueryClient(RBACUser user, ClientInfo clientInfo) {
        // Priority defaults to 0.
        this(user, clientInfo, 0);
    }

    public GlobalQueryClient(RBACUser user, ClientInfo clientInfo, int priority) {
        this(user, clientInfo, priority, DEFAULT_FALLBACK_CLIENT_TIMEOUT_MILLIS);
    }

    public GlobalQueryClient(ClientInfo clientInfo, int priority, int fallbackClientTimeoutMillis) {
        this(null, clientInfo, priority, fallbackClientTimeoutMillis);
    }

    public GlobalQueryClient(RBACUser user, ClientInfo clientInfo, int priority, int fallbackClientTimeoutMillis) {
        super(clientInfo, priority, fallbackClientTimeoutMillis);
        this.user = user;
    }

    @Override
    public TimeRange getTimeRange(int timeoutMillis) throws TException {
        // The timeout only bounds the RPC; the request itself carries no parameters.
        LogSearchMaster.Iface logSearchMaster = getStub(timeoutMillis);
        return logSearchMaster.getTimeRange(new MasterGetTimeRangeRequest());
    }

    @Override
    public SearchResults launch(String query, List<FieldConstraint> nullableExtractedFields, int resultsFrom,
            int resultsTo, long serverTimeoutMillis, int rpcTimeoutMillis) throws TException, RBACException {
        // create a new request token

        String token = LogSearchMasterTokenGenerator.next();

        // Each launch gets a fresh token from the master token generator. The results later return
        // this token, and `Base` uses it to cancel the search.
        MasterSearchRequest request = new MasterSearchRequest().setVersion(VERSION).setRequestToken(token)
                .setResultsFrom(resultsFrom).setResultsTo(resultsTo).setPriority(priority).setClientInfo(clientInfo)
                .setQuery(query);
        // Left unset when null, so the request carries no list of fields to extract.
        if (nullableExtractedFields != null) {
            request.setFieldsToExtract(nullableExtractedFields);
        }
        if (user != null) {
            // The user's effective data sets are read on every launch, not cached at construction.
            request.setConstraints(RBACDataSet.serializedConstraintsFromDataSets(user.getEffectiveDataSets()));
        }

        // `rpcTimeoutMillis` bounds the client call, while `serverTimeoutMillis` is passed on for
        // the search itself.
        return getStub(rpcTimeoutMillis).search(request, serverTimeoutMillis);
    }

    @Override
    protected void cancel(String token) throws TException {
        // Uses a stub without an explicit timeout, unlike the search and time-range calls.
        getStub().cancel(token);
    }

    protected LogSearchMaster.Iface getStub(int timeout) throws TException {
        return LogSearchMasterClientPools.getInstance().getLocalClientStub(timeout);
    }
    
    protected LogSearchMaster.Iface getStub() throws TException {
        return LogSearchMasterClientPools.getInstance().getLocalClientStub();
    }
}
