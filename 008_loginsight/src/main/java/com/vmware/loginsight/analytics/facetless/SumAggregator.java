/*
 * Adds each value that parses to a number onto the status's running sum; a NaN parse leaves the
 * sum unchanged.
 */
package com.vmware.loginsight.analytics.facetless;

import com.vmware.loginsight.analytics.TFieldAggregationStatus;
import com.vmware.loginsight.commons.StringUtils;

public class SumAggregator extends FacetlessAggregator {

    @Override
    public void aggregate(TFieldAggregationStatus status, String value) {
        double num = StringUtils.parseDouble(value);
        if (!Double.isNaN(num)) {
            status.setSum(status.getSum() + num);
        }
    }

}
