/*
 * Sparse array of doubles. A chunk is taken from the allocator and filled with the default only on
 * the first set in its range. get returns the default for ranges never set, and clear hands every
 * chunk back to the allocator and leaves the length unchanged.
 */
package com.vmware.loginsight.analytics.facet;

import java.util.Arrays;

public class DoubleSparseArray extends SparseArray
{
    private final double defaultValue;
    private final DoubleArrayAllocator allocator;

    public DoubleSparseArray(int length, double defaultValue, DoubleArrayAllocator allocator)
    {
        this(length, defaultValue, allocator, DEFAULT_SUB_ARRAY_SIZE_BITS);
    }

    public DoubleSparseArray(int length, double defaultValue, DoubleArrayAllocator allocator, int subArraySizeBits)
    {
        super(length, subArraySizeBits);
        this.defaultValue = defaultValue;
        this.allocator = allocator;
    }

    public double get(int i)
    {
        checkIndex(i);
        double[] subArray = (double[]) subArrays[subArrayPosition(i)];
        if (subArray == null)
        {
            return defaultValue;
        }
        return subArray[subArrayOffset(i)];
    }

    public void set(int i, double value)
    {
        checkIndex(i);
        int pos = subArrayPosition(i);
        double[] subArray = (double[]) subArrays[pos];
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
            double[] subArray = (double[]) subArrays[i];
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
        double[] subArray = (double[]) subArrays[subArrayIdx];
        if (subArray==null)
        {
            return true;
        }
        else
        {
            double value = subArray[subArrayOffset];
            // NaN never equals itself under ==, so a NaN default needs isNaN. With a non-NaN
            // default, == also treats -0.0 and 0.0 as equal, so for a zero default either one
            // counts as default and is skipped by iteration.
            if (Double.isNaN(defaultValue))
            {
                return Double.isNaN(value);
            }
            else
            {
                return subArray[subArrayOffset]==defaultValue;
            }
        }
    }
}
