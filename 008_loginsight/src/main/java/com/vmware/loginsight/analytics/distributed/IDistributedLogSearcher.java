/*
 * Adds to ILogSearcher a relay for a master's follow-up result requests, bounded by a wait in
 * milliseconds, plus query listing and cancellation by token.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.ILogSearcher;
import com.vmware.loginsight.analytics.MasterMoreResultsRequest;
import com.vmware.loginsight.analytics.QueryStatus;
import com.vmware.loginsight.analytics.SearchResults;

import java.util.List;

public interface IDistributedLogSearcher extends ILogSearcher {

    public SearchResults relayMoreResults(MasterMoreResultsRequest request, long waitMillis);
    public List<QueryStatus> listQueriesLocal();
    public void cancelLocal(String token);

}
