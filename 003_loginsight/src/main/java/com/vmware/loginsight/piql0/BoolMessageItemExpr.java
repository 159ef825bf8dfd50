/*
 * Combines message items with AND, OR or NOT into one item, handing check, id assignment and regex
 * detection to each non-null side.
 */
package com.vmware.loginsight.piql0;

import java.util.List;

// MessageItem built from boolean operations(AND|OR|NOT) over others MessageItem
// i.e. MATCH("regexpr1") AND ERROR
public class BoolMessageItemExpr extends MessageItemExpr {

    public final MessageItemExpr left;
    public final MessageItemExpr right;
    public final Operations.BoolOp op;

    public BoolMessageItemExpr(MessageItemExpr left, MessageItemExpr right, Operations.BoolOp op) {
        this.op = op;
        this.left = left;
        this.right = right;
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
    public void constructLogicExpr(ILogicExpr exprBuilder) {
        exprBuilder.construct(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // AND and OR print both sides; NOT reads only right, so its operand must be on the right.
        switch (op) {
            case AND:
            case OR:
                sb.append("(")
                        .append(left.toString())
                        .append(" ")
                        .append(Operations.toString(op))
                        .append(" ")
                        .append(right.toString())
                        .append(")");
                break;
            case NOT:
                sb.append("!(")
                        .append(right.toString())
                        .append(")");
                break;

            default:
                throw new UnsupportedOperationException("Unsupported operation: " + op);
        }
        // A name set on this item is appended, so a named item prints as its expression followed
        // by AS and the name.
        String alias = this.getName();
        if (alias != null) {
            sb.append(" AS ")
                    .append(alias);
        }

        return  sb.toString();
    }

    @Override
    public String toString(PIQLQuery query) {
        // Ignores the query, because the text here does not depend on item ids.
        return toString();
    }

    @Override
    public void assignItemId(List<MessageItemExpr> definedItems) {
        // Ids are assigned only through the children, with the left subtree visited before the
        // right.
        if (left != null) {
            left.assignItemId(definedItems);
        }

        if (right != null) {
            right.assignItemId(definedItems);
        }
    }

    @Override
    public boolean containsRegexItem() {
        // Stops at the first side that contains a regex item; null sides count as containing none.
        if (left != null && left.containsRegexItem()) {
            return true;
        }

        if (right != null && right.containsRegexItem()) {
            return true;
        }

        return false;
    }
}
