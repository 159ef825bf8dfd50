/*
 * Select clause: a list of items, or null for SELECT *. Checking, symbol import and field-function
 * collection are each forwarded to every item, and a null list makes all three do nothing.
 */
package com.vmware.loginsight.piql0;

import com.vmware.loginsight.commons.StringUtils;

import java.util.List;
import java.util.Map;

public class SelectExpr implements IPIQLExpr, IImportSymbolsExpr {
	public final List<SelectItem> items;

	public SelectExpr(List<SelectItem> items) {
		this.items = items;
	}

	@Override
	public void check() throws SyntaxErrorException {
		if (items != null) {
			for (SelectItem item: items) {
				item.check();
			}
		}
	}

	@Override
	public void importSymbols(SymbolTable symTable) throws SymbolTable.SymbolNotFoundException {
		if (items != null) {
			for (SelectItem item : items) {
				item.importSymbols(symTable);
			}
		}
	}

	public void collectFieldFunctions(Map<String, AggregationFunctions> fieldFunctionsMap)
	{
		if (items != null)
		{
			for (SelectItem item: items)
			{
				item.collectFieldFunctions(fieldFunctionsMap);
			}
		}
	}

	/**
	 * Returns one string per item from its toString, or null for SELECT *.
	 */
	public String[] getSelectFields()
	{
		if (items == null)
		{
			return null;
		}

		String[] fields = new String[items.size()];
		for (int i = 0; i < items.size(); ++i)
		{
			fields[i] = items.get(i).toString();
		}
		return fields;
	}

	@Override
	public String toString() {
		if (items == null)
			return "SELECT *";
		// Items are joined by StringUtils.join after the SELECT keyword.
		return String.format("SELECT %s", StringUtils.join(items));
	}

	@Override
	public String toString(PIQLQuery query) {
		return toString();
	}
}
