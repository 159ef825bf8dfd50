/*
 * Fills the status's sample and creates it on first use. Each string value overwrites the last, so
 * the latest call wins, while a message replaces the stored one only when its timestamp is
 * strictly later.
 */
package com.vmware.loginsight.analytics.facetless;

import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.SampleValue;
import com.vmware.loginsight.analytics.TFieldAggregationStatus;

public class SampleAggregator extends FacetlessAggregator {

    @Override
    public void aggregate(TFieldAggregationStatus status, String value) {
        SampleValue sample = status.getSample();
        if (sample == null) {
            sample = new SampleValue();
            status.setSample(sample);
        }
        sample.setValue(value);
    }

    @Override
    public void aggregate(TFieldAggregationStatus status, MessageIdTimestamp message) {
        SampleValue sample = status.getSample();
        if (sample == null) {
            sample = new SampleValue();
            status.setSample(sample);
        }
        // Equal timestamps keep the message that was stored first.
        if ((sample.getMessage() == null) ||
            (sample.getMessage().getTimestamp() < message.getTimestamp())) {
            sample.setMessage(message);
        }
    }

}
