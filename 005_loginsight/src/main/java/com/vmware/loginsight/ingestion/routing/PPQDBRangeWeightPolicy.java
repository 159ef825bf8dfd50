/*
 * Turns a comma-separated list of block thresholds into a step weight: each threshold that a
 * node's pending parsing queue disk blocks reach lowers its weight by one equal step. The
 * constructor parses the list and falls back to DEFAULT_BLOCK_RANGES if any token is not an
 * integer or if the values do not strictly increase from above zero.
 */
package com.vmware.loginsight.ingestion.routing;

import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Logger;

public class PPQDBRangeWeightPolicy extends PendingParsingQueueDiskBlocksWeightPolicy {
    private static final Logger logger = CustomLogger.getLogger(PPQDBRangeWeightPolicy.class);
    
    /**
     * Number of blocks condition that the weight is inversely proportional 
     */
    private final List<Integer> DEFAULT_BLOCK_RANGES = new ArrayList<Integer>() {
        private static final long serialVersionUID = 1L;
        {
            add(new Integer(10));
            add(new Integer(20));
            add(new Integer(30));
            add(new Integer(40));
            add(new Integer(50));
        }
    };
    
    protected class RangeWeightFunction extends WeightFunction {
        
        private final float interval;
        private final List<Integer> blockRanges;
        
        public RangeWeightFunction(final List<Integer> blockRanges) {
            super();
            // With n thresholds the step is 1/(n+1), so the weight runs from 1.0 down to 1/(n+1);
            // the five defaults give steps of 1/6. An empty config string gives an empty list, a
            // step of 1 and a constant weight of 1.0.
            this.interval = 1.0f / (blockRanges.size() + 1.0f);
            this.blockRanges = blockRanges;
        }
        
        @Override
        protected float weightFromBlocks(final double ppqdb) {
            float w = 1.0f;
            for (Integer i : blockRanges) {
                // Example with the defaults: 25 blocks passes 10 and 20 and stops at 30, giving
                // 4/6, about 0.67; 50 or more passes all five thresholds and gives 1/6.
                if (ppqdb < i) return w;
                w -= interval;
            }
            
            return w;
        }
    }

    public PPQDBRangeWeightPolicy(final String configBlockRanges) {
        StringTokenizer st = new StringTokenizer(configBlockRanges, ",");
        
        List<Integer> tempRanges = new ArrayList<Integer>();
        while (st.hasMoreTokens()) {
            try {
                // Tokens are not trimmed, so " 20" fails to parse, and a single bad token also
                // discards the valid tokens read before it.
                tempRanges.add(Integer.valueOf(st.nextToken()));
            } catch (NumberFormatException nfe) {
                logger.warn("Bad config value for peer-message-router-weight-policy-block-ranges. Will use default.");
                tempRanges = DEFAULT_BLOCK_RANGES;
                break;
            }
        }
        
        boolean increasing = true;
        // j starts at 0, so the first threshold must be at least 1; "0,10" and "10,10" both fall
        // back to the defaults.
        int j = 0;
        for (Integer i : tempRanges) {
            if (j >= i) {
                // i is not > j
                logger.warn("Routing weight policy function is RANGES, but provided ranges do not monotonically increase. Using default values");
                increasing = false;
                break;
            } else {
                j = i;
            }
        }
        
        tempRanges = increasing ? tempRanges : DEFAULT_BLOCK_RANGES;
        this.weightFunction = new RangeWeightFunction(tempRanges);
    }
}
