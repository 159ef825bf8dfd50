package com.vmware.loginsight.ingestion;

/**
 * Implement this interface to register callbacks invoked on changes to the bucket status.
 */
public interface BucketStatusListener {

    /**
     * Returns nothing; any result has to go through the given callback.
     */
    public void onBucketChange(BucketStatusChangeContext change, BucketStatusListenerCallback callback);

}
