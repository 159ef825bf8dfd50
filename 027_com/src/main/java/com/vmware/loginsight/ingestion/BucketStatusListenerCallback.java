/*
 * Carries a bucket id, an error count and an NFS archiving flag to a listener, which reports
 * completion through onComplete. newNopCallback gives a callback whose onComplete does nothing.
 */
package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.BucketId;

/**
 * Wrapper class for callbacks invoked on bucket status change. Implement method onComplete to receive the actual callback.
 */
public abstract class BucketStatusListenerCallback {

    public final BucketId bucketId;
    
    /**
     * Starts at the value given to the constructor, or 0 from the one-argument constructor. It
     * changes only through incrementErrorCount.
     */
    private int errorCount = 0;
	/**
	 * Volatile, so a value set on one thread is seen by others that call isNfsArchivingSuccess. It
	 * is false until set.
	 */
	private volatile boolean nfsArchivingSuccess = false;
    
    public BucketStatusListenerCallback(BucketId bucketId, int errorCount) {
        this.bucketId = bucketId;
        this.errorCount = errorCount;
    }

    public BucketStatusListenerCallback(BucketId bucketId) {
        this(bucketId, 0);
    }

    public void incrementErrorCount() {
        errorCount++;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public abstract void onComplete(BucketStatusListener handler, boolean success);

    public static BucketStatusListenerCallback newNopCallback(final BucketId b) {
        return new BucketStatusListenerCallback(b){
            @Override
            public void onComplete(final BucketStatusListener handler, final boolean success) {}
        };
    }

	public boolean isNfsArchivingSuccess() {
        return nfsArchivingSuccess;
    }

    public void setNfsArchivingSuccess(boolean nfsArchivingSuccess) {
        this.nfsArchivingSuccess = nfsArchivingSuccess;
    }
}
