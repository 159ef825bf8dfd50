/*
 * Base for conditions, which feed a logic builder and shift item ids.
 */
package com.vmware.loginsight.piql;

public abstract class ConditionExpr implements IImportSymbolsExpr {

   public abstract void constructLogicExpr(ILogicExpr logicExpr);

   protected abstract void addRefIdOffset(int offset);
}
