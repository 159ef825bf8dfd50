/*
 * A leaf expression applying a one-argument function to a field name, which is stored in
 * lowercase; it feeds the normal-form conversion through the construct callback and the shared
 * item list.
 */
package com.vmware.loginsight.piql0;

import java.util.List;

public class Function1Expr extends MessageItemExpr {
    public final Function1 function1;
    public final String field;

    public Function1Expr(Function1 function1, String field) {
        this.function1 = function1;
        this.field = field.toLowerCase();
    }

    @Override
    public boolean containsRegexItem() {
        return false;
    }

    @Override
    public void constructLogicExpr(ILogicExpr logicExpr) {
        logicExpr.construct(this);
    }

    /**
     * Appends itself and takes the new list size as its id, so ids are 1-based positions that id -
     * 1 turns back into indexes.
     */
    @Override
    public void assignItemId(List<MessageItemExpr> assigned) {
        assigned.add(this);
        id = assigned.size();
    }

    @Override
    public void check() throws SyntaxErrorException {
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(String.format("%s(%s)", function1, field));
        if (getName() != null) {
            str.append(" AS ").append(getName());
        }
        return str.toString();
    }

    @Override
    public String toString(PIQLQuery query) {
        return toString();
    }

    /**
     * Equality and hashing go through toString, which includes any AS name, so the same function
     * and field under different names are unequal.
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Function1Expr) {
            return toString().equals(other.toString());
        }
        return false;
    }
}
