/*
 * Sparse array of object references in which null is the default. get returns null for ranges
 * never written, and set takes a chunk from the allocator and nulls it on the first write in its
 * range. clear returns every chunk to the allocator.
 */
package com.vmware.loginsight.analytics.facet;

import java.util.Arrays;

public class ObjectSparseArray<T> extends SparseArray
{
    private final ObjectAllocator<T[]> allocator;

    public ObjectSparseArray(int length, ObjectAllocator<T[]> allocator)
    {
        this(length, allocator, DEFAULT_SUB_ARRAY_SIZE_BITS);
    }

    public ObjectSparseArray(int length, ObjectAllocator<T[]> allocator, int subArraySizeBits)
    {
        super(length, subArraySizeBits);
        this.allocator = allocator;
    }

    public T get(int i)
    {
        checkIndex(i);
        T[] subArray = (T[]) subArrays[subArrayPosition(i)];
        if (subArray == null)
        {
            return null;
        }
        return subArray[subArrayOffset(i)];
    }

    public void set(int i, T value)
    {
        checkIndex(i);
        int pos = subArrayPosition(i);
        T[] subArray = (T[]) subArrays[pos];
        if (subArray == null)
        {
            subArray = allocator.allocate();
            // Nulls every slot, so positions not yet set in this chunk read as absent, the same as
            // with no chunk at all.
            Arrays.fill(subArray, null);
            subArrays[pos] = subArray;
        }
        subArray[subArrayOffset(i)] = value;
    }

    @Override
    public void clear()
    {
        for (int i=0; i<subArrays.length; i++)
        {
            T[] subArray = (T[]) subArrays[i];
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
        T[] subArray = (T[]) subArrays[subArrayIdx];
        if (subArray==null)
        {
            return true;
        }
        else
        {
            // Only null counts as default, and the test compares references, so any non-null value
            // is reported by iteration.
            return subArray[subArrayOffset]==null;
        }
    }

}
