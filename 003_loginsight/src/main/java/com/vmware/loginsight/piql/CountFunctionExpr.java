/*
 * COUNT comparison over an item, optionally on a field, which passes the COUNT aggregation kind to
 * NumericFunctionExpr. The three-argument form leaves the field null.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;
import com.vmware.loginsight.piql.Operations.CompOp;

public class CountFunctionExpr extends NumericFunctionExpr {

   public CountFunctionExpr(String item, String field, CompOp op, int value) {
      super(AggregationFunctions.Function.COUNT, item, field, op, value);
   }

   public CountFunctionExpr(String item, CompOp op, int value) {
      this(item, null, op, value);
   }

   @Override
   protected String getFunctionName() {
      return "COUNT";
   }
}
