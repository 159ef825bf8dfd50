/*
 * Serializable pairing of a bucket ID with a long offset, where equality compares both fields.
 */
package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.BucketId;

import java.io.Serializable;
import java.util.Objects;

public class BucketOffset implements Serializable {
   private static final long serialVersionUID = 1L;
   public final BucketId bucketId;
   public long offset;

   public BucketOffset(BucketId bucketId, long offset) {
      this.bucketId = bucketId;
      this.offset = offset;
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof BucketOffset)) {
         return false;
      }
      BucketOffset that = (BucketOffset) obj;
      return Objects.equals(this.bucketId, that.bucketId) && this.offset == that.offset;
   }

   @Override
   public int hashCode() {
      // Folds the offset's high and low 32-bit halves in separately, so offset 0x100000002
      // contributes 1 and then 2. Because offset is mutable, changing it alters the hash of an
      // instance already stored in a hash collection.
      int hash = bucketId.hashCode();
      hash = hash * 31 + (int) (offset >> 32);
      hash = hash * 31 + (int) (offset & 0xffffffffl);
      return hash * 31;
   }

   @Override
   public String toString() {
      return String.format("(%s, %d)", bucketId.getUuid(), offset);
   }
}
