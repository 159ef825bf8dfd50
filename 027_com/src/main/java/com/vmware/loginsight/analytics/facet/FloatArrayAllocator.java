package com.vmware.loginsight.analytics.facet;

/**
 * Allocates the float chunks of a sparse array, each arrayLength long.
 */
public class FloatArrayAllocator extends ObjectAllocator<float[]>
{
    public final int arrayLength;

    public FloatArrayAllocator(int arrayLength, int maxPooled)
    {
        super(maxPooled);
        this.arrayLength = arrayLength;
    }

    @Override
    protected float[] create()
    {
        return new float[arrayLength];
    }
}
