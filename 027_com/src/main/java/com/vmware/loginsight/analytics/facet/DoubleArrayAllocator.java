package com.vmware.loginsight.analytics.facet;

/**
 * Allocates the double chunks of a sparse array, each arrayLength long.
 */
public class DoubleArrayAllocator extends ObjectAllocator<double[]>
{
    public final int arrayLength;

    public DoubleArrayAllocator(int arrayLength, int maxPooled)
    {
        super(maxPooled);
        this.arrayLength = arrayLength;
    }

    @Override
    protected double[] create()
    {
        return new double[arrayLength];
    }
}
