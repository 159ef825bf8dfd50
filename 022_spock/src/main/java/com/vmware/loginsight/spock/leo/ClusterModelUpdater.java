package com.vmware.loginsight.spock.leo;

/**
 * LeaderClusterer calls this after creating a new cluster while the model is NORMAL.
 */
public interface ClusterModelUpdater
{
   /**
    * Request a cluster model update (typically in the case new leaders have been found).
    */
   void requestClusterModelUpdate();
}
