/*
 * Base for aggregators that fold inputs into a TFieldAggregationStatus; subclasses must handle
 * string values.
 */
package com.vmware.loginsight.analytics.facetless;

import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.TFieldAggregationStatus;

public abstract class FacetlessAggregator {
    public abstract void aggregate(TFieldAggregationStatus status, String value);

    /**
     * Messages are ignored unless a subclass overrides this.
     */
    public void aggregate(TFieldAggregationStatus status, MessageIdTimestamp message) {}
}
