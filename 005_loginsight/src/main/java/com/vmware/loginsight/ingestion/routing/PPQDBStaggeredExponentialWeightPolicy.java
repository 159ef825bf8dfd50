/*
 * Weights a node by e raised to minus the number of whole 25-block steps in its pending parsing
 * queue disk blocks, so the weight changes only at multiples of 25.
 */
package com.vmware.loginsight.ingestion.routing;

public class PPQDBStaggeredExponentialWeightPolicy extends PendingParsingQueueDiskBlocksWeightPolicy {
    
    protected class StaggeredExponentialWeightFunction extends WeightFunction {

        protected StaggeredExponentialWeightFunction() {
            super();
        }
        
        @Override
        protected float weightFromBlocks(final double ppqdb) {
            // Examples: from 0 up to just under 25 blocks gives 1.0, from 25 up to just under 50
            // about 0.37, and 60 about 0.14.
            return new Float(Math.exp(-Math.floor(ppqdb / 25.0)));
        }
    }
    
    public PPQDBStaggeredExponentialWeightPolicy() {
        this.weightFunction = new StaggeredExponentialWeightFunction();
    }
}
