/*
 * Holds one log segment as a reusable pair of byte arrays, a big-endian offset table and a payload
 * buffer, kept in one pool per SegmentType. Callers obtain a segment with borrowFromPool, which
 * clears inPool so the accessors stop throwing, then size it with allocate and setMessageCount,
 * fill it with append, setOffset or the copy and swap methods, and hand it back with returnToPool.
 * allocate feeds each requested size into a per-type histogram and uses its mean to round buffers
 * up or to shrink oversized ones. Every per-type table of meters, gauges, histograms and pools is
 * indexed by the enum ordinal, so its element order must follow the enum's declaration order.
 */
package com.vmware.loginsight.commons.parsedlog;

import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.repository.compression.Buffer;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.Metric;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.StackObjectPool;
import org.apache.logging.log4j.Logger;

/**
 * The SerializedSegment contains 2 variable length arrays and some meta data.
 * <ul>
 * <li>offsets (byte[offsets.length]): To reduce the memory overhead, messages
 * are kept as offsets into the payload buffer. The offsets array holds one
 * big-endian integer (4 bytes) per message, each an offset into the
 * SerializedSegment payload. The offset of the first message is always 0.</li>
 * <li>payload (byte[payloadByteCount]): segments contain the actual data of a
 * log segment.</li>
 * <li>messageCount (int): The number of messages in the segment</li>
 * <li>type (SegmentType): The type of segment.</li>
 * <li>payloadByteCount (int): The meaningful portion of the byte[] payload
 * field of this segment.</li>
 * </ul>
 */
public class SerializedSegment implements Buffer {
    protected static final int AVG_SAMPLE_SIZE = 1500;
    /**
     * preferredSize shrinks a buffer only once it is more than this many times the average
     * allocation size for its type.
     */
    private static final int TRIM_FACTOR = 3;
    /**
     * Used instead of TRIM_FACTOR for the partial type only, so partial segments tolerate a buffer
     * up to ten times the average before shrinking.
     */
    private static final int PARTIAL_TRIM_FACTOR = 10;
    /**
     * Caps the rounding step in preferredSize, so a large average never pads a buffer by more than
     * about this many bytes plus alignment.
     */
    private static final int MAX_OVERALLOC = 256 * 1024;
    /**
     * The rounding step in preferredSize is pushed up to the next multiple of this 16 KiB unit.
     */
    private static final int ALLOC_ALIGN = 16 * 1024;
    private static final int BYTES_PER_OFFSET = 4;
    /**
     * The offsets array is sized in units of this many bytes, so it is not reallocated for every
     * small change in message count.
     */
    private static final int ALLOC_OFFSET_ALIGN = 4 * 1024;

    /**
     * Upper bound of 128 MiB checked by allocate, setSize and every offset read or write.
     */
    public static final int MAX_SEGMENT_BYTES = 0X08000000;
    public static final int MAX_PARTIAL_SIZE = 1000;
    public static final boolean TRACE_ENABLED = false;

    private static final Logger logger = CustomLogger.getLogger(SerializedSegment.class);

    /**
     *
     * SegmentType
     *
     * Identifies the kind of a segment. Each type has its own pool, metrics
     * and allocation statistics.
     *
     */
    public static enum SegmentType {
        decompressed,
        compressed,
        partial,
        partialCompressed
    };

    private final SegmentType type;
    private int messageCount; // zero message segments perfectly ok
    /**
     * Capacity can exceed messageCount * BYTES_PER_OFFSET; only the first getOffsetSize() bytes
     * are meaningful.
     */
    private byte[] offsets;
    /**
     * Count of valid bytes at the front of payload; payload.length is the capacity.
     */
    private int payloadByteCount;
    private byte[] payload;
    /**
     * Checked by assertNotInPool on most accessors; true after construction and after
     * returnToPool, false only between borrowFromPool and returnToPool.
     */
    private volatile boolean inPool;

    /**
     * Only read by toString, so an illegal access message shows who last borrowed and returned the
     * segment.
     */
    private String lastBorrower = "";
    private String lastReturner = "";

    /**
     * Each array holds one meter per SegmentType in ordinal order; the byte meters are marked with
     * sizes, so their counts are byte totals rather than event counts.
     */
    private static final Meter[] segmentsCreated = makeRateMeters("created");
    private static final Meter[] segmentsDestroyed = makeRateMeters("destroy");
    private static final Meter[] segmentsBorrow = makeRateMeters("borrow");
    private static final Meter[] segmentsBorrowFailed = makeRateMeters("borrow-failed");
    private static final Meter[] segmentsReturn = makeRateMeters("return");
    private static final Meter[] segmentsReserveBytes = makeRateMeters("reserve");
    private static final Meter[] segmentsAllocBytes = makeRateMeters("alloc");
    private static final Meter[] segmentsGrew = makeRateMeters("grew");
    private static final Meter[] segmentsGrewOffsets = makeRateMeters("grew-offsets");
    private static final Meter[] segmentsShrank = makeRateMeters("shrank");
    private static final Meter[] segmentsSwap = makeRateMeters("swap");

    private static final Metric[] segmentAverageSize = new Metric[] { makeAverageSizeGauge("segment-decompressed-average-size", SegmentType.decompressed), makeAverageSizeGauge("segment-compressed-average-size", SegmentType.compressed),
            makeAverageSizeGauge("segment-partial-average-size", SegmentType.partial), makeAverageSizeGauge("segment-partial-compressed-average-size", SegmentType.partialCompressed) };

    /**
     * The mean of each histogram is the average allocation size that allocate passes to
     * preferredSize for that type.
     */
    private static final Histogram[] segmentAllocHistograms = new Histogram[] { makeSegmentSizeHistogram("segment-decompressed-alloc-size", 597425), makeSegmentSizeHistogram("segment-compressed-alloc-size", 138805),
            makeSegmentSizeHistogram("segment-partial-alloc-size", 57896), makeSegmentSizeHistogram("segment-partial-compressed-alloc-size", 163840) };

    /**
     * The four names are built in enum declaration order so that typeIndex(type) selects the meter
     * for that type.
     */
    private static final Meter[] makeRateMeters(String name) {
        return new Meter[] { makeRateMeter("segment-decompressed-" + name), makeRateMeter("segment-compressed-" + name), makeRateMeter("segment-partial-" + name),
                makeRateMeter("segment-partial-compressed-" + name) };
    }

    private static final Meter makeRateMeter(String name) {
        return LogInsightMetrics.getInstance().createMeter(SerializedSegment.class, name, "rate", TimeUnit.SECONDS);
    }

    protected static class GaugeFormatter extends Gauge<String> {
        SegmentType type;

        public GaugeFormatter(SegmentType type) {
            this.type = type;
        }

        @Override
        public String value() {
            // Reports the rounded mean of this type's allocation histogram as a decimal string,
            // the same figure getAverageSizeForType returns.
            return String.format("%d", (int) Math.round(segmentAllocHistograms[typeIndex(type)].mean()));
        }
    }

    private static Histogram makeSegmentSizeHistogram(String name, int init) {
        Histogram h = makeHistogram(name);
        h.update(init);
        return makeHistogram(name);
    }

    private static Histogram makeHistogram(String name) {
        return LogInsightMetrics.getInstance().createHistogram(SerializedSegment.class, name);
    }

    private static final Metric makeAverageSizeGauge(String name, final SegmentType type) {
        return makeGauge(name, new GaugeFormatter(type));
    }

    private static final Gauge makeGauge(String name, Gauge<?> gauge) {
        return (Gauge<?>) LogInsightMetrics.getInstance().createGauge(SerializedSegment.class, name, gauge);
    }

    private static class SegmentFactory implements PoolableObjectFactory {
        private final SegmentType type;

        public SegmentFactory(SegmentType type) {
            this.type = type;
        }

        public Object makeObject() throws Exception {
            segmentsCreated[typeIndex(type)].mark();
            return new SerializedSegment(type);
        }

        public void destroyObject(Object o) throws Exception {
            segmentsDestroyed[typeIndex(type)].mark();
        }

        public boolean validateObject(Object o) {
            return o instanceof SerializedSegment;
        }

        public void activateObject(Object o) throws Exception {
        }

        public void passivateObject(Object o) throws Exception {
        }
    }

    /**
     * One stack pool per SegmentType in ordinal order; the factory creates empty segments and only
     * marks meters on create and destroy.
     */
    static final StackObjectPool[] segmentPools = new StackObjectPool[] { new StackObjectPool(new SegmentFactory(SegmentType.decompressed)), new StackObjectPool(new SegmentFactory(SegmentType.compressed)),
            new StackObjectPool(new SegmentFactory(SegmentType.partial)), new StackObjectPool(new SegmentFactory(SegmentType.partialCompressed)) };

    private int typeIndex() {
        return typeIndex(type);
    }

    private static int typeIndex(SegmentType type) {
        return type.ordinal();
    }

    /**
     * A new segment has no arrays and counts as pooled, so it must pass through borrowFromPool
     * before its accessors can be used.
     */
    protected SerializedSegment(SegmentType type) {
        this.messageCount = 0;
        this.offsets = null;
        this.payloadByteCount = 0;
        this.payload = null;
        this.inPool = true;
        this.type = type;
    }

    /**
     * Guards against use after returnToPool, including a second return of the same segment.
     */
    protected void assertNotInPool() {
        if (this.inPool)
            throw new IllegalStateException("Access of segment while still in pool " + this.toString());
    }

    /**
     * Total bytes requested from allocateBytes for this type, since that meter is marked with each
     * array size.
     */
    protected static long getTotalAllocations(SegmentType type) {
        return segmentsAllocBytes[typeIndex(type)].count();
    }

    /**
     * Total bytes requested through allocate for this type, whether or not a new array was needed.
     */
    protected static long getTotalReservations(SegmentType type) {
        return segmentsReserveBytes[typeIndex(type)].count();
    }

    protected static long getTotalBorrow(SegmentType type) {
        return segmentsBorrow[typeIndex(type)].count();
    }

    protected static long getTotalReturn(SegmentType type) {
        return segmentsReturn[typeIndex(type)].count();
    }

    protected static int getAverageSizeForType(SegmentType type) {
        return (int) Math.round(segmentAllocHistograms[typeIndex(type)].mean());
    }

    /**
     * Clearing then adding one sample makes the mean exactly allocSize until the next allocate of
     * this type adds more samples.
     */
    static void setAverageSizeForType(SegmentType type, int allocSize) {
        segmentAllocHistograms[typeIndex(type)].clear();
        segmentAllocHistograms[typeIndex(type)].update(allocSize);
    }

    /**
     * Returns a segment of the given type from the segment pool, or a new one
     * if the pool fails.
     */
    public static SerializedSegment borrowFromPool(SegmentType type, String borrower) {
        // If the pool throws, a fresh segment is built instead, and both the borrow-failed and
        // borrow meters are marked.
        SerializedSegment segment = null;
        try {
            segment = (SerializedSegment) segmentPools[typeIndex(type)].borrowObject();
        } catch (Exception e) {
            segment = new SerializedSegment(type);
            segmentsBorrowFailed[typeIndex(type)].mark();
        }
        segmentsBorrow[typeIndex(type)].mark();
        // Clearing inPool is what unlocks the accessors for the borrower.
        segment.inPool = false;
        segment.lastBorrower = borrower;
        return segment;
    }

    /**
     * inPool is set before the segment goes back to the pool, so any later use by the returner
     * throws in assertNotInPool.
     */
    public void returnToPool(String returner) {
        assertNotInPool();
        this.lastReturner = returner;
        inPool = true;
        segmentsReturn[typeIndex()].mark();
        try {
            segmentPools[typeIndex()].returnObject(this);
        } catch (Exception e) {
            /* do nothing */
        }
    }

    public int getMessageCount() {
        assertNotInPool();
        return this.messageCount;
    }

    public SegmentType getType() {
        return this.type;
    }

    /**
     * Bytes of the offsets array in use: four per message, whatever the array's capacity.
     */
    public int getOffsetSize() {
        assertNotInPool();
        return this.messageCount * BYTES_PER_OFFSET;
    }

    /**
     * Grows the offsets array only when the new count does not fit; the new array is empty, so
     * existing offsets are not carried over, and it never shrinks.
     */
    public void setMessageCount(int messageCount) {
        assertNotInPool();
        if (messageCount < 0)
            throw new IllegalArgumentException("message count may not be less than 0");
        int numOffsets = messageCount * BYTES_PER_OFFSET;
        if (offsets == null || numOffsets > offsets.length) {
            // Rounds up to the next 4096-byte unit, always adding at least one byte: 10 messages
            // need 40 bytes and get 4096, while 1024 messages need exactly 4096 and get 8192.
            int newSize = numOffsets + (ALLOC_OFFSET_ALIGN - numOffsets % ALLOC_OFFSET_ALIGN);
            offsets = new byte[newSize];
            segmentsGrewOffsets[typeIndex()].mark();
        }
        this.messageCount = messageCount;
    }

    /**
     * This assumes that the offsets array is already serialized. This will set
     * the offsets of the segment to be the same as the offsets array.
     */
    public void setOffsets(byte[] offsets) {
        // Adopts the caller's array as is; the message count is its length divided by four, so 10
        // bytes yield two messages.
        assertNotInPool();
        this.messageCount = offsets.length / BYTES_PER_OFFSET;
        setOffsetsArray(offsets);
        if (this.messageCount > 0) {
            // validates that the first offset is 0
            getOffsetValue(0);
        }
    }

    /**
     * Replaces the underlying offsets array.
     * 
     * @param offsets
     *            The new byte[] for the offsets array
     */
    protected void setOffsetsArray(byte[] offsets) {
        // Performs no validation and does not change messageCount; the caller keeps them
        // consistent.
        this.offsets = offsets;
    }

    /**
     * Copies the other segment's offsets and count into this one; the other segment is left
     * unchanged.
     */
    public void setOffsets(SerializedSegment ss) {
        assertNotInPool();
        if (ss.offsets == null)
            throw new IllegalArgumentException("offsets is null");
        if (ss.getOffsetSize() > 0) {
            // validates that the first offset is 0
            ss.getOffsetValue(0);
        }
        this.messageCount = ss.messageCount;
        // When the source array is larger the whole array is cloned; otherwise only the used bytes
        // are copied, and getOffsetSize() already reflects the new messageCount set just above.
        if (this.offsets == null || ss.offsets.length > this.offsets.length) {
            this.offsets = ss.offsets.clone();
            segmentsGrewOffsets[typeIndex()].mark();
        } else {
            System.arraycopy(ss.offsets, 0, this.offsets, 0, getOffsetSize());
        }
    }

    /**
     * Exchanges offset arrays and message counts without copying; only the incoming array is
     * checked for a zero first offset.
     */
    public void swapOffsets(SerializedSegment ss) {
        assertNotInPool();
        if (ss.offsets != null && ss.offsets.length > 0) {
            // validates that the first offset is 0
            ss.getOffsetValue(0);
        }
        byte[] tmp = ss.offsets;
        ss.offsets = this.offsets;
        this.offsets = tmp;
        int tMessageCount = this.messageCount;
        this.messageCount = ss.messageCount;
        ss.messageCount = tMessageCount;
        segmentsSwap[typeIndex()].mark();
    }

    /**
     * Returns the live array, so writes through it change this segment's offsets directly.
     */
    public byte[] getOffsetArray() {
        assertNotInPool();
        return this.offsets;
    }

    /**
     * Validates the offset against the index-zero rule and the 0 to MAX_SEGMENT_BYTES range before
     * writing; the index must already fit within the array from setMessageCount.
     */
    public void setOffset(int index, int offset) {
        assertNotInPool();
        assertIndexZeroOffsetZero(index, offset);
        if (offset < 0)
            throw new IllegalArgumentException("offset must be positive");
        if (offset > MAX_SEGMENT_BYTES)
            throw new IllegalArgumentException("offset be less than " + MAX_SEGMENT_BYTES);
        setOffsetValue(index, offset);
    }

    /**
     * Writes the offset big-endian with no checks; for example 70000 is 0x00011170 and is stored
     * as bytes 00 01 11 70.
     */
    protected void setOffsetValue(int index, int offset) {
        int i = index * BYTES_PER_OFFSET;
        offsets[i] = (byte) (offset >> 24);
        offsets[i + 1] = (byte) (offset >> 16);
        offsets[i + 2] = (byte) (offset >> 8);
        offsets[i + 3] = (byte) offset;
    }

    /**
     * Rebuilds the big-endian integer byte by byte, masking each with 0xFF so bytes at or above
     * 0x80 do not sign-extend, then applies the same checks as setOffset.
     */
    public int getOffsetValue(int index) {
        assertNotInPool();
        int value = 0;
        for (int i = 0; i < BYTES_PER_OFFSET; i++) {
            value <<= 8;
            value += offsets[index * BYTES_PER_OFFSET + i] & 0xFF;
        }
        assertIndexZeroOffsetZero(index, value);
        // A stored value whose top byte is 0x80 or more decodes as negative and is rejected here.
        if (value < 0)
            throw new IllegalArgumentException("offset must be positive");
        if (value > MAX_SEGMENT_BYTES)
            throw new IllegalArgumentException("offset be less than " + MAX_SEGMENT_BYTES);
        return value;
    }

    /**
     * Index 0 must hold offset 0 and every other index must hold a non-zero offset; the
     * exclusive-or fails exactly when only one of the two is zero.
     */
    private final static void assertIndexZeroOffsetZero(int offset, int value) {
        if ((offset != 0) ^ (value != 0)) {
            throw new IllegalArgumentException("only value of 0 for offset 0, offset = " + offset + " value = " + value);
        }
    }

    /**
     * Given an average size avgSize and a current size of currentSize,
     * determine whether the byte array should be reallocated, and, if so, what
     * the new size should be.
     * 
     * @param allocSize
     *            The size of the buffer to be allocated
     * @param avgSize
     *            The average size of previous allocations
     * @param currentSize
     *            The size of the currently allocated buffer
     * @return The new size of the buffer to allocate
     */
    private int preferredSize(int allocSize, int avgSize, int currentSize) {
        // Returns currentSize unless the request is larger than the buffer or the buffer is
        // oversized for a typical request.
        boolean needChange = false;
        // Always trigger a grow.
        if (allocSize > currentSize)
            needChange = true;
        int trimFactor = this.type == SegmentType.partial ? PARTIAL_TRIM_FACTOR : TRIM_FACTOR;
        // Shrinks only when the request is between the average and trimFactor times it while the
        // buffer is above that multiple; with average 50000 and a 400000-byte buffer, a 60000-byte
        // request shrinks it but a 40000-byte one does not.
        if (allocSize >= avgSize && allocSize <= trimFactor * avgSize && currentSize > avgSize * trimFactor)
            needChange = true;
        if (!needChange)
            return currentSize;
        // Rounds the request up past the next multiple of the aligned step: with average 50000 the
        // step becomes 65536, so a request of 100000 yields 131072 and a request of 60000 yields
        // 65536.
        int step = Math.min(avgSize, MAX_OVERALLOC);
        step += ALLOC_ALIGN - step % ALLOC_ALIGN;
        return allocSize + (step - allocSize % step);
    }

    /**
     * Ensure that the SerializedSegment can hold a payload of the indicated
     * size. This will grow the buffer if the allocation is larger than the
     * current buffer, or will opportunistically shrink the segment size if the
     * current buffer is significantly larger than the rolling average
     * allocation size of segment sizes of this type.
     */
    public void allocate(int size) {
        // Existing payload bytes are never copied into a new array, and the byte count is reset,
        // so any data in the segment is lost on every call.
        assertNotInPool();
        if (size > MAX_SEGMENT_BYTES)
            throw new IllegalArgumentException("May not allocate more than " + MAX_SEGMENT_BYTES + " for a segment");
        // The histogram is updated before sizing, so the average already includes this request.
        int avg = updateAverageAllocationSize(size);
        // A first allocation passes currentSize 0, which always counts as a grow.
        if (this.payload == null) {
            payload = allocateBytes(preferredSize(size, avg, 0));
        } else {
            int newSize = preferredSize(size, avg, this.payload.length);
            if (newSize != this.payload.length) {
                if (newSize > this.payload.length)
                    segmentsGrew[typeIndex()].mark();
                else
                    segmentsShrank[typeIndex()].mark();
                this.payload = allocateBytes(newSize);
            }
        }
        segmentsReserveBytes[typeIndex()].mark(size);
        this.payloadByteCount = 0;
    }

    /**
     * Every real array creation goes through here so the alloc meter totals bytes actually
     * allocated.
     */
    private byte[] allocateBytes(int size) {
        segmentsAllocBytes[typeIndex()].mark(size);
        return new byte[size];
    }

    /**
     * Adds the request to this type's histogram, shared by all segments of the type, and returns
     * the rounded new mean.
     */
    private int updateAverageAllocationSize(int size) {
        int typeIndex = typeIndex();
        segmentAllocHistograms[typeIndex].update(size);
        return (int) Math.round(segmentAllocHistograms[typeIndex].mean());
    }

    /**
     * NOT THREAD SAFE.
     */
    public void append(byte[] source, int count) {
        // Copies from the start of source onto the end of the valid payload; allocate must have
        // created the payload first.
        assertNotInPool();
        if (count < 0)
            throw new IllegalArgumentException("count may not be negative");
        // Refuses to write past the current array rather than growing it; callers size the buffer
        // with allocate beforehand.
        if (this.payloadByteCount + count > payload.length)
            throw new IllegalArgumentException("append would exceed segment length");
        if (source != null && count > 0)
            System.arraycopy(source, 0, payload, this.payloadByteCount, count);
        this.payloadByteCount += count;
    }

    public int getSize() {
        assertNotInPool();
        return this.payloadByteCount;
    }

    /**
     * Marks the first dataSize bytes as valid, for callers that wrote into the array from get()
     * directly; the value must fit within the current array.
     */
    public void setSize(int dataSize) {
        assertNotInPool();
        if (dataSize > SerializedSegment.MAX_SEGMENT_BYTES)
            throw new IllegalArgumentException("May not set size to be greater than " + SerializedSegment.MAX_SEGMENT_BYTES);
        if (this.payload.length < dataSize)
            throw new IllegalArgumentException("attempt to set datasize " + dataSize + " when data array is " + payload.length + " " + this.toString());
        this.payloadByteCount = dataSize;
    }

    public byte[] get() {
        assertNotInPool();
        return this.payload;
    }

    /**
     * Exchanges only the payload arrays and their byte counts; offsets and message counts stay
     * with their segments and are exchanged separately by swapOffsets.
     */
    public void swap(SerializedSegment other) {
        {
            byte[] tmp = other.payload;
            other.payload = this.payload;
            this.payload = tmp;
        }
        {
            int tmp = other.payloadByteCount;
            other.payloadByteCount = this.payloadByteCount;
            this.payloadByteCount = tmp;
        }
    }

    private static void logSegmentPoolActivity(String label, String requestType, String requestor, SerializedSegment seg) {
    }

    public static void logSegmentActivity(String label, SerializedSegment seg) {
    }

    /**
     * Reports used and maximum sizes of both arrays plus pool state and last borrower and
     * returner, which the pool-state exception message includes.
     */
    public String toString() {
        return "segmentId:" + Integer.toHexString(hashCode()) + ", type:" + type.toString() + ", messageCount:" + messageCount + ", offsetUsed:" + (this.messageCount * BYTES_PER_OFFSET) + ", offsetMax:"
                + (this.offsets == null ? 0 : this.offsets.length) + ", payloadUsed:" + payloadByteCount + ", payloadMax:" + (payload == null ? 0 : payload.length) + ", inPool:" + (inPool ? "yes" : "no")
                + ", lastBorrow:" + lastBorrower + ", lastReturn:" + lastReturner;
    }
}
