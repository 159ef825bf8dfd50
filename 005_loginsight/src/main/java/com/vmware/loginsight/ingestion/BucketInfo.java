package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.config.DataPartitionDef;
import com.vmware.loginsight.indexing.CommitMetaData;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Snapshot of one bucket's index entry. Fields are final, but the BucketId they hold can still be
 * changed by its setters.
 */
public class BucketInfo {
      /**
       * The identifier of the partition where the bucket belongs
       */
      public final String partitionId;
      /**
       * The identifier of the bucket
       */
      public final BucketId bucketId;
      /**
       * The status of the bucket
       */
      public final BucketStatus status;
      /**
       * The size occupied by the bucket
       */
      public final long size;
      /**
       * The commit meta data associated with the bucket; may be null
       */
      public final CommitMetaData cmd;

      public BucketInfo(String partitionId, BucketId bucketId, BucketStatus status, long size, CommitMetaData cmd) {
         this.partitionId = partitionId;
         this.bucketId = bucketId;
         this.status = status;
         this.size = size;
         this.cmd = cmd;
      }

      /**
       * Assigns the bucket to the default partition.
       */
      public BucketInfo(BucketId bucketId, BucketStatus status, long size, CommitMetaData cmd) {
         this(DataPartitionDef.getDefaultPartitionId(), bucketId, status, size, cmd);
      }

      /**
       * Used when only the ID is known: status is null and size is -1.
       */
      public BucketInfo(BucketId bucketId) {
         this(bucketId, null, -1L, null);
      }

      public static String niceBucketCreateTime(BucketId id) {
         // A new formatter per call, because SimpleDateFormat is not thread-safe. It uses the
         // default time zone, and a single S prints milliseconds unpadded, e.g. 5 ms as ".5".
         SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ");
         return f.format(new Date(id.getCreateTime()));
      }

      public String toString() {
         return String.format("{partition=%s, id=%s, status=%s created=%s size=%d cmd=[%s]}",
               partitionId, bucketId.getUuid(), status, niceBucketCreateTime(bucketId), size, cmd == null ? "NULL" : cmd.toString());
      }
   }
