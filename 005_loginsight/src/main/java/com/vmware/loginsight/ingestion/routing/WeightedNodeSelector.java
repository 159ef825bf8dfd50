package com.vmware.loginsight.ingestion.routing;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An instance of this class represents a weight-selection policy based on the weight of the nodes
 */
public class WeightedNodeSelector {

   // The random generator that is used to generate values within [0, 1)
   private final Random random = new Random();

   /**
    * Ordered, contiguous ranges starting at 0, the last ending at exactly 1. Zero-weight nodes
    * have no range.
    */
   private final List<PrecomputedWeightRange> precomputedNodeWeightRanges = new ArrayList<>();

   public WeightedNodeSelector(List<NodeMessageRoutingState> weightedNodes) {
      recompute(weightedNodes);
   }

   /**
    * A node is chosen with probability weight / sum. For example, weights 1 and 3 give [0, 0.25)
    * and [0.25, 1), so the second node gets 75%.
    */
   public NodeMessageRoutingState select() {
      float weight = random.nextFloat();
      for (PrecomputedWeightRange range : precomputedNodeWeightRanges) {
         if (weight >= range.getRangeStartInclusive() && weight < range.getRangeEndExclusive()) {
            return range.getNode();
         }
      }
      // Reached only if no range contains the draw, for example when the list is empty.
      throw new IllegalStateException(
            "Generated number " + weight + " does not lie within any precomputed range!");
   }

   public void recompute(List<NodeMessageRoutingState> weightedNodes) {

      if (weightedNodes == null || weightedNodes.size() == 0) {
         throw new IllegalArgumentException("There should be at least 1 node");
      }

      // Clear the precomputed ranges
      precomputedNodeWeightRanges.clear();

      // First compute the normalization factor based on sum of all weights
      float weightsSum = 0;
      // Remembered so that the last range that actually gets added can be pinned to 1.
      int lastNonZeroWeightNodeIndex = 0;
      for (int i = 0; i < weightedNodes.size(); i++) {
         NodeMessageRoutingState weightedNode = weightedNodes.get(i);

         weightsSum += weightedNode.getWeight();

         if (weightedNode.getWeight() != 0) {
            lastNonZeroWeightNodeIndex = i;
         }
      }

      if (weightsSum == 0) {
         throw new IllegalArgumentException("Some node must have a non-zero weight.");
      }

      float normalizationFactor = 1.0f / weightsSum;

      // Precompute the ranges, as the normalization factor is calculated
      float rangeStart = 0;
      for (int i = 0; i < weightedNodes.size(); i++) {
         NodeMessageRoutingState weightedNode = weightedNodes.get(i);

         // Always check if a zero weight has been assigned to the node, ignore it in the ranges if yes
         if (weightedNode.getWeight() != 0) {
            float rangeEnd = rangeStart + (weightedNode.getWeight() * normalizationFactor);

            // If this is the last calculation, then adjust the upper bound of range exactly to 1 in order to avoid any
            // rounding errors
            if (i == lastNonZeroWeightNodeIndex) {
               // Float sums fall short of 1. Weights 1, 1, 1 give thirds whose sum can be just
               // under 1, and a draw above that sum would match no range.
               rangeEnd = 1f;
            }

            // range = [rangeStart, rangeEnd)
            precomputedNodeWeightRanges.add(new PrecomputedWeightRange(rangeStart, rangeEnd, weightedNode));

            // Keeps the ranges gap-free, so every draw in [0, 1) hits exactly one node.
            rangeStart = rangeEnd; // The start of the next range is equal to the end of current range
         }
      }
   }

   private class PrecomputedWeightRange {

      private final float rangeStartInclusive;
      private final float rangeEndExclusive;
      private final NodeMessageRoutingState nodeState;

      public PrecomputedWeightRange(float rangeStartInclusive, float rangeEndExclusive,
            NodeMessageRoutingState nodeState) {
         super();

         this.rangeStartInclusive = rangeStartInclusive;
         this.rangeEndExclusive = rangeEndExclusive;
         this.nodeState = nodeState;
      }

      public float getRangeStartInclusive() {
         return rangeStartInclusive;
      }

      public float getRangeEndExclusive() {
         return rangeEndExclusive;
      }

      public NodeMessageRoutingState getNode() {
         return nodeState;
      }

   }

}
