/*
 * Keeps an in-memory map from bucket UUID to bucket info and its index directory, all over one
 * Lucene Directory, and tracks the newest bucket by create time as the current index. A generation
 * counter is delegated to an IndexGenerationStore on the same directory. Subclasses decide how a
 * bucket's directory is built and which buckets a reload finds. Lookups, additions and the
 * wholesale map swap done by a reload all go through indexBucketsSwapLock. Observers are notified
 * with the bucket id when a bucket is added, or with null on flush.
 */
package com.vmware.loginsight.indexing;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.ingestion.BucketInfo;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.Directory;

public abstract class IndexStore extends Observable {
    private static Logger logger = CustomLogger.getLogger(IndexStore.class);
    /**
     * Guards reads of indexBuckets and currentIndex and the replacement of the whole map during a
     * reload.
     */
    private final Object indexBucketsSwapLock = new Object();

    protected final Directory store;
    /**
     * Keyed by BucketId.getUuid(). Reloads replace this reference instead of editing it in place,
     * so readers copy from it under the swap lock.
     */
    protected ConcurrentHashMap<String, Pair<BucketInfo, IndexDirectory>> indexBuckets;
    /**
     * Only ever moves to a bucket with a later create time; null until the first bucket is added
     * or reloaded.
     */
    protected BucketId currentIndex;
    private final IndexGenerationStore genStore;
    /**
     * Volatile so that a thread that did not run the reload still sees that the list has been
     * built.
     */
    protected volatile boolean indexListBuilt = false;

    public IndexStore(Directory dir) {
        this.store = dir;
        this.genStore = new IndexGenerationStore(dir);
        indexBuckets = new ConcurrentHashMap<>();
        currentIndex = null;
    }

    public void bumpGeneration() throws IOException {
        genStore.bumpGeneration();
    }

    public int getGeneration() {
        return genStore.getGeneration();
    }

    public int getGenerationFromStore() throws IOException {
        return genStore.getGenerationFromStore();
    }

    public void flush() {
        notifyChanged(null);
    }

    /**
     * Observable only delivers notifyObservers when the changed flag is set, so setChanged must
     * come first; a null argument, as from flush, names no bucket.
     */
    public void notifyChanged(BucketId bucketId) {
        setChanged();
        notifyObservers(bucketId);
    }

    public abstract IndexDirectory newIndexDirectory(BucketId bucketId) throws IOException;

    /**
     * Returns true only when this call created and registered the bucket's directory; an existing
     * UUID gives false without building anything.
     */
    public boolean addIndexBucketIfNecessary(BucketId bucketId) throws IOException {
        if(getIndex(bucketId) != null) {
            return false;
        }
        synchronized (indexBucketsSwapLock) {
            // Checked again under the lock because another thread may have added the same UUID
            // after the first check.
            if (indexBuckets.get(bucketId.getUuid()) != null) {
                return false;
            }
            IndexDirectory indexDir = newIndexDirectory(bucketId);

            BucketId curr = currentIndex;
            // For example, with a current bucket created at 100, a new bucket at 120 becomes
            // current but one at 90 does not.
            if (curr == null || bucketId.getCreateTime() > curr.getCreateTime()) {
                currentIndex = bucketId;
            }
            indexBuckets.put(bucketId.getUuid(), new Pair<>(new BucketInfo(bucketId), indexDir));
        }
        // Observers run after the lock is released and only for a bucket that was actually added.
        notifyChanged(bucketId);
        return true;
    }

    public IndexDirectory getIndex(BucketId bucketId) {
        synchronized (indexBucketsSwapLock) {
            Pair<BucketInfo, IndexDirectory> pair = indexBuckets.get(bucketId.getUuid());
            if(pair == null) {
                return null;
            }
            return pair.getSecond();
        }
    }

    protected abstract List<BucketInfo> getReloadedBuckets() throws IOException;

    /**
     * The first call reloads from the subclass; later calls reload only when force is true.
     */
    public void buildIndexList(boolean force) throws IOException {
        if (force || !indexListBuilt) {
            reloadIndexBuckets();
            indexListBuilt = true;
        }
    }

    /**
     * Returns a copy taken under the lock, so a later reload or addition does not change the list
     * the caller holds.
     */
    public List<Pair<BucketInfo, IndexDirectory>> getAllBucketsAndIndexes() throws IOException {
        buildIndexList(false);
        List<Pair<BucketInfo, IndexDirectory>> buckets;
        synchronized (indexBucketsSwapLock) {
            Map<String, Pair<BucketInfo, IndexDirectory>> idxBuckets = indexBuckets;
            buckets = new ArrayList<>(idxBuckets.size());
            buckets.addAll(idxBuckets.values());
        }
        return buckets;
    }

    public List<IndexDirectory> getAllIndexes() throws IOException {
        buildIndexList(false);
        List<IndexDirectory> dirs;
        synchronized (indexBucketsSwapLock) {
            Map<String, Pair<BucketInfo, IndexDirectory>> buckets = indexBuckets;
            dirs = new ArrayList<>(buckets.size());

            for(Pair<BucketInfo, IndexDirectory> pair : buckets.values()) {
                dirs.add(pair.getSecond());
            }
        }
        return dirs;
    }

    /**
     * Null when no bucket has been set as current or when the current bucket's UUID is not in the
     * map.
     */
    public IndexDirectory getCurrentIndex() {
        BucketId curr;
        synchronized (indexBucketsSwapLock) {
            curr = currentIndex;
        }
        return curr == null ? null : getIndex(curr);
    }

    /**
     * Builds a new map from the subclass's reloaded list, reuses the directory of any UUID already
     * present so it is not recreated, and then swaps it in under the swap lock.
     */
    protected synchronized void reloadIndexBuckets() throws IOException {
        // Build a fresh map, reusing index directories of buckets already known
        ConcurrentHashMap<String, Pair<BucketInfo, IndexDirectory>> reloaded = new ConcurrentHashMap<>();
        // Snapshot of the keys before reloading, used at the swap to tell which entries were added
        // concurrently.
        Set<String> knownBefore = new HashSet<>(indexBuckets.keySet());
        List<BucketInfo> buckets = getReloadedBuckets();
        BucketId newest = null;
        for (BucketInfo b : buckets) {
            try {
                Pair<BucketInfo, IndexDirectory> existing = indexBuckets.get(b.bucketId.getUuid());
                if (existing != null) {
                    reloaded.put(b.bucketId.getUuid(),
                            new Pair<>(b, existing.getSecond()));
                } else {
                    reloaded.put(b.bucketId.getUuid(), new Pair<>(b, newIndexDirectory(b.bucketId)));
                }
                if (newest == null || b.bucketId.getCreateTime() > newest.getCreateTime()) {
                    newest = b.bucketId;
                }
            } catch (Exception ex) {
                logger.error(String.format("Could not add index bucket to store %s", b), ex);
            }
        }
        synchronized (indexBucketsSwapLock) {
            // Keep buckets added while this reload was running
            for (Map.Entry<String, Pair<BucketInfo, IndexDirectory>> e : indexBuckets.entrySet()) {
                if (!knownBefore.contains(e.getKey())) {
                    reloaded.put(e.getKey(), e.getValue());
                }
            }
            indexBuckets = reloaded;
            // The reload never moves the current index back to an older bucket, even if the
            // previous current bucket was dropped.
            if (newest != null && (currentIndex == null
                    || newest.getCreateTime() > currentIndex.getCreateTime())) {
                currentIndex = newest;
            }
        }
    }
}
