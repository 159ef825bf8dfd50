package com.vmware.loginsight.analytics.facet;

/**
 * Allocates the byte chunks of a sparse array, each arrayLength long.
 */
public class ByteArrayAllocator extends ObjectAllocator<byte[]>
{
    public final int arrayLength;

    public ByteArrayAllocator(int arrayLength, int maxPooled)
    {
        super(maxPooled);
        this.arrayLength = arrayLength;
    }

    @Override
    protected byte[] create()
    {
        return new byte[arrayLength];
    }
}
