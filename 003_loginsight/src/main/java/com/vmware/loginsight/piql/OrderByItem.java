/*
 * An ORDER BY entry: a SelectFieldItem, meaning an aggregate function, message and field, plus a
 * sort direction. importSymbols only confirms that the message item exists; it records no id and
 * marks nothing. check forbids SAMPLE when the field is absent or "text".
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;
import com.vmware.loginsight.analytics.OrderDirection;

public class OrderByItem extends SelectFieldItem {
    public final OrderDirection direction;

    public OrderByItem(AggregationFunctions.Function aggrFunc, String msg, String field, OrderDirection direction) {
        super(aggrFunc, msg, field);
        this.direction = direction;
    }

    @Override
    public void importSymbols(SymbolTable symTable) throws SymbolTable.SymbolNotFoundException {
        SymbolTable.ItemId id = symTable.lookup(message);
        if (id == null)
            throw new SymbolTable.SymbolNotFoundException("Message item '" + message + "' used in ORDER BY clause not defined");
    }

    @Override
    public void check() throws SyntaxErrorException {
        // SAMPLE on any other named field passes this check.
        if (field == null || field.equals("text"))
            if (AggregationFunctions.Function.SAMPLE.equals(aggrFunc))
                throw new SyntaxErrorException("SAMPLE cannot appear in ORDER BY");
    }

    @Override
    public String toString() {
        String itemStr;
        // RATE renders as function(message, field), even if field is null.
        if (aggrFunc == AggregationFunctions.Function.RATE)
            itemStr = String.format("%s(%s, %s)", aggrFunc.toString(), message, field);
        else {
            itemStr = (field == null ? message : String.format("%s.%s", message, field));
            // NOP leaves the item unwrapped, so NOP with message "m" and field "f" renders as
            // "m.f" followed by a space and the direction.
            if (aggrFunc != AggregationFunctions.Function.NOP)
                itemStr = String.format("%s(%s)", aggrFunc.toString(), itemStr);
        }
        return itemStr + ' ' + direction;
    }
}
