/*
 * Weights a node by e^(-b/25), where b is its pending parsing queue disk blocks, so the weight
 * falls smoothly from 1 as b grows.
 */
package com.vmware.loginsight.ingestion.routing;

public class PPQDBExponentialWeightPolicy extends PendingParsingQueueDiskBlocksWeightPolicy {
    
    protected class ExponentialWeightFunction extends WeightFunction {

        protected ExponentialWeightFunction() {
            super();
        }
        
        @Override
        protected float weightFromBlocks(final double ppqdb) {
            // Examples: 0 blocks gives 1.0, 25 gives about 0.37 and 50 about 0.14.
            return new Float(Math.exp(-ppqdb / 25.0));
        }
    }
    
    public PPQDBExponentialWeightPolicy() {
        this.weightFunction = new ExponentialWeightFunction();
    }
}
