/*
 * Base for conditions that feed a logic builder and shift item ids.
 */
package com.vmware.loginsight.piql0;

public abstract class ConditionExpr implements IImportSymbolsExpr {

    public abstract void constructLogicExpr(ILogicExpr exprBuilder);

    protected abstract void addRefIdOffset(int offset);
}
