/*
 * Builds a short CQL preview of a driver statement, capped at maxChars. Batch members are
 * flattened recursively and their query strings joined with "; ". The first query that does not
 * fit is cut and ends with "...".
 */
package com.vmware.loginsight.cassandra;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.Statement;

public class StatementSnippet {
    private final Statement statement;

    public StatementSnippet(Statement statement) {
        this.statement = statement;
    }

    public String toCqlSnippet(int maxChars) {
        if (statement == null)
            return "";

        StringBuilder b = new StringBuilder();
        assemble(b, statement, maxChars);
        return b.toString();
    }

    /**
     * Stops adding batch members once the buffer is full. Statements that are neither regular nor
     * bound add only the separator.
     */
    private void assemble(StringBuilder b, Statement stmt, int maxChars) {
        if (stmt instanceof BatchStatement) {
            for (Statement s : ((BatchStatement)stmt).getStatements()) {
                if (b.length() >= maxChars)
                    break;
                assemble(b, s, maxChars);
            }
            return;
        }

        String t = "";
        String sep = b.length() > 0 ? "; " : "";
        if (stmt instanceof RegularStatement) {
            t = ((RegularStatement)stmt).getQueryString();
        } else if (stmt instanceof BoundStatement) {
            t = ((BoundStatement)stmt).preparedStatement().getQueryString();
        }
        // Example: maxChars 20, 10 characters already written, separator 2, so allowed is 8. A
        // 12-character query then adds "; ", 5 characters and "...", ending at exactly 20. If
        // allowed is 3 or less, nothing is appended.
        int allowed = maxChars - b.length() - sep.length();
        if (allowed <  t.length()) {
            if (allowed > 3)
                b.append(sep).append(t.substring(0, allowed - 3)).append("...");
        } else {
            b.append(sep).append(t);
        }
    }
}
