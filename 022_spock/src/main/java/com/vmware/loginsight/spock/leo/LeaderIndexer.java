/*
 * Contract for the similarity index over leaders. lookup reports whether a match was found
 * together with its guid, and indexLeader and removeLeader keep the index in step with the model.
 */
package com.vmware.loginsight.spock.leo;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.spock.util.FeatureVector;

public interface LeaderIndexer<T>
{
   Pair<Boolean,Long> lookup(final FeatureVector<T> instance, final double threshold, final int difference);

   void indexLeader(LeoLeader<T> newLeader);

   void removeLeader(LeoLeader<T> leader);

   int size();
}
