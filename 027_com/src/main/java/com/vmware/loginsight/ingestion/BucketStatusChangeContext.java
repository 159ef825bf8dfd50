/*
 * Holds one bucket status change: partition, bucket, new status and timestamp, all fixed at
 * construction. Repository size and the neighbouring bucket ids can be changed and are filled in
 * through setters afterwards.
 */
package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.BucketId;

/**
 * The Context class will hold all the variable associated with a Bucket
 * Container for a single Bucket's information
 */
public class BucketStatusChangeContext {

    // Name of the partition
    public final String partitionId;

    public final BucketId bucketId;

    public final BucketStatus status;

    public final long timestamp;

    /**
     * Stays 0 until setRepositorySize is called.
     */
    private long repositorySize;

    /**
     * The last and next bucket ids stay null unless set, so readers must handle null.
     */
    private BucketId lastBucketId = null;

    private BucketId nextBucketId = null;

    public BucketStatusChangeContext(String partitionId, BucketId bucketId, BucketStatus status, long timestamp) {
        this.partitionId = partitionId;
        this.bucketId = bucketId;
        this.status = status;
        this.timestamp = timestamp;
    }

    public BucketStatusChangeContext(BucketId bucketId, BucketStatus status, long timestamp) {
        // Uses an empty partition id when none is given.
        this("", bucketId, status, timestamp);
    }

    public long getRepositorySize() {
        return repositorySize;
    }

    public void setRepositorySize(final long repositorySize) {
        this.repositorySize = repositorySize;
    }

    public BucketId getLastBucketId() {
        return lastBucketId;
    }

    public void setLastBucketId(BucketId lastBucketId) {
        this.lastBucketId = lastBucketId;
    }

    public BucketId getNextBucketId() {
        return nextBucketId;
    }

    public void setNextBucketId(final BucketId bucketId) {
        this.nextBucketId = bucketId;
    }

}
