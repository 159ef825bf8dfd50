/*
 * Appends batches of log messages to per-bucket repository storage, which holds two files per
 * bucket: a main file of ZLIB-compressed segment records and a partial file that collects the
 * uncompressed messages of the unfinished segment. Incoming batches first top up the partial
 * segment. Once a batch would reach the per-segment limit, the partial messages plus enough new
 * ones are written as one full main-file segment, further full segments go straight to main, and
 * any leftover starts a new partial file. A static map mirrors each bucket's partial messages in
 * memory, keyed by the bucket's string form and tagged with the main-file offset the segment will
 * occupy, so not-yet-sealed messages can be fetched. Bucket status events switch the current
 * bucket, seal it by merging its partial segment into main, or archive and delete it on background
 * executors.
 */
package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.executor.NamedExecutor;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.LogSerialization;
import com.vmware.loginsight.commons.parsedlog.SerializedSegment;
import com.vmware.loginsight.ingestion.BucketOffset;
import com.vmware.loginsight.ingestion.BucketStatus;
import com.vmware.loginsight.ingestion.BucketStatusChangeContext;
import com.vmware.loginsight.ingestion.BucketStatusListener;
import com.vmware.loginsight.ingestion.BucketStatusListenerCallback;
import com.vmware.loginsight.ingestion.store.RepositoryDirectory;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.repository.archive.Archiver;
import com.vmware.loginsight.repository.compression.CompressionAlgorithm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexOutput;

public class RepositoryWriter implements BucketStatusListener {

   private static final Logger logger = CustomLogger.getLogger (RepositoryWriter.class);

   /**
    * Labels handed to returnToPool when a serialized segment is released: the first by
    * writeAndFreeSegment, the second by appendAndRelease.
    */
   static final String SEGMENT_ID_WRITEANDFREE = RepositoryWriter.class.getSimpleName() + ".writeAndFreeSegment";
   static final String SEGMENT_ID_APPEND = RepositoryWriter.class.getSimpleName() + ".appendAndRelease";

   /**
    * Upper bound that close waits for pending bucket-removal tasks before forcing the removal pool
    * down; copied into the public, mutable maxWaitBeforeCloseMillis.
    */
   public static final long DEFAULT_MAX_WAIT_BEFORE_CLOSE_MILLIS = 10000;

   /**
    * The two version bytes inside HEADER repeat these values, 10 and 2.
    */
   public static final byte CURRENT_REPO_MAJOR_VERSION = 10;
   public static final byte CURRENT_REPO_MINOR_VERSION = 2;
   /**
    * Limit on attempts to archive a bucket whose directory cannot be located; see
    * archiveBucketDirAsynchronously for how the count is used.
    */
   public static final int MAX_RETRY_ARCHIVING_NONEXISTENT_BUCKET_DIR = 3;
   /**
    * Written at the start of both the main file and the partial file: four identifying bytes, the
    * major and minor version, then fourteen reserved zero bytes, 20 bytes in all. Every segment
    * offset in a bucket is therefore at least HEADER_LENGTH.
    */
   public static final byte[] HEADER = new byte[] { (byte)'s', (byte)'t', (byte)'r', (byte)'a', /* version */10, 2,
                                                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 /* reserved */ };
   public static final int HEADER_LENGTH = HEADER.length;

   /**
    * Alias for this writer, used inside the anonymous Runnables below, where a bare this would be
    * the Runnable; callbacks must receive the listener itself.
    */
   private final BucketStatusListener thisHandler = this;


   /**
    * Delay applied by handleIOException before every rethrow, so write and seal failures reach the
    * caller at least one second late.
    */
   private static final long PAUSE_AFTER_IO_ERROR_MILLIS = 1000;

   public final RepositoryStore repositoryStore;
   public final RepositoryFileNames repoFileNames;
   /**
    * Bucket that writes and offsets refer to, compared by UUID. It is null until
    * setCurrentBucketId or an ACTIVE event sets it, and while null writeMessages refuses to write.
    */
   private volatile BucketId currentBucketId;
   /**
    * Main-file position where the next full segment of the current bucket will start. It must
    * equal the main file's length (HEADER_LENGTH for an empty file), and writeAndFreeSegment
    * checks this before each write.
    */
   private volatile long currentSegmentOffset;
   /**
    * The thread pool handling bucket removal.
    */
   private final ExecutorService bucketStatusHandler;
   /**
    * The thread handling archiving.
    */
   private final ExecutorService archivingTasksHandler;
   /**
    * Read when an archive task runs, so a change applies to any archive that starts after it.
    */
   private volatile String archiveDestination;
   /**
    * In milliseconds; bounds the wait in close.
    */
   public long maxWaitBeforeCloseMillis = DEFAULT_MAX_WAIT_BEFORE_CLOSE_MILLIS;


   /**
    * In-memory copy of one bucket's partial segment. offset is the main-file position the segment
    * will take when merged, messages holds its messages in append order (message id = list index),
    * and size is the partial file's end position. Both the writer and the lookup methods
    * synchronize on the instance itself.
    */
   public static class PartialSegment {
      BucketId bucketId;
      long offset = HEADER_LENGTH; // Using HEADER_LENGTH is good instead of 0.
      long size = 0;
      List<LogMessage> messages;

      public PartialSegment(BucketId bucketId, long offset, List<LogMessage> messages) {
         this.bucketId = bucketId;
         this.offset = offset;
         this.messages = messages;
      }
   }

   /**
    * Static, so every writer in the JVM shares it; keys are bucketId.toString().
    * resetPartialSegmentsMap swaps in a new map rather than clearing this one.
    */
   private static Map<String, PartialSegment> partialSegmentsMap = new ConcurrentHashMap<String, PartialSegment>();

   /**
    * Per-writer bookkeeping for the current bucket's partial file: size is the file's end position
    * and numMessages its message count. inited is not touched by reset; close and a failed load clear it.
    */
   static class PartialSegState {
      volatile int numMessages;
      public volatile long size;
      /**
       * Set only when initPartialSegState loads the state from disk, and cleared by reset;
       * mergeInPartialSegment passes it as the sync flag for the merged segment.
       */
      volatile boolean synced;
      volatile boolean inited = false;

      /**
       * Starts empty and with inited false, so the first write loads the real state from disk.
       */
      PartialSegState() {
         reset();
      }

      /**
       * A size of HEADER_LENGTH makes the next appendToPartial rewrite the partial file header
       * before appending.
       */
      void reset() {
         numMessages = 0;
         size = HEADER_LENGTH;
         synced = false;
      }
   }

   /**
    * Mirrors the current bucket's PartialSegment entry. doWriteMessages chooses between appending
    * and merging from numMessages, and appendToPartial seeks to size.
    */
   final PartialSegState partialSeg; // state of partial segment
   protected static final int DEFAULT_MAX_NUM_MESSAGES_PER_SEGMENT = 1000;
   /**
    * Message count of a full segment; doWriteMessages reads it on every call.
    */
   protected int maxNumMessagesPerSegment = DEFAULT_MAX_NUM_MESSAGES_PER_SEGMENT;


   /**
    * Archiving runs on a single thread, so archives run one at a time in submission order; bucket
    * removals run on a cached pool and may run in parallel.
    */
   public RepositoryWriter(RepositoryStore repositoryStore, RepositoryFileNames repoFileNames) {
      this.repositoryStore = repositoryStore;
      this.repoFileNames = repoFileNames;
      this.currentBucketId = null;
      this.partialSeg = new PartialSegState();
      // currentBucketId is still null here, so only the offset is set and no map entry is touched.
      setCurrentSegmentOffset(HEADER_LENGTH);
      this.archiveDestination = null;
      archivingTasksHandler = NamedExecutor.newFixedThreadPool("ArchivingTasksHandler", 1);
      bucketStatusHandler = NamedExecutor.newCachedThreadPool("BucketStatusHandler");
   }

   public RepositoryWriter(RepositoryStore repositoryStore) {
      this(repositoryStore, new RepositoryFileNames());
   }
   
   // Partial Segment Map Management

   public static void resetPartialSegmentsMap() throws IOException {
      // Entries of the old map are dropped with it; any caller still holding a PartialSegment
      // keeps its own reference.
      partialSegmentsMap = new ConcurrentHashMap<String, PartialSegment>();
   }

   /**
    * Returns null for a null bucket or when no entry exists. There is no offset check, so the
    * entry may describe a different segment than the caller expects.
    */
   public static PartialSegment getPartialSegmentsMapEntry(BucketId bucketId) {
      if (bucketId != null) {
         return partialSegmentsMap.get(bucketId.toString());
      } else {
         return null;
      }

   }

   // offset must match currentSegmentOffset while current seg is active to ensure correct bucket version
   public static PartialSegment getPartialSegmentsMapEntryIfExists(BucketId bucketId, long offset) {
      // An offset mismatch means the entry now stands for another segment of the bucket, so it is
      // treated as absent. Example: a lookup at offset 20 after a merge moved the entry to 1076
      // returns null.
      PartialSegment partial = getPartialSegmentsMapEntry(bucketId);
      if (partial != null)  {
         synchronized (partial) {
            if (partial.offset != offset ) {
               return null;
            }
         }
         return partial;
      }
      return null;
   }

   /**
    * Creates an empty entry at currentSegmentOffset when none exists; currentBucketId must be
    * non-null because the key is built from it.
    */
   private PartialSegment getCurrentPartialSegment() {
      PartialSegment partial = getPartialSegmentsMapEntry(currentBucketId);
      if (partial == null) {
         partial = newPartialSegmentsMapEntry(currentBucketId, currentSegmentOffset);
      }
      return partial;
   }

   /**
    * put replaces any existing entry for the bucket, and the get returns what the map holds
    * afterwards.
    */
   private static PartialSegment newPartialSegmentsMapEntry(BucketId bucketId, long offset) {
      partialSegmentsMap.put(bucketId.toString(), new PartialSegment(bucketId, offset, new ArrayList<LogMessage>()));
      return partialSegmentsMap.get(bucketId.toString());
   }

   public static boolean hasPartialSegmentsMapEntry(BucketId bucketId) {
    if (bucketId != null) {
       return partialSegmentsMap.get(bucketId.toString()) != null;
    } else {
      return false;
    }

  }

   public static void removePartialSegmentMapEntry(BucketId bucketId) {
    if (bucketId != null) {
      partialSegmentsMap.remove(bucketId.toString());
    }
   }

   // call with expected offset to avoid messing up a new active bucket where offset and msgIds won't match
   // Note do not use for current active bucket in transition!!
   public static boolean getMessagesFromPartial(BucketId bucketId, long offset, List<Integer> msgIds, List<LogMessage> buffer) {
      // Returns true whenever an entry matches the offset, even if some ids were out of range;
      // those are logged and skipped, so buffer may gain fewer messages than msgIds lists.
      // Example: ids [0, 5] on a 3-message entry add message 0, log id 5 and return true.
      PartialSegment partial = getPartialSegmentsMapEntryIfExists(bucketId, offset);
      if (partial != null) {
         synchronized(partial) {
            for (int i=0; i < msgIds.size(); i++) {
               int msg = msgIds.get(i);
               if (msg >= 0 && msg < partial.messages.size()) {
                  buffer.add(partial.messages.get(msg));
              } else {
                  warnPartialOutOfBounds(bucketId, offset, partial, msg);
              }
            }
         }
         return true;
      }
      return false;
   }

   // call with expected offset to avoid messing up a new active bucket where offset and msgIds won't match
   // Note do not use for current active bucket in transition!!
   public static boolean onMessageFromPartial(BucketId bucketId, long offset, int msgId, IMessageAction action) throws IOException {
      // Returns false when no entry matches the offset or msgId is out of range (logged);
      // otherwise returns what the action reports. The action runs after the entry's lock is
      // released.
      PartialSegment partial = getPartialSegmentsMapEntryIfExists(bucketId, offset);
      LogMessage message = null;
      if (partial != null) {
         synchronized (partial) {
            if (msgId >= 0 && msgId < partial.messages.size()) {
               message = partial.messages.get(msgId);
            } else {
               warnPartialOutOfBounds(bucketId, offset, partial, msgId);
               return false;
            }
         }
      }
      return (message != null && action.onMessage(message));
   }

   private static String bucketToString(BucketId bucketId) {
      // Only the UUID is logged for a bucket.
      return bucketId == null ? "(null)" : bucketId.getUuid();
   }

   private static void warnPartialOutOfBounds(BucketId bucketId, long offset, PartialSegment partial,
                                              int msg) {
      logger.error("request for message beyond bounds of partial segment in bucket = "
                 + bucketToString(bucketId) + " at offset = " + offset
                 + " msg = " + msg + " max = " + partial.messages.size());
   }

   /**
    * The removal pool stops taking tasks, gets up to maxWaitBeforeCloseMillis to finish, and then
    * any running tasks are interrupted by shutdownNow. The archiving pool is only shut down
    * without waiting, so archives already submitted still run. Clearing inited makes a later write
    * reload the partial state from disk.
    */
   public synchronized void close() {
      logger.info("Closing repository writer for " + bucketToString(currentBucketId));
      // Note no new requests should be submitted now.
      bucketStatusHandler.shutdown();
      boolean isShutdown = false;
      try {
         isShutdown = bucketStatusHandler.awaitTermination(maxWaitBeforeCloseMillis, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
         logger.error("Closing repository writer got interrupted");
      }
      if (!isShutdown)  {
         // Either the thread has not finished or has timed out.
         logger.error("Repository cleanup thread has not terminated before closing repository.");
      }
      bucketStatusHandler.shutdownNow();
      archivingTasksHandler.shutdown();
      partialSeg.inited = false;
      logger.info("Closed repository writer for " + bucketToString(currentBucketId));
   }

   /**
    * Switches buckets first, which reloads partial state only when the UUID differs, then writes.
    */
   synchronized public List<WriteResult> writeMessages(List<LogMessage> messages, BucketId bucketId) throws IOException {
      setCurrentBucketId(bucketId);
      return writeMessages(messages);
   }

   /**
    * A missing current bucket throws IllegalStateException directly. Any other failure inside the
    * try reaches the caller as an IOException after the pause in handleIOException. Partial state
    * is loaded lazily here, and the second check aborts the write when that load failed, since
    * partialSeg would then not describe the files.
    */
   synchronized public List<WriteResult> writeMessages(List<LogMessage> messages) throws IOException { // throws IOException or wraps unexpected exceptions in IOExceptions
      if(currentBucketId == null) {
         throw new IllegalStateException("Current bucket has not been properly set up for " + "RepositoryWriter");
      }
      try {
         repositoryStore.addBucket(currentBucketId);
         if (!partialSeg.inited) {
             initPartialSegState();
         }
         if (!partialSeg.inited) {
             throw new IOException("Partial segment state could not be loaded for " + bucketToString(currentBucketId));
         }
         return doWriteMessages(messages); // returns WriteResult or wraps unexpected exceptions in IOExceptions
      } catch (IOException e) {
         handleIOException(e);
         return null; // should be unreachable
      } catch (Exception e) {
         handleIOException(new IOException(e));
         return null; // should be unreachable
      }
   }

   /**
    * Returns one WriteResult per written piece, each giving its message range, the segment's
    * BucketOffset and the index where the range starts inside that segment. Example with limit
    * 1000, 300 partial messages and 2500 new ones: the merge writes the 300 plus [0,700) as one
    * segment, the loop writes [700,1700) as a full segment, and [1700,2500) goes to a fresh
    * partial file, giving three results.
    */
   protected synchronized List<WriteResult> doWriteMessages(List<LogMessage> messages) throws Exception {
      List<WriteResult> results = new ArrayList<WriteResult>();

      // A null or empty batch writes nothing and reports the current segment offset with an empty
      // range.
      if (messages == null || messages.isEmpty()) {
         results.add(new WriteResult(messages, 0, 0, new BucketOffset(currentBucketId, currentSegmentOffset), 0));
         return results;
      }

      // The comparison is strict, so a batch that exactly fills the segment (say 300 + 700 with
      // limit 1000) takes the merge path and leaves an empty partial segment.
      if ((partialSeg.numMessages + messages.size()) < getMaxNumMessagesPerSegment()) {
         results.add(appendToPartial(messages, 0, messages.size()));
         return results;
      }

      // After the merge, partialSeg is empty and currentSegmentOffset points past the merged
      // segment, so each later piece starts a new segment.
      int to =  mergeInPartialSegment(messages, results);
      for (int from = to; from < messages.size(); from = to) {
         BucketOffset offset;
         if (messages.size() - from >= getMaxNumMessagesPerSegment()) {
            WriteResult result;

            to = from + getMaxNumMessagesPerSegment();

            List<LogMessage> segmentMessages = messages.subList(from, to);
            offset = null;
            try {
               // Full segments written here are not synced; only the merge path passes a sync
               // flag.
               offset = writeAndFreeSegment(LogSerialization.serializeMessages(segmentMessages), false);
            } catch (Exception e) {
               throw new IOException(e);
            }

            result = new WriteResult(messages, from, to, offset, 0); // NOTE: startMsgIdx 0 here is from perspective of partialSeg = new segment
            results.add(result);
            logger.debug("wrote full segment bucketId " + bucketToString(currentBucketId) + " offset " + currentSegmentOffset + " result " + result.toString());
         } else {
            //Sub-list [fromIdx, toIdx)
            to = messages.size();
            if (to != from) {
               results.add(appendToPartial(messages, from, to));
            }
         }
      }
      return results;
   }

   /**
    * Handles bucket status changes: activation, sealing, archiving and removal.
    */
   @Override
   public synchronized void onBucketChange(BucketStatusChangeContext context, BucketStatusListenerCallback callback) {
      // Only these four statuses are handled, and any other status returns without invoking the
      // callback. ACTIVE and INACTIVE complete on the calling thread, while ARCHIVING and RETIRING
      // complete later from executor threads.
      if (context.status.equals(BucketStatus.ACTIVE)) {
         setCurrentBucketId(context.bucketId);
         callback.onComplete(thisHandler, true);
      } else if (context.status.equals(BucketStatus.INACTIVE)) {
         sealBucketDirSynchronously (context.bucketId, context.getNextBucketId(), callback);
      } else if (context.status.equals(BucketStatus.ARCHIVING)) {
         archiveBucketDirAsynchronously(context.bucketId, callback);
      } else if (context.status.equals(BucketStatus.RETIRING)) {
         removeBucketDirAsynchronously(context.bucketId, callback);
      }
   }

   /**
    * Takes effect on the next doWriteMessages call; the existing partial state is not adjusted.
    */
   public void setMaxNumMessagesPerSegment(int num) {
      maxNumMessagesPerSegment = num;
   }

   public int getMaxNumMessagesPerSegment() {
      return maxNumMessagesPerSegment;
   }

   public void setArchiveDestination(String path) {
      this.archiveDestination = path;
   }


   /**
    * For the current bucket this is the in-memory offset, otherwise the main file's length. A read
    * error yields -1, and a null bucket yields HEADER_LENGTH.
    */
   synchronized public long getRepositoryBucketSize(BucketId bucketId) {
      return (bucketId != null) ? getCurrentOffset(bucketId) : HEADER_LENGTH;
   }

   private long getCurrentOffset(BucketId bucketId) {
      boolean isCurrentBucket = isCurrentBucketId(bucketId);
      return isCurrentBucket ? currentSegmentOffset : getCurrentOffsetFromFileSize(bucketId);
   }

   /**
    * Matches by UUID only; bucketId must be non-null.
    */
   private boolean isCurrentBucketId(BucketId bucketId) {
      return currentBucketId != null && bucketId.getUuid().equals(currentBucketId.getUuid());
   }

   /**
    * A missing directory or main file counts as an empty main file (HEADER_LENGTH). -1 signals an
    * I/O error, which initPartialSegState treats as a failed load.
    */
   synchronized private long getCurrentOffsetFromFileSize(BucketId bucketId) {
      long size = RepositoryWriter.HEADER_LENGTH;
      try {
         RepositoryDirectory dir = repositoryStore.getDirectory(bucketId);

         if (dir != null) {
            String name = repoFileNames.main();
            if (dir.fileExists(name)) {
               size = dir.fileLength(name);
            }
         }
         return size;
      } catch (IOException e) {
         logger.error("Failed to load repository size of bucket " + bucketId);
         return -1;
      }
   }

   /**
    * A null bucket is ignored and reselecting the same UUID does nothing, so partial state is
    * reloaded only on a real switch.
    */
   public synchronized void setCurrentBucketId(BucketId bucketId) {
      if (bucketId != null && (currentBucketId == null || !isCurrentBucketId(bucketId))) {
         logger.info("Current bucket changed from " + bucketToString(currentBucketId) + " to " + bucketToString(bucketId));
         this.currentBucketId = bucketId;
         initPartialSegState();
      }
   }

   public synchronized BucketId getCurrentBucketId() {
      return currentBucketId;
   }

   /**
    * The callback is invoked in every case, with true only if seal returned normally. A failed
    * seal reports only after the one-second pause in handleIOException.
    */
   private void sealBucketDirSynchronously(BucketId bucketId, BucketId nextBucketId, BucketStatusListenerCallback callback) {
      boolean success = false;
      try {
         logger.info("Sealing bucket " + bucketToString(bucketId) + " and advancing to " + bucketToString(nextBucketId));
         seal(bucketId, nextBucketId);
         success = true;
      } catch (IOException e) {
         logger.error("Failed to seal bucket " + bucketToString(bucketId), e);
      } finally {
         callback.onComplete(thisHandler, success);
      }
   }

   /**
    * Runs on the single archiving thread, outside the writer's lock. Every unsuccessful attempt
    * increments the callback's error count, and onComplete is invoked from the finally block in
    * every case.
    */
   private void archiveBucketDirAsynchronously(final BucketId bucketId, final BucketStatusListenerCallback callback) {
      archivingTasksHandler.submit(new Runnable() {
         @Override
         public void run() {
            logger.info("Starting to asynchronously archive bucket " + bucketToString(bucketId));
            long start = System.nanoTime();

            boolean succeed = false;
            try {
               RepositoryDirectory bucketDir = repositoryStore.getDirectory(bucketId);
               if (bucketDir == null) {
                  // With the limit at 3 this branch triggers once the error count is 2. Attempts
                  // at counts 0 and 1 throw and report failure; the attempt at 2 logs, bumps the
                  // count and reports success, so archiving of that bucket is skipped.
                  if (callback.getErrorCount() >= MAX_RETRY_ARCHIVING_NONEXISTENT_BUCKET_DIR - 1) {
                     logger.error("Failed to archive bucket " + bucketToString(bucketId)
                           + " as the repository bucket directory cannot be located, skip archiving");
                     callback.incrementErrorCount();
                     succeed = true;
                     return;
                  }
                  throw new IOException("Failed to locate repository bucket directory for " + bucketToString(bucketId));
               }


               // The Archiver's result also sets the callback's NFS archiving flag; an IOException
               // leaves that flag unset.
               succeed = createArchiver(archiveDestination).archive(bucketDir, bucketId);
               callback.setNfsArchivingSuccess(succeed);
            } catch (IOException e) {
               logger.error("Failed to archive bucket " + bucketToString(bucketId), e);
            } finally {
               if (!succeed) {
                  callback.incrementErrorCount();
               }
               long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
               logger.info("Done asynchronously archiving bucket " + bucketToString(bucketId) + " (succeed " + succeed + ") in " + duration + " msec; now invoking callback...");
               start = System.nanoTime();
               callback.onComplete(thisHandler, succeed);
               duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
               logger.info("Invoked callback after asynchronously archiving bucket " + bucketToString(bucketId) + "in " + duration + " msec");
            }
         }
      });
   }

   /**
    * Protected, so a subclass can supply its own Archiver; called on the archiving thread for each
    * task.
    */
   protected synchronized Archiver createArchiver(String archivePath) {
      return Archiver.create(archivePath);
   }

   /**
    * succeed starts true and only a failed delete clears it. close waits up to
    * maxWaitBeforeCloseMillis for these tasks.
    */
   private synchronized void removeBucketDirAsynchronously(final BucketId bucketId, final BucketStatusListenerCallback callback) {
      bucketStatusHandler.submit(new Runnable() {
         @Override
         public void run() {
            logger.info("Asynchronously removing bucket " + bucketToString(bucketId));
            long start = System.nanoTime();
            boolean succeed = true;
            try {
               repositoryStore.deleteBucket(bucketId);
            } catch (IOException e) {
               logger.error("Failed to remove repository for " + bucketToString(bucketId));
               succeed = false;
            } finally {
               long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
               logger.info("Done asynchronously removing bucket " + bucketToString(bucketId) + "(succeed " + succeed + ") in " + duration + " msec; now invoking callback...");
               start = System.nanoTime();
               callback.onComplete(thisHandler, succeed);
               duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
               logger.info("Invoked callback after asynchronously removing bucket " + bucketToString(bucketId) + " in " + duration + " msec");
            }
         }
      });
   }

   /**
    * Syncs the main and partial file names together; a bucket without a directory is skipped
    * silently.
    */
   synchronized public void sync(BucketId bucketId) throws IOException {
      RepositoryDirectory dir = repositoryStore.getDirectory(bucketId);
      if (dir != null) {
         dir.sync(Arrays.asList(repoFileNames.main(), repoFileNames.partial()));
         logger.trace("Successfully synced " + bucketToString(bucketId));
      }
   }

   /* Seal a partial segment without creating a new one */
   synchronized public void seal(BucketId bucketId, BucketId nextBucketId) throws IOException {
      // A null nextBucketId leaves the current bucket unchanged. An IOException pauses one second
      // and is rethrown.
      try {
         writePartialToMain(bucketId);
         // Only advance to the next bucket if there is no current bucket or the sealed bucket is the current one
         if (currentBucketId == null || isCurrentBucketId(bucketId)) {
            setCurrentBucketId(nextBucketId);
         }
      } catch (IOException e) {
         handleIOException(e);
      }
   }

   /**
    * Does nothing when the bucket has no map entry. Under the entry's lock the order is merge,
    * sync, then delete, so the partial file and entry go away only after their messages are synced
    * into main.
    */
   private synchronized void writePartialToMain(BucketId bucketId) throws IOException {
      PartialSegment partial = getPartialSegmentsMapEntry(bucketId);
      if (partial != null) {
         synchronized (partial) {
            mergePartialToMain(bucketId, partial);
            sync(bucketId);
            clearPartial(bucketId);
         }
      }
   }

   /**
    * The merged segment is written with sync=true. For the current bucket, writeAndFreeSegment
    * also resets partialSeg and moves currentSegmentOffset past the new segment.
    */
   private synchronized void mergePartialToMain(BucketId bucketId, PartialSegment partial) throws IOException {
      // An empty entry is filled from the partial file before merging. A load failure is logged
      // and rethrown, and then nothing is merged.
      if (partial.messages.isEmpty())  {
         try {
            RepositoryReader.SegmentAndPosition sap = loadSegmentAndPositionsFromPartialSegment(bucketId);
            if (sap != null) {
               partial.messages.addAll(sap.messages);
            }
         } catch (IOException e) {
            logger.info ("IOException loading attempting to load from partial on "
                         + bucketToString(bucketId) + e.getMessage());
            throw e;
         }
      }
      if (!partial.messages.isEmpty()) {
         writeAndFreeSegment(LogSerialization.serializeMessages(partial.messages), true, bucketId);
      }
   }

   /**
    * Unlike clearPartial(), this leaves partialSeg untouched and tolerates a missing directory.
    */
   private synchronized void clearPartial(BucketId bucketId) throws IOException {
      RepositoryDirectory dir = repositoryStore.getDirectory(bucketId);
      if (dir != null) {
         if (dir.fileExists(repoFileNames.partial())) {
            dir.deleteFile(repoFileNames.partial());
         }
      }

      removePartialSegmentMapEntry(bucketId);
   }

   /**
    * Rebuilds partialSeg and the map entry for currentBucketId from disk. currentSegmentOffset
    * becomes the main file's size, and the partial file, if present, is read at that offset.
    * Either error leaves inited false so the next writeMessages retries. Example: a 1076-byte main
    * file with 40 partial messages gives offset 1076 and numMessages 40.
    */
   private synchronized void initPartialSegState() {
      logger.info ("Initializing partial segment state for " + bucketToString(currentBucketId));
      currentSegmentOffset = getCurrentOffsetFromFileSize(currentBucketId);
      if (currentSegmentOffset < 0) {
         partialSeg.inited = false;
         return;
      }
      logger.info ("Partial segment offset for " + bucketToString(currentBucketId) + " is " + currentSegmentOffset);
      RepositoryReader.SegmentAndPosition sap = null;
      try {
         // A new bucket has no directory yet, so it has no partial file. Any other failed load
         // leaves the state uninitialised so that the next write loads it again.
         if (repositoryStore.getDirectory(currentBucketId) != null) {
            sap = loadSegmentAndPositionsFromPartialSegment(currentBucketId);
         }
      } catch (IOException e) {
         logger.error("Failed to load partial segment of bucket " + bucketToString(currentBucketId), e);
         partialSeg.inited = false;
         return;
      }

      // Existing in-memory messages are discarded because the state is rebuilt entirely from the
      // files.
      PartialSegment partial = getCurrentPartialSegment();
      synchronized (partial) {
         if (partial.messages.size() > 0) {
            logger.info("clearing " + partial.messages.size() + " messages  in bucket "
                + bucketToString(currentBucketId) + " at partial offset " + partial.offset);
            partial.messages.clear();
         }
         partial.offset = currentSegmentOffset;
         // Without a readable partial segment the size is HEADER_LENGTH, which makes the next
         // append rewrite the partial file header.
         partial.size = (sap == null) ? HEADER_LENGTH : sap.endPos;
         if (sap != null) {
            partial.messages.addAll(sap.messages);
         }
         partialSeg.size = partial.size;
         partialSeg.numMessages = partial.messages.size();
         partialSeg.synced = true;
         partialSeg.inited = true;
         logger.info("Partial segment " + bucketToString(currentBucketId) + " offset " + currentSegmentOffset + " messages " +
               partialSeg.numMessages + " size " + partialSeg.size);
      }
   }

   /**
    * The in-memory entry is dropped first so initPartialSegState rebuilds it from the files.
    * Without a bucket directory the entry is only removed and partialSeg keeps its values.
    */
   synchronized public void resyncPartialStateFromDisk() throws IOException {
      removePartialSegmentMapEntry(currentBucketId);
      if (repositoryStore.getDirectory(currentBucketId) != null) {
         initPartialSegState();
      }
   }

   /**
    * The partial file holds HEADER, the long main-file offset the segment will occupy, then one
    * uncompressed record per append. The result's start index is the message count before this
    * append. Example: with 300 messages present, appending 50 reports start index 300 and leaves
    * numMessages at 350.
    */
   private synchronized WriteResult appendToPartial(List<LogMessage> messages, int from, int to) throws IOException {
      if ((to - from) < 1) {
         throw new IllegalArgumentException("can't append from " + from + " to " + to);
      }

      RepositoryDirectory dir = repositoryStore.getDirectory(currentBucketId);
      IndexOutput output = null;

      long written = 0;
      List<LogMessage> newMessages = messages.subList(from, to);

      // createOutput starts the file over with a header stamped with currentSegmentOffset, so the
      // first record begins at byte HEADER_LENGTH + 8 = 28.
      if (partialSeg.size <= HEADER_LENGTH) {
         writePartialHeader(dir, output);
         // pretend we appended to the partial file and let the next step open it for append.
         partialSeg.size = HEADER_LENGTH + 8; // header followed by the segment offset (long)
         output = null;
      }
      try {
         output = dir.openOutput(repoFileNames.partial(), IOContext.DEFAULT);
         // Appends start at the recorded end of the last successful append.
         output.seek(partialSeg.size);
         written = appendAndRelease(output, LogSerialization.serializeMessages(newMessages), false);
      } catch (Exception e) {
         throw new IOException(e);
      } finally {
         if (output != null) {
            output.close();
         }
      }

      // Partial messages are addressed by the main-file offset their segment will occupy, matching
      // the map entry's offset.
      BucketOffset offset = new BucketOffset(currentBucketId, currentSegmentOffset);
      WriteResult result = new WriteResult(messages, from, to, offset, partialSeg.numMessages);

      // The file is written before memory is updated, so an append that throws changes neither
      // partialSeg nor the map entry.
      PartialSegment partial = getCurrentPartialSegment();
      synchronized (partial) {
         partialSeg.size += written;
         partial.size = partialSeg.size;
         partial.messages.addAll(newMessages);  // must be done before updating numMessages
         partial.offset = currentSegmentOffset;
         partialSeg.numMessages = partial.messages.size();  // must be done after adding new messages
      }
      logger.debug("appending to partial segment bucketId " + bucketToString(currentBucketId) + " offset " + currentSegmentOffset + " result " + result.toString());
      return result;
   }

   /**
    * Writes HEADER followed by currentSegmentOffset as a long, so the partial file records which
    * main-file offset its messages belong to.
    */
   private void writePartialHeader(RepositoryDirectory dir, IndexOutput output) throws IOException {
      logger.debug("writing partial segment header bucketId " + bucketToString(currentBucketId) + " offset " + currentSegmentOffset);
      try {
         output = dir.createOutput(repoFileNames.partial(), IOContext.DEFAULT);
         output.seek(0);
         output.writeBytes(HEADER, 0, HEADER_LENGTH);
         output.writeLong(currentSegmentOffset);
      } finally {
         if (output != null) {
            output.close();
         }
      }
   }

   // Note: writes messages from offset till complete
   private int mergeInPartialSegment(List<LogMessage> messages, List<WriteResult> results) throws IOException {
      // Builds one full segment from the partial messages plus the first (limit − numMessages) new
      // ones, writes it to main and clears the partial segment. Returns the index of the first new
      // message not yet written. Example: limit 1000 with 300 partial messages gives to = 700, a
      // 1000-message segment and start index 300.
      List<LogMessage> segmentMessages = new ArrayList<LogMessage>(getMaxNumMessagesPerSegment());

      int startIdx = partialSeg.numMessages;

      if (startIdx > 0) {
         try {
            //should force entire contents of partial seqment to be loaded
            segmentMessages.addAll(loadAllMessagesFromPartialSegment(currentBucketId));
         } catch (IOException ex) {
            logger.error("IOException loading partial segment for " + bucketToString(currentBucketId));
            throw ex;
         }
      }
      int to = getMaxNumMessagesPerSegment() - partialSeg.numMessages;
      List<LogMessage> sublist = messages.subList(0, to);
      if (sublist.size() > 0) {
        segmentMessages.addAll(sublist);
      }

      // A size mismatch is only logged; the segment is written anyway.
      if (segmentMessages.size() != getMaxNumMessagesPerSegment()) {
         logger.error("Incorrect number of messages for a complete segment " + segmentMessages.size() + " on bucket " + bucketToString(currentBucketId));
      }

      // The main file is synced only when the partial state was loaded from disk and has not been
      // reset since.
      boolean sync = partialSeg.synced;
      BucketOffset offset = null;
      try {
         offset = writeAndFreeSegment(LogSerialization.serializeMessages(segmentMessages), sync);
      } catch (Exception e) {
         throw new IOException(e);
      }
      WriteResult result = new WriteResult(messages, 0, to, offset, startIdx);
      logger.debug("merged into partial segment bucketId " + bucketToString(currentBucketId) + " offset " + currentSegmentOffset + " result " + result.toString());
      // writeAndFreeSegment has already reset partialSeg; this call also deletes the partial file
      // and the map entry, so lookups at the old offset find nothing in memory.
      clearPartial();
      results.add(result);
      return to;
   }

   /**
    * The current bucket's directory must exist.
    */
   private void clearPartial() throws IOException {
      logger.debug("clearing partial segment bucketId " + bucketToString(currentBucketId) + " offset " + currentSegmentOffset);
      RepositoryDirectory dir = repositoryStore.getDirectory(currentBucketId);
      if (dir.fileExists(repoFileNames.partial())) {
         dir.deleteFile(repoFileNames.partial());
      }

      partialSeg.reset();

      removePartialSegmentMapEntry(currentBucketId);
   }

    /*
     * Returns the in-memory messages of the partial segment if present,
     * otherwise reads them from the partial segment file.
     */
   private List<LogMessage> loadAllMessagesFromPartialSegment(BucketId bucketId)
    throws IOException {
      // The in-memory entry is used before the file, without an offset check. The returned list is
      // the entry's live list, which mergeInPartialSegment copies into its own list.
      PartialSegment partial = getPartialSegmentsMapEntry(bucketId);
      if (partial != null) {
         return partial.messages;
      }
      RepositoryReader.SegmentAndPosition sap = loadSegmentAndPositionsFromPartialSegment(bucketId);
      if (sap != null) {
         return sap.messages;
      }
      return Collections.emptyList();
   }

   /**
    * Reads at currentSegmentOffset for the current bucket, else at the main file's size; a -1 from
    * a read error is passed on unchanged. The reader is closed in every case.
    */
   private RepositoryReader.SegmentAndPosition
   loadSegmentAndPositionsFromPartialSegment(BucketId bucketId)
           throws IOException {
      RepositoryReader reader = null;
      try {
         long offset = isCurrentBucketId(bucketId) ? currentSegmentOffset : getCurrentOffsetFromFileSize(bucketId);
         reader = new RepositoryReader(repositoryStore, repoFileNames, false);
         return reader.tryRetrieveFromPartialSegmentFromFile(bucketId, offset);
      } finally {
         if (reader != null) {
            reader.close();
         }
      }
   }

   /**
    * Writes to the current bucket.
    */
   protected synchronized BucketOffset writeAndFreeSegment(SerializedSegment logData, boolean sync)
           throws IOException {
      return writeAndFreeSegment(logData, sync, currentBucketId);
   }

   /**
    * For the current bucket the write starts at currentSegmentOffset, which must equal the main
    * file's length (HEADER_LENGTH when shorter), or the write is refused. An empty main file first
    * gets HEADER. Returns the segment's start offset. Example: offset 20 and a 1056-byte record
    * return 20 and move the offset to 1076.
    */
   protected synchronized BucketOffset writeAndFreeSegment(SerializedSegment segment, boolean sync, BucketId bucketId)
         throws IOException {

      IndexOutput output = null;
      try {
         RepositoryDirectory dir = repositoryStore.getDirectory(bucketId);
         output = dir.openOutput(repoFileNames.main(), IOContext.DEFAULT);
         boolean isCurrentBucket = isCurrentBucketId(bucketId);
         long segmentOffset = isCurrentBucket ? currentSegmentOffset : Math.max(HEADER_LENGTH, output.length() );
         if (segmentOffset != Math.max(HEADER_LENGTH, output.length())) {
            throw new IOException("Unexpected file length " + repoFileNames.main() + " file size " +
                                   output.length() + " differs from current offset " + currentSegmentOffset +
                                   " in bucket " + bucketToString(bucketId));
         }
         if (segmentOffset <= HEADER_LENGTH) {
            output.writeBytes(HEADER, 0, HEADER_LENGTH);
            segmentOffset = HEADER_LENGTH;
         } else {
            output.seek(segmentOffset);
         }

         long written = 0;
         try {
            written = appendAndRelease(output, segment, true);
            // appendAndRelease has already returned the segment to the pool in its own finally, so
            // clearing the reference stops the outer finally from releasing it again. That outer
            // release still happens if opening the file failed first.
            segment = null;
         } catch (Throwable t) {
            segment = null;
            throw t;
         } 
         if (sync) {
            dir.sync(Arrays.asList(repoFileNames.main()));
         }
         BucketOffset bucketOffset = new BucketOffset(bucketId, segmentOffset);
         if(isCurrentBucket) {
            // This also resets partialSeg, so after a full segment the next append starts a new
            // partial file.
            resetCurrentSegmentOffset(currentSegmentOffset + written);
         }
         return bucketOffset;
      } finally {
         if(segment != null) {
            segment.returnToPool(SEGMENT_ID_WRITEANDFREE);
         }
         if(output != null) {
            output.close();
         }
      }

   }

   // returns byte count of data actually written to file; zero if nothing was written
   protected synchronized long appendAndRelease(IndexOutput output, SerializedSegment segment, boolean compress) throws IOException {
      // Record layout: an int length covering the count, offsets, data and trailing long; an int
      // message count; the offset array; the data; and a long holding the file position where the
      // record starts. The return value includes the length int. Example: 40 offset bytes and 1000
      // data bytes (after any compression) give a length field of 1052 and a return of 1056.
      int dataLength = 0;

      try {
         // A segment with no messages writes nothing and returns 0; the finally returns the
         // segment to the pool in every case.
         if (segment.getMessageCount() > 0) {
            if (segment.getSize() == 0) {
               throw new IOException("messages but no data in segment " + segment.toString());
            }

            // Captured before compression and writing, so it holds the record's starting position.
            long checksum = output.getFilePointer();

            if (compress) {
               // The offset and data sizes below refer to the compressed segment.
               segment = LogCompressor.compressSegment(segment, CompressionAlgorithm.ZLIB);
            }
            dataLength = 4 + segment.getOffsetSize() + segment.getSize() + 8;
            output.writeInt(dataLength);
            dataLength += 4;
            output.writeInt(segment.getMessageCount());
            output.writeBytes(segment.getOffsetArray(), 0, segment.getOffsetSize());
            output.writeBytes(segment.get(), 0, segment.getSize());
            output.writeLong(checksum);
            output.flush();
         }
         // else log segment was empty so don't write anything to file(s)
      } finally {
         segment.returnToPool(SEGMENT_ID_APPEND);
      }
      return dataLength;
   }

   /**
    * Moves the current bucket's map entry to the same offset, so lookups by the new offset still
    * match it.
    */
   protected synchronized void setCurrentSegmentOffset(long value) {
      currentSegmentOffset = value;
      // Reset partial segment offset as well
      PartialSegment partial = getPartialSegmentsMapEntry(currentBucketId);
      if(partial != null) {
         synchronized (partial) {
            partial.offset = currentSegmentOffset;
         }
      }
   }

   public synchronized void resetCurrentSegmentOffset(long value) {
      //We can't just reset without a bit more work, because partialSeg has a memory of where it ended and would overwrite this
      partialSeg.reset();
      setCurrentSegmentOffset(value);
   }

   public synchronized long getCurrentSegmentOffset() {
      return currentSegmentOffset;
   }

   /**
    * Always throws e; an interrupt during the pause only cuts the pause short.
    */
   protected void handleIOException(IOException e) throws IOException {
      try {
         Thread.sleep(PAUSE_AFTER_IO_ERROR_MILLIS);
      } catch (InterruptedException e1) {
         // ignore
      }
      throw e;
   }

   /**
    * Callback for onMessageFromPartial; its boolean becomes that method's result.
    */
   public interface IMessageAction {
      boolean onMessage(LogMessage message) throws IOException;
   }
}
