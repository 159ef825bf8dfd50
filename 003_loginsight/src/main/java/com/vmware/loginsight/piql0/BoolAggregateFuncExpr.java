/*
 * Combines two aggregate conditions with a boolean operator, passing symbol import, checking and
 * field-function collection down to each non-null side, left then right.
 */
package com.vmware.loginsight.piql0;

import java.util.Map;

public class BoolAggregateFuncExpr extends AggregateFunctionExpr {

    public final AggregateFunctionExpr left;
    public final AggregateFunctionExpr right;
    public final Operations.BoolOp op;

    public BoolAggregateFuncExpr(AggregateFunctionExpr left, AggregateFunctionExpr right, Operations.BoolOp op) {
        this.left = left;
        this.right = right;
        this.op = op;
    }

    @Override
    public void importSymbols(SymbolTable symbolTable) throws SymbolTable.SymbolNotFoundException {
        // Null sides are skipped throughout, so a one-sided node still imports and checks its
        // other side.
        if (left != null) {
            left.importSymbols(symbolTable);
        }

        if (right != null) {
            right.importSymbols(symbolTable);
        }
    }

    @Override
    public void check() throws SyntaxErrorException {
        if (left != null) {
            left.check();
        }

        if (right != null) {
            right.check();
        }
    }

    @Override
    public void collectFieldFunctions(Map<String, AggregationFunctions> symbolFunctionsMap) {
        if (left != null) {
            left.collectFieldFunctions(symbolFunctionsMap);
        }

        // Both sides write into the one map the caller passes in.
        if (right != null) {
            right.collectFieldFunctions(symbolFunctionsMap);
        }
    }


    @Override
    public String toString(PIQLQuery query) {
        // Ignores the query and uses the plain form, which prints each side with its own
        // toString().
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("(");

        if (left != null) {
            sb.append(left.toString());
        }

        // The operator is always printed, so a null side leaves an empty operand between the
        // operator and a parenthesis.
        sb.append(" ")
                .append(Operations.toString(op))
                .append(" ");

        if (right != null) {
            sb.append(right.toString());
        }

        sb.append(")");

        return  sb.toString();
    }

}
