/*
 * Partial query result manager labelled "Worker", whose cancellation check defers to the worker
 * cancellation manager singleton, keyed by the query token.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.commons.rpc.cancellation.LogSearchWorkerCancellationManager;

public class WorkerQueryResultManager extends PartialQueryResultManager {

    public WorkerQueryResultManager(long expirationMillis) {
        super("Worker", expirationMillis);
    }

    @Override
    public boolean isCancelled(String token) {
        return LogSearchWorkerCancellationManager.getInstance().isCancelled(token);
    }
}
