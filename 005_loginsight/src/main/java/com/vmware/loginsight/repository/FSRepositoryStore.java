/*
 * Stores each bucket's repository on disk as location/uuid/repository, under one of several root
 * locations. A map from bucket uuid to the opened directory caches lookups. getDirectory fills the
 * map from disk, addBucket puts a new bucket in the location holding the fewest repositories, and
 * deleteBucket drops the entry and removes the bucket's uuid directory. All three methods
 * synchronize on the map, so lookup, creation and deletion do not interleave.
 */
package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.ingestion.store.Directories;
import com.vmware.loginsight.ingestion.store.FSRepositoryDirectory;
import com.vmware.loginsight.ingestion.store.RepositoryDirectory;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

public class FSRepositoryStore extends RepositoryStore {
    private static final Logger logger = CustomLogger.getLogger(FSRepositoryStore.class);

    /**
     * Keyed by bucket uuid and guarded by synchronizing on the map itself, not only by
     * ConcurrentHashMap.
     */
    private final Map<String, FSRepositoryDirectory> bucketDirs;
    /**
     * Filled by copying the constructor's list; its order decides which location getDirectory
     * searches first and which wins ties in addBucket.
     */
    private final List<String> locations = new ArrayList<String>();

    public FSRepositoryStore(List<String> locations) {
        this.locations.addAll(locations);
        this.bucketDirs = new ConcurrentHashMap<String, FSRepositoryDirectory>();
    }

    @Override
    public RepositoryDirectory getDirectory(BucketId bucketId) throws IOException {
        String key = bucketId.getUuid();
        synchronized (bucketDirs) {
            // A cached entry is returned without checking that it still exists on disk.
            if (bucketDirs.containsKey(key)) {
                return bucketDirs.get(key);
            }

            for (String loc : locations) {
                File dir = new File(FileUtils.join(new String[] {
                    loc, bucketId.getUuid(), subDir() }));
                // The directory is opened before its existence is checked; a location without it
                // is skipped and the next one is tried.
                FSRepositoryDirectory repoDir = Directories.openFSRepositoryDirectory(dir);
                if (dir.exists() && dir.isDirectory()) {
                    bucketDirs.put(key, repoDir);
                    return repoDir;
                }
            }

            // Nothing is cached for a miss, so a later call searches the disk again.
            return null;
        }
    }

    @Override
    public boolean addBucket(BucketId bucketId) throws IOException {
        String key = bucketId.getUuid();
        synchronized (bucketDirs) {
            // Only the cache is consulted here.
            if (bucketDirs.containsKey(key)) {
                return false;
            }

            // Find the location with fewest buckets, and create a new one there
            String pick = null;
            int minNumBuckets = Integer.MAX_VALUE;

            // Missing roots are created; a root that exists as a plain file aborts with
            // IOException.
            for (String loc : locations) {
                File dir = new File(loc);
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        throw new IOException("Unable to create store directory " + loc);
                    }
                } else if (!dir.isDirectory()) {
                    throw new IOException("Unexpected file exists: " + loc);
                }

                File[] subFiles = dir.listFiles();
                // listFiles returns null on an I/O error; such a location is skipped and cannot be
                // picked.
                if (subFiles == null) {
                    continue;
                }
                int countRepos = 0;
                // Counts the entries that contain a repository subdirectory. For example, roots
                // holding 3 and 1 such buckets give a minimum of 1, so the second root is picked.
                // Because the comparison is strict, the earlier location wins a tie.
                for (File sub : subFiles) {
                    if (new File(sub, subDir()).exists()) {
                        countRepos++;
                    }
                }
                if (countRepos < minNumBuckets) {
                    minNumBuckets = countRepos;
                    pick = loc;
                }
            }

            // This happens when the location list is empty or every location failed to list.
            if (pick == null) {
                throw new IOException("Unable to determine repository directory for " + bucketId.getUuid());
            }

            File bucketDir = new File(FileUtils.join(new String[] {
                pick, bucketId.getUuid(), subDir() }));
            // Creates the uuid and repository levels together.
            bucketDir.mkdirs();
            logger.info("Using " + bucketDir + " for repository bucket " + bucketId);
            bucketDirs.put(key, Directories.openFSRepositoryDirectory(bucketDir));
            return true;
        }
    }

    @Override
    public void deleteBucket(BucketId bucketId) throws IOException {
        synchronized (bucketDirs) {
            // Runs under the same lock; Java monitors are reentrant, so getDirectory's
            // synchronized block does not block. It may also find an uncached bucket on disk.
            FSRepositoryDirectory dir = (FSRepositoryDirectory) getDirectory(bucketId);
            bucketDirs.remove(bucketId.getUuid());
            if (dir == null) {
                return;
            }

            // Deletes the parent of the repository directory, which is the whole location/uuid
            // directory.
            FileUtils.deleteFile(dir.getDirectory().getParentFile());
        }
    }

    public List<String> getStoreLocations() {
        // Returns the store's own list rather than a copy.
        return locations;
    }

    /**
     * Subclasses can override this name, which changes the lookup path, the creation path and what
     * addBucket counts as a repository.
     */
    protected String subDir() {
        return "repository";
    }
}
