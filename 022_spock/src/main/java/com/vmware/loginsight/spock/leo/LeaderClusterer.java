/*
 * Assigns a feature vector to a cluster by asking the ClusterModel's index for a leader within the
 * threshold and difference bound. On a miss, the vector's own guid becomes the new cluster id, the
 * leader is added to the model, and the updater may be asked to refresh. The difference bound is
 * fixed at construction from numFeatures and threshold.
 */
package com.vmware.loginsight.spock.leo;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.util.EventTypeUtil;
import com.vmware.loginsight.spock.util.FeatureVector;

import org.apache.logging.log4j.Logger;

/**
 * Straightforward implementation of online leader based clustering,
 * extended to be always able to calculate a "difference" which may or may
 * not reflect a threshold.
 */
public class LeaderClusterer implements Clusterer<Long>
{
   private static final Logger logger = CustomLogger.getLogger(LeaderClusterer.class);

   public LeaderClusterer(final ClusterModelUpdater clusterUpdater, int numFeatures, double threshold, ClusterModel<Long> clusterModel)
   {
      this.updater = clusterUpdater;
      this.clusterModel = clusterModel;
      this.threshold = threshold;
      this.difference = computeDifference(numFeatures, threshold);
   }

   @Override
   public Pair<LeoLeader<Long>, Boolean> clusterInstance(final FeatureVector<Long> instance, long timestamp)
   {
      Pair<Boolean, Long> result = clusterModel.lookup(instance, threshold, difference);

      boolean isNew = !result.getFirst();
      Long guid = isNew ? generateClusterId(instance) : result.getSecond();
      // A fresh leader with count 1 is built for hits too, but the model is changed only for new
      // clusters.
      LeoLeader<Long> leader = new LeoLeader<>(guid, instance, timestamp, timestamp, 1);

      if(isNew){
         if (logger.isDebugEnabled()) {
            logger.debug("New cluster " + EventTypeUtil.forLog(guid) + " created");
         }
         updateClusterModel(leader, isNew);
      }

      return new Pair<>(leader, isNew);
   }

   private void updateClusterModel(final LeoLeader<Long> newLeader, final boolean newCluster) {
      clusterModel.addOrUpdateLeader(newLeader);

      // An update is requested only if the model is still NORMAL after the add, and only when an
      // updater was given.
      if (newCluster && updater != null && clusterModel.isNormal()) {
         updater.requestClusterModelUpdate();
      }
   }

   public ClusterModel<Long> getClusterModel() {
      return clusterModel;
   }

   public Long generateClusterId(FeatureVector<Long> features){
      return features.generateGuid();
   }

   /**
    * Example: 20 features with threshold 0.8 give ceil(2 * 0.2 * 20 / 1.8) = ceil(4.44) = 5.
    */
   public static int computeDifference(int numFeature, double threshold) {
      return (int)Math.ceil(2.0 * (1.0 - threshold) * numFeature / (threshold + 1));
   }

   private final ClusterModelUpdater updater;
   private final double threshold;
   private final int difference;
   private final ClusterModel<Long> clusterModel;
}
