/*
 * toCqlSnippet fills one StringBuilder through assemble, which recurses into batches and checks
 * the remaining character budget before adding each part.
 */
package com.vmware.loginsight.cassandra;

import com.datastax.oss.driver.api.core.cql.BatchStatement;
import com.datastax.oss.driver.api.core.cql.BatchableStatement;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.cql.Statement;

/**
 * Build a string representation of an object implementing the {@link Statement} interface, to be used in exception
 * messages etc.  For {@link SimpleStatement} or {@link BoundStatement} this returns the statement's query
 * text, for {@link BatchStatement} the query texts of the contained statements joined by {@code "; "}; if the
 * resulting text would be longer than a maximum length, it is truncated and ends with {@code "..."}.
 */
public class StatementSnippet {

	private final Statement statement;

	public StatementSnippet(Statement statement) {
		this.statement = statement;
	}

	public String toCqlSnippet(int maxChars) {
		if (statement == null) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		assemble(b, statement, maxChars);
		return b.toString();
	}

	private void assemble(StringBuilder b, Statement stmt, int maxChars) {
		if (stmt instanceof BatchStatement) {
			for (BatchableStatement<?> s: (BatchStatement) stmt) {
				// Stops walking the batch once the buffer has reached the limit, so later
				// statements add nothing.
				if (b.length() >= maxChars) {
					break;
				}
				assemble(b, s, maxChars);
			}
			return;
		}
		String t = "";
		// The separator is added before this statement's text and counts against the limit.
		String sep = b.length() > 0 ? "; " : "";
		if (stmt instanceof SimpleStatement) {
			t = ((SimpleStatement) stmt).getQuery();
		} else if (stmt instanceof BoundStatement) {
			t = ((BoundStatement) stmt).getPreparedStatement().getQuery();
		}
		int allowed = maxChars - b.length() - sep.length();
		// Truncated text keeps room for the ellipsis: with maxChars 10, an empty buffer and the
		// 15-character query SELECT * FROM t, allowed is 10, so "SELECT " plus "..." fills exactly
		// 10.
		if (allowed < t.length()) {
			// When three or fewer characters remain, nothing of this query is added.
			if (allowed > 3) {
				b.append(sep).append(t.substring(0, allowed - 3)).append("...");
			}
		} else {
			b.append(sep).append(t);
		}
	}
}
