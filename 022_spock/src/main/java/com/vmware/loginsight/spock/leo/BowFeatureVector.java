/*
 * Stores token hashes as a sorted Long array. It derives a 64-bit identity by feeding each value,
 * in sorted order, to a 32-bit Murmur3 hasher. Equality and hashCode both rest on that identity,
 * which is computed on first use and cached.
 */
package com.vmware.loginsight.spock.leo;

import com.google.common.collect.Iterators;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.vmware.loginsight.spock.util.FeatureVector;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Implementation of FeatureVector interface suitable for representing
 * sets of tokens stored as a sorted array of long (64-bit) integers suitable for
 * low overhead usage.
 */
public class BowFeatureVector implements FeatureVector<Long> {

   public BowFeatureVector(Long[] features) {
      // Sorts the caller's array in place, so the same set of hashes gives the same order and
      // hence the same guid whatever the input order.
      Arrays.sort(features);
      this.features = features;
   }

   @Override
   public int size() {
      return features.length;
   }

   @Override
   public Iterator<Long> iterator() {
      return Iterators.forArray(features);
   }

   @Override
   public Long[] asArray() {
      return features;
   }

   @Override
   public boolean equals(final Object o) {
      if (!(o instanceof BowFeatureVector)) {
         return false;
      }
      final BowFeatureVector other = (BowFeatureVector)o;
      // Compares guids only, not array contents.
      return generateGuid() == other.generateGuid();
   }

   @Override
   public int hashCode() {
      return (int) generateGuid();
   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder();
      for (final long l : this) {
         sb.append(String.format("0x%16x ", l));
      }
      return sb.toString();
   }

   /**
    * return a hash guid.
    */
   @Override
   public long generateGuid() {
      // Computed once on first call; the 32-bit hash is widened with padToLong, and an empty array
      // still hashes to a fixed value.
      if (guid == null) {
         Hasher hasher = getHashFunction().newHasher();
         for (Long t : this) {
            hasher.putLong(t);
         }
         guid = hasher.hash().padToLong();
      }
      return guid;
   }

   private HashFunction getHashFunction() {
      return Hashing.murmur3_32();
   }

   private final Long[] features;
   private Long guid;
}
