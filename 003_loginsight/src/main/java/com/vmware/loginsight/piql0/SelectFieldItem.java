/*
 * A select item naming a message, an optional field, and an aggregate function, where NOP means
 * none. Names are lowercased. The message is resolved to a refId through the symbol table, and
 * each item registers its function under a field key in a map shared by the whole select list.
 */
package com.vmware.loginsight.piql0;

import java.util.Map;

public class SelectFieldItem extends SelectItem {
	public final AggregationFunctions.Function aggrFunc;
	public final String message;
	public String field;

	protected int refId;

	public SelectFieldItem(String message, String field) {
		this(AggregationFunctions.Function.NOP, message, field);
	}

	public SelectFieldItem(AggregationFunctions.Function aggregate, String message, String field) {
		aggrFunc = aggregate;

		this.message = message.toLowerCase();
		this.field = field != null ? field.toLowerCase() : null;
	}

	@Override
	public void importSymbols(SymbolTable symTable) throws SymbolTable.SymbolNotFoundException {
		// An unknown message name makes symbol import fail.
		SymbolTable.ItemId id = symTable.lookup(this.message);
		if (id == null) {
			throw new SymbolTable.SymbolNotFoundException("Message item '" + this.message + "' used in SELECT clause not defined.");
		}
		refId = id.id;
	}

	@Override
	public void check() throws SyntaxErrorException {
	}

	@Override
	public void collectFieldFunctions(Map<String, AggregationFunctions> fieldFunctionsMap)
	{
		// RATE always registers under the text field, whatever field it names. Items with the same
		// key share one entry, e.g. SUM(m.bytes) and AVG(m.bytes) enable both functions on bytes.
		final String effectiveField = (aggrFunc == AggregationFunctions.Function.RATE) ? "text" : field;
		AggregationFunctions functions = fieldFunctionsMap.get(effectiveField);

		if (functions == null)
		{
			functions = new AggregationFunctions(aggrFunc);
			fieldFunctionsMap.put(effectiveField, functions);
		}
		else
		{
			functions.enableFunctions(aggrFunc);
		}
	}

	@Override
	public String toString(PIQLQuery query) {
		return toString();
	}

	@Override
	public String toString() {
		// Renders m or m.f without an aggregate, RATE(m, f) for rate, and e.g. SUM(m.f) otherwise.
		if (aggrFunc == AggregationFunctions.Function.NOP) {
			return field == null ? message : message + "." + field;
		}
		
		if (aggrFunc == AggregationFunctions.Function.RATE)
			return String.format("%s(%s, %s)",
							aggrFunc.toString(), message, field);

		return String.format("%s(%s)",
				aggrFunc.toString(), field == null ? message : message + "." + field);
	}
}
