/*
 * Keeps one process-wide Ehcache CacheManager in static fields, created lazily by the first
 * addCache from any Configuration that configure set beforehand. Each added LICache is registered
 * by name in cacheMap. Caches that overflow to or persist on disk also take an exclusive file lock
 * in the store directory, kept in lockMap, so a second holder of that name fails to add it.
 * removeCache and shutdown unregister caches and release their locks. shutdown also flushes
 * persistent caches and drops the manager, so a later addCache initialises again; configure must
 * run before that first addCache.
 */
package com.vmware.loginsight.commons.cache;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.config.ServiceRuntimeConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.StrataService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.ObjectExistsException;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.config.SizeOfPolicyConfiguration;

import org.apache.logging.log4j.Logger;

/**
 * EHCache CacheManager.
 */

public class LICacheManager {

    private static final Logger logger = CustomLogger.getLogger(LICacheManager.class);

    /**
     * getStorePath joins this under the projects root, and both the disk store and the .lock files
     * live there.
     */
    private final static String RELATIVE_CACHE_STORE_PATH = FileUtils.join("var", "cache");

    private final static String NO_NAME_CACHE_PREFIX = "default";

    /**
     * A long, so configure's int times this is computed in long: 512 MB becomes 536870912 bytes
     * without int overflow.
     */
    public static final long BYTES_PER_MEGABYTE = 1024 * 1024;

    /* Use 1M references as limit to protect againt infinitive reference counting. */
    private static final int MAX_REFERENCES_FOR_SIZE_COUNT = 1000000;


    /**
     * Null until init creates it along with fresh cacheMap and lockMap; shutdown sets it back to
     * null, and addCache tests that to decide whether to call init.
     */
    private static CacheManager wrappedManager = null;

    private static Map<String,LICache<?,?>> cacheMap = null;

    private static Map<String,FileLock> lockMap;

    /**
     * Set by configure, completed by init, and cleared by shutdown, so limits must be configured
     * again before the next initialisation.
     */
    private static Configuration config = null;

    private LICacheManager() { }

    public static synchronized void addCache(LICache<?,?> cache) throws LICacheException {
        if (wrappedManager == null) {
            init();
        }

        // Unnamed caches get "default" followed by a random number from 0 to Integer.MAX_VALUE -
        // 1, such as default12345, redrawn until no registered cache uses it.
        if (cache.getName() == null || cache.getName().isEmpty()) {
            String name = "";
            Random rnd = new Random();
            do {
                name = NO_NAME_CACHE_PREFIX + String.valueOf(rnd.nextInt(Integer.MAX_VALUE));
            } while (cacheMap.containsKey(name));

            cache.setName(name);
        }

        // Duplicates are rejected before any lock is taken, so the existing cache's lock and lock
        // file stay untouched.
        if (cacheMap.containsKey(cache.getName())) {
            throw new LICacheException("Cache '" + cache.getName() + "' already exists in cache manager");
        }

        CacheConfiguration config = cache.getWrappedCache().getCacheConfiguration();

        // Memory-only caches skip file locking entirely.
        boolean isDiskStore = config.isOverflowToDisk() || config.isDiskPersistent();

        FileLock lock = null;
        String cacheName = cache.getName();

        if (isDiskStore) {
            try {
                lock = tryLock(cacheName);
            } catch (IOException e) {
                throw new LICacheException("Failed to lock cache '" + cacheName + "': " + e.getMessage());
            }
            // Null means tryLock could not get the lock, whether another process holds it or this
            // JVM already does.
            if (lock == null) {
                throw new LICacheException("Failed to lock cache '" + cacheName + "': it has been locked by another JVM");
            }
            // Recorded before registration so the failure branches below can find and release it
            // through unlock.
            lockMap.put(cacheName, lock);
        }

        // Every failure here releases the lock, deletes the lock file and rethrows the message as
        // LICacheException.
        try {
            wrappedManager.addCache(cache.getWrappedCache());
        } catch (ObjectExistsException ex) {
            if (lock != null) {
                unlock(cacheName);
            }
            throw new LICacheException(ex.getMessage());
        } catch (CacheException ex) {
                if (lock != null) {
                    unlock(cacheName);
                }
            throw new LICacheException(ex.getMessage());
        } catch (IllegalStateException ex) {
            if (lock != null) {
                unlock(cacheName);
            }
            throw new LICacheException(ex.getMessage());
        }

        // Added only after Ehcache accepted the cache, so a failed add leaves cacheMap unchanged.
        cacheMap.put(cacheName, cache);

        logger.info("Added cache " + cacheName + ", in memory: " + config.getMaxBytesLocalHeap() + " bytes, on disk: " + config.getMaxBytesLocalDisk() + " bytes");

    }

    /**
     * Returns null before the first addCache, or for a name that is not present.
     */
    public static synchronized LICache<?,?> getCache(String name) {
        return cacheMap != null ? cacheMap.get(name) : null;
    }

    /**
     * Does nothing before initialisation; unlock is a no-op for caches that hold no lock.
     */
    public static synchronized void removeCache(String name) {
        if (wrappedManager != null) {
            cacheMap.remove(name);

            wrappedManager.removeCache(name);

            unlock(name);
        }
    }

    public static synchronized void shutdown() {
        if (wrappedManager != null) {
            for (LICache<?,?> cache : cacheMap.values()) {
                CacheConfiguration config = cache.getWrappedCache().getCacheConfiguration();

                // The flush happens before removal so buffered entries of persistent caches reach
                // disk.
                if (config.isDiskPersistent()) { // flush data into disk
                    cache.flush();
                }

                String cacheName = config.getName();

                wrappedManager.removeCache(cacheName);

                unlock(cacheName);
            }

            wrappedManager.shutdown();

            // With the manager gone, the next addCache runs init, which builds new maps.
            wrappedManager = null;

            config = null;
        }
    }

    /**
     * Throws once the manager exists. For example, 256 and 1024 set heap and disk limits of
     * 268435456 and 1073741824 bytes.
     */
    public static void configure(int maxInMemoryMB, int maxOnDiskMB) {
        if (wrappedManager != null) {
            throw new IllegalStateException("Cache manager cannot be configured after initialization");
        }

        config = new Configuration();
        config.setMaxBytesLocalHeap(maxInMemoryMB * BYTES_PER_MEGABYTE);
        config.setMaxBytesLocalDisk(maxOnDiskMB * BYTES_PER_MEGABYTE);
    }

    /**
     * Reads this service's limits and delegates, so it too throws after initialisation.
     */
    public static void configure(ServiceRuntimeConfig serviceRuntimeConfig, StrataService service) {
        final int maxInMemoryMB;
        final int maxOnDiskMB;

        maxInMemoryMB = serviceRuntimeConfig.getMaxCacheForService(service);
        maxOnDiskMB = serviceRuntimeConfig.getMaxDiskCacheForService(service);
        configure(maxInMemoryMB, maxOnDiskMB);
    }

    /**
     * Adds one disk store at getStorePath, an LRU default cache, and no update check before
     * creating the manager. If configure was never called, an empty Configuration is used.
     */
    private static synchronized void init() throws LICacheException {
        if (wrappedManager == null) {
            if (config == null) {
                config = new Configuration();
            }

            DiskStoreConfiguration diskConfig = new DiskStoreConfiguration();

            diskConfig.setPath(getStorePath());

            config.addDiskStore(diskConfig);

            CacheConfiguration defaultCacheConfig = new CacheConfiguration();

            defaultCacheConfig.setMemoryStoreEvictionPolicy("LRU");

            config.addDefaultCache(defaultCacheConfig);

            config.setUpdateCheck(false);

            // If Ehcache is configured to store by size (or size depends on depth), need to specify max depth.
            if (config.isMaxBytesLocalHeapSet()) {
                // Limits how many references the size walk follows to
                // MAX_REFERENCES_FOR_SIZE_COUNT, with "abort" as the behaviour when the limit is
                // passed.
                SizeOfPolicyConfiguration sizePolicy = new SizeOfPolicyConfiguration();
                sizePolicy.setMaxDepth(MAX_REFERENCES_FOR_SIZE_COUNT);
                sizePolicy.setMaxDepthExceededBehavior("abort");
                config.addSizeOfPolicy(sizePolicy);
            }

            wrappedManager = CacheManager.create(config);

            cacheMap = new HashMap<String,LICache<?,?>>();

            lockMap = new HashMap<String,FileLock>();
        } else {
            throw new LICacheException("Cache manager cannot be reinitialized");
        }
    }

    /**
     * Creates the store directory if missing and opens name.lock for reading and writing. It
     * returns the lock, or null when it is held elsewhere; the channel is closed whenever no lock
     * is returned, and IOException is rethrown after closing.
     */
    private static FileLock tryLock(String name) throws IOException {
        String path = getStorePath();

        File pathFile = new File(path);

        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }

        // The channel stays open while the lock is held; unlock closes it through lock.channel().
        FileChannel channel = new RandomAccessFile(FileUtils.join(path, name + ".lock"), "rw").getChannel();

        FileLock lock = null;

        try {
            lock = channel.tryLock();
            if (lock == null) {
                channel.close();
            }
        } catch (OverlappingFileLockException ex) {
            logger.warn("The lock for cache '" + name + "' is already held by this JVM");
            channel.close();
        } catch (IOException ex) {
            logger.warn("Failed to lock the cache", ex);
            channel.close();
            throw ex;
        }

        return lock;
    }

    /**
     * The channel is closed even if release fails, and both failures are only logged. The lock
     * file is then deleted and the map entry dropped; names without a lock are ignored.
     */
    private static void unlock(String name) {
        FileLock lock = lockMap.get(name);

        if (lock != null) {
            try {
                lock.release();
            } catch (Exception ex) {
                logger.warn("Error occurs to unlock cache " + name, ex);
            } finally {
                try {
                    lock.channel().close();
                } catch (Exception ex) {
                    logger.warn("Error occurs to unlock cache " + name, ex);
                }
            }

            if (!(new File(FileUtils.join(getStorePath(), name + ".lock")).delete())) {
                logger.warn("Failed to remove lock file");
            }

            lockMap.remove(name);
        }
    }

    /**
     * Recomputed on every call from the projects root location.
     */
    private static String getStorePath() {
        return FileUtils.join(FileManager.unsafeProjectsRootLocation() , RELATIVE_CACHE_STORE_PATH);
    }
}
