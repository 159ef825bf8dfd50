/*
 * Base for select list items, adding field-function collection to symbol import.
 */
package com.vmware.loginsight.piql0;

import java.util.Map;

public abstract class SelectItem implements IImportSymbolsExpr {
	abstract public void collectFieldFunctions(Map<String, AggregationFunctions> fieldFunctionsMap);
}
