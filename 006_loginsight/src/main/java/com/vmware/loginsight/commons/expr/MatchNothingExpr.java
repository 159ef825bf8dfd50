/*
 * Node that is false for every record and prints as an empty string.
 */
package com.vmware.loginsight.commons.expr;

public class MatchNothingExpr extends ExprNode {

    @Override
    public String toString() {
        return "";
    }

    @Override
    public boolean eval(ExecContext context) {
        return false;
    }
}
