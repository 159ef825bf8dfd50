/*
 * Base for aggregate conditions of the form FUNC(message[.field]) op value, used in HAVING.
 * importSymbols rejects an unknown message or one not yet marked groupable, which
 * GroupByExpr.importSymbols does. It then keeps the item's id in refId and marks that id
 * referenced. check allows only > and >= with a non-negative integer. collectFieldFunctions merges
 * this function into a per-field map of AggregationFunctions.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;

import java.util.Map;

public abstract class NumericFunctionExpr extends AggregateFunctionExpr {
    public final AggregationFunctions.Function function;
    public final String message;
    public final String field;
    public final Operations.CompOp op;
    public final int value;
    /**
     * Stays 0 until importSymbols succeeds.
     */
    protected int refId;

    public NumericFunctionExpr(AggregationFunctions.Function function, String m, String f, Operations.CompOp op, int v) {
        this.function = function;
        this.message = m.toLowerCase();
        // A null field means the condition applies to the whole message, and toString then leaves
        // out ".field".
        this.field = f != null ? f.toLowerCase() : null;
        this.op = op;
        this.value = v;
    }

    @Override
    public void importSymbols(SymbolTable symTable) throws SymbolTable.SymbolNotFoundException {
        SymbolTable.ItemId id = symTable.lookup(message);
        if (id == null)
            throw new SymbolTable.SymbolNotFoundException("Message item '" + message + "' used in HAVING clause not defined.");
        if (!id.groupable()) {
            throw new SymbolTable.SymbolNotFoundException("Message item '" + message + "' used in HAVING clause is not in the GROUP BY clause.");
        }
        refId = id.id;
        symTable.markReferenced(refId);
    }

    @Override
    public void check() throws SyntaxErrorException {
        // For example, GT 0 and GE 1 pass, a negative value fails, and GE 0 fails because it would
        // always hold.
        if (op != Operations.CompOp.GE && op != Operations.CompOp.GT)
            throw new SyntaxErrorException("Only '>' and '>=' are valid for '" + getFunctionName() + "'.");
        if (value < 0)
            throw new SyntaxErrorException("Right value of '" + getFunctionName() + "' should be >= 0.");
        if (op == Operations.CompOp.GE && value == 0)
            throw new SyntaxErrorException("Condition '" + getFunctionName() + "' >= 0 is always true.");
    }

    protected abstract String getFunctionName();

    @Override
    public void collectFieldFunctions(Map<String, AggregationFunctions> funcsByField) {
        // The field, possibly null, is used directly as the map key. The first function for a
        // field creates the entry, and later functions are enabled on the same object.
        AggregationFunctions funcs = funcsByField.get(field);
        if (funcs == null) {
            funcs = new AggregationFunctions(function);
            funcsByField.put(field, funcs);
        } else
            funcs.enableFunctions(function);
    }

    @Override
    public String toString(PIQLQuery query) {
        return toString();
    }

    @Override
    public String toString() {
        // For MAX with message "m", field "f" and value 5, the result is "MAX(m.f)" followed by
        // the operator text and "5".
        if (field != null)
            return String.format("%s(%s.%s)%s%d", getFunctionName(), message, field, Operations.toString(op), value);
        else
            return String.format("%s(%s)%s%d", getFunctionName(), message, Operations.toString(op), value);
    }

    public int getRefId() {
        return refId;
    }
}
