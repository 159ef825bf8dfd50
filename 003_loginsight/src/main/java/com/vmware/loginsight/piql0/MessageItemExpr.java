/*
 * Base for message items: an optional lowercased AS name and an integer id set by assignItemId.
 * Subclasses translate themselves through ILogicExpr and report regex use, and the item type is
 * always MESSAGE.
 */
package com.vmware.loginsight.piql0;

import java.util.List;

public abstract class MessageItemExpr extends ItemExpr {
    protected String/*LowerCase*/ name;
    /**
     * Stays 0 until assignItemId runs.
     */
    protected int             id;

    public abstract void constructLogicExpr(final ILogicExpr logicExpr);
    public abstract void assignItemId(final List<MessageItemExpr> itemExprs);
    public abstract boolean containsRegexItem();

    public void setName(final String name) {
        if (name != null) {
            this.name = name.toLowerCase();
        } else {
            this.name = null;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ItemExpr.Type getItemType() {
        return ItemExpr.Type.MESSAGE;
    }

    public int getItemId() {
        return this.id;
    }
}
