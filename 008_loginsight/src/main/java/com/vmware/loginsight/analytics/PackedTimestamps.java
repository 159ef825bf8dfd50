package com.vmware.loginsight.analytics;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stores timestamps as int offsets from a base value, falling back to a long array
 * when an offset does not fit into an int.
 */
public class PackedTimestamps {

    // Upper bound of the chunk size used to round up allocation sizes.
    private static final int ALLOC_MAX_CHUNK_SIZE = 256 * 1024;
    // This controls the block size of allocated memory.
    private static final int ALLOC_ALIGN = 256;
    // The following counters (sizeAccum, allocCounter and averageSize) accumulate sample
    // data and compute the average over each AVG_SAMPLE_SIZE allocations.
    private static final int EST_OBJ_BASE_SIZE = 84;
    /**
     * Allocations are averaged over this many requests before the shared average is replaced.
     */
    private static final int AVG_SAMPLE_SIZE = 100;
    private static final int AVG_TRIM_THRESH = 2;
    // Accumulator of requested sizes for the last AVG_SAMPLE_SIZE allocations.

    private static final AtomicLong sizeAccum = new AtomicLong(0);
    // Counter of allocations since the beginning of last sampling interval.
    private static final AtomicInteger allocCounter = new AtomicInteger(0);
    // The most recent average requested size of allocations.
    private static final AtomicInteger averageSize = new AtomicInteger(1024 * 1024);

    private int numTimestamps;

    // Instead of storing N 8 byte longs, we're storing a longword and N offsets in ints
    private boolean isBaseSet = false;
    /**
     * The first timestamp set after allocate() becomes the base, and every delta is measured from
     * it.
     */
    private long timestampBase;
    private int[] deltas;
    private long[] timestamps;
    private final AtomicInteger estimatedSize = new AtomicInteger(EST_OBJ_BASE_SIZE);

    private void setNumTimestamps(int size) {
        numTimestamps = size;
    }

    /**
     * Heuristic which defines when the array reallocation should occur.
     * These rules can be resolved to the following:
     * (1) Allocate if allocation size is larger than the current capacity
     * (2) Allocate if, for allocation sizes between the average size and twice the average size,
     * the current size is greater than twice the average size
     * @param size Desired array capacity.
     * @param averageSize The size of average allocation over a long period of time.
     * @param currentSize The size of array at the moment.
     * @return Size of array to allocate.
     */
    private int preferredSize(int size, int averageSize, int currentSize) {
        // Example with averageSize 1000, size 1000 and currentSize 0: aligned becomes 1000 + 24 =
        // 1024, chunk is 1024 - 1000 = 24, and the result is 1024. A size that is already a
        // multiple of aligned still grows by a full chunk, and an aligned value that is already a
        // multiple of 256 grows by another 256.
        boolean allocate = false;
        if (size > currentSize) {
            allocate = true;
        }
        // don't hold on to large arrays that could otherwise be GC-ed.
        if (size >= averageSize && size <= averageSize * 2) {
            if (currentSize > averageSize * 2) {
                allocate = true;
            }
        }
        if (allocate) {
            // Compute a chunk size aligned to ALLOC_ALIGN.
            int aligned = Math.min(averageSize, ALLOC_MAX_CHUNK_SIZE);
            aligned += ALLOC_ALIGN - aligned % ALLOC_ALIGN;
            int chunk = aligned - size % aligned;
            // Round the size up to the next multiple of the chunk size.
            return size + chunk;
        } else {
            return currentSize;
        }
    }

    private void allocateDeltasIfNeeded(int numTimestamps, int averageAllocationSize) {
        if (deltas == null) {
            int preferableSize = preferredSize(numTimestamps, averageAllocationSize, 0);
            deltas = allocIntArray(preferableSize);
        } else {
            int preferableSize = preferredSize(numTimestamps, averageAllocationSize, deltas.length);
            // Reallocation discards the old contents, which is fine because allocate() resets the
            // base and callers set every entry again.
            if (preferableSize != deltas.length) {
                deltas = allocIntArray(preferableSize);
            }
        }
    }

    protected int[] allocIntArray(int preferableSize) {
        // Estimate is 84 bytes of object overhead plus 4 bytes per int slot.
        estimatedSize.set(EST_OBJ_BASE_SIZE + preferableSize * 4);
        return new int[preferableSize];
    }

    private long getFromIntOffset(int idx) {
        return timestampBase + deltas[idx];
    }

    private void setInIntOffsets(int idx, long timestamp) {
        if (!isBaseSet) {
            timestampBase = timestamp;
            isBaseSet = true;
        }
        // Deltas may be negative (timestamps earlier than the base), and only their magnitude must
        // stay below Integer.MAX_VALUE.
        long offDelta = Math.abs(timestamp - timestampBase);
        if (offDelta < Integer.MAX_VALUE) {
            deltas[idx] = (int) (timestamp - timestampBase);
        } else {
            // timestamp too far away from the base, convert everything to a long array
            long[] timestamps = convertToTimestampMode();
            timestamps[idx] = timestamp;
            this.timestamps = timestamps;
            deltas = null;
        }
    }

    private void allocateTimestampsIfNeeded(int numTimestamps, int averageAllocationSize) {
        if (timestamps == null) {
            int preferableSize = preferredSize(numTimestamps, averageAllocationSize, 0);
            timestamps = allocLongArray(preferableSize);
        } else {
            int preferableSize = preferredSize(numTimestamps, averageAllocationSize, timestamps.length);
            if (preferableSize != timestamps.length) {
                timestamps = allocLongArray(preferableSize);
            }
        }
    }

    protected long[] allocLongArray(int preferableSize) {
        estimatedSize.set(EST_OBJ_BASE_SIZE + preferableSize * 8);
        return new long[preferableSize];
    }


    protected long[] convertToTimestampMode() {
        // align timestamps
        int aligned = numTimestamps + (ALLOC_ALIGN - numTimestamps % ALLOC_ALIGN);
        long[] timestamps = allocLongArray(aligned);
        for (int currIdx = 0; currIdx < numTimestamps; ++currIdx) {
            timestamps[currIdx] = getFromIntOffset(currIdx);
        }
        return timestamps;
    }

    /**
     * The sample state is static, so allocations from all instances feed one shared average. Until
     * 100 samples arrive, the initial 1048576 is used.
     */
    private int updateAverageAllocationSize(int requestedSize) {
        long sampSum = sizeAccum.addAndGet(requestedSize);
        int counter = allocCounter.incrementAndGet();
        if (counter == AVG_SAMPLE_SIZE) {
            averageSize.set((int) (sampSum / AVG_SAMPLE_SIZE));
            sizeAccum.set(0);
            allocCounter.set(0);
        }
        return averageSize.get();
    }

    public void allocate(int numTimestamps) {
        setNumTimestamps(numTimestamps);
        timestampBase = 0;
        isBaseSet = false;
        int averageAllocationSize = updateAverageAllocationSize(numTimestamps);
        // Once an instance has switched to long mode it stays there for every later allocation,
        // because deltas is null from then on.
        if (timestamps != null) {
            allocateTimestampsIfNeeded(numTimestamps, averageAllocationSize);
        } else {
            allocateDeltasIfNeeded(numTimestamps, averageAllocationSize);
        }
    }

    /**
     * Sets the timestamp of an entry.
     *
     * @param index     the index of this entry in result set
     * @param timestamp milliseconds from epoch
     */
    public void set(int index, long timestamp) {
        // Only the upper bound is checked against the logical count. A negative index fails inside
        // the array access.
        if (index >= numTimestamps) {
            throw new ArrayIndexOutOfBoundsException("index " + index
                    + " is greater than number of entries " + numTimestamps);
        }
        if (timestamps != null) {
            timestamps[index] = timestamp;
        } else {
            setInIntOffsets(index, timestamp);
        }
    }

    public long get(int index) {
        if (timestamps != null) {
            return timestamps[index];
        }
        return getFromIntOffset(index);
    }

    public int getEstimatedSize() {
        return estimatedSize.get();
    }

    @Override
    public String toString() {
        return "timestamps "
                + Integer.toHexString(hashCode())
                + " messages = " + numTimestamps
                + ", deltas.length = " + (deltas == null ? 0 : deltas.length)
                + ", timestamps.length = " + (timestamps == null ? 0 : timestamps.length);
    }
}
