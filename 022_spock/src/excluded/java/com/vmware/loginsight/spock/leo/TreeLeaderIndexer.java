/*
 * Finds, for a feature vector, an indexed leader within a similarity bound by querying a
 * FeatureTreeSimSet of guid-keyed entries. Each query's outcome, misses included, is kept in a
 * bounded Caffeine cache keyed by the query's generated guid. indexLeader and removeLeader change
 * the tree and drop cached entries keyed by, or pointing to, that leader. A leader that does not
 * fit in the tree is left out and a throttled warning is logged. Two gauges report the tree's node
 * count and the cluster model's size.
 */
package com.vmware.loginsight.spock.leo;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.base.Optional;
import com.vmware.loginsight.commons.collections.FeatureTreeSimSet;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.spock.util.EventTypeUtil;
import com.vmware.loginsight.spock.util.FeatureVector;
import com.yammer.metrics.core.Gauge;

import java.util.Map;

import org.apache.logging.log4j.Logger;

public class TreeLeaderIndexer<T extends Comparable<T>> implements LeaderIndexer<T> {
    
    /**
     * Tree entry pairing a feature array with a guid. Equality and hash use only the guid, so two
     * entries with the same guid are the same set member whatever their features; the hash keeps
     * the low 32 bits of the guid.
     */
    private class Entry extends FeatureTreeSimSet.SortedArrayEntry<T> {
        private final long guid;
        
        public Entry(LeoLeader<T> leader) {
            this((T[]) leader.getFeatures().asArray(), leader.getGuid());
        }
        
        public Entry(FeatureVector<T> featureVector) {
            this((T[]) featureVector.asArray(), featureVector.generateGuid());
        }
        
        private Entry(T[] features, long guid) {
            super(features);
            this.guid = guid;
        }
        
        public long getId() {
            return guid;
        }
        
        @Override
        public int hashCode() {
            return (int) guid;
        }
        
        @Override
        public boolean equals(Object o) {
            return (o instanceof Entry) && (this.guid == ((Entry) o).guid);
        }
    }
    
    private final ClusterModel<T> clusters;
    private final FeatureTreeSimSet<T,Entry> leaders;
    private final Cache<Long, Optional<Entry>> cache;
    private static final int CAPACITY_EXCEEDED_SQUELCH = 100;
    private static final int CAPACITY_EXCEEDED_RATE = 500000;
    
    public TreeLeaderIndexer(ClusterModel<T> clusters) {
        // Defaults: tree height 3, at most 800000 nodes, and 5000 cached lookups.
        this(clusters, 3, 800000, 5000);
    }
    
    public TreeLeaderIndexer(ClusterModel<T> clusters, int maxHeight, int maxNodes, int cacheSize) {
        this.clusters = clusters;
        this.leaders = new FeatureTreeSimSet<>(maxHeight, maxNodes);
        this.cache = Caffeine.newBuilder().maximumSize(cacheSize).build();
        LogInsightMetrics.getInstance().createGauge(this.getClass(), "leader-tree-node-count", new Gauge<Integer>() {
            @Override
            public Integer value() {
                return leaders.getNodeCount();
            }
        });
        LogInsightMetrics.getInstance().createGauge(this.getClass(), "local-event-type-count", new Gauge<Long>() {
            @Override
            public Long value() {
                return clusters.size();
            }
        });
    }
    
    private Entry wrap(LeoLeader<T> leader) {
        return new Entry(leader);
    }

    private Entry wrap(FeatureVector<T> features) {
        return new Entry(features);
    }
    
    @Override
    public Pair<Boolean, Long> lookup(FeatureVector<T> instance, double minSim, int ignoredRemoveMe) {
        Entry query = wrap(instance);
        // On a miss the tree is searched with 1.0 - minSim (e.g. minSim 0.8 passes 0.2), and the
        // Optional result is stored. A repeated query with the same guid therefore skips the tree
        // even when nothing was found, and it reuses that result even if minSim differs.
        Optional<Entry> leader = cache.get(query.getId(), key -> leaders.get(query, 1.0 - minSim));
        boolean found = leader.isPresent();
        // The id is null when nothing is found.
        return new Pair<>(found, found ? leader.get().getId() : null);
    }
    
    /**
     * Counts every capacity failure since construction; it is used only to throttle logging.
     */
    private long capacityExceededWarnings = 0L;
    @Override
    public void indexLeader(LeoLeader<T> leader) {
        try {
            leaders.add(wrap(leader));
            // Runs only if the add succeeded, and drops a cached lookup keyed by this leader's
            // guid.
            cache.invalidate(leader.getGuid());
        } catch (FeatureTreeSimSet.CapacityExceededException e) {
            capacityExceededWarnings++;
            // The first 100 failures are logged, then only every 500000th. For example, warnings
            // 101 to 499999 are silent and warning 500000 is logged.
            if (capacityExceededWarnings <= CAPACITY_EXCEEDED_SQUELCH || capacityExceededWarnings % CAPACITY_EXCEEDED_RATE == 0) {
                LeoGuid g = new LeoGuid((short) 4, leader.getGuid());
                logger.warn("Index capacity exceeded while adding new leader " + EventTypeUtil.forLog(g) + " (" + clusters.size() + " clusters; " + capacityExceededWarnings + " warnings)");
            }
        }
    }
    
    @Override
    public void removeLeader(LeoLeader<T> leader) {
        leaders.remove(wrap(leader));
        // Cache keys are query guids, not leader guids, so every cached value is scanned and each
        // one pointing at the removed leader is invalidated. The cost grows with the cache size.
        for (Map.Entry<Long, Optional<Entry>> mapEntry: cache.asMap().entrySet()) {
            Optional<Entry> e = mapEntry.getValue();
            if (e.isPresent() && e.get().getId() == leader.getGuid()) {
                cache.invalidate(mapEntry.getKey());
            }
        }
    }
    
    @Override
    public int size() {
        return leaders.size();
    }

    private static final Logger logger = CustomLogger.getLogger(TreeLeaderIndexer.class);
}
