/*
 * AVG comparison over an item, optionally on a field, which passes the AVG aggregation kind to
 * NumericFunctionExpr. The three-argument form leaves the field null.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;
import com.vmware.loginsight.piql.Operations.CompOp;

public class AvgFunctionExpr extends NumericFunctionExpr {

   public AvgFunctionExpr(String item, String field, CompOp op, int value) {
      super(AggregationFunctions.Function.AVG, item, field, op, value);
   }

   public AvgFunctionExpr(String item, CompOp op, int value) {
      this(item, null, op, value);
   }

   @Override
   protected String getFunctionName() {
      return "AVG";
   }
}
