/*
 * Holds the ORDER BY item list and forwards check, importSymbols and collectFieldFunctions to each
 * item in list order.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;

import java.util.List;
import java.util.Map;

public class OrderByExpr implements IPIQLExpr, IImportSymbolsExpr {
    final public List<OrderByItem> items;

    public OrderByExpr(List<OrderByItem> items) {
        this.items = items;
    }

    @Override
    public void check() throws SyntaxErrorException {
        if (items != null)
            for (OrderByItem item: items)
                item.check();
    }

    public void collectFieldFunctions(Map<String, AggregationFunctions> funcsByField) {
        for (OrderByItem item : items)
            item.collectFieldFunctions(funcsByField);
    }

    @Override
    public void importSymbols(SymbolTable symTable) throws SymbolTable.SymbolNotFoundException {
        if (items != null)
            for (OrderByItem item: items)
                item.importSymbols(symTable);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ORDER BY ");
        // Each item is followed by ", ", and the last separator is trimmed afterwards, e.g. two
        // items give "ORDER BY item1, item2".
        for (OrderByItem i : items)
            sb.append(i).append(", ");
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }

    @Override
    public String toString(PIQLQuery query) {
        return toString();
    }
}
