package com.vmware.loginsight.ingestion.routing;

import com.vmware.loginsight.ingestion.importer.HealthMetric;

import java.util.Map;

/**
 * Subclasses assign weightFunction in their constructor to an instance of an inner WeightFunction.
 */
public abstract class PendingParsingQueueDiskBlocksWeightPolicy extends MetricsBasedWeightPolicy {
    
    /**
     * WeightFunction defines a weight function that is dependent on the value of the
     * {@link HealthMetric#PENDING_PARSING_QUEUE_DISK_BLOCKS} health metric; if it is absent the weight is 1.
     * Inheriting classes must provide a concrete definition of {@link #weightFromBlocks}.
     * Inheriting policies may override {@link MetricsBasedWeightPolicy#updateNodeWeight} and/or
     * {@link MetricsBasedWeightPolicy#canWeightChange}.
     */
    protected abstract class WeightFunction implements IWeightFunction {
        
        @Override
        public float apply(Map<HealthMetric, Double> healthMetrics) {
            // A node that has not reported this metric keeps full weight 1.0 instead of being
            // penalized.
            Double val = healthMetrics.get(HealthMetric.PENDING_PARSING_QUEUE_DISK_BLOCKS);
            return (val == null) ? 1.0f : weightFromBlocks(val.doubleValue());
        }

        /**
         * Receives only present values; a missing metric never reaches it.
         */
        protected abstract float weightFromBlocks(final double ppqdb);
    }
}
