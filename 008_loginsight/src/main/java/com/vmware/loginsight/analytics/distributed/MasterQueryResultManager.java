package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.PartialQueryResultManager;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterCancellationManager;

/**
 * Tracking remote worker results for each query.
 *
 */
public class MasterQueryResultManager extends PartialQueryResultManager {

    /**
     * Default expiration is three hours: 3 * 60 * 60 * 1000 = 10,800,000 ms.
     */
    public MasterQueryResultManager() {
        this(3 * 60 * 60 * 1000);
    }
    
    /**
     * Constructor with a customized expiration time.
     *
     * @param expireMillis expiration time in milliseconds
     */
    public MasterQueryResultManager(long expireMillis) {
        super("Master", expireMillis);
    }

    @Override
    public boolean isCancelled(String token) {
        // Cancellation is read from the master cancellation manager singleton, so a token
        // cancelled there reads as cancelled here.
        return LogSearchMasterCancellationManager.getInstance().isCancelled(token);
    }

    @Override
    public MasterQueryResultEntry waitForResult(String token, long waitMillis) {
        return (MasterQueryResultEntry)super.waitForResult(token, waitMillis);
    }
}
