package com.vmware.loginsight.piql0;

/**
 * The interface which is used to translate different kind of query expressions
 * into an executor-specific interpreter or compiler.
 *
 */
public interface ILogicExpr
{
    /**
     * One overload per expression kind; each expression calls the overload for its own class.
     */
    void construct(BoolConditionExpr expr);

    void construct(ItemFieldExpr expr);

    void construct(Function1Expr expr);

    void construct(BoolMessageItemExpr expr);

    void construct(AppearFunctionExpr expr);

    void construct(BeforeFunctionExpr expr);
}
