/*
 * In-memory index store whose root and bucket directories are all RAM directories, so there is
 * never anything on disk to reload. Reading and bumping the generation are synchronized on the
 * store, so a read never overlaps a bump.
 */
package com.vmware.loginsight.indexing;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.ingestion.BucketInfo;
import com.vmware.loginsight.ingestion.store.Directories;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RAMIndexStore extends IndexStore {

    public RAMIndexStore() {
        super(Directories.openRAMDirectory());
    }

    @Override
    public IndexDirectory newIndexDirectory(BucketId bucketId) throws IOException {
        return new RAMIndexDirectory(this, bucketId);
    }

    @Override
    protected List<BucketInfo> getReloadedBuckets() throws IOException {
        return new ArrayList<>();
    }

    @Override
    protected void reloadIndexBuckets() throws IOException {
    }

    @Override
    public int hashCode() {
        // Hash follows the underlying store directory.
        return this.store.hashCode();
    }

    @Override
    public void bumpGeneration() throws IOException {
        synchronized (this) {
            super.bumpGeneration();
        }
    }

    @Override
    public int getGeneration() {
        synchronized (this) {
            return super.getGeneration();
        }
    }
}
