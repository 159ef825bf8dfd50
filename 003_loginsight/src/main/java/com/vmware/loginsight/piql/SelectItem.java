/*
 * Base for SELECT items: each imports symbols and adds its aggregation needs to a per-field map.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;

import java.util.Map;

public abstract class SelectItem implements IImportSymbolsExpr {
    public abstract void collectFieldFunctions(Map<String, AggregationFunctions> fieldFunctionsMap);
}
