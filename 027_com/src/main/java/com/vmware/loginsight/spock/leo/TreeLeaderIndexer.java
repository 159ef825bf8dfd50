/*
 * Keeps Leo leaders in a FeatureTreeSimSet so a feature vector can be matched to a leader within a
 * similarity threshold, and caches each lookup result by the query vector's guid. The cache stores
 * misses as absent Optionals as well as hits. indexLeader and removeLeader change the tree and
 * then invalidate affected cache entries so later lookups recompute. Gauges registered at
 * construction expose tree node count, cluster count and cache statistics.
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
  public static final String LEADER_TREE_NODE_COUNT = "leader-tree-node-count";
  public static final String LOCAL_EVENT_TYPE_COUNT = "local-event-type-count";
  public static final String MAPPING_CACHE_HITS = "mapping-cache-hits";
  public static final String MAPPING_CACHE_MISSES = "mapping-cache-misses";
  public static final String MAPPING_CACHE_ENTRIES = "mapping-cache-entries";

  /**
   * Tree element holding a leader's or query's feature array plus a guid; identity comes from the
   * guid alone.
   */
  private class Entry extends FeatureTreeSimSet.SortedArrayEntry<T> {
    private final long guid;

    public Entry(LeoLeader<T> leader) {
      this(leader.getFeatures().asArray(), leader.getGuid());
    }

    public Entry(FeatureVector<T> featureVector) {
      this(featureVector.asArray(), featureVector.generateGuid());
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
      // Casting truncates the guid to its low 32 bits, which is consistent with equals because
      // equal guids always hash alike.
      return (int)guid;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof TreeLeaderIndexer.Entry && guid == ((TreeLeaderIndexer.Entry) o).guid;
    }
  }

  private final ClusterModel<T> clusters;
  private final FeatureTreeSimSet<T, Entry> leaders;
  /**
   * Maps a query guid to the leader found for it, or to absent when none matched.
   */
  private final Cache<Long, Optional<Entry>> cache;

  private Gauge<?> makeGauge(String name, LogInsightMetrics.IGuageAction action) {
    return (Gauge<?>) LogInsightMetrics.getInstance().createGauge(getClass(), name, new Gauge<Long>() {
      @Override
      public Long value() {
        // Evaluated each time the gauge is read, so it reports current values.
        return action.value();
      }
    });
  }


  public TreeLeaderIndexer(ClusterModel<T> clusters) {
    // Defaults: tree height 3, at most 800000 nodes, at most 5000 cached lookups.
    this(clusters, 3, 800000, 5000);
  }

  public TreeLeaderIndexer(ClusterModel<T> clusters, int maxHeight, int maxNodes, int cacheSize) {
    this.clusters = clusters;
    this.leaders = new FeatureTreeSimSet<>(maxHeight, maxNodes);
    // recordStats is needed for the hit and miss gauges to report anything other than zero.
    this.cache = Caffeine.newBuilder()
        .recordStats()
        .maximumSize(cacheSize)
        .build();

    makeGauge(LEADER_TREE_NODE_COUNT, () -> (long)leaders.getNodeCount());
    makeGauge(LOCAL_EVENT_TYPE_COUNT, clusters::size);
    makeGauge(MAPPING_CACHE_HITS, () -> cache.stats().hitCount());
    makeGauge(MAPPING_CACHE_MISSES, () -> cache.stats().missCount());
    makeGauge(MAPPING_CACHE_ENTRIES, cache::estimatedSize);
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
    // The tree is searched with distance 1.0 - minSim, e.g. minSim 0.8 gives 0.2. The result,
    // including a miss, is cached under the query's guid.
    Optional<Entry> leader = cache.get(query.getId(), key -> leaders.get(query, 1.0 - minSim));
    boolean found = leader.isPresent();
    return new Pair<>(found, found ? leader.get().getId() : null);
  }

  private long capacityExceededWarnings = 0;
  private static final int CAPACITY_EXCEEDED_SQUELCH = 100;
  private static final int CAPACITY_EXCEEDED_RATE = 500000;

  @Override
  public void indexLeader(LeoLeader<T> leader) {
    try {
      leaders.add(wrap(leader));
      // Drops any cached result stored under this leader's guid so the next lookup with that key
      // searches the updated tree.
      cache.invalidate(leader.getGuid());
    } catch (FeatureTreeSimSet.CapacityExceededException e) {
      // The leader is left unindexed and the failure is swallowed. For example, warnings 1 to 100
      // are logged, then only the 500000th, 1000000th and so on.
      capacityExceededWarnings++;

      // Gradually reduce warning rate
      if (capacityExceededWarnings <= CAPACITY_EXCEEDED_SQUELCH ||
          capacityExceededWarnings % CAPACITY_EXCEEDED_RATE == 0) {
        LeoGuid g = new LeoGuid((short) 4, leader.getGuid());
        logger.warn("Index capacity exceeded while adding new leader " + EventTypeUtil.forLog(g) + " (" +
                    clusters.size() + " clusters; " + capacityExceededWarnings + " warnings)");
      }
    }
  }

  @Override
  public void removeLeader(LeoLeader<T> leader) {
    leaders.remove(wrap(leader));

    // O(cache size) scan for mappings that point at the removed leader
    for (Map.Entry<Long, Optional<Entry>> mapEntry: cache.asMap().entrySet()) {
      Optional<Entry> e = mapEntry.getValue();
      // Only hits for this leader are removed; absent entries and hits for other leaders remain.
      if (e.isPresent() && (e.get().getId() == leader.getGuid())) {
        cache.invalidate(mapEntry.getKey());
      }
    }
  }

  @Override
  public int size() {
    // Counts leaders in the tree, which leaves out any that failed on capacity.
    return leaders.size();
  }

  private static final Logger logger = CustomLogger.getLogger(TreeLeaderIndexer.class);
}
