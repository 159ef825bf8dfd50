package com.vmware.loginsight.indexing;

import com.vmware.loginsight.commons.BucketId;

import java.io.IOException;

/**
 * Interface for setting the commit meta data of a bucket and committing it.
 */
public interface IBucketCommitMetadataWriter {
    
    
    /**
     * Set the bucket commit meta data.
     * 
     * @param bucketId bucket to update
     * @param metaData commit meta data to set
     */
    public void setBucketCommitMetadata(BucketId bucketId, CommitMetaData metaData) throws IOException;
    
    
    /**
     * Called separately from setBucketCommitMetadata, so metadata for several buckets can be set
     * before a single commit.
     */
    public void commit() throws IOException;

}
