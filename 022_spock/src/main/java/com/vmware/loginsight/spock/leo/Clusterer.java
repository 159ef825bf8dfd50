package com.vmware.loginsight.spock.leo;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.spock.util.FeatureVector;

/**
 * Assigns a feature vector to an existing leader or a new one.
 */
public interface Clusterer<T>
{
   /**
    *
    * @param instance The instance to cluster.
    * @param now The timestamp of the instance.
    * @return the leader, paired with true if it is new, otherwise false.
    */
   Pair<LeoLeader<T>,Boolean> clusterInstance(final FeatureVector<T> instance, final long now);
}
