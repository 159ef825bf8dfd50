/*
 * Adds each value, lowercased, to the status's field set, creating a hash-set-backed
 * ApproximateFieldSet the first time it is needed.
 */
package com.vmware.loginsight.analytics.facetless;

import com.vmware.loginsight.analytics.ApproximateFieldSet;
import com.vmware.loginsight.analytics.TFieldAggregationStatus;

import java.util.HashSet;

public class FieldSetAggregator extends FacetlessAggregator {
   @Override
   public void aggregate(TFieldAggregationStatus status, String value) {
      ApproximateFieldSet fieldSet = status.getFieldSet();
      if (fieldSet == null) {
         fieldSet = new ApproximateFieldSet(new HashSet<>(), null);
         status.setFieldSet(fieldSet);
      }
      fieldSet.addToHashSet(value.toLowerCase());
   }
}
