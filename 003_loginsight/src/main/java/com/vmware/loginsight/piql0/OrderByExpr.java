/*
 * Holds the ORDER BY items and forwards check, symbol import and aggregate collection to each item
 * in list order. check and importSymbols skip a null item list, while collectFieldFunctions and
 * toString iterate it directly and so need a non-null list.
 */
package com.vmware.loginsight.piql0;

import java.util.List;
import java.util.Map;

public class OrderByExpr implements IPIQLExpr, IImportSymbolsExpr
{
    public final List<OrderByItem>      items;

    public OrderByExpr(final List<OrderByItem> items)
    {
        this.items = items;
    }

    @Override
    public void check() throws SyntaxErrorException
    {
        if (this.items != null) {
            for (final OrderByItem item : this.items) {
                item.check();
            }
        }
    }

    public void collectFieldFunctions(final Map<String, AggregationFunctions> fieldFunctionsMap)
    {
        for (final OrderByItem item : this.items) {

            item.collectFieldFunctions(fieldFunctionsMap);
        }
    }

    @Override
    public void importSymbols(final SymbolTable symTable) throws SymbolTable.SymbolNotFoundException
    {
        if (this.items != null) {
            for (final OrderByItem item : this.items) {
                item.importSymbols(symTable);
            }
        }
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();

        sb.append("ORDER BY ");
        for (final OrderByItem item : items) {
            sb.append(item).append(", ");
        }

        // Removes the ", " appended after the last item.
        sb.setLength(sb.length() - 2);

        return sb.toString();
    }

    @Override
    public String toString(final PIQLQuery query)
    {
        return toString();
    }
}
