/*
 * Holds the message expressions of a query's FROM clause and forwards symbol export, checks and
 * regex detection to each of them in list order.
 */
package com.vmware.loginsight.piql0;

import java.util.List;

public class FromExpr implements IExportSymbolsExpr {

    public final List<MessageItemExpr> messages;

    public FromExpr(List<MessageItemExpr> messages) {
        this.messages = messages;
    }

    /**
     * A conflict from any message propagates at once, leaving later messages unexported.
     */
    @Override
    public void exportSymbols(SymbolTable symbolTable) throws SymbolTable.SymbolConflictException {
        for (MessageItemExpr m : messages) {
            m.exportSymbols(symbolTable);
        }
    }

    @Override
    public void check() throws SyntaxErrorException {
        for (MessageItemExpr message : messages) {
            message.check();
        }
    }

    public boolean containsRegexItem() {
        for (MessageItemExpr m : messages) {
            if (m.containsRegexItem()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FROM ");
        // An empty list prints as FROM *.
        if (messages.size() == 0) {
            sb.append("*");
        } else {
            for (MessageItemExpr m : messages) {
                // "FROM " is 5 characters, so a comma goes in only after an earlier message was
                // printed; null entries print nothing.
                if (sb.length() > 5) {
                    sb.append(", ");
                }
                if (m != null) {
                    sb.append(m.toString());
                }
            }
        }
        return sb.toString();
    }

    @Override
    public String toString(PIQLQuery query) {
        return toString();
    }
}
