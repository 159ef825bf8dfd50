/*
 * Represents one index bucket with final fields for its id, partition, time range and generation.
 * Equality and hashing use only the id, range and generation.
 */
package com.vmware.loginsight.indices;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.TimeRange;

public class IndexBucket {

   public final BucketId bucketId;
   public final String partitionId;
   public final TimeRange timeRange;
   public final long generation;

   public IndexBucket(BucketId bucket, String partition, TimeRange range, long gen) {
      this.bucketId = bucket;
      this.partitionId = partition;
      // Stores a new TimeRange built from the given one instead of keeping the caller's reference.
      this.timeRange = new TimeRange(range);
      this.generation = gen;
   }

   @Override
   public String toString() {
      return "BucketId=" + bucketId + " TimeRange=" + timeRange + " Generation=" + generation;
   }

   @Override
   public int hashCode() {
      // Merges the hashes of bucket id, time range and generation
      int hashCode = this.bucketId.hashCode();
      // This makes the hash 32*h + rangeHash; for example, h=1 and rangeHash=2 give 34.
      hashCode += hashCode * 31 + this.timeRange.hashCode();
      // Adding the long generation makes the sum a long, and the cast keeps only its low 32 bits.
      hashCode = (int) (hashCode + (hashCode * 31 + this.generation));
      return hashCode;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof IndexBucket)) {
         return false;
      }
      IndexBucket that = (IndexBucket) o;
      // partitionId is left out here as it is in hashCode, so buckets that differ only by
      // partition are equal.
      return this.bucketId.equals(that.bucketId)
        && this.generation == that.generation
        && this.timeRange.equals(that.timeRange);
   }
}
