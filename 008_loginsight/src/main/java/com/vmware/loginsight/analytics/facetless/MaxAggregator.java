/*
 * Keeps the largest numeric value seen for a field in the shared status; values parsing to NaN are
 * skipped, and a stored NaN means no maximum yet.
 */
package com.vmware.loginsight.analytics.facetless;

import com.vmware.loginsight.analytics.TFieldAggregationStatus;
import com.vmware.loginsight.commons.StringUtils;

public class MaxAggregator extends FacetlessAggregator {

    @Override
    public void aggregate(TFieldAggregationStatus status, String value) {
        double num = StringUtils.parseDouble(value);
        if (!Double.isNaN(num)) {
            double exist = status.getMax();
            if (Double.isNaN(exist) ||
                (exist < num)) {
                status.setMax(num);
            }
        }
    }

}
