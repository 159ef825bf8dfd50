/*
 * One ORDER BY key: an aggregate function, message and optional field from SelectFieldItem, plus a
 * sort direction. importSymbols only checks that the message is defined, without storing an id or
 * requiring it to be groupable. check() rejects SAMPLE over the message text. toString uses a
 * two-argument form for RATE, prints NOP as the bare name, and wraps any other function around
 * message or message.field before appending the direction.
 */
package com.vmware.loginsight.piql0;

import com.vmware.loginsight.i18n.I18nUtil;

public class OrderByItem extends SelectFieldItem
{
    public final OrderDirection direction;

    public OrderByItem(final AggregationFunctions.Function aggrFunc,
                       final String message,
                       final String field,
                       final OrderDirection        direction)
    {
        super(aggrFunc, message, field);

        this.direction = direction;
    }

    @Override
    public void importSymbols(final SymbolTable symTable) throws SymbolTable.SymbolNotFoundException
    {
        SymbolTable.ItemId item = symTable.lookup(this.message);

        if (item == null)
            throw new SymbolTable.SymbolNotFoundException(I18nUtil.encodeKey(new String[]{"com.vmware.loginsight.piql.OrderByItem.messageInOrderNotDefined", this.message}));
    }

    @Override
    public void check() throws SyntaxErrorException
    {
        // A null field and the field "text" both mean the message text, so SAMPLE(m) and
        // SAMPLE(m.text) both throw.
        if ((this.field == null || this.field.equals("text")) && AggregationFunctions.Function.SAMPLE.equals(this.aggrFunc)) {
            throw new SyntaxErrorException(I18nUtil.encodeKey(new String[]{"com.vmware.loginsight.piql.OrderByItem.msgCannotAppearInORDER"}));
        }
    }

    @Override
    public String toString()
    {
        String itemStr;
        if (aggrFunc == AggregationFunctions.Function.RATE) {
            itemStr = String.format("%s(%s, %s)", aggrFunc.toString(), this.message, this.field);
        } else {
            itemStr = this.field == null ? this.message : String.format("%s.%s", this.message, this.field);

            if (this.aggrFunc != AggregationFunctions.Function.NOP) {
                itemStr = String.format("%s(%s)", this.aggrFunc.toString(), itemStr);
            }
        }

        // The direction is appended by its enum name, ASC or DESC.
        return itemStr + " " + direction;
    }
}
