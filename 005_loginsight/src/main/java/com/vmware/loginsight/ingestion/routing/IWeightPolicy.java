package com.vmware.loginsight.ingestion.routing;

/**
 * IWeightPolicy defines a method which the {@link MessageRouter} can use to update a {@link NodeMessageRoutingState}
 * instance's weight field (which basically determines the node's affinity for importMessages requests). This method
 * is provided a {@link NodeMessageRoutingState} which may contain a list of health metrics for a node. The list is
 * updated as nodes send this information; it may be incomplete but should never be null.
 *
 */
public interface IWeightPolicy {

    /**
     * Update a {@link NodeMessageRoutingState} instance's weight.
     * 
     * @param nodeState - instance to update.
     */
    void updateNodeWeight(NodeMessageRoutingState nodeState);
    
    /**
     * Whether to try to minimize subsequent recomputations of weight.
     * 
     * @return - true if subsequent recomputations of weight is OK.
     */
    boolean canWeightChange();
}
