/*
 * Read-only JMX view of the pending queue's disk block counts and memory and disk sizes.
 */
package com.vmware.loginsight.ingestion.forwarding;

public interface BaseForwarderMBean {
    public int getPendingQueueBlocksOnDisk();

    public int getPendingQueueMaxBlocksOnDisk();

    public int getPendingQueueSizeInMemory();

    public long getPendingQueueSizeOnDisk();
}
