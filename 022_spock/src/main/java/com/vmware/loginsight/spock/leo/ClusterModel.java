/*
 * Keeps the local cluster leaders in a size-bounded Caffeine cache keyed by guid and mirrors each
 * one in a LeaderIndexer used for similarity lookup. It also tracks which guids were created or
 * updated since they were last collected. A load stage moves to HIGH when size reaches maxLeaders,
 * back to NORMAL when removals bring it to 90% of that, and to OVERFLOW on size eviction above
 * maxLeaders; new leaders are accepted only in NORMAL. Adds and the drain of updated share
 * updatedLock, while removeLeader locks the model itself.
 */
package com.vmware.loginsight.spock.leo;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.RemovalListener;
import com.google.common.collect.Sets;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.util.EventTypeUtil;
import com.vmware.loginsight.spock.util.FeatureVector;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class ClusterModel<T extends Comparable<T>> implements RemovalListener<Long, LeoLeader<T>>
{
   private static final int DEFAULT_CACHE_CONCURRENCY = 4;

   /**
    * NORMAL admits new leaders, HIGH keeps merging existing ones but drops new ones, and OVERFLOW
    * is entered when the cache evicts by size above highLevel.
    */
   private enum Stage { NORMAL, HIGH, OVERFLOW};

   public ClusterModel()
   {
      this(Leo.VERSION);
   }

   public ClusterModel(short version)
   {
      // Defaults are 75000 leaders, index height 3, 800000 index nodes, index cache 5000 and
      // concurrency 4.
      this(version, 75000, 3, 800000, 5000, DEFAULT_CACHE_CONCURRENCY);
   }

   public ClusterModel(long maxLeaders) {
      this(maxLeaders, 3, 800000, 5000);
   }

   public ClusterModel(long maxLeaders, int indexMaxHeight, int indexMaxNodes, int cacheSize) {
      this(Leo.VERSION, maxLeaders, indexMaxHeight, indexMaxNodes, cacheSize, DEFAULT_CACHE_CONCURRENCY);
   }

   public ClusterModel(long maxLeaders, int concurrencyLevel) {
      this(Leo.VERSION, maxLeaders, 3, 800000, 5000, concurrencyLevel);
   }

   public ClusterModel(short version, long maxLeaders, int indexMaxHeight, int indexMaxNodes, int cacheSize, int concurrencyLevel) {
      this.highLevel = maxLeaders;
      // Example: maxLeaders 75000 gives normalLevel 67500 and overflowLevel 90000. The cache is
      // capped at overflowLevel, so size eviction only starts well above the high mark.
      this.normalLevel = (long) (highLevel * 0.9);
      this.overflowLevel = (long) (highLevel * 1.2);
      this.indexer = new TreeLeaderIndexer<>(this, indexMaxHeight, indexMaxNodes, cacheSize);

      // The model is its own removal listener, so evictions also remove the leader from the index
      // and from the tracking sets.
      leaders = Caffeine.newBuilder()
         .maximumSize(overflowLevel).removalListener(this).build();
      updated = Sets.newConcurrentHashSet();
      created = Sets.newConcurrentHashSet();
      this.updatedLock = new Object();

      this.leoVersion = version;
   }

   public long getLastUpdateTimestamp() {
      return lastUpdateTimestamp;
   }

   public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
      this.lastUpdateTimestamp = lastUpdateTimestamp;
   }

   public void addOrUpdateLeaders(Iterable<LeoLeader<T>> newLeaders)
   {
      synchronized (updatedLock)
      {
         for (final LeoLeader<T> newLeader : newLeaders)
         {
            addOrUpdateLeader(newLeader, true);
         }
      }
   }

   private void addOrUpdateLeader(LeoLeader<T> newLeader, boolean pushToRemote) {
      // A known guid merges first time, last time and count delta into the stored leader. An
      // unknown guid is indexed and stored as a new LeoLeader built from the argument.
      final LeoLeader<T> leader = leaders.getIfPresent(newLeader.getGuid());
      if (leader == null) {
         // Outside NORMAL a new leader is dropped: it is not indexed, stored or recorded as
         // created.
         if (currentStage.equals(Stage.NORMAL)) {
            indexer.indexLeader(newLeader);
            leaders.put(newLeader.getGuid(), new LeoLeader<>(newLeader));
            // size is Caffeine's estimated count, so the switch to HIGH follows that estimate.
            if (size() >= highLevel) {
               setHigh();
            }

            // Remote leaders pass false so they are not reported again as local creations or
            // updates.
            if (pushToRemote) {
               addToUpdated(newLeader.getGuid(), true);
            }
         }
      } else {
         leader.updateFirstTime(newLeader.getFirstTime());
         leader.updateLastTime(newLeader.getLastTime());
         leader.incrementCountDelta(newLeader.getCountDelta());

         if (pushToRemote) {
            addToUpdated(newLeader.getGuid(), false);
         }
      }
   }

   public void addOrUpdateLeader(LeoLeader<T> newLeader) {
      synchronized (updatedLock)
      {
         addOrUpdateLeader(newLeader, true);
      }
   }

   public void addRemoteLeader(LeoLeader<T> remoteLeader) {
      synchronized (updatedLock)
      {
         addOrUpdateLeader(remoteLeader, false);
      }
   }

   /**
    * Clears the leader from cache, index and both tracking sets. Only a model in HIGH returns to
    * NORMAL, once size is at or below normalLevel.
    */
   public synchronized void removeLeader(final Long leaderInternalId)
   {
      final LeoLeader<T> leader = leaders.getIfPresent(leaderInternalId);
      if (leader != null)
      {
         leaders.invalidate(leaderInternalId);
         indexer.removeLeader(leader);
         clearUpdated(leaderInternalId);
         clearCreated(leaderInternalId);

         if (size() <= normalLevel && currentStage.equals(Stage.HIGH))
         {
            setNormal();
         }
      }
   }

   public void clearUpdated(long guid)
   {
      updated.remove(guid);
   }

   public void clearCreated(long guid)
   {
      created.remove(guid);
   }

   public void addToUpdated(long guid, boolean isNew)
   {
      if (isNew)
      {
         created.add(guid);
      } else {
         updated.add(guid);
      }
   }

   /**
    * Maps each updated guid to its count delta, which getAndClearCountDelta resets on the leader.
    * Guids whose leader has since been evicted are skipped, with a warning unless in OVERFLOW.
    * Holding updatedLock keeps adds from interleaving with the clear at the end. The created set
    * is left as is.
    */
   public Map<Long, Long> getAndClearUpdatedSet() {
      final Map<Long, Long> countDeltaMap;
      synchronized (updatedLock)
      {
         countDeltaMap = new HashMap<>();
         for (final Long guid : updated)
         {
            final LeoLeader<?> leader = getLeader(guid);
            if (leader == null)
            {
               if (!isOverflow())
               {
                  logger.warn("Updated leader " + EventTypeUtil.forLog(guid) + " does not exist");
               }
               continue;
            }
            countDeltaMap.put(guid, leader.getAndClearCountDelta());
         }
         updated.clear();
      }
      return countDeltaMap;
   }

   /**
    * Returns copies so callers can iterate while other threads change the concurrent sets.
    */
   public Set<Long> getNewClusters() {
      return new HashSet<>(created);
   }

   public Set<Long> getUpdatedSet() {
      return new HashSet<>(updated);
   }

   public Pair<Boolean,Long> lookup(final FeatureVector<T> instance, final double threshold, final int difference) {
      return indexer.lookup(instance, threshold, difference);
   }

   public long size() {
      return leaders.estimatedSize();
   }

   /**
    * Live key view of the cache rather than a snapshot.
    */
   public Collection<Long> getGuids() {
      return leaders.asMap().keySet();
   }

   public LeoLeader<T> getLeader(final long guid) {
      return leaders.getIfPresent(guid);
   }

   public Map<Long, LeoLeader<T>> getLeaders() {
      return leaders.asMap();
   }

   public LeaderIndexer<T> getIndexer() {
      return indexer;
   }

   public long getNormalLevel() {
      return normalLevel;
   }

   public boolean isNormal() {
      return currentStage.equals(Stage.NORMAL);
   }

   public boolean isHigh() {
      return currentStage.equals(Stage.HIGH);
   }

   public boolean isOverflow() {
      return currentStage.equals(Stage.OVERFLOW);
   }

   protected void setNormal() {
      logger.info("Leo local cluster model is back to NORMAL stage.");
      currentStage = Stage.NORMAL;
   }

   protected void setHigh() {
      logger.warn("Leo local cluster model is set to HIGH stage.");
      currentStage = Stage.HIGH;
   }

   /**
    * OVERFLOW is set only when size already exceeds highLevel. An eviction at or below it is just
    * logged as an early eviction.
    */
   private void setOverflow() {
      if (size() > highLevel) {
         logger.error("Leo local cluster model is set to OVERFLOW stage. Evicting at cache size: " + size());
         currentStage = Stage.OVERFLOW;
      } else {
         logger.warn("Leo leader cache early evicts at size: " + size());
      }
   }

   @Override
   public void onRemoval(Long key, LeoLeader<T> value, RemovalCause cause)
   {
      // Only size evictions are handled here; removeLeader does its own cleanup after invalidate.
      // The key may be null, so the tracking sets are cleared only when it is present.
      if (cause.equals(RemovalCause.SIZE)) {
         setOverflow();
         if (key != null)
         {
            clearUpdated(key);
            clearCreated(key);
         }
         indexer.removeLeader(value);
      }

   }

   private final Cache<Long, LeoLeader<T>> leaders;
   private final LeaderIndexer<T> indexer;

   // load stage of the model, driven by its size
   private Stage currentStage = Stage.NORMAL;

   public final short leoVersion;

   private final long highLevel;
   private final long overflowLevel;
   private final long normalLevel;

   private long lastUpdateTimestamp = 0L;

   /**
    * Guids of newly added leaders go to created and guids of merged leaders go to updated; both
    * sets are concurrent.
    */
   private final Set<Long> updated;
   private final Set<Long> created;
   private final Object updatedLock;

   private static final Logger logger = CustomLogger.getLogger(ClusterModel.class);
}
