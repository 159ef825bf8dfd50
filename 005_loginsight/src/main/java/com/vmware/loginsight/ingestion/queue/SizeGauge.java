package com.vmware.loginsight.ingestion.queue;

import java.io.Serializable;

/**
 * The blocks shown throw IllegalArgumentException for any size above their capacity.
 */
public interface SizeGauge<E extends Serializable> {
    /**
     * Evaluate the "size" of an object. The size is the "weight", which collections use to control the capacity.
     * Therefore the meaning of "size" really depends on the implementation. One can use size itself, the total memory
     * footprint, or even simple counting.
     */
    int sizeOf(E e);
}
