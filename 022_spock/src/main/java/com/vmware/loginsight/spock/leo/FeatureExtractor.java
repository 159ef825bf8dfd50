package com.vmware.loginsight.spock.leo;

import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.spock.util.FeatureVector;

/**
 * Pluggable interface for extracting features from a message
 */
public interface FeatureExtractor<T> {
   /**
    * Extract the features of the message.
    */
   FeatureVector<T> extractFeatures(LogMessage message);
}
