/*
 * Greater-or-equal test through compareTo; a ValueError, such as the one IP values throw on
 * ordering, makes eval return false.
 */
package com.vmware.loginsight.commons.expr;

public class GTEExpr extends ComparisonExpr {

    public GTEExpr(VarExpr left, String right) {
        super(left, right);
    }

    @Override
    public boolean eval(ExecContext context) {
        try {
            return getLeftVal(context).compareTo(this.right) >= 0;
        } catch (ValueError e) {
            return false;
        }
    }

    @Override
    protected String operStr() {
        return ">=";
    }

}
