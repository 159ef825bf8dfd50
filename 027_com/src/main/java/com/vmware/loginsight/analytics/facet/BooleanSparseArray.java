/*
 * Stores booleans one bit each on top of the sparse array's chunking, which here counts bytes. A
 * boolean index maps to a byte with i >> 3 and to a bit with i & 7. A chunk of bytes is taken from
 * the allocator only on the first set in its range, so untouched ranges read as the default and
 * hold no storage.
 */
package com.vmware.loginsight.analytics.facet;

import java.util.Arrays;

/**
 * Sparse array implementation for boolean values.
 */
public class BooleanSparseArray extends SparseArray
{
    private final int booleanLength;
    private final boolean defaultValue;
    private final ByteArrayAllocator allocator;

    public BooleanSparseArray(int length, boolean defaultValue, ByteArrayAllocator allocator)
    {
        this(length, defaultValue, allocator, DEFAULT_SUB_ARRAY_SIZE_BITS);
    }

    public BooleanSparseArray(int length, boolean defaultValue, ByteArrayAllocator allocator, int subArraySizeBits)
    {
        // The base length is the byte count rounded up: 20 booleans give 20 >> 3 = 2 full bytes
        // plus 1 byte for the 4 leftover bits, so 3.
        super((length >> 3) + ((0x7 & length) == 0 ? 0 : 1), subArraySizeBits);
        this.defaultValue = defaultValue;
        this.allocator = allocator;
        this.booleanLength = length;
    }

    public boolean get(int i)
    {
        if (i < 0 || i >= booleanLength)
        {
            throw new IndexOutOfBoundsException("sparse boolean array length is "
                    + booleanLength + " but index is " + i);
        }
        // effectively a i/8
        int index = i >> 3;
        byte[] subArray = (byte[]) subArrays[subArrayPosition(index)];
        if (subArray == null)
        {
            return defaultValue;
        }
        else
        {
            // effectively a i % 8
            int offset = i & 0x7;
            // Example: i = 13 is byte 1, bit 5, mask 0x20.
            byte mask = (byte) (1 << offset);
            return (subArray[subArrayOffset(index)] & mask) != 0;
        }
    }

    public void set(int i, boolean value)
    {
        if (i < 0 || i >= booleanLength)
        {
            throw new IndexOutOfBoundsException(
                    "sparse boolean array length is " + booleanLength + " but index is " + i);
        }
        // effectively a i/8
        int index = i >> 3;
        int pos = subArrayPosition(index);
        byte[] subArray = (byte[]) subArrays[pos];
        if (subArray == null)
        {
            subArray = allocator.allocate();
            // All ones for a true default, so every bit not yet set reads back as the default,
            // just as get does for a null chunk.
            Arrays.fill(subArray, defaultValue ? (byte) 0xff : (byte) 0);
            subArrays[pos] = subArray;
        }
        // effectively a i % 8
        int offset = i & 0x7;
        byte mask = (byte) (1 << offset);
        if (value)
        {
            subArray[subArrayOffset(index)] |= mask;
        }
        else
        {
            subArray[subArrayOffset(index)] &= ~mask;
        }
    }

    /**
     * Each chunk holds 1 << subArraySizeBits bytes, which is 8 times as many booleans. The
     * iterator and visit count in booleans, hence the extra 3 bits here and in offsetShiftBits.
     */
    @Override
    public int offsetMaximum()
    {
        return 1<<(subArraySizeBits+3);
    }

    @Override
    public int offsetShiftBits()
    {
        return (subArraySizeBits+3);
    }

    @Override
    public int length()
    {
        return booleanLength;
    }

    @Override
    public void clear()
    {
        for (int i=0; i<subArrays.length; i++)
        {
            byte[] subArray = (byte[]) subArrays[i];
            if (subArray!=null)
            {
                allocator.free(subArray);
                subArrays[i] = null;
            }
        }
    }

    @Override
    public IndexIterator valueIterator()
    {
        return new IndexIterator(this);
    }

    @Override
    protected boolean isDefaultValue(int subArrayIdx, int subArrayOffset)
    {
        // subArrayOffset here is a boolean offset within the chunk, as produced by walking with
        // offsetMaximum above, so it is split into a byte and a bit again.
        byte[] subArray = (byte[]) subArrays[subArrayIdx];
        if (subArray==null)
        {
            return true;
        }
        else
        {
            // effectively a subArrayOffset/8
            int index = subArrayOffset >> 3;
            // effectively a subArrayOffset % 8
            int offset = subArrayOffset & 0x7;
            byte mask = (byte) (1 << offset);
            boolean value = (subArray[index] & mask) != 0;
            return value==defaultValue;
        }
    }
}
