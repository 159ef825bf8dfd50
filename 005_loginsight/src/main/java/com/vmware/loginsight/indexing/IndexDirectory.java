/*
 * Abstract holder that pairs a bucket's main Lucene directory with its field directory inside an
 * IndexStore, with both directories assigned by subclasses. Instances sort by bucket create time
 * and then by UUID. Equality and hashing use that same key, so two instances for one bucket are
 * equal whatever directories they hold.
 */
package com.vmware.loginsight.indexing;

import com.vmware.loginsight.commons.BucketId;

import org.apache.lucene.store.Directory;

public abstract class IndexDirectory implements Comparable<IndexDirectory> {
    public static final long ACTIVE_GENERATION = -1;

    /**
     * Left null by this constructor; subclasses must assign both directories before the getters or
     * toString are relied on.
     */
    protected Directory mainIndex;
    protected Directory fieldIndex;
    protected final IndexStore store;
    
    protected BucketId bucketId;

    protected IndexDirectory(IndexStore store, BucketId bucketId) {
        this.bucketId = bucketId;
        this.store = store;
    }
    
    public Directory getMainIndexDirectory() {
        return mainIndex;
    }

    public Directory getFieldIndexDirectory() {
        return fieldIndex;
    }
    
    public BucketId getBucketId() {
        return bucketId;
    }

    @Override
    public int compareTo(IndexDirectory other) {
        // Example: create times 100 and 250 give -150, so this instance sorts first; with equal
        // times the UUIDs decide.
        long cmp = bucketId.getCreateTime() - other.bucketId.getCreateTime();
        if (cmp > 0) {
            return 1;
        } else if (cmp < 0) {
            return -1;
        } else {  // Compare by UUID's if the create times agree.
            return bucketId.getUuid().compareTo(other.bucketId.getUuid());
        }
    }

    @Override
    public String toString() {
        return "id=" + bucketId.getUuid() + "@" + mainIndex;
    }
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof IndexDirectory) {
            return compareTo((IndexDirectory) other) == 0;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Hash combines the bucket create time with the UUID, matching equals.
        return Long.hashCode(bucketId.getCreateTime()) * 31 + bucketId.getUuid().hashCode();
    }
    
    public abstract long totalSizeInBytes();
}
