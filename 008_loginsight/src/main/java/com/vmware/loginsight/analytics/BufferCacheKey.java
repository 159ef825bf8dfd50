/*
 * Key type for a buffer cache that exposes the size of its value.
 */
package com.vmware.loginsight.analytics;

public interface BufferCacheKey {

    long valueSize();
}
