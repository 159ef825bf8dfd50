package com.vmware.loginsight.commons.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.base.Function;

/**
 * Class implements memoization idiom, using Caffeine as underlying store.
 */
public class Memoizer<T, U> {

   private final LoadingCache<T, U> data;
   private final Function<U, Iterable<T>> expander;
   private static final int DEFAULT_CAPACITY = 100;

   /**
    * This is a map for storing key/value pairs
    *
    * @param function
    *           function/method that recovers the state or value based on input
    *           key
    */
   public Memoizer(Function<T, U> function) {
      this(DEFAULT_CAPACITY, function, null);
   }

   /**
    * This is a map for storing key/value pairs
    *
    * @param function  Method that is invoked to retrieve definitive value for the key.
    * @param capacity  maximal number of entities in the memorizer.
    * @param expander  Function, called for cache expansion upon computing the given key's value.
    */
   public Memoizer(int capacity,
                   Function<T, U> function,
                   Function<U, Iterable<T>> expander) {
      // Values are computed on demand by function. capacity bounds the entry count, beyond which
      // Caffeine evicts entries.
      this.expander = expander;
      data = Caffeine.newBuilder().maximumSize(capacity).build(new CacheLoader<T, U>() {
         @Override
         public U load(T key) {
            return function.apply(key);
         }

      });
   }

   private void expand(T key, U value) {
      for (T other : expander.apply(value)) {

         // avoid override existing pair
         if (!key.equals(other)) {
            data.put(other, value);
         }
      }
   }

   /**
    * Method that returns the state/value based on index
    *
    * @param t
    *           Key for the value
    * @return value retrieved using the key
    */
   public U retrieve(T t) {
      // On a miss this calls function in the calling thread. If function returns null, retrieve
      // returns null and nothing is stored.
      U value = data.getIfPresent(t);
      if (value == null) {
         value = data.get(t);
         if (value != null && expander != null) {

            // Lets one computation fill other keys. Example: if key a yields v and the expander
            // returns [a, b], then b maps to v and a later retrieve(b) skips function.
            expand(t, value);
         }
      }
      return value;
   }

   public void clear() {
      data.invalidateAll();
   }

   /**
    * Returns the live cache, so writes made through it are seen by retrieve.
    */
   public Cache<T, U> getData() {
      return data;
   }
}
