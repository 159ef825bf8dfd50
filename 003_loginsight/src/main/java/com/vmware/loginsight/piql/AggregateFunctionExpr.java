/*
 * Base type for aggregate expressions, which import symbols and add their needed aggregation
 * functions to a shared map.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;

import java.util.Map;

public abstract class AggregateFunctionExpr implements IImportSymbolsExpr {

   abstract public void collectFieldFunctions(Map<String, AggregationFunctions> fieldFunctionsMap);
}
