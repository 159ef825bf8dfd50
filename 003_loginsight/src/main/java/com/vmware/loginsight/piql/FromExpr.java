/*
 * Holds the message item expressions of a query's FROM clause and passes symbol export, checking
 * and the regex test to each of them in list order.
 */
package com.vmware.loginsight.piql;

import java.util.List;

public class FromExpr implements IExportSymbolsExpr {
    public final List<MessageItemExpr> messages;

    public FromExpr(List<MessageItemExpr> messages) {
        this.messages = messages;
    }

    @Override
    public void exportSymbols(SymbolTable symbolTable) throws SymbolTable.SymbolConflictException {
        for (MessageItemExpr m : messages) {
            m.exportSymbols(symbolTable);
        }
    }

    @Override
    public void check() throws SyntaxErrorException {
        // The first expression to throw stops the loop.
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
        // An empty list prints as "FROM *".
        if (messages.size() == 0) {
            sb.append("*");
        } else {
            for (MessageItemExpr m : messages) {
                // Length 5 is just "FROM ", so a comma goes before every item except the first; a
                // null entry adds no text of its own.
                if (sb.length() > 5) {
                    sb.append((", "));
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
