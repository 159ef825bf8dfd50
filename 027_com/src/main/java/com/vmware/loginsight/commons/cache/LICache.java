/*
 * Wraps an Ehcache instance behind ICache, storing each value in an Element under its key.
 * retrieve counts hits and misses, and remove counts only removals the cache reports, in atomic
 * counters that need no lock. Entry, memory, disk and eviction counts come from Ehcache's
 * Statistics, copied into plain fields and refreshed under statsMutex only when the last refresh
 * is older than the tolerance given to enableStatistics. LICacheManager reaches the underlying
 * cache through getWrappedCache and names it through setName.
 */
package com.vmware.loginsight.commons.cache;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Statistics;
import net.sf.ehcache.config.CacheConfiguration;

public class LICache <K, V> implements ICache <K, V > {

   private final Ehcache wrappedCache;

   /**
    * Changed only by retrieve and remove and never reset, so clear leaves them as they were.
    */
   protected final AtomicLong numOfHits;
   protected final AtomicLong numOfMisses;
   protected final AtomicLong numOfRemovals;

   /**
    * Snapshot written only inside updateStatsIfNecessary; the getters return whatever the last
    * refresh stored.
    */
   private long numEntries = 0;
   private long numInMemoryEntries = 0;
   private long numOnDiskEntries = 0;
   private long numEvictions = 0;
   /**
    * Zero until the first refresh, so the first statistics call refreshes whenever the tolerance
    * is below the current time in milliseconds.
    */
   private long lastUpdate;
   private long statsStalenessTolerance = 0;
   private final Object statsMutex = new Object();

   /**
    * Each constant carries the matching Ehcache accuracy code, which enableStatistics passes to
    * setStatisticsAccuracy.
    */
   public enum StatisticsAccuracy {
      /**
       * The accuracy of statistics
       * should be GUARANTEED.
       */
      GUARANTEED (Statistics.STATISTICS_ACCURACY_GUARANTEED),
      /**
       * The accuracy of statistics
       * BEST_EFFORT
       */
      BEST_EFFORT (Statistics.STATISTICS_ACCURACY_BEST_EFFORT),
      /**
       * Do not collect any statistics.
       */
      NONE(Statistics.STATISTICS_ACCURACY_NONE);

      public final int value;

      private StatisticsAccuracy(int value) {
         this.value = value;
      }
   }

   public LICache(CacheConfiguration config) {
      this(new Cache(config));
   }

   public LICache(Ehcache cache) {
      this.wrappedCache = cache;
      this.numOfHits = new AtomicLong(0);
      this.numOfMisses = new AtomicLong(0);
      this.numOfRemovals = new AtomicLong(0);
   }

   @Override
   public void put(K key, V value) {
      Element element = new Element(key, value);

      this.wrappedCache.put(element);
   }

   @SuppressWarnings("unchecked")
   @Override
   public V retrieve(K key)  {
      Element element = null;

      try {
         element = wrappedCache.get(key);
      } catch (IllegalStateException ex) {
         element = null;
      }

      if (element == null) {
         //update miss counter
         this.numOfMisses.incrementAndGet();

         return null;
      }

      //update hit counter
      this.numOfHits.incrementAndGet();

      return (V)element.getObjectValue();
   }

   @Override
   public boolean contains(K key) {
      return this.wrappedCache.isKeyInCache(key);
   }

   @Override
   public void clear() {
      this.wrappedCache.removeAll();
   }

   @Override
   public void remove(K key) {
      // Ehcache returns false for an absent key, so removing a missing key leaves numOfRemovals
      // unchanged.
      if (this.wrappedCache.remove(key)) {
         //update removal counter
         this.numOfRemovals.incrementAndGet();
      }
   }

   @Override
   public void flush() {
      this.wrappedCache.flush();
   }

   @Override
   public List<K> getKeys() {
      return this.wrappedCache.getKeys();
   }

   @Override
   public String getName() {
      return this.wrappedCache.getName();
   }

   @Override
   public boolean isPersistent() {
      return this.wrappedCache.getCacheConfiguration().isDiskPersistent();
   }

   @SuppressWarnings("unchecked")
   public List<K> getKeysWithExpiryCheck() {
   return this.wrappedCache.getKeysWithExpiryCheck();
   }

   /**
    * May be up to statsStalenessTolerance milliseconds old, since it reads the snapshot after a
    * possible refresh.
    */
   public long numEntries() {
      updateStatsIfNecessary();
      return this.numEntries;
   }

   public long numEntriesInMemory() {
      updateStatsIfNecessary();
      return this.numInMemoryEntries;
   }

   public long numEntriesOnDisk() {
      updateStatsIfNecessary();
      return this.numOnDiskEntries;
   }

   public long numEvictions() {
      updateStatsIfNecessary();
      return this.numEvictions;
   }

   /**
    * Counted here rather than by Ehcache, so these ignore the statistics accuracy and staleness
    * settings.
    */
   public long numOfHits() {
      return this.numOfHits.get();
   }

   public long numOfMisses() {
      return this.numOfMisses.get();
   }

   public long numOfRemovals() {
      return this.numOfRemovals.get();
   }

   private void updateStatsIfNecessary() {
      // Read before taking the lock. Example: with a tolerance of 1000 and lastUpdate 5000, a call
      // at 5999 keeps the old values, while a call at 6000 refreshes and sets lastUpdate to 6000.
      long now = System.currentTimeMillis();

      synchronized (statsMutex) {
         if (now >= lastUpdate + statsStalenessTolerance) {
            lastUpdate = now;

            Statistics stats = this.wrappedCache.getStatistics();

            this.numEntries = stats.getObjectCount();
            this.numInMemoryEntries = stats.getMemoryStoreObjectCount();
            this.numOnDiskEntries = stats.getDiskStoreObjectCount();
            this.numEvictions = stats.getEvictionCount();
         }
      }
   }

   /**
    * Negative tolerances are rejected, and zero makes every statistics getter refresh. accuracy is
    * read only when enable is true. The tolerance is stored even when statistics are being turned
    * off.
    */
   public void enableStatistics(boolean enable, StatisticsAccuracy accuracy, long stalenessTolerance) {
      if (stalenessTolerance < 0)
         throw new IllegalArgumentException("Expect a positive value");

      if (enable) {
         this.wrappedCache.setStatisticsEnabled(true);
         this.wrappedCache.setStatisticsAccuracy(accuracy.value);
      } else {
         this.wrappedCache.setStatisticsEnabled(false);
      }

      statsStalenessTolerance = stalenessTolerance;
   }

   @Override
   public String toString() {
      return wrappedCache.toString();
   }

   protected void setName(String name) {
      wrappedCache.setName(name);
   }

   protected Ehcache getWrappedCache() {
      return this.wrappedCache;
   }
}
