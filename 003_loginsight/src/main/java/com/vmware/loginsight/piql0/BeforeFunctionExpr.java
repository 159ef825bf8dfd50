/*
 * Condition that one named item comes before another. importSymbols resolves both names to ids in
 * order and marks each as referenced. check then requires the two ids to differ, and
 * addRefIdOffset shifts both ids by the same amount.
 */
package com.vmware.loginsight.piql0;

import com.vmware.loginsight.i18n.I18nUtil;

public class BeforeFunctionExpr extends ConditionExpr {

    public final String item1Name;
    public final String item2Name;

    protected int refId1;
    protected int refId2;

    public BeforeFunctionExpr(String item1Name, String item2Name) {
        this.item1Name = item1Name;
        this.item2Name = item2Name;
    }

    @Override
    public void importSymbols(SymbolTable symbolTable) throws SymbolTable.SymbolNotFoundException {
        // If only the second name is missing, refId1 is already set and marked referenced when the
        // exception is thrown.
        SymbolTable.ItemId id = symbolTable.lookup(this.item1Name);
        if (id == null) {
            throw new SymbolTable.SymbolNotFoundException(
                    I18nUtil.encodeKey(
                            "com.vmware.loginsight.piql.BeforeFunctionExpr.messageNotDefined",
                                this.item1Name));
        }
        this.refId1 = id.id;
        symbolTable.markReferenced(this.refId1);

        id = symbolTable.lookup(this.item2Name);
        if (id == null) {
            throw new SymbolTable.SymbolNotFoundException(
                    I18nUtil.encodeKey(
                            "com.vmware.loginsight.piql.BeforeFunctionExpr.messageNotDefined",
                                this.item2Name));
        }
        this.refId2 = id.id;
        symbolTable.markReferenced(this.refId2);
    }

    @Override
    public void check() throws SyntaxErrorException {
        // Relies on importSymbols having run: both ids start at 0, so an unresolved expression
        // fails here.
        if (refId1 == refId2) {
            throw new SyntaxErrorException(I18nUtil.encodeKey("com.vmware.loginsight.piql.BeforeFunctionExpr.messageInBeforeDifferent"));

        }
    }

    @Override
    public String toString(PIQLQuery query) {
        // Prints the names as written, so the query argument is not needed.
        return String.format("BEFORE(%s, %s)", item1Name, item2Name);
    }

    public int[] getRefIds() {
        // Returns a new array on each call, first item then second.
        return new int[]{refId1, refId2};
    }

    @Override
    public void constructLogicExpr(ILogicExpr exprBuilder) {
        exprBuilder.construct(this);
    }

    @Override
    protected void addRefIdOffset(int offset) {
        refId1 += offset;
        refId2 += offset;
    }
}
