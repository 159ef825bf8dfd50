/*
 * Abstract base for expressions naming a message item. Names are stored lowercased (null allowed),
 * every instance reports Type.MESSAGE, and subclasses set the id returned by getItemId, as
 * ItemFieldExpr does in assignItemId.
 */
package com.vmware.loginsight.piql;

import java.util.List;

/*
 * the expression that refers to a message item
 */
public abstract class MessageItemExpr extends ItemExpr {
    protected String name;
    protected int id;

    abstract public void constructLogicExpr(ILogicExpr logic);
    abstract public void assignItemId(List<MessageItemExpr> items);
    abstract public boolean containsRegexItem();

    public void setName(String name) {
        if (name != null)
            this.name = name.toLowerCase();
        else
            this.name = null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Type getItemType() {
        return Type.MESSAGE;
    }

    public int getItemId() {
        return this.id;
    }
}
