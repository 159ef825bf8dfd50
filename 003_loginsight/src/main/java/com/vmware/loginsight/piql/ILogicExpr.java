/*
 * Visitor over logic node types, where each node passes itself to its overload, as
 * ItemFieldExpr.constructLogicExpr does.
 */
package com.vmware.loginsight.piql;

public interface ILogicExpr {
    void construct(ItemFieldExpr e);
    void construct(Function1Expr e);
    void construct(AppearFunctionExpr e);
    void construct(BeforeFunctionExpr e);
    void construct(BoolConditionExpr e);
    void construct(BoolMessageItemExpr e);
}
