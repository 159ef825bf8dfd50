/*
 * Sparse array of floats. A chunk is taken from the allocator and filled with the default only on
 * the first set in its range. get returns the default for ranges never set, and clear hands every
 * chunk back to the allocator and leaves the length unchanged.
 */
package com.vmware.loginsight.analytics.facet;

import java.util.Arrays;

public class FloatSparseArray extends SparseArray
{
    private final float defaultValue;
    private final FloatArrayAllocator allocator;

    public FloatSparseArray(int length, float defaultValue, FloatArrayAllocator allocator)
    {
        this(length, defaultValue, allocator, DEFAULT_SUB_ARRAY_SIZE_BITS);
    }

    public FloatSparseArray(int length, float defaultValue, FloatArrayAllocator allocator, int subArraySizeBits)
    {
        super(length, subArraySizeBits);
        this.defaultValue = defaultValue;
        this.allocator = allocator;
    }

    public float get(int i)
    {
        checkIndex(i);
        float[] subArray = (float[]) subArrays[subArrayPosition(i)];
        if (subArray == null)
        {
            return defaultValue;
        }
        return subArray[subArrayOffset(i)];
    }

    public void set(int i, float value)
    {
        checkIndex(i);
        int pos = subArrayPosition(i);
        float[] subArray = (float[]) subArrays[pos];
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
            float[] subArray = (float[]) subArrays[i];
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
        float[] subArray = (float[]) subArrays[subArrayIdx];
        if (subArray==null)
        {
            return true;
        }
        else
        {
            float value = subArray[subArrayOffset];
            // NaN never equals itself under ==, so a NaN default needs isNaN. With a non-NaN
            // default, == also treats -0.0f and 0.0f as equal, so for a zero default either one
            // counts as default.
            if (Float.isNaN(defaultValue))
            {
                return Float.isNaN(value);
            }
            else
            {
                return value==defaultValue;
            }
        }
    }
}
