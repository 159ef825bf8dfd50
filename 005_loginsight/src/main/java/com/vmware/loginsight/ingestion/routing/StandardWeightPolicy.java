package com.vmware.loginsight.ingestion.routing;

/**
 * Standard weight management scheme, all nodes have weight = 1.
 */
public class StandardWeightPolicy implements IWeightPolicy {

    /**
     * Every node gets the same weight, so traffic is split evenly.
     */
    @Override
    public void updateNodeWeight(NodeMessageRoutingState state) {
        // All nodes get the same weight
        state.setWeight(1.0f);
    }

    /**
     * The weight is fixed at 1.0.
     */
    @Override
    public boolean canWeightChange() {
        return false;
    }
}
