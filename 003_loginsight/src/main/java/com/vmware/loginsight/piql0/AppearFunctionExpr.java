/*
 * Condition on how often a named item appears, compared with GT or GE against a count.
 * importSymbols must run first to resolve the name to refId, which check, toString and the logic
 * builder then rely on; addRefIdOffset shifts that id.
 */
package com.vmware.loginsight.piql0;

import com.vmware.loginsight.i18n.I18nUtil;

public class AppearFunctionExpr extends ConditionExpr {

    public final String name;
    public final Operations.CompOp op;
    public final int value;

    private int refId;

    public AppearFunctionExpr(String name, Operations.CompOp op, int value) {
        this.name = name;
        this.op = op;
        this.value = value;
    }

    /**
     * The one-argument form means APPEAR(name) > 0.
     */
    public AppearFunctionExpr(String name) {
        this.name = name;
        this.op = Operations.CompOp.GT;
        this.value = 0;
    }

    @Override
    public void importSymbols(SymbolTable symbolTable) throws SymbolTable.SymbolNotFoundException {
        SymbolTable.ItemId id = symbolTable.lookup(name);
        if (id == null) {
            throw new SymbolTable.SymbolNotFoundException(
                    I18nUtil.encodeKey(
                            "com.vmware.loginsight.piql.AppearFunctionExpr.messageNotDefined",
                             name));
        }
        this.refId = id.id;
        symbolTable.markReferenced(this.refId);
    }

    @Override
    public void check() throws SyntaxErrorException {
        // Only > and >= are accepted; >= 0 is rejected below because it holds for every item,
        // while >= 1 and > 0 pass.
        if (op != Operations.CompOp.GE && op != Operations.CompOp.GT) {
            throw new SyntaxErrorException(I18nUtil.encodeKey("com.vmware.loginsight.piql.AppearFunctionExpr.onlyAngleAreValid"));
        }

        if (value < 0) {
            throw new SyntaxErrorException(I18nUtil.encodeKey("com.vmware.loginsight.piql.AppearFunctionExpr.rightValGreateThanZ"));
        }

        if (op == Operations.CompOp.GE && value == 0) {
            throw new SyntaxErrorException(I18nUtil.encodeKey("com.vmware.loginsight.piql.AppearFunctionExpr.conditionGreaterThanZTrue"));

        }
    }

    @Override
    public String toString(PIQLQuery query) {
        // A refId past the end of definedItems, such as 3 with three items, yields an empty
        // string.
        if (query.definedItems.size() - 1 < refId) {
            //Invalid refId
            return "";
        }
        ItemExpr item = query.definedItems.get(refId);

        // Message items print in full; other items print as the item alone, since only the default
        // > 0 form is expected for them.
        if (item.getItemType() == ItemExpr.Type.MESSAGE) {
            return String.format("APPEAR(%s)%s%d", name, Operations.toString(op), value);
        } else {
            //Syntactic sugar -> remove APPEAR(%s)>0
            assert op == Operations.CompOp.GT && value == 0;
            //W/o APPEAR
            return item.toString(query);
        }
    }

    @Override
    public void constructLogicExpr(ILogicExpr exprBuilder) {
        exprBuilder.construct(this);
    }

    @Override
    protected void addRefIdOffset(int offset) {
        // Shifts the resolved id, so refId 2 with offset 3 becomes 5.
        this.refId += offset;
    }

    public int getRefId() {
        return this.refId;
    }

    public void setRefId(int id) {
        this.refId = id;
    }
}
