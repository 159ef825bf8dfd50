package com.vmware.loginsight.analytics.facet;

/**
 * Allocates the int chunks of a sparse array, each arrayLength long.
 */
public class IntArrayAllocator extends ObjectAllocator<int[]>
{
    public final int arrayLength;

    public IntArrayAllocator(int arrayLength, int maxPooled)
    {
        super(maxPooled);
        this.arrayLength = arrayLength;
    }

    @Override
    protected int[] create()
    {
        return new int[arrayLength];
    }
}
