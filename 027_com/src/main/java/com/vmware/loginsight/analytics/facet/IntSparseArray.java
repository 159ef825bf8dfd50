/*
 * Sparse array of ints. A chunk is taken from the allocator and filled with the default only on
 * the first set in its range. get returns the default for ranges never set, and clear returns
 * every chunk to the allocator so later reads see the default again.
 */
package com.vmware.loginsight.analytics.facet;

import java.util.Arrays;

public class IntSparseArray extends SparseArray
{
    private final int defaultValue;
    private final IntArrayAllocator allocator;


    public IntSparseArray(int length, int defaultValue, IntArrayAllocator allocator)
    {
        this(length, defaultValue, allocator, DEFAULT_SUB_ARRAY_SIZE_BITS);
    }

    public IntSparseArray(int length, int defaultValue, IntArrayAllocator allocator, int subArraySizeBits)
    {
        super(length, subArraySizeBits);
        this.defaultValue = defaultValue;
        this.allocator = allocator;
    }

    public int get(int i)
    {
        checkIndex(i);
        int[] subArray = (int[]) subArrays[subArrayPosition(i)];
        if (subArray == null)
        {
            return defaultValue;
        }
        return subArray[subArrayOffset(i)];
    }

    public void set(int i, int value)
    {
        checkIndex(i);
        int pos = subArrayPosition(i);
        int[] subArray = (int[]) subArrays[pos];
        if (subArray == null)
        {
            subArray = allocator.allocate();
            // Makes unset slots in a new chunk read the same as a null chunk does in get.
            Arrays.fill(subArray,defaultValue);
            subArrays[pos] = subArray;
        }
        subArray[subArrayOffset(i)] = value;
    }

    @Override
    public void clear()
    {
        for (int i=0; i<subArrays.length; i++)
        {
            int[] subArray = (int[]) subArrays[i];
            if (subArray!=null)
            {
                allocator.free(subArray);
                subArrays[i] = null;
            }
        }
    }

    @Override
    protected boolean isDefaultValue(int subArrayIdx, int subArrayOffset)
    {
        int[] subArray = (int[]) subArrays[subArrayIdx];
        if (subArray==null)
        {
            return true;
        }
        else
        {
            // A value explicitly set equal to the default cannot be told apart from an unset one,
            // so iteration skips it.
            return subArray[subArrayOffset]==defaultValue;
        }
    }
}
