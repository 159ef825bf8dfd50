/*
 * Keeps one Lucene document per storage bucket, holding its partition, uuid, create time, status,
 * size and any commit metadata, and answers every lookup by scanning all live documents. Writes go
 * through a single IndexWriter that exists only when the index is opened for write. Each update
 * deletes the bucket's documents by uuid and then adds a fresh one, and none of it is visible to
 * lookups until commit() is called. Each lookup opens its own DirectoryReader, which sees only
 * committed data, and closes it afterwards. Opening a reader is retried once per second until the
 * wait budget is spent.
 */
package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.EnumUtils;
import com.vmware.loginsight.config.DataPartitionDef;
import com.vmware.loginsight.indexing.CommitMetaData;
import com.vmware.loginsight.indexing.IBucketCommitMetadataWriter;
import com.vmware.loginsight.indexing.Indexer;
import com.vmware.loginsight.ingestion.store.Directories;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.repository.RepositoryAccessUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NoLockFactory;
import org.apache.lucene.store.NoSuchDirectoryException;
import org.apache.lucene.util.Bits;

public class BucketIndex implements IBucketCommitMetadataWriter {
   private static final Logger logger = CustomLogger.getLogger(BucketIndex.class);

   private static final String BUCKET_PARTITION_ID_FIELD = "partitionid";
   private static final String BUCKET_ID_FIELD = "uuid";
   private static final String BUCKET_TIME_FIELD = "time";
   private static final String BUCKET_STATUS_FIELD = "status";
   private static final String BUCKET_SIZE_FIELD = "size";
   /**
    * Default wait budget for openReader; at the 1000 ms poll interval it allows 10000 / 1000 = 10
    * retries after the first failed open.
    */
   private static final long MAX_WAIT_TIME_MILLIS = 10000;
   private static final long POLL_INTERVAL_MILLIS = 1000;

   /**
    * Set once by init; closed in close() only when shouldCloseDir is true.
    */
   private Directory indexDir;
   /**
    * Null means the index was opened read-only; every mutating method checks this, directly or
    * through removeBucketId, before touching the writer.
    */
   private IndexWriter indexWriter;
   private long waitTimeoutMillis;
   /**
    * True only when the constructor opened the directory itself, so a caller-supplied Directory
    * stays owned by the caller.
    */
   private boolean shouldCloseDir;

   /**
    * Statuses counted as valid; RETIRING and RETIRED entries are excluded from every "valid"
    * query.
    */
   protected static final Set<BucketStatus> VALID_BUCKETS = CollectionUtils.set(
         BucketStatus.ACTIVE,
         BucketStatus.INACTIVE,
         BucketStatus.ARCHIVING,
         BucketStatus.ARCHIVED);
   /**
    * Used by the "all" queries; an entry whose status is outside this set is skipped by them.
    */
   protected static final Set<BucketStatus> ALL_BUCKETS = CollectionUtils.set(
         BucketStatus.ACTIVE,
         BucketStatus.INACTIVE,
         BucketStatus.ARCHIVING,
         BucketStatus.ARCHIVED,
         BucketStatus.RETIRING,
         BucketStatus.RETIRED);

   /**
    * Create a bucket index object
    * @param write whether this bucket index is opened for write
    * @param waitTimeoutMillis on opening for read/write, if an exception is thrown
    *                        retry the operation every (1000 milliseconds) for (waitTimeoutMillis) millis before failing
    * @throws IOException
    */
   public BucketIndex(boolean write, long waitTimeoutMillis) throws IOException {
      // Read-only use does not create the directory here; openReader turns a missing index or
      // directory into a null reader, which the queries report as no buckets.
      File dir = new File(RepositoryAccessUtils.getBucketIndexDir());

      if (write && !dir.exists()) {
         if (!dir.mkdirs()) {
            throw new IOException("Cannot create repository bucket directory " + dir.getAbsolutePath());
         }
      }

      // Opened without Lucene locking, and passed with shouldCloseDir true because this object
      // owns the directory it opened.
      Directory indexDir = Directories.openFSDirectory(dir, NoLockFactory.getNoLockFactory());
      init(write, indexDir, waitTimeoutMillis, true);
   }

   public BucketIndex(boolean write) throws IOException {
      this(write, MAX_WAIT_TIME_MILLIS);
   }

   /**
    * The caller keeps ownership of indexDir, so close() leaves it open.
    */
   public BucketIndex(boolean write, Directory indexDir) throws IOException {
      init(write, indexDir, MAX_WAIT_TIME_MILLIS, false);
   }

   public BucketIndex(boolean write, Directory indexDir, long waitTimeoutMillis) throws IOException {
      init(write, indexDir, waitTimeoutMillis, false);
   }

   private void init(boolean write, Directory indexDir, long waitTimeoutMillis, boolean shouldCloseDir) throws IOException {
      this.indexDir = indexDir;
      // The writer is created eagerly, so write mode fails in the constructor if Indexer cannot
      // open a writer on the directory.
      this.indexWriter = write ? Indexer.newIndexWriter(indexDir) : null;
      this.waitTimeoutMillis = waitTimeoutMillis;
      this.shouldCloseDir = shouldCloseDir;
   }
   
   public Directory getDirectory() {
	   return this.indexDir;
   }

   /**
    * Registers a bucket as ACTIVE with size 0 under the given partition; any earlier entry with
    * the same uuid is replaced, and nothing is visible until commit().
    */
   public synchronized void addNewBucket(String partitionId, BucketId bucketId) throws IOException {
      if (indexWriter == null) {
         throw new IllegalStateException("Bucket index is opened for read-only.");
      }
      // All three values are non-null, so setBucketStatus skips the lookup of an existing entry
      // and carries over no commit metadata.
      setBucketStatus(bucketId, partitionId, BucketStatus.ACTIVE, 0L);
   }

   public synchronized void addNewBucket(BucketId bucketId) throws IOException {
      // Buckets added through this overload go to the default partition.
      addNewBucket(DataPartitionDef.getDefaultPartitionId(), bucketId);
   }

   public List<BucketId> getValidBucketIds() throws IOException {
      List<BucketInfo> buckets = getValidBucketInfos();
      List<BucketId> ids = new ArrayList<>(buckets.size());
      for (BucketInfo bucket : buckets) {
         ids.add(bucket.bucketId);
      }
      return ids;
   }

   /**
    * Groups valid buckets by partition; a partition with no valid bucket has no key, rather than
    * an empty list.
    */
   public Map<String, List<BucketId>> getValidBucketIdsMap() throws IOException {
      Map<String, List<BucketId>> result = new HashMap<>();
      List<BucketInfo> buckets = getValidBucketInfos();
      for (BucketInfo bucket : buckets) {
         result.computeIfAbsent(bucket.partitionId, pId -> new ArrayList<>()).add(bucket.bucketId);
      }
      return result;
   }

   /**
    * partitionId must be non-null, since it is the receiver of equals.
    */
   public List<BucketInfo> getPartitionValidBucketInfos(String partitionId) throws IOException {
      List<BucketInfo> result = new ArrayList<>();
      List<BucketInfo> buckets = getValidBucketInfos();
      for (BucketInfo bucket : buckets) {
         if (partitionId.equals(bucket.partitionId)) {
            result.add(bucket);
         }
      }
      return result;
   }

   public List<BucketInfo> getValidBucketInfos() throws IOException {
      return getBucketsInfo(VALID_BUCKETS);
   }

   /**
    * Checks the same four statuses as VALID_BUCKETS; a missing entry and a failed index read both
    * yield false instead of an exception.
    */
   public boolean isValidBucket(BucketId bucketId) {
      try {
         BucketInfo info = getBucketInfo(bucketId);
         if (info == null) {
            return false;
         }
         return info.status == BucketStatus.ACTIVE ||
                info.status == BucketStatus.INACTIVE ||
                info.status == BucketStatus.ARCHIVING ||
                info.status == BucketStatus.ARCHIVED;
      } catch (IOException e) {
         return false;
      }
   }

   public List<BucketId> getAllBucketIds() throws IOException {
      List<BucketInfo> buckets = getBucketsInfo(ALL_BUCKETS);
      List<BucketId> ids = new ArrayList<>(buckets.size());
      for (BucketInfo bucket : buckets) {
         ids.add(bucket.bucketId);
      }
      return ids;
   }

   /**
    * Keys are bucket uuids; if the index holds two entries with the same uuid, the later one in
    * scan order wins.
    */
   public Map<String, BucketInfo> getAllBucketInfosMap() throws IOException {
      long start = System.currentTimeMillis();
      Map<String, BucketInfo> map = new HashMap<>();
      List<BucketInfo> buckets = getBucketsInfo(ALL_BUCKETS);
      for (BucketInfo b: buckets) {
         map.put(b.bucketId.getUuid(), b);
      }
      logger.debug("getAllBucketInfosMap took " + (System.currentTimeMillis() - start) + " ms");
      return map;
   }

   /**
    * Finds the entry by a linear scan of every live document and returns the first one whose uuid
    * matches and whose time, status, size and metadata all parse. Unparseable matches are logged
    * and skipped, so the scan goes on to any later entry with the same uuid. Returns null when
    * nothing matches or the reader cannot be opened.
    */
   public BucketInfo getBucketInfo(BucketId bucketId) throws IOException {
      IndexReader reader = openReader();
      if (reader == null) {
         logger.warn("Failed to open Bucket Index reader when trying to get info for bucket " + bucketId.getUuid());
         return null;
      }
      try {
         for (AtomicReaderContext arc: reader.leaves()) {
            AtomicReader ar = arc.reader();
            Bits live = ar.getLiveDocs();

            for (int doc = 0; doc < ar.maxDoc(); doc++) {
               // A null live-docs bitset means the segment has no deletions; otherwise deleted
               // documents still sit below maxDoc and must be skipped.
               if (live != null && !live.get(doc)) {
                  continue;
               }

               Document bucketDoc = ar.document(doc);
               String uuid = bucketDoc.getField(BUCKET_ID_FIELD).stringValue();
               if (!uuid.equals(bucketId.getUuid())) {
                  continue;
               }

               IndexableField partitionIdField = bucketDoc.getField(BUCKET_PARTITION_ID_FIELD);
               // Entries stored without a partition field are reported as belonging to the default
               // partition.
               String partitionId = DataPartitionDef.getDefaultPartitionId();
               if (partitionIdField != null) {
                  partitionId = partitionIdField.stringValue();
               }

               String ts = bucketDoc.getField(BUCKET_TIME_FIELD).stringValue();
               long time = 0;
               try {
                  time = Long.parseLong(ts);
               } catch (NumberFormatException nfe) {
                  logger.error("Invalid create time for bucket " + uuid, nfe);
                  continue;
               }

               String s = bucketDoc.getField(BUCKET_STATUS_FIELD).stringValue();
               BucketStatus status = null;
               try {
                  status = EnumUtils.safeEnumFromStr(BucketStatus.class, s);
               } catch (Exception e) {
                  logger.error("Invalid status " + s + " for bucket " + uuid, e);
                  continue;
               }

               String strSize = bucketDoc.getField(BUCKET_SIZE_FIELD).stringValue();
               long size = 0;
               try {
                  size = Long.parseLong(strSize);
               } catch (NumberFormatException nfe) {
                  logger.error("Invalid size for bucket " + uuid, nfe);
                  continue;
               }

               CommitMetaData cmd = null;
               try {
                  cmd = CommitMetaData.loadFrom(bucketDoc);
               } catch (NumberFormatException nfe) {
                  logger.error("Invalid Commit Meta Data for bucket " + uuid, nfe);
                  continue;
               }

               // The returned id pairs the caller's uuid with the stored create time, not the time
               // carried by the caller's BucketId.
               return new BucketInfo(partitionId, new BucketId(bucketId.getUuid(), time), status, size, cmd);
            }
         }
      } finally {
         // Runs on every path, including the early return of a match, so each lookup releases its
         // reader.
         reader.close();
      }
      return null;
   }

   /**
    * Will set the status of a bucket. Parameters passed as null will be taken from the existing entry
    * @param bucketId bucket to set status
    * @param nullablePartitionId partition of the bucket
    * @param nullableStatus new status for the bucket
    * @param nullableSize new bucket size
    */
   public synchronized void setBucketStatus(
         BucketId bucketId,
         String nullablePartitionId,
         BucketStatus nullableStatus,
         Long nullableSize) throws IOException, CannotFindBucketException {
      // Attempt to find existing row only if any of the values is not set
      BucketInfo existing = null;
      // A lookup happens only when some value must be filled in, and it reads committed data. A
      // bucket added but not yet committed therefore raises CannotFindBucketException here. When
      // all three values are given, existing stays null and the old entry's commit metadata is not
      // copied.
      if (nullablePartitionId == null || nullableStatus == null || nullableSize == null) {
         existing = getBucketInfo(bucketId);
         if (existing == null) {
            throw new CannotFindBucketException(bucketId);
         }
         if (nullablePartitionId == null) {
            nullablePartitionId = existing.partitionId;
         }
         if (nullableStatus == null) {
            nullableStatus = existing.status;
         }
         if (nullableSize == null) {
            nullableSize = existing.size;
         }
      }

      // Deleting by uuid before adding keeps at most one entry per bucket after commit; it also
      // throws IllegalStateException in read-only mode before indexWriter is used below.
      removeBucketId(bucketId);

      Document doc = new Document();
      // doc has no need to be analyzed while being inserted

      doc.add(new StringField(BUCKET_PARTITION_ID_FIELD, nullablePartitionId, Field.Store.YES));
      // StringField indexes the uuid as one untokenized term, which is what lets the exact Term in
      // removeBucketId match it.
      doc.add(new StringField(BUCKET_ID_FIELD, bucketId.getUuid(), Field.Store.YES));
      // The create time comes from the passed BucketId, not from the existing entry.
      doc.add(new StringField(BUCKET_TIME_FIELD, String.valueOf(bucketId.getCreateTime()), Field.Store.YES));
      doc.add(new StringField(BUCKET_STATUS_FIELD, nullableStatus.toString(), Field.Store.YES));
      doc.add(new StringField(BUCKET_SIZE_FIELD, Long.toString(nullableSize), Field.Store.YES));
      // Commit metadata is copied only when it was loaded and reports itself non-empty.
      if (existing != null && existing.cmd != null && existing.cmd.isNonEmpty()) {
         existing.cmd.writeTo(doc);
      }
      indexWriter.addDocument(doc);
   }

   public synchronized void setBucketStatus(
         BucketId bucketId,
         BucketStatus nullableStatus,
         Long nullableSize) throws IOException, CannotFindBucketException {
      // The bucket keeps the partition of its committed entry. One not committed yet, e.g. just
      // added by addNewBucket(BucketId), is in the default partition.
      BucketInfo existing = getBucketInfo(bucketId);
      // Passing a non-null partition means the inner overload looks the entry up again only if
      // status or size is null; for example, (id, INACTIVE, null) reads the index twice.
      setBucketStatus(bucketId, existing != null ? existing.partitionId : DataPartitionDef.getDefaultPartitionId(),
            nullableStatus, nullableSize);
   }

   /**
    * Replaces only the commit metadata, keeping the partition, status and size from the committed
    * entry. A bucket with no committed entry is logged and left untouched rather than raising an
    * error.
    */
   @Override
   public synchronized void setBucketCommitMetadata(BucketId bucketId, CommitMetaData cmd) throws IOException {
      logger.info(String.format("Request to set commit metadata for bucket [%s] to [%s]", bucketId, cmd));
      BucketInfo existing = getBucketInfo(bucketId);
      if (existing == null) {
         logger.error(String.format("Cannot set metadata for bucket %s because no existing entry was found in index", bucketId));
         return;
      }
      removeBucketId(bucketId);

      Document doc = new Document();
      doc.add(new StringField(BUCKET_PARTITION_ID_FIELD, existing.partitionId, Field.Store.YES));
      doc.add(new StringField(BUCKET_ID_FIELD, bucketId.getUuid(), Field.Store.YES));
      doc.add(new StringField(BUCKET_TIME_FIELD, String.valueOf(bucketId.getCreateTime()), Field.Store.YES));
      doc.add(new StringField(BUCKET_STATUS_FIELD, existing.status.toString(), Field.Store.YES));
      doc.add(new StringField(BUCKET_SIZE_FIELD, Long.toString(existing.size), Field.Store.YES));
      // Written unconditionally, unlike setBucketStatus, which skips empty metadata; cmd must be
      // non-null.
      cmd.writeTo(doc);
      indexWriter.addDocument(doc);
   }

   /**
    * Deletes every document carrying this uuid; the deletion is buffered in the writer and takes
    * effect for readers only after commit().
    */
   public synchronized void removeBucketId(BucketId bucketId) throws IOException {
      if (indexWriter == null) {
         throw new IllegalStateException("Bucket index is opened for read-only");
      }
      indexWriter.deleteDocuments(new Term(BUCKET_ID_FIELD, bucketId.getUuid()));
   }

   /**
    * Commit bucket index. A client is free to decide when to call commit()
    * @throws IOException
    */
   @Override
   public synchronized void commit() throws IOException {
      if (indexWriter == null) {
         throw new IllegalStateException("Bucket index is opened for read-only");
      }
      indexWriter.commit();
   }

   public synchronized void close() throws IOException {
      if (indexWriter != null) {
         // The writer is closed before the directory it writes to.
         indexWriter.close();
      }
      if (shouldCloseDir) {
         indexDir.close();
      }
   }

   /**
    * Returns the entries whose status is in the given set, in segment and document order, or an
    * empty list when no reader can be opened. Status is parsed first so unwanted entries are
    * dropped before their other fields are read. Unlike getBucketInfo, a status that maps to null
    * is skipped without logging.
    */
   public List<BucketInfo> getBucketsInfo(Set<BucketStatus> statuses) throws IOException {
      List<BucketInfo> buckets = new ArrayList<>();
      IndexReader reader = openReader();
      if (reader == null) {
         return buckets;
      }

      try {
         for (AtomicReaderContext arc: reader.leaves()) {
            AtomicReader ar = arc.reader();
            Bits live = ar.getLiveDocs();

            for (int doc = 0; doc < ar.maxDoc(); doc++) {
               if (live != null && !live.get(doc)) {
                  continue;
               }

               Document bucketDoc = ar.document(doc);
               String s = bucketDoc.getField(BUCKET_STATUS_FIELD).stringValue();

               BucketStatus status = EnumUtils.safeEnumFromStr(BucketStatus.class, s);
               if (status == null || !statuses.contains(status)) {
                  continue;
               }

               IndexableField partitionIdField = bucketDoc.getField(BUCKET_PARTITION_ID_FIELD);
               String partitionId = DataPartitionDef.getDefaultPartitionId();
               if (partitionIdField != null) {
                  partitionId = partitionIdField.stringValue();
               }
               String uuid = bucketDoc.getField(BUCKET_ID_FIELD).stringValue();
               String ts = bucketDoc.getField(BUCKET_TIME_FIELD).stringValue();
               long time = 0;
               try {
                  time = Long.parseLong(ts);
               } catch (NumberFormatException nfe) {
                  logger.error("Invalid create time for bucket " + uuid, nfe);
                  continue;
               }
               String strSize = bucketDoc.getField(BUCKET_SIZE_FIELD).stringValue();
               long size = 0;
               try {
                  size = Long.parseLong(strSize);
               } catch (NumberFormatException nfe) {
                  logger.error("Invalid size for bucket " + uuid, nfe);
                  continue;
               }
               CommitMetaData cmd = null;
               try {
                  cmd = CommitMetaData.loadFrom(bucketDoc);
               } catch (NumberFormatException nfe) {
                  logger.error("Invalid Commit Meta Data for bucket " + uuid, nfe);
                  continue;
               }

               // Builds the id from the stored uuid and create time.
               BucketInfo bi = new BucketInfo(partitionId, new BucketId(uuid, time), status, size, cmd);
               buckets.add(bi);
            }
         }
      } finally {
         reader.close();
      }

      return buckets;
   }

   protected List<BucketId> getBucketIds(BucketStatus status) throws IOException {
      // A one-element set, so only entries with exactly this status are returned.
      Set<BucketStatus> desired = new HashSet<>(Collections.singletonList(status));
      List<BucketInfo> buckets = getBucketsInfo(desired);
      List<BucketId> result = new ArrayList<>(buckets.size());
      for (BucketInfo bucket : buckets) {
         result.add(bucket.bucketId);
      }
      return result;
   }

   /**
    * Same grouping as getValidBucketIdsMap, but for a single status.
    */
   protected Map<String, List<BucketId>> getBucketIdsMap(BucketStatus status) throws IOException {
      Set<BucketStatus> desired = new HashSet<>(Collections.singletonList(status));
      List<BucketInfo> buckets = getBucketsInfo(desired);
      Map<String, List<BucketId>> result = new HashMap<>();
      for (BucketInfo bucket : buckets) {
         result.computeIfAbsent(bucket.partitionId, partId -> new ArrayList<>()).add(bucket.bucketId);
      }
      return result;
   }

   /**
    * Returns a new reader that the caller must close, or null when the index or directory does not
    * exist. Other failures are retried every POLL_INTERVAL_MILLIS. With integer division, 10000 ms
    * gives 10 retries, so up to 11 attempts. Any budget under 1000 ms gives 0 retries, so the
    * first failure is thrown.
    */
   private DirectoryReader openReader() throws IOException {
      DirectoryReader reader = null;
      long tries = waitTimeoutMillis / POLL_INTERVAL_MILLIS;
      while (reader == null) {
         try {
            reader = DirectoryReader.open(indexDir);
         } catch (IndexNotFoundException | NoSuchDirectoryException e) {
            logger.warn("Failed to open bucket index", e);
            // A missing index is reported at once as no reader, without retrying.
            return null;
         } catch (Exception e) {
            if (tries <= 0) {
               throw new IOException("Failed to open bucket index", e);
            }
            try {
               // retry opening indexReader
               Thread.sleep(POLL_INTERVAL_MILLIS);
               tries--;
            } catch (InterruptedException ie) {
               // An interrupt during the wait ends the retries and is reported as an IOException
               // that carries the open failure as its cause.
               throw new IOException("Failed to open bucket index", e);
            }
         }
      }
      return reader;
   }
}
