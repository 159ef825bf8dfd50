/*
 * Base for numeric aggregate conditions such as MIN or MAX over message.field, compared with an
 * integer. importSymbols resolves the message, requires its item to be groupable, stores the item
 * id in refId and marks it referenced. check() accepts only > or >= with a non-negative value and
 * rejects >= 0. collectFieldFunctions registers this function for the field in a map shared across
 * expressions, so the aggregates each field needs are merged in one place.
 */
package com.vmware.loginsight.piql0;

import com.vmware.loginsight.i18n.I18nUtil;

import java.util.Map;

public abstract class NumericFunctionExpr extends AggregateFunctionExpr
{
    public final String /*LowerCase*/       message;
    public final AggregationFunctions.Function  function;
    public final String /*LowerCase*/       field;
    public final Operations.CompOp         op;
    public final int            value;
    protected int                               refId;

    public NumericFunctionExpr(final AggregationFunctions.Function function,
                               final String message,
                               final String field,
                               final Operations.CompOp op,
                               final int value)
    {
        this.function = function;
        this.message = message.toLowerCase();
        // message must be non-null. field may be null, which selects the whole-message form in
        // toString and the null key in collectFieldFunctions.
        this.field = field != null ? field.toLowerCase() : null;
        this.op = op;
        this.value = value;
    }

    @Override
    public void importSymbols(final SymbolTable symTable) throws SymbolTable.SymbolNotFoundException
    {
        // Both failures below are reported as SymbolNotFoundException, including when the message
        // exists but is not groupable.
        SymbolTable.ItemId item = symTable.lookup(this.message);

        if (item == null)
            throw new SymbolTable.SymbolNotFoundException(I18nUtil.encodeKey(new String[]{"com.vmware.loginsight.piql0.NumericFunctionExpr.msgInHavingNotDefined", this.message}));

        if (!item.groupable()) {
            throw new SymbolTable.SymbolNotFoundException(I18nUtil.encodeKey(new String[]{"com.vmware.loginsight.piql0.NumericFunctionExpr.msgInHavingNotInGroup", this.message}));
        }

        // refId keeps its default 0 until this succeeds.
        this.refId = item.id;

        symTable.markReferenced(this.refId);
    }

    @Override
    public void check() throws SyntaxErrorException
    {
        // For example, MAX(m.f) < 5 fails here, and a negative value fails next.
        if (this.op != Operations.CompOp.GE && this.op != Operations.CompOp.GT) {
            throw new SyntaxErrorException(I18nUtil.encodeKey(new String[]{"com.vmware.loginsight.piql0.NumericFunctionExpr.onlyGreaterValid", getFunctionName()}));
        }

        if (this.value < 0) {
            throw new SyntaxErrorException(I18nUtil.encodeKey(new String[]{"com.vmware.loginsight.piql0.NumericFunctionExpr.rightValueGreaterThanZ", getFunctionName()}));
        }

        // >= 0 is rejected, while > 0 passes.
        if (this.op == Operations.CompOp.GE && this.value == 0) {
            throw new SyntaxErrorException(I18nUtil.encodeKey(new String[]{"com.vmware.loginsight.piql0.NumericFunctionExpr.conditionTrue", getFunctionName()}));
        }
    }

    @Override
    public void collectFieldFunctions(final Map<String, AggregationFunctions> fieldFunctionsMap)
    {
        // The first expression on a field creates its AggregationFunctions, and later ones only
        // enable their function on it. MIN and MAX on the same field therefore share one entry.
        AggregationFunctions fieldFunctions = fieldFunctionsMap.get(this.field);
        if (fieldFunctions == null) {
            fieldFunctions= new AggregationFunctions(this.function);
            fieldFunctionsMap.put(this.field, fieldFunctions);
        }
        else {
            fieldFunctions.enableFunctions(this.function);
        }
    }

    @Override
    public String toString(final PIQLQuery query)
    {
        return toString();
    }

    @Override
    public String toString()
    {
        // The text is the function name around message.field, or just message when field is null,
        // followed by the operator text and the value.
        if (this.field != null) {
            return String.format("%s(%s.%s)%s%d", getFunctionName(), this.message, this.field, Operations.toString(this.op), this.value);
        } else {
            return String.format("%s(%s)%s%d", getFunctionName(), this.message, Operations.toString(this.op), this.value);
        }
    }

    public int getRefId()
    {
        return this.refId;
    }

    // =================================================================================================================

    protected abstract String getFunctionName();
}
