/*
 * Counts inputs by adding one to the status count for each string value or message passed to
 * either overload.
 */
package com.vmware.loginsight.analytics.facetless;

import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.TFieldAggregationStatus;

public class CountAggregator extends FacetlessAggregator {
    @Override
    public void aggregate(TFieldAggregationStatus status, String value) {
        status.setCount(status.getCount() + 1);
    }

    /**
     * Overrides the base no-op so that messages are counted too.
     */
    @Override
    public void aggregate(TFieldAggregationStatus status, MessageIdTimestamp message) {
        status.setCount(status.getCount() + 1);
    }
}
