package com.vmware.loginsight.piql;

import java.util.List;

/**
 * A one-argument function applied to a field, printed like FIELD_EXISTS(host), used as a message
 * item leaf. It numbers itself into the shared id list and is turned into a LogicExpr leaf through
 * construct.
 */
public class Function1Expr extends MessageItemExpr {
    public final Function1 function1;
    public final String field;
    
    public Function1Expr(Function1 function1, String field) {
        this.function1 = function1;
        // Stored lowercased; a null field throws here.
        this.field = field.toLowerCase();
    }
    
    @Override
    public boolean containsRegexItem() {
        return false;
    }

    @Override
    public void check() throws SyntaxErrorException {
    }

    @Override
    public void constructLogicExpr(ILogicExpr logicExpr) {
        logicExpr.construct(this);
    }

    @Override
    public void assignItemId(List<MessageItemExpr> assigned) {
        assigned.add(this);
        // The id is the list size after adding, so ids start at 1 and id n sits at index n - 1.
        this.id = assigned.size();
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

    @Override
    public int hashCode() {
        // Hash and equality use the printed form, which includes the AS name, so the same function
        // on the same field under different names is not equal.
        return toString().hashCode();
    }
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof Function1Expr) {
            return this.toString().equals(other.toString());
        }
        return false;
    }
}
