package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.ingestion.store.RepositoryDirectory;

import java.io.IOException;

/**
 * A collection of {@link RepositoryDirectory}-s, id est, bucket directories.
 *
 */
public abstract class RepositoryStore {

    /**
     * Get the directory of the bucket.
     */
    public abstract RepositoryDirectory getDirectory(BucketId id) throws IOException;

    /**
     * Create a new bucket and return true if succeed.
     *
     */
    public abstract boolean addBucket(BucketId id) throws IOException;

    /**
     * Delete the bucket
     */
    public abstract void deleteBucket(BucketId id) throws IOException;

}
