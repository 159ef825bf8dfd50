/*
 * Abstract base for message items in a query: it keeps a lower-cased name and an item id, reports
 * its item type as MESSAGE, and can obtain a message item by calling a plugin method with one
 * string.
 */
package com.vmware.loginsight.piql;

import java.util.List;

abstract public class MessageItemExpr extends ItemExpr {
    protected String name;
    protected int    id;

    /**
     * Constructs the LogicExpr corresponding to the current item.
     *
     * @param expr parent expression
     */
    public abstract void constructLogicExpr(ILogicExpr expr);

    /**
     * Resolves a public instance method of a plugins-package class taking one String, invokes it
     * on a new instance with param, and casts the result, so that method must return a
     * MessageItemExpr.
     */
    public static MessageItemExpr createInvokedMessageItem(String methodName, String param) throws SyntaxErrorException {
        Plugin plugin = new Plugin(methodName, new Object[] {param}, new Class<?>[] {String.class});
        return (MessageItemExpr) plugin.invoke();
    }

    /**
     * Assigns ids to the messages of this hierarchy.
     *
     * @param list a list the items are added to
     */
    public abstract void assignItemId(List<MessageItemExpr> list);

    public abstract boolean containsRegexItem();

    public void setName(String name) {
        if (name != null) {
            this.name = name.toLowerCase();
        } else {
            this.name = null;
        }
    }

    public String getName() {
        return name;
    }

    public ItemExpr.Type getItemType() {
        return ItemExpr.Type.MESSAGE;
    }

    public int getItemId() {
        return id;
    }

}
