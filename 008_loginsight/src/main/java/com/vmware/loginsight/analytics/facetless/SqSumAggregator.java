/*
 * Adds the square of each value that parses to a number to the status's running sum of squares,
 * e.g. 3 then -2 add 9 and 4.
 */
package com.vmware.loginsight.analytics.facetless;

import com.vmware.loginsight.analytics.TFieldAggregationStatus;
import com.vmware.loginsight.commons.StringUtils;

public class SqSumAggregator extends FacetlessAggregator {

    @Override
    public void aggregate(TFieldAggregationStatus status, String value) {
        double num = StringUtils.parseDouble(value);
        if (!Double.isNaN(num)) {
            status.setSqSum(status.getSqSum() + (num * num));
        }
    }

}
