/*
 * Pairs one repository writer, fixed at construction, with an indexer that may be null and can be
 * swapped later through setIndexer; the current bucket id is read from the repository writer on
 * each call.
 */
package com.vmware.loginsight.indexing;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.repository.RepositoryWriter;

/**
 * Bucket writer instance.
 * 
 * The bucket writer holds the repository writer and the indexer.
 * 
 */
public class BucketWriter {
    private final RepositoryWriter repoWriter;
    private Indexer indexer = null;    // Indexer may be null
    
    public BucketWriter(RepositoryWriter repoWriter, Indexer indexer) {
        this.repoWriter = repoWriter;
        this.indexer = indexer;
    }
    public BucketWriter(RepositoryWriter repoWriter) {
        this(repoWriter, null);
    }
    
    public RepositoryWriter getRepoWriter() {
        return this.repoWriter;
    }
    public void setIndexer(Indexer indexer) {
        this.indexer = indexer;
    }
    public Indexer getIndexer() {
        return this.indexer;
    }
    public BucketId getCurrentBucketId() {
        // A null repository writer gives a null bucket id instead of a NullPointerException.
        if (repoWriter == null) {
            return null;
        }
        return repoWriter.getCurrentBucketId();
    }
    
}
