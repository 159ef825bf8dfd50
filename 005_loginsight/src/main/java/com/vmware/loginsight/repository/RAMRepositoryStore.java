/*
 * Keeps each bucket's repository as an in-memory directory keyed by bucket uuid, with add, lookup
 * and removal done under one lock object. deleteBucket removes the map entry under the lock and
 * then deletes the directory's files outside it.
 */
package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.ingestion.store.Directories;
import com.vmware.loginsight.ingestion.store.RepositoryDirectory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RAMRepositoryStore extends RepositoryStore {
    final Map<String, RepositoryDirectory> bucketDirs;
    final Object                           bucketDirLock = new Object();

    public RAMRepositoryStore() {
        bucketDirs = new ConcurrentHashMap<String, RepositoryDirectory>();
    }

    @Override
    public RepositoryDirectory getDirectory(BucketId bucketId) {
        // Returns null for a bucket that was never added or has been deleted.
        synchronized (bucketDirLock) {
            return bucketDirs.get(bucketId.getUuid());
        }
    }

    @Override
    public boolean addBucket(BucketId bucketId) throws IOException {
        synchronized (bucketDirLock) {
            // Adding a uuid that is already present returns false and keeps its existing
            // directory.
            if (!bucketDirs.containsKey(bucketId.getUuid())) {
                bucketDirs.put(bucketId.getUuid(), Directories.openRAMRepositoryDirectory());
                return true;
            }
            return false;
        }
    }

    @Override
    public void deleteBucket(BucketId bucketId) throws IOException {
        RepositoryDirectory d;
        synchronized (bucketDirLock) {
            d = bucketDirs.remove(bucketId.getUuid());
        }
        // The files are deleted after the lock is released, so other buckets can be added or
        // looked up in the meantime; the removed directory can no longer be reached through the
        // store.
        if (d != null) {
            String[] files = d.listAll();
            if (files != null) {
                for (String f : files) {
                    d.deleteFile(f);
                }
            }
        }
    }
}
