/*
 * Reads log message segments of a bucket's repository, looking first at the in-progress partial
 * data (the writer's in-memory entry or the partial file) and then at the main file. In the main
 * file each segment record is checked, copied into a pooled buffer and zlib-decompressed.
 * Decompressed segments are shared through one process-wide Caffeine cache, weighted by bytes and
 * keyed by bucket and offset. initCache must build that cache before any read by a reader with
 * useCache set. Ownership is tracked by a reference count: a segment obtained from
 * tryGetDecompressedSegmentInMain must be handed back through returnDecompressedSegmentToPool, and
 * the cache holds its own reference, which eviction drops. The pooled buffer goes back to its pool
 * when the count reaches zero.
 */
package com.vmware.loginsight.repository;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.RemovalListener;
import com.github.benmanes.caffeine.cache.Weigher;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.LogSerialization;
import com.vmware.loginsight.commons.parsedlog.SerializedSegment;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.ingestion.BucketOffset;
import com.vmware.loginsight.ingestion.store.RepositoryDirectory;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.repository.compression.CompressionAlgorithm;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Meter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;

/**
 * Instances differ only in store, file names and whether they use the cache; the segment cache,
 * its entry counter and the meters are static and shared by every reader.
 */
public class RepositoryReader {

    /**
     * Labels passed to the segment pool when a buffer is borrowed or returned, one per code path,
     * so a pool operation can be tied to the method that made it.
     */
    static final String SEGMENT_ID = RepositoryReader.class.getSimpleName();
    static final String SEGMENT_ID_GETMESSAGE = RepositoryReader.class.getSimpleName() + ".getMessage";
    static final String SEGMENT_ID_GETMESSAGES = RepositoryReader.class.getSimpleName() + ".getMessages";
    static final String SEGMENT_ID_GETSEGMENT = RepositoryReader.class.getSimpleName() + ".getSegmentAndPosition";
    static final String SEGMENT_ID_READCONTENT = RepositoryReader.class.getSimpleName() + ".readContentForSegment";
    static final String SEGMENT_ID_CACHE = RepositoryReader.class.getSimpleName() + ".returnDecompressedSegmentToPoolFromCache";
    static final String SEGMENT_ID_READPARTIAL = RepositoryReader.class.getSimpleName() + ".tryRetrievePartialSegmentFromFile";


    private static final Logger logger = CustomLogger.getLogger(RepositoryReader.class);


    /**
     * endPos lets a caller continue at the next record; for a record read from a file it is
     * dataOffset + 4 + size.
     */
    public static class SegmentAndPosition {
        public SegmentAndPosition(List<LogMessage> messages, long endPos) {
            this.messages = messages;
            this.endPos = endPos;
        }

        public final List<LogMessage> messages;
        public final long endPos; // End of segment in the repo file.
    }

    /**
     * Wraps one borrowed SerializedSegment together with the offset and size read from its record;
     * the creator holds the first reference.
     */
    public static class DecompressedSegment {

        /**
         * Estimated cache weight: a fixed 32, 30 more once an offset array exists, plus the
         * lengths of both arrays. For example, a 400-byte offset array and 10000 data bytes weigh
         * 32 + 30 + 400 + 10000 = 10462.
         */
        public int memBytesUsed() {
            if (raw==null) {
                return 32;
            } else if (raw.getOffsetArray()==null) {
                return 32 + 30;
            } else if (raw.get()==null) {
                return 32 + 30 + raw.getOffsetArray().length;
            } else {
                return 32 + 30 + raw.getOffsetArray().length + raw.get().length;
            }
        }

        public String toString() {
            return " decompressed " + raw.toString() +
                            " offset = " + segmentOffset + " size = " + size +
                            " refs = " + refCount.get() +
                            " mem = " + memBytesUsed() +
                            " inCache = " + (inCache.get()? "true":"false");
        }

        /**
         * Leading int of the record: the number of bytes that follow it, up to and including the
         * trailing checksum.
         */
        public int size;
        public long segmentOffset;
        public SerializedSegment raw;

        /**
         * inCache is true from just before the cache put until eviction starts; isReleased becomes
         * true once the buffer has gone back to the pool.
         */
        public final AtomicBoolean inCache = new AtomicBoolean(false);
        public final AtomicBoolean isReleased = new AtomicBoolean(false);
        /**
         * Starts at 1 for the reader that created the segment.
         */
        private final AtomicInteger refCount = new AtomicInteger(1);

        /**
         * Both methods return the new count, and callers decide from it whether the buffer may be
         * freed.
         */
        public int reference() {
            segmentsReferenced.mark(1);
            return refCount.incrementAndGet();
        }
        public int release() {
            segmentsReleased.mark(1);
            return refCount.decrementAndGet();
        }
    }

    private static final Meter makeRateMeter(String name) {
        return LogInsightMetrics.getInstance().createMeter(
                RepositoryReader.class, name, "rate", TimeUnit.SECONDS);
    }

    /**
     * The action is wrapped in a formatter, so the gauge reports whatever the lambda returns when
     * it is read.
     */
    private static final Gauge makeGauge(String name, LogInsightMetrics.IGuageAction action) {
        return (Gauge<?>) LogInsightMetrics.getInstance().createGauge(
                RepositoryReader.class, name,
                new LogInsightMetrics.GaugeValueFormatter(action));
    }


    private static final Meter segmentsCacheAdd      = makeRateMeter("decompressed-segment-cache-add");
    private static final Meter segmentsReferenced    = makeRateMeter("decompressed-segment-referenced");
    private static final Meter segmentsReleased      = makeRateMeter("decompressed-segment-released");
    private static final Meter segmentsCacheEvict    = makeRateMeter("decompressed-segment-cache-evict");
    private static final Meter repoNotFoundHit       = makeRateMeter("repo-not-found-hit");

    /**
     * Held in a static field so that loading the class registers the three gauges; the cache
     * lambdas report 0 while the cache is null.
     */
    private static final Gauge[] guages = {
            makeGauge("repo-cache-hits",    () -> ( RepositoryReader.segmentCache==null || RepositoryReader.segmentCache.stats() == null)? 0L : RepositoryReader.segmentCache.stats().hitCount()),
            makeGauge("repo-cache-misses",  () -> ( RepositoryReader.segmentCache==null || RepositoryReader.segmentCache.stats() == null)? 0L : RepositoryReader.segmentCache.stats().missCount()),
            makeGauge("repo-cache-entries", () -> 0L + RepositoryReader.cacheSize.get())
    };



    /**
     * Upper bound on messages per record; it also caps the offset array read at 512K * 4 = 2 MiB.
     */
    public static final int NUM_MESSAGES_PER_SEGMENT_CAP = 512*1024;
    /**
     * Read once at class load and used for cache sizing.
     */
    private static final long AVAILABLE_MEMORY_BYTES = Runtime.getRuntime().maxMemory();
    // Heap size up to which the cache gets the config-derived portion of the heap.
    private static final long PIVOT_MEMORY_BYTES = 16L * 1024L * 1024L * 1024L;
    // Portion of the heap above the pivot that goes to the cache.
    private static final long DECOMPRESSION_CACHE_PROGRESSIVE_PORTION = 6L;
    // Nominal heap size in MB of a small appliance.
    private static final long NOMINAL_SMALL_APPLIANCE_HEAP_SIZE = 4L * 1024L;

    /**
     * Null until initCache succeeds; while it is null, the cache helpers throw IOException.
     */
    private static Cache<BucketOffset, DecompressedSegment> segmentCache = null;
    /**
     * Incremented on each put and decremented by the removal listener, so it tracks live entries
     * for the repo-cache-entries gauge.
     */
    protected final static AtomicInteger cacheSize = new AtomicInteger(0);

    public final RepositoryStore repositoryStore;
    public final RepositoryFileNames repoFileNames;
    /**
     * When false, reads bypass the cache: each call reads and decompresses the record again, and
     * the caller is the only owner of the result.
     */
    private final boolean useCache;

    public RepositoryReader(RepositoryStore repositoryStore, RepositoryFileNames repoFileNames, boolean useCache) {
        this.repositoryStore = repositoryStore;
        this.repoFileNames = repoFileNames;
        this.useCache = useCache;
    }

    /**
     * The shorter constructors default to new RepositoryFileNames and to using the cache.
     */
    public RepositoryReader(RepositoryStore repositoryStore, RepositoryFileNames repoFileNames) {
        this(repositoryStore, repoFileNames, true);
    }

    public RepositoryReader(RepositoryStore repositoryStore) {
        this(repositoryStore, new RepositoryFileNames(), true);
    }

    public RepositoryReader(RepositoryStore repositoryStore, boolean useCache) {
        this(repositoryStore, new RepositoryFileNames(), useCache);
    }


    /**
     * Synchronized and a no-op once the cache exists, so repeated or concurrent calls build it
     * only once; a null config is rejected only on a call that actually builds the cache.
     */
    public static synchronized void initCache(RepositoryConfig repositoryConfig) {
        if (segmentCache != null)
            return;

        if (repositoryConfig == null)
            throw new IllegalArgumentException("Invalid RepositoryConfig");

        final long decompressionCacheSize = getDecompressionCacheSize(repositoryConfig);
        try {
            logger.info(String.format("Setting segment decompression cache size to %d bytes.", decompressionCacheSize));
            // The weigher calls memBytesUsed when an entry is inserted, and the total is bounded
            // by the computed byte budget.
            segmentCache = Caffeine.newBuilder()
                    .maximumWeight(
                            decompressionCacheSize
                    )
                    .weigher(new Weigher<BucketOffset, DecompressedSegment>() {
                        @Override
                        public int weigh(BucketOffset key, DecompressedSegment entry) {
                            return entry.memBytesUsed();
                        }
                    })
                    .recordStats()
                    .removalListener(new RemovalListener<BucketOffset, DecompressedSegment>() {
                        // Runs for every removal cause, including explicit invalidation and
                        // replacement, and drops the reference the cache took in
                        // putDecompressedSegmentToCache.
                        @Override public void onRemoval(BucketOffset key, DecompressedSegment value, RemovalCause removeCause) {
                            try {
                                cacheSize.decrementAndGet();
                                DecompressedSegment seg = value;
                                returnDecompressedSegmentToPoolFromCache(seg);

                            } catch (Exception ex) {
                                // The error is logged rather than rethrown, so a failing check
                                // does not propagate into the cache operation that triggered the
                                // removal.
                                logger.error("error on cache handler returning segment to pool", ex);
                            }
                        }
                    })
                    .executor(Runnable::run) // callbacks issued on caller thread.
                    .build();

        } catch (Exception e) {
            // The cache stays null, so later lookups by caching readers fail with IOException
            // instead of reading without a cache.
            segmentCache = null;
            logger.error("Failed to initialize message cache.", e);
            logger.error("max heap size in cache: " + decompressionCacheSize + ", heap size: " + Runtime.getRuntime().maxMemory());
        }
    }

    public void close() throws IOException {
        logger.info("Repository reader closed");
    }

    /**
     * invalidateAll fires the removal listener for each entry, so segments held only by the cache
     * go back to the pool; the cache must already be built.
     */
    public static void clearCache () {
        segmentCache.invalidateAll();
    }

    /**
     * Partial data is checked first. A segment passed in stays owned by the caller and is not
     * released here; when none is given, the segment is loaded from the main file and released
     * afterwards.
     */
    public boolean getMessageFromSegment(DecompressedSegment segment, BucketId bucketId, long segmentOffset, int msgId, IMessageAction action) throws IOException {
        if (RepositoryWriter.onMessageFromPartial(bucketId, segmentOffset, msgId, action::onMessage))
            return true;

        return (segment != null)? LogSerialization.deserializeMessage(segment.raw, msgId, action::onMessage) :
                                  retryGetMessageFromMain(bucketId, segmentOffset, msgId, action);
    }

    /**
     * If the main file has no record at this offset (the offset equals its length), this is logged
     * as an error and false is returned; IOExceptions propagate after the finally block releases
     * the segment.
     */
    private boolean retryGetMessageFromMain (BucketId bucketId, long segmentOffset, int msgId, IMessageAction action) throws IOException {
        DecompressedSegment seg = null;
        try {
            seg = getDecompressedSegmentInMain(bucketId, segmentOffset);

            if (seg != null)
                return LogSerialization.deserializeMessage(seg.raw, msgId, action::onMessage);

            logger.error(String.format("Segment %d not found in repository or partial for bucket %s when loading message %d", segmentOffset, bucketId.getUuid(), msgId));

        } finally {
            if (seg!=null)
                returnDecompressedSegmentToPool(seg, SEGMENT_ID);
        }
        return false;
    }

    /**
     * Returns the action's result for the message, or false when neither the partial data nor the
     * main file has the segment; the loaded segment is always handed back.
     */
    public boolean getMessage(BucketId bucketId, long segmentOffset, int msgId, IMessageAction action) throws IOException {

        if (RepositoryWriter.onMessageFromPartial(bucketId, segmentOffset, msgId, action::onMessage))
            return true;

        DecompressedSegment seg = null;
        try {
            seg = getDecompressedSegmentInMain(bucketId, segmentOffset);

            if (seg != null)
                return LogSerialization.deserializeMessage(seg.raw, msgId, action::onMessage);

        } finally {
            if (seg!=null)
                returnDecompressedSegmentToPool(seg, SEGMENT_ID_GETMESSAGE);
        }
        return false;
    }

    /**
     * When the partial data answers, the main file is not read; when the main file has no record
     * at the offset, an empty list is returned.
     */
    public List<LogMessage> getMessages(BucketId bucketId, long dataOffset, List<Integer> msgIds) throws IOException {
        List<LogMessage> result = new ArrayList<>(msgIds.size());

        if (RepositoryWriter.getMessagesFromPartial (bucketId, dataOffset, msgIds, result))
            return result;

        DecompressedSegment seg = null;
        try {
            seg = getDecompressedSegmentInMain(bucketId, dataOffset);

            if (seg != null)
                result.addAll(LogSerialization.deserializeMessages(seg.raw, msgIds));
        }
        finally {
            if (seg != null)
                returnDecompressedSegmentToPool(seg, SEGMENT_ID_GETMESSAGES);
        }
        return result;
    }

    /**
     * Returns 0 both when the directory is missing and when the file is absent, so 0 does not
     * distinguish an empty file from a missing one.
     */
    public long getBucketFileLength(BucketId bucketId, String file) throws IOException {
        long size = 0;
        RepositoryDirectory dir = repositoryStore.getDirectory(bucketId);
        if (dir != null && dir.fileExists(file)) {
            size = dir.fileLength(file);
        }
        return size;
    }

    /**
     * A null from getSegmentAndPosition means there is no matching partial data and the offset is
     * at the end of the main file; this is turned into an IOException.
     */
    public List<LogMessage> getSegmentMessages(BucketId bucketId, long dataOffset) throws IOException {
        final RepositoryReader.SegmentAndPosition sap = getSegmentAndPosition(bucketId, dataOffset);
        if (sap == null) {
            throw new IOException("Unable to retrieve the segment at offset " + dataOffset + " from " + bucketId.getUuid());
        }
        return sap.messages;
    }

    /**
     * Failures are logged and rethrown rather than tolerated.
     */
    public DecompressedSegment getDecompressedSegmentInMain(BucketId bucketId, long dataOffset) throws IOException {
        return tryGetDecompressedSegmentInMain(bucketId, dataOffset, false);
    }

    /**
     * The returned segment carries a reference for the caller, who must return it to the pool.
     * Null means the offset equals the current end of the main file, or that a failure occurred
     * and failureTolerated is true.
     */
    public DecompressedSegment tryGetDecompressedSegmentInMain(BucketId bucketId, long dataOffset, boolean failureTolerated) throws IOException {
        DecompressedSegment seg = null;
        IndexInput input = null;
        BucketOffset key = new BucketOffset(bucketId, dataOffset);

        // The cache lookup sits outside the try block, so an uninitialized cache throws even when
        // failureTolerated is set.
        if (useCache) {
            seg = getDecompressedSegmentFromCache(key);
            if (seg != null)
                return seg;
        }

        try {
            RepositoryDirectory dir = repositoryStore.getDirectory(bucketId);
            if (dir == null) {
                repoNotFoundHit.mark(1);
                throw new IOException("Unable to locate repository for bucket " + bucketId.getUuid());
            }
            if (!dir.fileExists(repoFileNames.main())) {
                throw new IOException("Attempt to read repository path that does not exist at " + repoFileNames.main());
            }
            long repoSize = dir.fileLength(repoFileNames.main());
            // An offset equal to the file length has no record written yet, so it is reported as
            // null rather than as an error.
            if (repoSize == dataOffset) {
                return null;
            }
            if (repoSize < dataOffset) {
                throw new IOException(String.format("Repository too small to read offset %d when size is %d for bucket %s",
                        dataOffset, repoSize, bucketId));
            }
            input = dir.openInput(repoFileNames.main(), IOContext.READ);
            seg = retrieveSegmentBytes(input, dataOffset);

            // After the put the segment has two references; the caller's later return leaves only
            // the cache's.
            if (useCache && seg != null)
                putDecompressedSegmentToCache(seg, key);
        }
        catch (IOException e) {
            // Tolerated failures return null without logging.
            if (failureTolerated)
                return null;
            logger.error("Failed to retrieve repository segment at " + dataOffset + " for " + bucketId, e);
            throw e;
        }
        finally {
            // The file is closed on every path; the record's bytes have already been copied into
            // the pooled buffer.
            if (input!=null)
                input.close();
        }
        return seg;
    }

    public static void logSegmentActivity(String label, DecompressedSegment dseg) {
    }

    public static void logSegmentReferenceActivity(String label, DecompressedSegment dseg, int refCnt) {
    }
    /**
     * The reference is taken before the flags are checked. If the entry was already evicted or
     * released by then, the extra reference is dropped and the lookup counts as a miss, so the
     * caller reads from the file instead.
     */
    private static DecompressedSegment getDecompressedSegmentFromCache(BucketOffset key) throws IOException
    {
        if (segmentCache == null)
            throw new IOException("segment cache not initialized");

        DecompressedSegment seg = segmentCache.getIfPresent(key);
        if (seg != null) {
            logSegmentActivity("decompressed segment cache hit  ", seg);
            int refs = seg.reference();
            logSegmentReferenceActivity("decompressed segment referenced", seg, refs);
            if (!seg.inCache.get() || seg.isReleased.get()) {
                seg.release(); // never got to be referenced by this caller.
                return null; // better to miss than to hit bad metal?
            }
        }
        return seg;
    }

    /**
     * Accepts only a segment with a payload that is neither cached nor released; after one more
     * reference its count must be exactly 2, one for the caller and one for the cache.
     */
    private static void putDecompressedSegmentToCache(DecompressedSegment seg, BucketOffset key) throws IOException {
        if (segmentCache == null)
            throw new IOException("segment cache not initialized");

        if (seg == null || seg.raw == null || seg.raw.getOffsetArray() == null) {
            throw new IllegalArgumentException("decompressed segment to cache is null");
        }
        if (key == null) {
            throw new IllegalArgumentException("key for decompressed segment to cache is null");
        }
        if (seg.isReleased.get()) {
            throw new IOException("decompressed segment has been released " + seg);
        }
        if (seg.inCache.get()) {
            throw new IOException("decompressed segment is already in cache  " + seg);
        }
        int refs = seg.reference();
        logSegmentReferenceActivity("decompressed segment referenced", seg, refs);
        if (refs != 2) { // refer caller and the cache.
            throw new IOException("decompressed segment put to cache has unexpected reference count " + refs + " " +  seg);
        }
        // inCache is set before the put, so a concurrent hit on the new entry passes the flag
        // check. The counter is raised before the put, so a listener decrement for a replaced
        // entry leaves the count balanced.
        seg.inCache.set(true);
        cacheSize.incrementAndGet();
        segmentCache.put(key, seg);

        segmentsCacheAdd.mark(1);
        logSegmentActivity("decompressed segment cache put  ", seg);
    }

    /**
     * Must only be called from cache eviction handler code while holding cache locks.
     * Otherwise,
     * we could end up freeing memory or recycling a DecompressedSegment.raw forever
     * while some other thread is still writing through a .get() pointer on stale metal.
     */
    public static void returnDecompressedSegmentToPoolFromCache(DecompressedSegment seg) {

        // Any failed check throws IllegalArgumentException, which the removal listener catches and
        // logs.
        if (seg == null) {
            throw new IllegalArgumentException("segment to return is null  ");
        }
        if (!seg.inCache.get()) {
            throw new IllegalArgumentException("decompressed segment is not in cache  " + seg);
        }
        if (seg.isReleased.get()) {
            throw new IllegalArgumentException("decompressed segment has been released " + seg);
        }
        if (seg.raw == null || seg.raw.getOffsetArray() == null)
            throw new IllegalArgumentException("decompressed segment in cache has no payload " + seg);

        logSegmentActivity("decompressed segment cache evict", seg);
        // The flag is cleared before the release, so returnDecompressedSegmentToPool passes its
        // inCache check when the count reaches zero, and a cache hit racing with this eviction
        // backs off.
        seg.inCache.set(false);
        segmentsCacheEvict.mark(1);
        returnDecompressedSegmentToPool(seg, SEGMENT_ID_CACHE);
    }

    /**
     * There should only be one referencer of the underlying raw bytes
     * (either in cache or external) when this is called.
     */
    public static void returnDecompressedSegmentToPool(DecompressedSegment seg, String returner) {
        // Each call drops one reference, and only the call that brings the count to zero frees the
        // buffer. For example: created at 1, cached at 2, the caller's return brings it to 1 and
        // the buffer is kept; eviction brings it to 0 and the buffer goes back to the pool.
        if (seg == null)
            throw new IllegalArgumentException("segment to return to pool is null ");

        int refs = seg.release();
        logSegmentReferenceActivity("decompressed segment released", seg, refs);

        if (refs > 0)
            return;

        // A count below zero means more returns than references, and the call is rejected.
        if (refs < 0)
            throw new IllegalArgumentException("segment reference counter below 0 " + seg);

        if (seg.inCache.get())
            throw new IllegalArgumentException("segment returning to pool while still in cache");

        // This guard keeps returnToPool to at most once per segment.
        if (seg.isReleased.get())
            return;

        // We expect refCnt to drop to zero exactly once.
        // which means that release can be called only once by the caller.
        // We can simply release.

        try {
            seg.isReleased.set(true);
            seg.raw.returnToPool(returner);
        } catch (Exception ex) {
            // THIS SHOULD NEVER HAPPEN by design
            logger.error("Exception while returning serialized segment to pool", ex);
        }
    }

    /**
     * The header is checked from the start of the file, then the record is read and decompressed.
     * A null from readContentForSegment, which has already logged and freed the buffer, becomes an
     * IOException.
     */
    private DecompressedSegment retrieveSegmentBytes(IndexInput input, long offset) throws IOException {
        verifyHeader(input);
        DecompressedSegment seg = readContentForSegment(input, offset, input.length(), true);
        if (seg == null || seg.raw == null)
            throw new IOException("Could not read content for segment in " + input + " at offset " + offset);

        return seg;
    }

    /**
     * Leaves the file pointer just after the header; the partial-file reader relies on this to
     * read the offset long next.
     */
    protected void verifyHeader(IndexInput input) throws IOException {
        byte[] header = new byte[RepositoryWriter.HEADER_LENGTH];
        input.seek(0);
        input.readBytes(header, 0, RepositoryWriter.HEADER_LENGTH);

        if (!Arrays.equals(header, RepositoryWriter.HEADER)) {
            throw new IOException("Incorrect repository header. Expected: " + headerAsString(RepositoryWriter.HEADER) + ", actual: " + headerAsString(header));
        }
    }

    /**
     * The first four bytes are rendered as text and bytes 4 and 5 are appended as decimal numbers,
     * so the array needs at least six bytes.
     */
    private String headerAsString(byte[] header) {
        String headerString = new String(Arrays.copyOfRange(header, 0, 4));
        headerString += header[4];
        headerString += header[5];

        return headerString;
    }

    /**
     * Deserializes every message without releasing seg. For example, dataOffset 100 and size 1000
     * give endPos 100 + 4 + 1000 = 1104.
     */
    public SegmentAndPosition getSegmentAndPosition(DecompressedSegment seg, long dataOffset) throws IOException {
        List<LogMessage> messages = LogSerialization.deserializeSegment(seg.raw);
        long endPos = dataOffset + 4 + (long)seg.size;
        return new SegmentAndPosition(messages, endPos);
    }

    /**
     * Partial data takes priority over the main file. The result is null only when neither has
     * data and the offset is at the end of the main file.
     */
    public SegmentAndPosition getSegmentAndPosition(BucketId bucketId, long dataOffset) throws IOException {

        SegmentAndPosition sap = tryRetrieveFromPartialSegment(bucketId, dataOffset);
        if (sap != null) {
            return sap;
        }

        DecompressedSegment seg = null;
        try {
            seg = getDecompressedSegmentInMain(bucketId, dataOffset);
            if (seg != null)
                return getSegmentAndPosition(seg, dataOffset);
        }
        finally {
            if (seg!=null)
                returnDecompressedSegmentToPool(seg, SEGMENT_ID_GETSEGMENT);
        }
        return null;
    }

    protected SegmentAndPosition tryRetrieveFromPartialSegment(BucketId bucketId, long dataOffset) throws IOException {

        // This method is to retrieve the partial segment form the map if it is still there.
        // Otherwise, it will be read from the file. To read messages from partial segment in the map, locks are needed.
        // Otherwise, concurrent access may cause problems with data consistency.

        RepositoryWriter.PartialSegment partial = RepositoryWriter.getPartialSegmentsMapEntryIfExists(bucketId, dataOffset);

        if (partial != null && !partial.messages.isEmpty()) {
            synchronized (partial) {
                    // The offset is rechecked under the lock because the entry may move to another
                    // offset between lookup and locking. The messages are copied so that later
                    // writer changes do not alter the returned list, and endPos is taken from
                    // partial.size.
                    if (partial.offset == dataOffset) {
                        return new SegmentAndPosition(new ArrayList<>(partial.messages), partial.size);
                    }
            }
        }

        // The partial segment file is read without being locked.
        // Thus, partial segment still can mutate during the reading process and cause issues.
        return tryRetrieveFromPartialSegmentFromFile(bucketId, dataOffset);
    }

    /**
     * The partial file holds a header, a long with the segment offset, then records stored back to
     * back. The method returns null when the file is absent, cannot be opened, is shorter than
     * header plus 8 bytes, or names another offset.
     */
    public SegmentAndPosition tryRetrieveFromPartialSegmentFromFile(BucketId bucketId, long dataOffset) throws IOException {
        RepositoryDirectory dir = repositoryStore.getDirectory(bucketId);
        if (dir == null) {
            throw new IOException("Unable to locate repository for bucket " + bucketId.getUuid());
        }
        if (!dir.fileExists(repoFileNames.partial())) {
            return null;
        }
        IndexInput input = null;
        try {
            input = dir.openInput(repoFileNames.partial(), IOContext.READ);
        } catch (IOException e) {
            return null;
        }
        // Reading starts after the header and the offset long; each record's checksum must equal
        // its own position in this file.
        long pos = RepositoryWriter.HEADER_LENGTH + 8; // +8 for the segment offset
        try {
            long available = input.length();
            if(available < pos)
                return null;

            verifyHeader(input);

            long offset = input.readLong();

            if (offset != dataOffset)
                return null;

            List<LogMessage> messages = new ArrayList<>();

            while (pos < available) {

                // decompress is false, so the bytes are used as stored. The first record that
                // fails to read, such as an incomplete tail, ends the loop; messages read before
                // it are kept and pos stays at its start.
                DecompressedSegment seg = readContentForSegment(input, pos, available, false);
                if (seg == null) {
                    break;
                }

                SegmentAndPosition sap = getSegmentAndPosition(seg, pos);
                // These segments are not cached, so each one is released as soon as its messages
                // have been copied out.
                returnDecompressedSegmentToPool(seg, SEGMENT_ID_READPARTIAL);
                messages.addAll(sap.messages);
                pos = sap.endPos;
            }
            // endPos is the position just past the last complete record in the partial file.
            return new SegmentAndPosition(messages, pos);
        } finally {
            input.close();
        }
    }

    /**
     * Record layout: int size, int message count, count * 4 offset bytes, data bytes, then a long
     * checksum equal to the record's offset. Any exception inside is logged, the buffer is
     * returned and null comes back; on success the caller owns the single reference.
     */
    DecompressedSegment readContentForSegment(IndexInput input, long dataOffset, long available, boolean decompress) throws IOException
    {
        DecompressedSegment result = new DecompressedSegment();
        result.segmentOffset = dataOffset;
        segmentsReferenced.mark(1);

        try {
            // each DecompressedSegment borrows a SerializedSegment and returns it through returnDecompressedSegmentToPool().
            result.raw = SerializedSegment.borrowFromPool(SerializedSegment.SegmentType.compressed, SEGMENT_ID);
            logSegmentActivity("decompressed segment created", result);

            // remove what has been read of segment offset
            available -= dataOffset;

            // Offsets of zero or below are rejected because a file starts with its header.
            if (dataOffset <= 0) {
                throw new IOException("Segment offset " + dataOffset + " is after end of input length " + input.length());
            }
            input.seek(dataOffset);
            available  -= 4;
            if (available <= 0)
                throw new IOException("Premature end of input before reading segment offset " + dataOffset + " when size is " + input.length());
            result.size = input.readInt();

            available -= 4;
            if (available <= 0)
                throw new IOException("Premature end of input before reading message count, segment offset " + dataOffset +
                        " size " + result.size);
            int messageCount = input.readInt();


            // A count outside 1..cap is treated as corruption before any allocation is sized from
            // it.
            if (messageCount <= 0 || messageCount > NUM_MESSAGES_PER_SEGMENT_CAP) {
                throw new IOException("Corrupt segment offset " + dataOffset + " has " + messageCount + " messages when max is " + NUM_MESSAGES_PER_SEGMENT_CAP);
            }
            // At most 512K * 4 = 2 MiB, so the int product cannot overflow.
            int bytesNeed = messageCount * 4; // interpreted as signed
            available -= bytesNeed;
            if (available <= 0) {
                throw new IOException("Premature end of input segment offset " + dataOffset + " size "  + result.size + " message count " + messageCount +
                        " input.length(): " + input.length() +
                        " 'available': " + available);
            }

            result.raw.setMessageCount(messageCount);
            result.raw.allocate(messageCount);

            input.readBytes(result.raw.getOffsetArray(), 0, bytesNeed);

            // check for corruption
            try {
                // Any IllegalArgumentException from reading the first offset entry is reported as
                // corruption.
                result.raw.getOffsetValue(0);
            } catch (IllegalArgumentException ex) {
                throw new IOException("Corrupt segment offset " + dataOffset + " offset 0 is only for index 0", ex);
            }


            // The data length is size minus the message-count int (4), the offset array and the
            // checksum (8). For example, size 1000 with a 12-byte offset array gives 1000 - 4 - 12
            // - 8 = 976.
            bytesNeed = result.size - 4 - result.raw.getOffsetSize() - 8;
            if (bytesNeed <= 0) {
                throw new IOException("Corrupt segment offset " + dataOffset + " occupies negative space segment size " + result.size + ", message count " + messageCount) ;
            }

            available -= bytesNeed;
            if (available <= 0)
                throw new IOException("Premature end of input before reading data segment offset " + dataOffset + " size = " + result.size + " message count " + messageCount +
                        " input.length(): " + input.length() +
                        " 'available': " + available);


            // check for corruption
            if (bytesNeed > 128 * 1024 * 1024) {
                // A data length above 128 MiB is rejected as corrupt.
                throw new IOException("Corrupt segment offset " + dataOffset + " is " + bytesNeed + " bytes when max is " + 128 * 1024 * 1024);
            }

            // using factored bytesNeeded for seek to tolerate segment layout changes but requiring checksum still at end.
            long start = input.getFilePointer();

            // The code skips over the data to read the checksum first, so a mismatched record is
            // rejected before any data is copied; it then seeks back to start.
            input.seek(start + bytesNeed);
            available -= 8;
            // This check uses < 0 so that the checksum may end exactly at the end of the input;
            // earlier checks use <= 0 because more bytes must follow.
            if (available < 0)
                throw new IOException("Premature end of input before reading checksumsegment offset " +  dataOffset +
                    "size = " + result.size + "message count " + messageCount);

            long checksum = input.readLong();
            if (checksum != dataOffset) {
                logger.error("Corrupt segment offset " + dataOffset + " checksum mismatch " + checksum + " is not " + dataOffset +
                     " segment size " + result.size + " message count  " + messageCount);
                throw new IOException("Corrupt repository segment  offset " + dataOffset + " checksum " + checksum);
            }



            // The data is copied into the pooled buffer and its size recorded; when decompress is
            // set, the zlib result replaces raw.
            input.seek(start);
            result.raw.allocate(bytesNeed);
            input.readBytes(result.raw.get(), 0, bytesNeed);
            result.raw.setSize(bytesNeed);
            if (decompress)
                result.raw = LogCompressor.decompressSegment(result.raw, CompressionAlgorithm.ZLIB);
            return result;
        }
        catch (Exception ex) {
            logger.error("Exception while deserializing segment in " + input + " at offset " + dataOffset, ex);
            // The count drops from 1 to 0 here, so the borrowed buffer goes back to the pool.
            returnDecompressedSegmentToPool(result, SEGMENT_ID_READCONTENT);
        }
        return null;
    }

    /**
     * The boolean returned by onMessage is passed through as the result of the getMessage methods.
     */
    public interface IMessageAction {
        boolean onMessage(LogMessage msg) throws IOException;
    }


    /**
     * Integer division of 4096 by the configured MB: 512 gives 8 and 1024 gives 4.
     */
    private static long getDecompressionCachePortion(RepositoryConfig repositoryConfig) {
        // The appliance flavor is inferred from the nominal heap size.
        return NOMINAL_SMALL_APPLIANCE_HEAP_SIZE / repositoryConfig.getCacheSizeMB();
    }

    /**
     * Up to 16 GiB of heap is divided by the portion, and any heap above that is divided by 6; the
     * result is never below the configured MB. For example, a 32 GiB heap with 512 MB configured
     * gives 16 GiB / 8 + 16 GiB / 6, about 4.67 GiB.
     */
    private static long getDecompressionCacheSize(RepositoryConfig repositoryConfig) {
        long calculatedSize = Math.min(AVAILABLE_MEMORY_BYTES, PIVOT_MEMORY_BYTES) / getDecompressionCachePortion(repositoryConfig)
                + Math.max(AVAILABLE_MEMORY_BYTES - PIVOT_MEMORY_BYTES, 0L) / DECOMPRESSION_CACHE_PROGRESSIVE_PORTION;
        return Math.max(calculatedSize, repositoryConfig.getCacheSizeMB() * 1024L * 1024L);
    }

}
