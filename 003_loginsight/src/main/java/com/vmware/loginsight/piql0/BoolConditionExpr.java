/*
 * Joins two conditions with a boolean operator, passing symbol import, checking, printing and id
 * shifting to each non-null side, left then right; the logic builder receives the whole node.
 */
package com.vmware.loginsight.piql0;

public class BoolConditionExpr extends ConditionExpr {

    public final ConditionExpr left;
    public final ConditionExpr right;
    public final Operations.BoolOp op;

    public BoolConditionExpr(ConditionExpr left, ConditionExpr right, Operations.BoolOp op) {
        this.op = op;
        this.left = left;
        this.right = right;
    }

    @Override
    public void importSymbols(SymbolTable symbolTable) throws SymbolTable.SymbolNotFoundException {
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
    public String toString(PIQLQuery query) {
        StringBuilder sb = new StringBuilder();

        sb.append("(");

        if (left != null) {
            sb.append(left.toString(query));
        }

        // The operator sits between the sides even when one is null, and the whole is wrapped in
        // parentheses so that nesting keeps its grouping.
        sb.append(" ")
                .append(Operations.toString(op))
                .append(" ");

        if (right != null) {
            sb.append(right.toString(query));
        }

        sb.append(")");

        return  sb.toString();
    }

    @Override
    public void constructLogicExpr(ILogicExpr exprBuilder) {
        // Hands over this node; descending into left and right is up to the builder.
        exprBuilder.construct(this);
    }

    @Override
    protected void addRefIdOffset(int offset) {
        // Both sides get the same offset, so every id in the subtree moves together.
        if (left != null) {
            left.addRefIdOffset(offset);
        }

        if (right != null) {
            right.addRefIdOffset(offset);
        }
    }
}
