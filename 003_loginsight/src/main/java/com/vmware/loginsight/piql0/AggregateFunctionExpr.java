/*
 * Base for aggregate conditions that record which functions each field needs.
 */
package com.vmware.loginsight.piql0;

import java.util.Map;

public abstract class AggregateFunctionExpr implements IImportSymbolsExpr {

    public abstract void collectFieldFunctions(Map<String, AggregationFunctions> fieldFunctions);
}
