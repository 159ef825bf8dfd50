package com.vmware.loginsight.time;

/**
 * Abstracts how to get current time. The interface provides different
 * implementation to get virtual time, which can be used for testing purpose.
 */
public interface IVirtualTimer {
    public long getCurrentTime();

    public long getCurrentNanoTime();
}
