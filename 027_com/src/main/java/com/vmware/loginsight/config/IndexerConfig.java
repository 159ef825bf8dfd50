/*
 * Holds the tuning values of the "indexer" section: index server thread count, largest segment
 * size taken into merges, commit interval, pending-queue capacity and RAM buffer size, each
 * starting at a built-in default. loadElement reads each value from the "value" attribute of a
 * named child of the given element, checks its range and stores it, throwing
 * IllegalArgumentException on a bad value. Getters expose the values, and all but the merge cap
 * have setters for overrides in code. After construction the thread count is changed only through
 * setIndexServerNumThreads, which keeps it between 1 and the processor count.
 */
package com.vmware.loginsight.config;

import org.jdom.Element;

public class IndexerConfig extends SimpleSectionHandler {

    public static final String CONFIG_SECTION = "indexer";

    public static final String CONFIG_INDEX_SERVER_NUMTHREADS = "index-server-numthreads";

    /**
     * Read once when the class loads; on an 8-processor machine this is 8, the same figure the
     * constructor stores as the cap.
     */
    public static final int DEFAULT_INDEX_SERVER_NUM_THREADS = Runtime.getRuntime().availableProcessors();

    private int indexServerNumThreads = DEFAULT_INDEX_SERVER_NUM_THREADS;

    /**
     * Upper bound applied by setIndexServerNumThreads, fixed for each instance when it is
     * constructed.
     */
    private final int maxNumServerThreads;

    public static final String CONFIG_MAX_MERGE_SEGMENT_SIZE_MB = "max-merge-segment-size-mb";

    public static final int DEFAULT_MAX_MERGE_SEGMENT_SIZE_MB = 64;

    private int maxMergeSegmentSizeMb = DEFAULT_MAX_MERGE_SEGMENT_SIZE_MB;

    
    public static final String CONFIG_COMMIT_INTERVAL_MS = "commit-interval-ms";
    
    public static final long DEFAULT_COMMIT_INTERVAL_MS = 5000L;
    
    private long commitIntervalMs = DEFAULT_COMMIT_INTERVAL_MS;

    public static final String CONFIG_PENDING_QUEUE_CAPACITY = "pending-queue-capacity";
    public static final int DEFAULT_PENDING_QUEUE_CAPACITY = 100;
    
    private int pendingQueueCapacity = DEFAULT_PENDING_QUEUE_CAPACITY;
    
    
    public static final String CONFIG_RAM_BUFFER_SIZE_MB = "ram-buffer-size-mb";
    public static final double DEFAULT_RAM_BUFFER_SIZE_MB = 512.0;
    
    private double ramBufferSizeMb = DEFAULT_RAM_BUFFER_SIZE_MB;

    public IndexerConfig() {
        this.maxNumServerThreads = Runtime.getRuntime().availableProcessors();
    }

    @Override
    protected void loadElement(Element xmlRoot) throws Exception {

        // The current thread count is the fallback, so a missing element keeps it, and the setter
        // clamps whatever is read. Fields assigned here and below keep their new values even when
        // a later check in this method throws.
        setIndexServerNumThreads(XmlConfigReader.readIntAttribute(xmlRoot, CONFIG_INDEX_SERVER_NUMTHREADS, "value",
                indexServerNumThreads));

        // Unlike the thread count, the fallback here is the built-in 64, so an absent element
        // resets the cap rather than keeping an earlier value; zero or negative sizes are
        // rejected.
        int mergeCap = XmlConfigReader.readIntAttribute(xmlRoot, CONFIG_MAX_MERGE_SEGMENT_SIZE_MB, "value",
                DEFAULT_MAX_MERGE_SEGMENT_SIZE_MB);
        if (mergeCap <= 0) {
            throw new IllegalArgumentException("Invalid value for " + CONFIG_MAX_MERGE_SEGMENT_SIZE_MB + ": " + mergeCap);
        }
        maxMergeSegmentSizeMb = mergeCap;
        
        long commitInterval = XmlConfigReader.readLongAttribute(xmlRoot, CONFIG_COMMIT_INTERVAL_MS, "value", DEFAULT_COMMIT_INTERVAL_MS);
        if (commitInterval <= 0) {
            throw new IllegalArgumentException("Invalid value for " + CONFIG_COMMIT_INTERVAL_MS + ": " + commitInterval);
        }
        commitIntervalMs = commitInterval;
        
        // Zero passes this check; only negative capacities are rejected.
        int queueLen = XmlConfigReader.readIntAttribute(xmlRoot, CONFIG_PENDING_QUEUE_CAPACITY, "value", DEFAULT_PENDING_QUEUE_CAPACITY);
        if (queueLen < 0) {
            throw new IllegalArgumentException("Invalid value for " + CONFIG_PENDING_QUEUE_CAPACITY + ": " + queueLen);
        }
        pendingQueueCapacity = queueLen;
        
        // This local shadows the field, hence the explicit this on assignment; 0.0 is accepted.
        double ramBufferSizeMb = XmlConfigReader.readDoubleAttribute(xmlRoot, CONFIG_RAM_BUFFER_SIZE_MB, "value", DEFAULT_RAM_BUFFER_SIZE_MB);
        if (ramBufferSizeMb < 0.0d) {
            throw new IllegalArgumentException("Invalid value for " + CONFIG_RAM_BUFFER_SIZE_MB + ": " + ramBufferSizeMb);
        }
        this.ramBufferSizeMb = ramBufferSizeMb;
    }

    /**
     * Returns the number of threads used to serve indexing requests.
     */
    public int getIndexServerNumThreads() {
        return this.indexServerNumThreads;
    }

    public void setIndexServerNumThreads(int numThreads) {
        // Clamps into 1..maxNumServerThreads: with 8 processors, 32 becomes 8, and 0 or -3 becomes
        // 1.
        int num = Math.min(numThreads, maxNumServerThreads);
        this.indexServerNumThreads = Math.max(1, num);
    }

    /**
     * Returns the max size index segment that will be processed by merge.
     */
    public int getMaxMergeSegmentSizeMb() {
        return maxMergeSegmentSizeMb;
    }

    public long getCommitIntervalMs() {
        return commitIntervalMs;
    }
    
    public void setCommitIntervalMs(long intervalMs) {
        // Negative intervals become 0, so -500 gives 0, a value loadElement would reject.
        commitIntervalMs = Math.max(0, intervalMs);
    }
    
    public int getPendingQueueCapacity() {
        return pendingQueueCapacity;
    }
    
    public void setPendingQueueCapacity(int capacity) {
        // Stored as given, without the range check loadElement applies.
        pendingQueueCapacity = capacity;
    }
    
    public double getRamBufferSizeMb() {
        return ramBufferSizeMb;
    }
    
    /**
     * Stored as given, without the negative check loadElement applies.
     */
    public void setRamBufferSizeMb(double ramBufferSizeMb) {
        this.ramBufferSizeMb = ramBufferSizeMb;
    }
    
    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }

}
