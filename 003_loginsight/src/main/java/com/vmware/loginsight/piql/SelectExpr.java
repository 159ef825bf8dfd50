/*
 * SELECT clause holding its items, where a null list stands for SELECT *. Checking, symbol import
 * and field-function collection each pass through to every item, and do nothing for *.
 * getSelectFields returns each item's text form, or null for *.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;
import com.vmware.loginsight.commons.StringUtils;

import java.util.List;
import java.util.Map;

public class SelectExpr implements IPIQLExpr, IImportSymbolsExpr {

    public final List<SelectItem> items;  // null stands for '*'


    public SelectExpr(List<SelectItem> items) {
        this.items = items;
    }

    @Override
    public void check() throws SyntaxErrorException {
        if (items == null) {
            return;
        }
        for (SelectItem item : items) {
            item.check();
        }
    }

    @Override
    public void importSymbols(SymbolTable symTable) throws SymbolTable.SymbolNotFoundException {
        if (items == null) {
            return;
        }
        for (SelectItem item : items) {
            item.importSymbols(symTable);
        }
    }
    
    /**
     * Each item adds its aggregation needs to the shared map keyed by field name, so several items
     * on the same field merge into one entry.
     */
    public void collectFieldFunctions(Map<String, AggregationFunctions> fieldFunctionsMap) {
        if (items == null) {
            return;
        }
        
        for (SelectItem item : items) {
            item.collectFieldFunctions(fieldFunctionsMap);
        }
    }
    
    public String[] getSelectFields() {
    	if (items == null) {// select *
            return null;
    	}
    	String[] fields = new String[items.size()];
    	for (int i = 0; i < items.size(); ++i) {
            // Entries are the items' rendered forms, such as "m.f" or "SUM(m.f)", not bare field
            // names.
            fields[i] = items.get(i).toString();
    	}
    	return fields;
    }


    @Override
    public String toString() {
        if (items == null) {
            return "SELECT *";
        }
        return String.format("SELECT %s", StringUtils.join(items));
    }


    /**
     * Rendering needs no query context.
     */
    @Override
    public String toString(PIQLQuery query) {
        return toString();
    }
}
