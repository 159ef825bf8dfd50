package com.vmware.loginsight.ingestion.routing;

import com.vmware.loginsight.ingestion.importer.HealthMetric;

import java.util.Map;

/**
 * MetricsBasedWeightPolicy is an abstract class for a weight policy that takes advantage of each node's
 * self-reported metrics (when available) in order to compute its weight. The weight is computed using
 * an internal weight function, which the inheriting class must provide.
 *
 */
public abstract class MetricsBasedWeightPolicy implements IWeightPolicy {
    
    /**
     * Set by the subclass constructor. It must not be null when updateNodeWeight runs.
     */
    protected IWeightFunction weightFunction;
    
    /**
     * Interface @IWeightFunction defines a weight function that takes as input a map of {@link HealthMetric}
     * to double values. The output is a floating-point number intended to be the new weight assigned to the node.
     */
    protected static interface IWeightFunction {
        float apply(Map<HealthMetric, Double> healthMetrics);
    }

    @Override
    public void updateNodeWeight(NodeMessageRoutingState nmrs) {
       // The metrics map is never null here, because NodeMessageRoutingState substitutes an empty
       // map.
       nmrs.setWeight(weightFunction.apply(nmrs.getHealthMetrics()));
    }

    @Override
    public boolean canWeightChange() {
        // Always true for metric-based policies.
        return true;
    }
}
