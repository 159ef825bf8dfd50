/*
 * Expression node that evaluates true for every context and prints as an empty string.
 */
package com.vmware.loginsight.commons.expr;

public class MatchEverythingExpr extends ExprNode {

    @Override
    public String toString()
    {
        return "";
    }

    @Override
    public boolean eval(ExecContext context)
    {
        return true;
    }
}
