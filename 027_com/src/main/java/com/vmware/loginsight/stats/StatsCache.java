/*
 * Caches statistic values per node and key, each stamped with the time it was stored, so reads can
 * reject entries older than a timeout the caller passes. Keys in the restricted set are never
 * stored. putAll skips null values and returns early on a null map or node id. Entries are only
 * dropped all at once, when reset swaps in a new empty map.
 */
package com.vmware.loginsight.stats;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StatsCache<K, V> {

    public static class StatCacheValue<V> {
        public V    value;
        public Date updated = new Date(System.currentTimeMillis());
    }

    private static class StatCacheKey<K> {
        public StatCacheKey(String nodeId, K key) {
            this.nodeId = nodeId;
            this.key = key;
        }

        public String nodeId;
        public K      key;

        @Override
        public int hashCode() {
            // Equal node ids and keys give equal sums, which keeps this consistent with equals.
            return nodeId.hashCode() + key.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof StatCacheKey) {
                StatCacheKey<?> that = (StatCacheKey<?>) obj;
                return (that.nodeId.equals(nodeId)) && (this.key.equals(that.key));
            }
            return false;
        }

    }

    Set<K>                                            restrictedStats;
    ConcurrentHashMap<StatCacheKey<K>, StatCacheValue<V>> cache = new ConcurrentHashMap<StatCacheKey<K>, StatCacheValue<V>>();

    public StatsCache(Set<K> restrictedStats) {
        this.restrictedStats = restrictedStats;
    }

    public V get(K key, String nodeId, long timeoutMillis) {
        StatCacheKey<K> statCacheKey = new StatCacheKey<K>(nodeId, key);
        StatCacheValue<V> statCacheValue = cache.get(statCacheKey);
        // An entry counts as fresh only if its age is strictly below timeoutMillis. For example,
        // with a 5000 ms timeout, an entry stored exactly 5000 ms ago returns null, just as a
        // missing one does.
        if ((statCacheValue != null) && (statCacheValue.updated.getTime() > (System.currentTimeMillis() - timeoutMillis))) {
            return statCacheValue.value;
        } else {
            return null;
        }
    }

    public V put(K key, String nodeId, V value) {
        // A restricted key returns null, the same result a put of a null value gives.
        if (restrictedStats.contains(key)) {
            return null;
        }

        StatCacheKey<K> statCacheKey = new StatCacheKey<K>(nodeId, key);
        StatCacheValue<V> statCacheValue = new StatCacheValue<V>();
        // Overwrites the field initializer's stamp so freshness starts at the moment of storing.
        statCacheValue.updated = new Date();
        statCacheValue.value = value;
        cache.put(statCacheKey, statCacheValue);

        return value;
    }

    public void putAll(String nodeId, Map<K, V> statData) {
        if (statData == null || nodeId == null) {
            return;
        }

        for (Map.Entry<K, V> entry : statData.entrySet()) {
            if (entry.getValue() != null) {
                put(entry.getKey(), nodeId, entry.getValue());
            }
        }
    }

    public void reset() {
        cache = new ConcurrentHashMap<StatCacheKey<K>, StatCacheValue<V>>();
    }
}
