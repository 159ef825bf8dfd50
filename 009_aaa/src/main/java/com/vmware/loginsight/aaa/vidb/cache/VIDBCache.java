/*
 * Wraps a Caffeine cache behind plain put and get calls, so each subclass only supplies an
 * expire-after-write duration, its time unit and a maximum entry count. Callers use the cache as
 * look-aside storage: they call get, treat null as a miss, fetch the value themselves and store it
 * with put.
 */
package com.vmware.loginsight.aaa.vidb.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

/**
 * Common cache for storing data that can be reused every time.
 *
 **/
public abstract class VIDBCache<T, K> {

    private final Cache<T, K> cache;

    /**
     * The three abstract hooks run inside this constructor, before any subclass constructor body
     * or instance field initializer runs. Overrides must therefore return constants or static
     * values. An entry expires that long after its last write, and the size bound evicts entries
     * once the count passes it.
     */
    public VIDBCache() {
        cache = Caffeine.newBuilder().expireAfterWrite(cacheExpiryDuration(), cacheExpiryDurationUnit())
                .maximumSize(cacheMaxSize()).build();
    }

    /**
     * Stores the data in cache.
     */
    public void put(T key, K value) {
        cache.put(key, value);
    }

    /**
     * Retrieves the data from cache.
     * 
     * @param cacheKey
     * @return data
     */
    public K get(T cacheKey) {
        // Returns null both for a key never stored and for an entry that has expired or been
        // evicted, so callers cannot tell these cases apart.
        return cache.getIfPresent(cacheKey);
    }

    /**
     * Cache will expire after set duration from last write time
     * 
     */
    protected abstract long cacheExpiryDuration();

    /**
     * Cache will expire after set time unit from last write time
     * 
     */
    protected abstract TimeUnit cacheExpiryDurationUnit();

    /**
     * Cache will only store entries below maximum limit
     * 
     */
    protected abstract long cacheMaxSize();
}
